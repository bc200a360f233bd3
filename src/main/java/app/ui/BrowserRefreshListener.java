/*
 * Once the main browser has finished navigating, schedules OwlBrowserView.refreshBrowser for the
 * owner's browser one second later on the shared scheduler; navigations that are only about to
 * start are ignored.
 */
package app.ui;

import java.util.concurrent.TimeUnit;

import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;

final class BrowserRefreshListener implements LocationListener {

  private OwlBrowserView owner;

  BrowserRefreshListener(OwlBrowserView owner) {
    this.owner = owner;
  }

  public void changing(LocationEvent e) {
    // Do nothing
  }

  public void changed(LocationEvent e) {
    BrowserManager.getScheduler().schedule(new Runnable() {

      @Override
      public void run() {
        OwlBrowserView.refreshBrowser(owner.browser);
      }
    }, 1, TimeUnit.SECONDS);
  };
}
