/*
 * Creates the application shell and fills it with a tab folder whose last item is a "New"
 * placeholder; selecting that last item opens the pending URL once, or the home page after that.
 * Real tabs are inserted before the placeholder by addLoadingTab, and TabFolderListener handles
 * closing them. Closing the shell, or choosing Quit in the macOS menu, goes through confirmQuit,
 * which hides every shell, sets the quitting flag read by the tab listeners, closes each tab's
 * content and schedules the UI to stop. On macOS the shell also gets a reflective window tweak and
 * a listener that re-selects the active tab on restore.
 */
package app.ui;

import com.google.common.collect.Lists;
import com.syvifen.builder.bootstrap.Constants;
import com.syvifen.builder.bootstrap.ui.SwtUI;
import com.syvifen.builder.bootstrap.utils.SWTUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main application window holding the tab folder with all open tabs.
 */
public class MainWindow {
    private static final Logger logger = LoggerFactory.getLogger(MainWindow.class);

    /**
     * Static colors created once with no device and shared by every window instance.
     */
    private static final Color shellColor = new Color(null, 165, 165, 165);
    private static final Color gradientColor = new Color(null, 206, 206, 206);
    private static final Color whiteColor = new Color(null, 255, 255, 255);
    private static final Color textColor = new Color(null, 120, 120, 120);
    static final Color lightGrayColor = new Color(null, 231, 231, 231);

    static final Color selectedTabColor = new Color(null, 231, 231, 231);

    /**
     * Its last item is the "New" placeholder, and addLoadingTab inserts real tabs before it.
     */
    CTabFolder tabFolder;

    Display display;
    Shell shell;
    /**
     * URL given to open; it is cleared the first time the last tab is selected, so it is used only
     * once.
     */
    private String pendingUrl;

    /**
     * Set by confirmQuit before tab contents are closed; the selection listener and
     * TabFolderListener check it to skip their normal handling during shutdown.
     */
    boolean quitting;

    /**
     * Creates and opens the main window.
     *
     * @param url URL to open on the first selection of the last tab, may be null
     */
    public final void open(String url) {
        this.pendingUrl = url;

        display = SwtUI.run().getDisplay();

        shell = new Shell(display, 1049808);

        shell.setMinimumSize(1100, 750);

        // On platforms other than macOS the shell gets four icon sizes, from 16 to 256 pixels,
        // loaded from the classpath.
        if (!Platform.OS_MACOSX.equals(Platform.getOS())) {
            ArrayList<Image> images = Lists.newArrayList();
            images.add(new
                    Image(null, BrowserManager.class.getClassLoader().getResourceAsStream("icons/shell16.png")));
            images.add(new
                    Image(null, BrowserManager.class.getClassLoader().getResourceAsStream("icons/shell32.png")));
            images.add(new
                    Image(null, BrowserManager.class.getClassLoader().getResourceAsStream("icons/shell48.png")));
            images.add(new
                    Image(null, BrowserManager.class.getClassLoader().getResourceAsStream("icons/shell256.png")));
            // The array size of 4 matches the four images added above.
            shell.setImages(images.toArray(new Image[4]));
        }

        shell.setText("Web Data Builder");

        FillLayout layout = new FillLayout();
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        shell.setLayout(layout);

        shell.setBackground(shellColor);

        // folder for all the tabs
        tabFolder = new CTabFolder(shell, SWT.BORDER);
        tabFolder.setUnselectedCloseVisible(false);
        tabFolder.setSimple(false);
        tabFolder.setMaximizeVisible(false);
        tabFolder.setMinimizeVisible(false);
        tabFolder.setMRUVisible(false);
        tabFolder.setForeground(textColor);
        tabFolder.setBackground(new Color[]{shellColor, gradientColor}, new int[]{100}, true);
        tabFolder.setSelectionBackground(new Color[]{whiteColor, selectedTabColor}, new int[]{100}, true);
        tabFolder.marginWidth = tabFolder.marginHeight = -2;
        tabFolder.setFont(BrowserManager.getFont(8));

        // placeholder for the "add tab" button
        CTabItem addBtn = new CTabItem(tabFolder, SWT.NONE);
        addBtn.setText("New");

        tabFolder.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent evt) {
            }

