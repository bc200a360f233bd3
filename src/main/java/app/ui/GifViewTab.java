/*
 * Opens a 1000×600 dialog that loads gif.html from the view's base URL, passing the title,
 * description and image URL as encoded query parameters. The constructor only sets the inherited
 * dialog settings and stores the values; load opens the window. When the window closes, the
 * builder browser is sent a gifViewClose message.
 */
package app.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import api.ScriptInjector;
import util.UrlUtils;

public final class GifViewTab extends DialogWindow {
    private String title;
    private String description;
    private String imageUrl;

    public GifViewTab(String title, String description, String imageUrl) {
        width = 1000;
        height = 600;
        dialogName = "gifview";
        debugProperty = "debug-gifview";
        flags = SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.MAX;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;

    }

    public final void load(final BaseView view) {
        // Each value is passed through UrlUtils.encode before it is joined into the query string.
        super.open(null, view.getBaseUrl()
                + "/gif.html?title=" + UrlUtils.encode(title)
                + "&description=" + UrlUtils.encode(description)
                + "&img=" + UrlUtils.encode(imageUrl), view
                .getBuilderBrowser());

        // The listener is attached after super.open, because open is what sets up the shell used
        // here.
        shell.addListener(SWT.Close, new Listener() {
            public void handleEvent(Event e) {
                // Runs asynchronously in the builder browser, handing window.onMessage an object
                // whose id is gifViewClose.
                ScriptInjector.executeAsync(view.getBuilderBrowser(),
                        "window.onMessage({id:'gifViewClose'})");
            }
        });

        shell.setText(title);
    }
}
