/*
 * Holds every load argument at construction, so the load can run later on whatever thread runs it.
 */
package com.syvifen.builder.api.builder;

import app.ui.LoadFlags;

// Loads a url (with any post data) in the builder tab; without reload the cache may serve it.
final class LoadTask implements Runnable {
    private final BuilderApi builderApi;
    private final String url;
    private final String postData;
    private final String contentType;
    private final int loadFlags;
    private final boolean reload;

    LoadTask(final BuilderApi builderApi, final String url, final String postData, final String contentType, final int loadFlags, final boolean reload) {
        this.builderApi = builderApi;
        this.url = url;
        this.postData = postData;
        this.contentType = contentType;
        this.loadFlags = loadFlags;
        this.reload = reload;
    }

    @Override
    public void run() {
        // Without reload, the bypass-cache and refresh bits are cleared. All other bits pass
        // through unchanged.
        final int flags = reload ? loadFlags : loadFlags & ~(LoadFlags.LOAD_FLAGS_BYPASS_CACHE.flags | LoadFlags.LOAD_FLAGS_IS_REFRESH.flags);
        builderApi.getBuilderTab().loadUrl(url, postData, contentType, flags);
    }
}
