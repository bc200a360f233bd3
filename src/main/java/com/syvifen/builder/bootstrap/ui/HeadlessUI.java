package com.syvifen.builder.bootstrap.ui;

import lombok.SneakyThrows;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HeadlessUI {
    private static final Logger log = LoggerFactory.getLogger(HeadlessUI.class);

    private static final HeadlessUI instance = new HeadlessUI();

    private HeadlessUI() {
    }

    public static HeadlessUI getInstance() {
        return instance;
    }

    public void stop() {
        stopFramework();
    }

    /**
     * Stops the OSGi framework this program runs in, so that its host exits. Outside a framework the
     * program ends by itself once its threads are done.
     */
    @SneakyThrows
    static void stopFramework() {
        Bundle bundle = FrameworkUtil.getBundle(HeadlessUI.class);
        BundleContext context = bundle == null ? null : bundle.getBundleContext();
        if (context == null) {
            log.info("Not running in an OSGi framework, nothing to stop");
            return;
        }
        context.getBundle(0).stop();
    }
}
