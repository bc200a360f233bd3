package app.ui;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

final class QuitListener implements Listener {

    /**
     * Parent main window.
     */
    private MainWindow owner;

    /**
     * Constructs and initializes the listener.
     *
     * @param owner main window we are handling window for
     */
    QuitListener(MainWindow owner) {
        this.owner = owner;
    }

    @Override
    public void handleEvent(Event event) {
        // Cancels the menu's default action. Confirmation runs later on the display thread, after
        // this event returns.
        event.doit = false;

        owner.display.asyncExec(new Runnable() {
            @Override
            public void run() {
                owner.confirmQuit();
            }
        });
    }
}
