package app.ui;

final class UrlApplyTask implements Runnable {

    /**
     * Owner of the URL bar.
     */
    final UrlBarHolder owner;

    /**
     * constructor.
     *
     * @param owner owner of the URL bar
     */
    UrlApplyTask(UrlBarHolder owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.tab.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                owner.tab.navigate(owner.tab.urlField.getText());
                UrlBarHolder.setPending(owner, null);
            }
        });
    }
}
