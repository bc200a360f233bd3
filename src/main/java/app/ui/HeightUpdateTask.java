/*
 * Applies a height to the view on the UI thread. A negative height collapses the header and lets
 * the browser fill the area; otherwise the header expands and the browser gets a fixed height.
 */
package app.ui;

import java.util.concurrent.Callable;

import org.eclipse.swt.layout.GridData;

final class HeightUpdateTask implements Callable<Object> {

  private OwlBrowserView owner;
  private final int height;

  HeightUpdateTask(OwlBrowserView owner, int height) {
    this.owner = owner;
    this.height = height;
  }

  @Override
  public Object call() {
    if (height < 0) {
      OwlBrowserView.setExpanded(owner.header, false);
      owner.browser.setLayoutData(new GridData(GridData.FILL_BOTH));
    } else {
      OwlBrowserView.setExpanded(owner.header, true);
      GridData browserLayoutData = new GridData(GridData.FILL_HORIZONTAL);
      // Dev mode keeps its own heightHint (500) whatever height was passed in.
      browserLayoutData.heightHint = owner.devMode ? owner.heightHint : height;
      owner.browser.setLayoutData(browserLayoutData);
    }
    owner.browser.getParent().layout();
    return null;
  }
}
