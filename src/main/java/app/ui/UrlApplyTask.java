package app.ui;

final class UrlApplyTask implements Runnable {

    /**
     * Owner of the URL bar.
     */
    final UrlFieldListener owner;

    /**
     * constructor.
     *
     * @param owner owner of the URL bar
     */
    UrlApplyTask(UrlFieldListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Navigation runs on the display thread and reads the URL field at that point. The pending
        // task is then cleared.
        owner.tab.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                owner.tab.navigate(owner.tab.urlField.getText());
                UrlFieldListener.setPending(owner, null);
            }
        });
    }
}
