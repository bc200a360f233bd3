/*
 * Shows toast-style notification popups at the bottom-right of the active shell's monitor, and
 * must be called on the SWT UI thread since it creates widgets. show builds a borderless shell
 * holding an icon, a bold title and a wrapping link, and paints a gradient background whenever the
 * shell is resized. It pushes older open popups upward, then fades the new one in, holds it, and
 * fades it out using display timers. Open popups are tracked in a shared static list that the
 * dispose listener and the fade-out keep current. An optional onHide action is stored on the shell
 * and runs when the popup fades out, unless the link was clicked first.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public final class InfoPopup {

  /**
   * Loaded once with the class and shared by the icon label of every popup.
   */
  private static final Image infoIcon = new Image(null,
      TabContent.class.getClassLoader().getResourceAsStream("icons/info.png"));

  private static Color labelColor;
  private static Color foregroundColor;

  private static Color gradientStartColor = ColorCache.getColor(226, 239, 249);
  private static Color gradientEndColor = ColorCache.getColor(177, 211, 243);
  private static Color borderColor = ColorCache.getColor(40, 73, 97);

  static {
    // Label and message text use the same colour as the border.
    labelColor = foregroundColor = ColorCache.getColor(40, 73, 97);
  }

  /**
   * Popups currently shown, oldest first, used to stack each new popup above the older ones;
   * entries leave on dispose through the listener below and again on fade-out.
   */
  private static List<Shell> openPopups = new ArrayList<Shell>();

  /**
   * Overwritten by each show call.
   */
  private static Shell popupShell;

  public static void show(String title, String msg, final Runnable linkClick, final Runnable onHide) {
    // Parented to whichever shell is active, taking no focus, always on top and without trim, so
    // it behaves as a passive notification.
    popupShell = new Shell(Display.getDefault().getActiveShell(), SWT.NO_FOCUS | SWT.ON_TOP | SWT.MODELESS | SWT.NO_TRIM);
    popupShell.setData("ON_HIDE", onHide);
    FillLayout popupShellLayout = new FillLayout();
    popupShell.setLayout(popupShellLayout);
    popupShell.setForeground(foregroundColor);
    popupShell.setBackgroundMode(SWT.INHERIT_DEFAULT);
    // Keeps openPopups in step however the shell is disposed, including disposal by the stacking
    // code below.
    popupShell.addListener(SWT.Dispose, new Listener() {

      @Override
      public void handleEvent(Event event) {
        openPopups.remove(event.widget);
      }
    });
    Composite contents = new Composite(popupShell, SWT.NONE);
    GridLayout contentsLayout = new GridLayout(2, false);
    contentsLayout.marginLeft = 5;
    contentsLayout.marginTop = 0;
    contentsLayout.marginRight = 5;
    contentsLayout.marginBottom = 5;
    contents.setLayout(contentsLayout);
    popupShell.addListener(SWT.Resize, new Listener() {

      @Override
      public void handleEvent(Event event) {
        // Paint a gradient background with a border into the shell's background image
        try {
          Shell shell = (Shell) event.widget;
          Rectangle bounds = shell.getClientArea();
          Image background = new Image(Display.getDefault(), Math.max(1, bounds.width), bounds.height);
          GC gc = new GC(background);
          gc.setForeground(gradientStartColor);
          gc.setBackground(gradientEndColor);
          gc.fillGradientRectangle(bounds.x, bounds.y, bounds.width, bounds.height, true);
          gc.setLineWidth(2);
          gc.setForeground(borderColor);
          // Inset by one pixel so the 2-pixel line lies fully inside the image.
          gc.drawRectangle(bounds.x + 1, bounds.y + 1, bounds.width - 2, bounds.height - 2);
          gc.dispose();
          // The old background is disposed only after the new one is set, so the shell never
          // refers to a disposed image.
          Image old = shell.getBackgroundImage();
          shell.setBackgroundImage(background);
          if (old != null)
            old.dispose();
        } catch (Exception e) {
          // Don't care
        }
      }
    });
    // Work out size
    GC gc = new GC(popupShell);
    String[] lines = msg.split("\n");
    Point size = null;
    int yHeight = gc.stringExtent("X").y;
    for (String line : lines) {
      Point lineSize = gc.stringExtent(line);
      if (size == null)
        size = lineSize;
      else if (lineSize.x > size.x)
        size = lineSize;
    }
    gc.dispose();
    CLabel label = new CLabel(contents, SWT.NONE);
    label.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING | GridData.VERTICAL_ALIGN_BEGINNING));
    label.setImage(infoIcon);

    final CLabel titleLabel = new CLabel(contents, SWT.NONE);
    titleLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER));
    // SWT reads a single & as a mnemonic marker; doubling it shows a literal ampersand.
    titleLabel.setText(title.replaceAll("&", "&&"));
    titleLabel.setForeground(labelColor);
    titleLabel.setFont(BrowserManager.getFont(11, SWT.BOLD));

    final Link messageLink = new Link(contents, SWT.WRAP);
    messageLink.setFont(BrowserManager.getFont(8, SWT.BOLD));
    GridData messageLinkData = new GridData(GridData.FILL_BOTH);
    messageLinkData.horizontalSpan = 2;
    messageLink.setLayoutData(messageLinkData);
    messageLink.setForeground(foregroundColor);
    // Escaped the same way; Link still treats <a> tags in msg as links, and selecting one runs
    // linkClick.
    messageLink.setText(msg.replaceAll("&", "&&"));
    messageLink.addListener(SWT.Selection, new Listener() {

      @Override
      public void handleEvent(Event event) {
        // linkClick must be non-null whenever msg contains a link.
        linkClick.run();
        // what the link took over is no longer to be dropped when the toast hides
        ((Link) event.widget).getShell().setData("ON_HIDE", null);
      }
    });

    // Fixed 350x100 size. The 352 and 102 offsets below leave a 2-pixel gap at the monitor's
    // bottom-right: with a client area of x=0, width=1920, y=0, height=1040 the popup lands at
    // 1568, 938.
    popupShell.setSize(350, 100);
    if (Display.getDefault().getActiveShell() != null &&
        Display.getDefault().getActiveShell().getMonitor() != null) {
      Rectangle monitorBounds = Display.getDefault().getActiveShell().getMonitor().getClientArea();
      int newX = monitorBounds.x + monitorBounds.width - 352;
      int newY = monitorBounds.y + monitorBounds.height - 102;
      // Each older popup moves up by one popup height (100), and any popup whose new y falls below
      // 0 is disposed and dropped; for example, 938 becomes 838, and 38 becomes -62 and is
      // removed. The loop iterates a reversed copy, newest first, so the list can change inside
      // it.
      if (openPopups.isEmpty() == false) {
        // Reorder it in stacks
        List<Shell> shellsCopy = new ArrayList<Shell>(openPopups);
        Collections.reverse(shellsCopy);
        for (Shell shell : shellsCopy) {
          Point location = shell.getLocation();
          shell.setLocation(location.x, location.y - 100);
          if (location.y - 100 < 0) {
            openPopups.remove(shell);
            shell.dispose();
          }
        }
      }
      popupShell.setLocation(newX, newY);
      popupShell.setAlpha(0); // for fade-in effect
      popupShell.setVisible(true);
      // Added only after the stacking, so the new popup is not moved itself.
      openPopups.add(popupShell);

      // The fade runnables capture this final local rather than the static popupShell, which a
      // later show call would overwrite.
      final Shell popup = popupShell;
      // Fade-in effect
      Runnable fade = new Runnable() {

        @Override
        public void run() {
          try {
            if (popup == null || popup.isDisposed())
              return;
            // Fade-in adds 30 every 50 ms: 30, 60, … 210, then 240 exceeds 225 and is clamped to
            // 225 on the eighth tick, about 400 ms in.
            int alpha = popup.getAlpha();
            alpha += 30;
            if (alpha > 225) {
              popup.setAlpha(225);
              // Fade out
              final Runnable fade = new Runnable() {
                // counted here: without a compositing manager getAlpha() stays 255
                private int alpha = 225;

                @Override
                public void run() {
                  try {
                    if (popup == null || popup.isDisposed())
                      return;
                    // Fade-out subtracts 8 every 50 ms: from 225 it reaches 1 after 28 steps, then
                    // -7 on the 29th, which ends it after about 1.45 s.
                    alpha -= 8;
                    if (alpha <= 0) {
                      popup.setAlpha(0);
                      // Read back from the shell data, so the link handler clearing it stops it
                      // from running.
                      if (popup.getData("ON_HIDE") != null) {
                        Runnable onHide = (Runnable) popup.getData("ON_HIDE");
                        onHide.run();
                      }
                      // Disposing the shell does not dispose an image that was given to it, so the
                      // image is released here.
                      if (popup.getBackgroundImage() != null)
                        popup.getBackgroundImage().dispose();
                      popup.dispose();
                      openPopups.remove(popup);
                    } else {
                      popup.setAlpha(alpha);
                      Display.getDefault().timerExec(50, this);
                    }
                  } catch (Exception e) {
                    // Silently fail
                  }
                }
              };
              // Keep the popup shown for a while before the fade-out starts
              Display.getDefault().timerExec(4500, new Runnable() {

                @Override
                public void run() {
                  try {
                    if (popup == null || popup.isDisposed())
                      return;
                    // The popup stays at full alpha for 4500 ms, then the first fade-out step runs
                    // 50 ms later.
                    Display.getDefault().timerExec(50, fade);
                  } catch (Exception e) {
                    // Silently fail
                  }
                }
              });
            } else {
              popup.setAlpha(alpha);
              Display.getDefault().timerExec(50, this);
            }
          } catch (Exception e) {
            // Silently fail
          }
        }
      };
      Display.getDefault().timerExec(50, fade);
    } else {
      // no window to place it by: release it as its fade-out would
      if (onHide != null)
        onHide.run();
      popupShell.dispose();
    }
  }

}
