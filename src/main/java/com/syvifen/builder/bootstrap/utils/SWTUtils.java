/*
 * Static SWT helpers that detect the OS, center a shell and make gap-free grid layouts.
 */
package com.syvifen.builder.bootstrap.utils;

import com.syvifen.builder.bootstrap.Constants;

import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Shell;

public final class SWTUtils {

    private SWTUtils() {
    }

    /**
     * Matches the start of os.name. A missing property becomes empty text, which throws
     * UnknownOSException.
     */
    public static Constants.OS getOs() {
        String name = System.getProperty("os.name", "");
        if (name.startsWith("Windows")) {
            return Constants.OS.WINDOWS;
        }
        if (name.startsWith("Mac")) {
            return Constants.OS.OSX;
        }
        if (name.startsWith("Linux")) {
            return Constants.OS.LINUX;
        }
        throw new UnknownOSException(name);
    }

    public static void centerOnMonitor(Shell shell) {
        Rectangle area = shell.getMonitor().getClientArea();
        Rectangle bounds = shell.getBounds();
        // For example, a 1920-wide client area at x 0 and an 800-wide shell place the shell at x
        // 560.
        shell.setLocation(area.x + (area.width - bounds.width) / 2, area.y + (area.height - bounds.height) / 2);
    }

    public static GridLayout makeDefaultLayout() {
        return makeDefaultLayout(1);
    }

    /**
     * The columns are not forced to equal width, and the layout has no margins or spacing.
     */
    public static GridLayout makeDefaultLayout(int numColumns) {
        GridLayout layout = new GridLayout(numColumns, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        return layout;
    }
}
