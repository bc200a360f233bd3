/*
 * Fetches a script from the URL in the "browser.js.url" setting on a background thread and keeps
 * it in a shared field. getScript throws until a fetch has succeeded, so loadInBackground must run
 * first and callers must wait for it.
 */
package app.ui;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserJsLoader {

  private static final Logger log =
      LoggerFactory.getLogger(BrowserJsLoader.class);

  /**
   * Volatile so that a write by the loader thread is seen by getScript callers on other threads.
   */
  private static volatile String browserScript;

  public static void loadInBackground() {
    Thread thread = new Thread(new Runnable() {

      @Override
      @SneakyThrows
      public void run() {
        // Retry until the script has been fetched
        while (browserScript == null) {
          browserScript = fetchScript();
          Thread.sleep(100);
        }
      }
    });
    thread.start();
  }

  private static String fetchScript() {
    try {
      URL url = new URL(BrowserManager.getInstance().getSetting("browser.js.url", null));
      return Resources.toString(url, Charsets.UTF_8);
    } catch (IOException e) {
      log.error("ERROR", e);
      return null;
    }
  }

  public static String getScript() {
    if (browserScript == null)
      throw new RuntimeException("Not loaded");
    return browserScript;
  }
}
