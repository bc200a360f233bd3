package app.ui;

/**
 * Told what the user does with a view.
 */
public interface ViewListener {
    /** The user asked for a URL in the address bar. */
    void locationEntered(String url);

    void closed();
}
