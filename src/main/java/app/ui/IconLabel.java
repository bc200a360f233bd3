/*
 * Shows a PNG from the icons/ classpath folder as a clickable label that switches between a normal
 * image and optional -disabled, -hover and -down variants. The normal icon is required and read
 * directly. The variants come from a shared static cache. Mouse enter and exit go through setData,
 * which records hover and calls updateImage. Mouse up clears hover and runs the click action while
 * enabled.
 */
package app.ui;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.syvifen.builder.bootstrap.ui.SwtUI;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * Clickable icon label with optional cached disabled, hover and down variants.
 *
 */
final class IconLabel extends CLabel {

    /**
     * Shared by every label, with no eviction. Caching Optional.absent() means a missing variant
     * is looked up once per name, not once per label. Each label still builds its own Image from
     * the cached ImageData.
     */
    private static LoadingCache<String, com.google.common.base.Optional<ImageData>> iconCache =
            CacheBuilder.newBuilder().build(new CacheLoader<String, com.google.common.base.Optional<ImageData>>() {
                @Override
                public com.google.common.base.Optional<ImageData> load(String key) throws Exception {
                    // Key is the name of the image to get
                    try (InputStream is = BaseView.class.getClassLoader().getResourceAsStream("icons/" + key + ".png")) {
                        return is == null ? com.google.common.base.Optional.<ImageData>absent() : com.google.common.base.Optional.of(new ImageData(is));
                    }
                }
            });

    // Behavior
    private Runnable clickAction;
    private boolean hovered;

    // Images
    private Image normalImage;
    private Image disabledImage;
    private Image hoverImage;
    private Image downImage;

    private boolean enabled = true;
    private Image currentImage;

    /**
     * A missing base icon fails with IllegalArgumentException. An IOException from the stream is
     * rethrown unchecked through sneakyThrow.
     */
    private static Image loadIcon(String name) {
        try (InputStream is = BaseView.class.getClassLoader().getResourceAsStream("icons/" + name + ".png")) {
            if (is == null)
                throw new IllegalArgumentException("No such icon " + name);
            return new Image(SwtUI.getInstance().getDisplay(), is);
        } catch (IOException ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * @param root Where to place this label
     * @param data Unused
     * @param name Icon name, looked up as <code>icons/&lt;name&gt;.png</code>
     * @param clickAction Runnable to execute when clicked (and not disabled)
     */
    IconLabel(Composite root, int data, String name, Runnable clickAction) {
        super(root, SWT.SHADOW_NONE);

        this.clickAction = clickAction;

        normalImage = loadIcon(name);
        // A missing variant leaves its field null, and updateImage and mouseDown then fall back to
        // the current image. A null device makes SWT use the default display.
        disabledImage = iconCache.getUnchecked(name + "-disabled").isPresent() ? new Image(null, iconCache.getUnchecked(name + "-disabled").get()) : null;
        hoverImage = iconCache.getUnchecked(name + "-hover").isPresent() ? new Image(null, iconCache.getUnchecked(name + "-hover").get()) : null;
        downImage = iconCache.getUnchecked(name + "-down").isPresent() ? new Image(null, iconCache.getUnchecked(name + "-down").get()) : null;

        setLayoutData(new GridData());
        setMargins(0, 0, 0, 0);

        addMouseTrackListener(new MouseTrackListener() {
            @Override
            public void mouseHover(MouseEvent e) {
            }

            @Override
            public void mouseEnter(MouseEvent e) {
                setData(true);
            }

            @Override
            public void mouseExit(MouseEvent e) {
                setData(false);
            }
        });

        addMouseListener(new MouseListener() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {

            }

            @Override
            public void mouseDown(MouseEvent e) {
                // Goes to the superclass so currentImage keeps the base image, which the
                // setData(false) in mouseUp restores.
                if (enabled && downImage != null)
                    IconLabel.super.setImage(downImage);
            }

            @Override
            public void mouseUp(MouseEvent e) {
                // Clears hover even if the pointer is still over the label, so the hover image
                // only returns after a new mouse enter.
                setData(false);

                if (IconLabel.this.clickAction != null) {
                    if (isEnabled())
                        IconLabel.this.clickAction.run();
                }
            }
        });

        // Set image
        setImage(normalImage);
    }


    @Override
    public final void setEnabled(boolean enabled) {
        // The flag lives only in this class and is never passed to the SWT widget. It controls
        // only the image choice and whether the click action runs.
        if (enabled == this.enabled)
            return;
        this.enabled = enabled;
        updateImage();
    }

    @Override
    public final void setImage(Image image) {
        // Records the base image that updateImage falls back to, so later hover or enable changes
        // keep a caller's new image.
        this.currentImage = image;
        super.setImage(image);
    }

    private void updateImage() {
        Image image;
        // If the label is both disabled and hovered and both variants exist, it shows the disabled
        // image, because hover is checked only while enabled.
        if (enabled) {
            if (hovered && hoverImage != null)
                image = hoverImage;
            else
                image = currentImage;
        }
        else if (disabledImage != null)
            image = disabledImage;
        else
            image = currentImage;

        super.setImage(image);
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * The label data is used to indicate hover data for this label.
     * @param data <code>true</code> if hovered, <code>false</code> if not
     */
    @Override
    public final void setData(Object data) {
        // A non-Boolean argument throws ClassCastException, and null fails on unboxing.
        hovered = (Boolean) data;
        updateImage();
    }

    /**
     * The empty override lets this class extend an SWT widget, which otherwise rejects subclasses.
     */
    @Override
    protected final void checkSubclass() {
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast erases to Throwable, so a checked exception escapes undeclared. Callers write
        // throw sneakyThrow(ex) so the compiler sees no return.
        throw (T) thrown;
    }
}
