/*
 * Callback told how many bytes just arrived, able to abort reception by throwing
 * ResponseTooBigException. The default implementation keeps a running total across calls and
 * throws once that total passes max.
 */
package com.alnotix.glade.downloader.data;

import java.beans.ConstructorProperties;
import java.util.concurrent.atomic.AtomicInteger;

public interface ReceiveListener {
    void onBytes(int bytes) throws Response.ResponseTooBigException;

    
    public static class DefaultReceiveListener implements ReceiveListener {
        private final int max;
        private AtomicInteger count = new AtomicInteger();

        @Override
        public void onBytes(final int bytes) throws Response.ResponseTooBigException {
            // The atomic counter keeps totals correct across threads, and the added bytes stay
            // counted even after throwing. With max 100, receiving 60 then 40 passes, but a
            // further 1 throws.
            if (count.addAndGet(bytes) > max) {
                throw new Response.ResponseTooBigException();
            }
        }

        @ConstructorProperties({ "max" })
        public DefaultReceiveListener(final int max) {
            this.max = max;
        }
    }
}
