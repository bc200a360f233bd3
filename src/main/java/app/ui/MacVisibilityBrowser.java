/*
 * Browser that, on OS X only, hides itself by moving into a private Shell that is never opened,
 * and shows itself again by moving back to its recorded parent. On other systems every override
 * defers to the plain widget behavior. visibleParent and hiddenShell together form the
 * hidden/shown state.
 */
package app.ui;

import com.syvifen.builder.bootstrap.Constants;
import com.syvifen.builder.bootstrap.utils.SWTUtils;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class MacVisibilityBrowser extends Browser {

    private static final boolean onOsx = SWTUtils.getOs() == Constants.OS.OSX;

    private Composite visibleParent;

    private Shell hiddenShell;

    public MacVisibilityBrowser(Composite parent, int style) {
        super(parent, style);
        this.visibleParent = parent;
    }

    @Override
    protected void checkSubclass() {
        // Disable the subclass check
    }

    @Override
    public boolean setParent (Composite parent) {
        if (!onOsx) {
            return super.setParent(parent);
        }

        // While hidden, only the target is recorded, and the real reparent happens on the next
        // setVisible(true).
        visibleParent = parent;
        if (isVisible()) {
            return super.setParent(parent);
        } else {
            return true;
        }
    }

    @Override
    public boolean isVisible() {
        if (!onOsx) {
            return super.isVisible();
        }
        else if (hiddenShell == null || hiddenShell.getChildren().length == 0) {
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void setVisible (boolean visible) {
        if (visible == isVisible()) {
            return;
        }
        if (!onOsx) {
            super.setVisible(visible);
            return;
        }

        // Hiding on OSX moves the browser into an off-screen shell
        if (!visible && hiddenShell == null) {
            hiddenShell = new Shell();
            // Created once and reused. It is disabled so it takes no input.
            hiddenShell.setCapture(false);
            hiddenShell.setEnabled(false);
        }
        super.setParent(visible ? visibleParent : hiddenShell);
    }

    @Override
    public void dispose () {
        try {
            // The finally still disposes the browser if disposing the shell throws.
            if (hiddenShell != null)
                hiddenShell.dispose();
        }
        finally {
            super.dispose();
        }
    }
}
