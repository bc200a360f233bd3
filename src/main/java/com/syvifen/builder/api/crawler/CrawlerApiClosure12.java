package com.syvifen.builder.api.crawler;

import com.google.common.io.BaseEncoding;

import java.util.concurrent.Callable;

final class CrawlerApiClosure12 implements Callable {
    private CrawlerApi api;

    CrawlerApiClosure12(CrawlerApi api) {
        this.api = api;
    }

    @Override
    public final Object call() {
        CrawlerApiClosure12 self = this;

        StringBuilder script = new StringBuilder();
        byte[] digest = self.api.digest == null ? null : self.api.digest.digest();

        script.append("window.dataViewGz=" + (self.api.pagesFile == null ? "null;" : "new File(" + CrawlerApi.access$500(self.api).toJson((Object) self.api.pagesFile.getAbsolutePath()) + ");"));
        script.append("window.dataViewHash=" + (self.api.digest == null ? "null" : "'" + BaseEncoding.base64().encode(digest) + "';"));
        self.api.activeBrowser().evaluate(script.toString(), true);
        return true;
    }
}
