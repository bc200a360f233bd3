/*
 * Forwards a view's events to BuilderApi: an entered URL goes to onBrowseTo, and closing disposes
 * the API.
 */
package com.syvifen.builder.api.builder;

import app.ui.ViewListener;

public class BuilderApiListener implements ViewListener {
    private final BuilderApi api;

    public BuilderApiListener(final BuilderApi api) {
        this.api = api;
    }

    @Override
    public void locationEntered(final String url) {
        api.onBrowseTo(url);
    }

    @Override
    public void closed() {
        api.dispose();
    }
}
