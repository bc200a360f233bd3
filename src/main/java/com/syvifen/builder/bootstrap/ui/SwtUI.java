/*
 * run creates the single instance: it starts a thread named SWT, which makes the Display and then
 * runs its event loop, and run blocks until the Display exists. System requests to open a document
 * or URL arrive as SWT events and are put in eventsQueue for other threads to take. stop sets a
 * flag and wakes the loop, which then disposes the Display and stops the OSGi framework.
 */
package com.syvifen.builder.bootstrap.ui;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the SWT display: it is made on a thread of its own, which runs the event loop until {@link #stop()}.
 */
public final class SwtUI {
    private static final Logger log = LoggerFactory.getLogger(SwtUI.class);

    private static volatile SwtUI instance;

    private final BlockingQueue<Event> eventsQueue = new LinkedBlockingQueue<>();
    private volatile Display display;
    private volatile boolean stopped;

    private SwtUI() {
    }

    /**
     * synchronized so that two callers cannot start two UI threads. If the Display cannot be made,
     * join throws a CompletionException and instance stays null, so a later call tries again.
     */
    public static synchronized SwtUI run() {
        if (instance == null) {
            SwtUI ui = new SwtUI();
            CompletableFuture<Display> created = new CompletableFuture<>();
            new Thread(() -> ui.loop(created), "SWT").start();
            ui.display = created.join();
            instance = ui;
        }
        return instance;
    }

    public static SwtUI getInstance() {
        return instance;
    }

    public Display getDisplay() {
        return display;
    }

    /** Events whose text is a document or URL the system asks the program to open. */
    public BlockingQueue<Event> getEventsQueue() {
        return eventsQueue;
    }

    /**
     * wake interrupts the loop's sleep so that it sees stopped at once instead of waiting for the
     * next event.
     */
    public void stop() {
        stopped = true;
        if (!display.isDisposed()) {
            display.wake();
        }
    }

    private void loop(CompletableFuture<Display> created) {
        Display uiDisplay;
        try {
            // The Display is made on the loop's own thread because SWT ties a Display to the
            // thread that creates it, and only that thread may run its loop.
            uiDisplay = new Display();
            // The queue is unbounded, so offer always accepts the event and the UI thread never
            // blocks here.
            Listener enqueue = eventsQueue::offer;
            uiDisplay.addListener(SWT.OpenDocument, enqueue);
            uiDisplay.addListener(SWT.OpenUrl, enqueue);
        } catch (Throwable e) {
            created.completeExceptionally(e);
            return;
        }
        created.complete(uiDisplay);
        while (!stopped && !uiDisplay.isDisposed()) {
            try {
                if (!uiDisplay.readAndDispatch()) {
                    // sleep waits for the next event when nothing is left to dispatch.
                    uiDisplay.sleep();
                }
            } catch (RuntimeException e) {
                // A failure in one event is logged and the loop keeps running.
                log.error("Error in the UI thread", e);
            }
        }
        if (!uiDisplay.isDisposed()) {
            uiDisplay.dispose();
        }
        // Leaving the loop, whether by stop or by the Display being disposed, also stops the OSGi
        // framework so that the program exits.
        HeadlessUI.stopFramework();
    }
}