            @Override
            public void widgetSelected(SelectionEvent evt) {
                if (quitting) {
                    return;
                }

                CTabItem item = (CTabItem) evt.item;

                // True only when the selected item is the last one; with items [A, B, New],
                // selecting index 2 matches 3 - 1.
                if (Arrays.asList(item.getParent().getItems()).indexOf(item) == item
                        .getParent().getItemCount() - 1) {
                    // pendingUrl is cleared before it is opened, so later selections of the last
                    // tab open the home page; an empty string also counts as none.
                    if (pendingUrl != null && !pendingUrl.isEmpty()) {
                        String urlToOpen = pendingUrl;
                        pendingUrl = null;

                        BrowserManager.getInstance().openUrl(urlToOpen);
                    } else {
                        BrowserManager.getInstance().openHome();
                    }
                }
            }

        });

        tabFolder.addCTabFolder2Listener(new TabFolderListener(this));

        shell.addListener(SWT.Close, new Listener() {
            @Override
            public void handleEvent(Event event) {
                // The shell closes only if the user confirms; Cancel keeps doit false.
                event.doit = confirmQuit();
            }
        });

        // Code for macOS
        if (SWTUtils.getOs() == Constants.OS.OSX) {
            try {
                // Reaches SWT's internal Cocoa view through reflection to set the NSWindow
                // collection behavior to 0; any Throwable is only logged and startup continues.
                Field viewField = Control.class.getDeclaredField("view");
                Object view = viewField.get(shell);
                if (view != null) {
                    Class viewClass = Class.forName("org.eclipse.swt.internal.cocoa.NSView");
                    Method windowMethod = viewClass.getDeclaredMethod("window");
                    Object window = windowMethod.invoke(view);
                    Class nsWindowClass = Class.forName("org.eclipse.swt.internal.cocoa.NSWindow");
                    Method collectionBehaviourMethod = nsWindowClass.getDeclaredMethod("setCollectionBehavior",
                            long.class);
                    collectionBehaviourMethod.invoke(window, 0);
                }
            } catch (Throwable e) {
                logger.error("Cannot disable fullscreen button", e);
            }

            Menu menu = display.getSystemMenu();
            if (menu != null) {
                // MOD1+q adds the Quit accelerator; QuitListener cancels the event and runs
                // confirmQuit later on the UI thread.
                MenuItem item = new MenuItem(menu, SWT.POP_UP);
                item.setText("Quit");
                item.setAccelerator(SWT.MOD1 + 'q');
                item.addListener(SWT.Selection, new QuitListener(this));
            }

            tabFolder.getShell().addShellListener(new ShellListener() {
                public void shellIconified(ShellEvent e) {
                }

                public void shellDeiconified(ShellEvent e) {
                    // Restoring the window re-runs selection handling for the active tab.
                    BrowserManager.getInstance().getActiveTab().onSelected();
                }

                public void shellDeactivated(ShellEvent e) {
                }

                public void shellClosed(ShellEvent e) {
                }

                public void shellActivated(ShellEvent e) {
                }
            });
        }

        // Only on Windows and macOS is the home page opened during startup.
        if (SWTUtils.getOs() == Constants.OS.WINDOWS || SWTUtils.getOs() == Constants.OS.OSX) {
            BrowserManager.getInstance().openHome();
        }

        shell.pack();

        SWTUtils.centerOnMonitor(shell);

        // The shell is opened and maximized later on the UI thread, after packing and centering
        // are done.
        shell.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                shell.open();
                shell.setMaximized(true);
            }
        });
    }

    public final void setTabBarVisible(boolean visible) {
        // A tab height of 0 hides the tab strip, and SWT.DEFAULT brings it back.
        tabFolder.setTabHeight(visible ? SWT.DEFAULT : 0);
    }

    public final CTabItem addLoadingTab() {
        // Inserting at count - 1 keeps the placeholder last: [A, New] becomes [A, Loading...,
        // New].
        int index = tabFolder.getItemCount() - 1;

        CTabItem item = new CTabItem(tabFolder, SWT.CLOSE, index);
        item.setText("Loading...");
        // A programmatic setSelection does not raise selection events, so the placeholder handler
        // does not run here.
        item.getParent().setSelection(item);

        return item;
    }

    final boolean confirmQuit() {
        MessageBox messageBox = new MessageBox(shell, SWT.APPLICATION_MODAL | SWT.ICON_QUESTION
                | SWT.OK | SWT.CANCEL);

        messageBox
                .setMessage("You are about to quit the application.\n\nThis will close all your tabs and you will lose any unsaved work.\n\nAre you sure you want to quit?");

        // Cancel returns false before anything is hidden or closed.
        boolean confirmed = messageBox.open() == SWT.OK;

        if (!confirmed) {
            return false;
        }

        // hide all the windows
        for (Shell shell : Display.getDefault().getShells()) {
            shell.setVisible(false);
        }

        // The flag is set before the contents are closed, so the close and selection listeners
        // short-circuit.
        quitting = true;

        try {
            for (CTabItem item : tabFolder.getItems()) {
                // Each TabContent is stored under its class name; items without one, such as the
                // placeholder, are skipped.
                TabContent content = (TabContent) item.getData(TabContent.class.getName());
                if (content != null) {
                    content.close();
                }
            }

            return true;
        } finally {
            // The finally block schedules the UI stop even if a content.close() throws; the stop
            // runs after this method returns.
            Display.getDefault().asyncExec(new Runnable() {
                @Override
                public void run() {
                    SwtUI.getInstance().stop();
                }
            });
        }
    }
}
