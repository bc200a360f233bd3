/*
 * Completion callback for a crawl: it releases the latch the crawl thread waits on, then shuts the
 * crawler's scheduler down, interrupting tasks still running.
 */
package crawler;

import java.util.concurrent.CountDownLatch;

final class CountDownRunnable implements Runnable {
    private final CountDownLatch latch;
    private SyviFenCrawler crawler;

    CountDownRunnable(final SyviFenCrawler crawler, final CountDownLatch latch) {
        this.crawler = crawler;
        this.latch = latch;
    }

    @Override
	public void run() {
        this.latch.countDown();
        this.crawler.scheduler.shutdownNow();
    }
}
