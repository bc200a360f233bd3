/*
 * Browser view that loads owl.html from the manager's base URL, optionally passing a source URL as
 * its url parameter. createView first decides whether dev mode applies, which enlarges the browser
 * and adds dev=true to the URL. It then builds the browser, attaches a script injector and loads
 * the page. In dev mode it also adds listeners that refresh both browsers after each navigation.
 * updateHeight hands new heights to HeightUpdateTask, which applies them on the UI thread.
 */
package app.ui;

import api.ScriptInjector;
import com.syvifen.builder.bootstrap.utils.SWTUtils;

import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;

public final class OwlBrowserView extends BaseView {

  private Canvas container;

  private Browser currentBrowser;
  /**
   * Package-private so HeightUpdateTask and BrowserRefreshListener can reach it.
   */
  Browser browser;

  private ScriptInjector wizard;

  int heightHint = 50;
  boolean devMode = false;

  /**
   * Compares against the owl page URL with its first /v<digits>/ segment removed, so a base giving
   * host/v3/owl.html accepts only URLs starting with host/owl.html; null is rejected.
   */
  public static boolean isOwlUrl(String url) {
    // Strip out any version (i.e. /v<number>/)
    String simpleUrl = buildUrl(null).replaceFirst("/v\\d+/", "/");
    if (url == null || !url.startsWith(simpleUrl))
      return false;
    return true;
  }

  public static String stripVersion(String url) {
    if (url == null)
      return null;
    String versionedUrl = buildUrl(null);
    String simpleUrl = versionedUrl.replaceFirst("/v\\d+/", "/");
    // The reverse step: with a /v3/ base, host/owl.html?x becomes host/v3/owl.html?x, and a URL
    // without that prefix comes back unchanged.
    return url.replaceFirst(simpleUrl, versionedUrl);
  }

  @Override
  public void createView() {
    // Decided before the URL is used, so later isDevMode calls also see the dev=true appended
    // here.
    if (isDevMode()) {
      heightHint = 500;
      devMode = true;
      if (this.url != null) {
        // A URL without a query gets '?' first, giving page?&dev=true, which isDevMode's pattern
        // still matches through the '&'.
        if (this.url.indexOf('?') < 0)
          this.url += '?';
        this.url += "&dev=true";
      }
    }
    initLayout();
    loadSettings();
    container = new Canvas(parent, SWT.NONE);
    container.setLayoutData(new GridData(GridData.FILL_BOTH));
    container.setLayout(SWTUtils.makeDefaultLayout(1));
    browser = new MacVisibilityBrowser(container, SWT.MOZILLA);
    GridData browserLayoutData = new GridData(GridData.FILL_HORIZONTAL);
    browserLayoutData.heightHint = heightHint;
    browser.setLayoutData(browserLayoutData);
    currentBrowser = browser;
    attachContainer(container);
    // An explicit url wins; otherwise the owl page wraps the source's URL.
    final String url = (this.url != null) ? this.url : buildUrl(source.getUrl());
    wizard = createWizard("builder", browser, ViewType.WIZARD, url);
    browser.setUrl(url);
    wizard.reattach(false);
    // Forward title changes to the base view
    browser.addTitleListener(new TitleListener() {
      @Override
      public void changed(TitleEvent event) {
        OwlBrowserView.super.onTitleChanged(event);
      }
    });

    Bootstrap.init();
    // Register handlers
    registerHandlers();
    // Start services
    startServices();

    if (isDevMode()) { // this means we're in dev mode
      browser.addLocationListener(new BrowserRefreshListener(this));
      getWizardBrowser().addLocationListener(new WizardRefreshListener(this));
    }
  }

  private boolean isDevMode() {
    boolean dev = false;
    if ("true".equalsIgnoreCase(System.getProperty("dev"))) {
      // Development trick
      dev = true;
    } else if (url != null) {
      // Matches dev=true only as a whole parameter, such as ?dev=true or &dev=true&x=1, and not
      // dev=trueish.
      if (Pattern.compile("[\\?&]dev=true(&|$)").matcher(url).find()) {
        dev = true;
      }
    }
    return dev;
  }

  public static String buildUrl(String url) {
    String owlBase = BrowserManager.getInstance().barnUrl + "/owl.html";
    if (url != null) {
      owlBase += "?url=" + util.UrlUtils.encode(url);
    }
    return owlBase;
  }

  @Override
  public void setCompact(boolean compact) {
  }

  @Override
  public void updateHeight(int height) {
    BrowserManager.runOnUiThread(new HeightUpdateTask(this, height));
  }

  @Override
  protected String filterUrl(String url) {
    if (url.startsWith(BrowserManager.getInstance().barnUrl.toString())) {
      // URLs of the wizard itself are filtered out
      return "";
    }
    return super.filterUrl(url);
  }

  @Override
  public Browser getCurrentBrowser() {
    return currentBrowser;
  }

  @Override
  public Browser getBrowser() {
    return browser;
  }

  @Override
  public ScriptInjector getWizard() {
    return wizard;
  }
}
