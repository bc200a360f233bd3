/*
 * Keeps one SWT Color per RGB value so callers reuse a single system colour instead of allocating
 * a new one on each call.
 */
package app.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public final class ColorCache {
    private static final Map<RGB, Color> cache = new HashMap<>();

    /**
     * Looks up by RGB equality; on a miss it creates the Color on the default display and stores
     * it, so later calls with the same components get the same instance. This class never removes
     * or disposes entries.
     */
    public static Color getColor(int red, int green, int blue) {
        Color color;
        RGB rgb = new RGB(red, green, blue);
        if ((color = cache.get(rgb)) == null) {
            color = new Color(Display.getDefault(), rgb);
            cache.put(rgb, color);
        }
        return color;
    }
}
