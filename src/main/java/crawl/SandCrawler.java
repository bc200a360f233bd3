/*
 * Runs a crawl over a persistent queue. Seed URLs and discovered links go through enqueue into the
 * CrawlQueue store, and a worker run is submitted to the shared executor while fewer tasks than
 * the configured thread count are active. run and scheduleDrain share one monitor, and each drain
 * step either polls and runs the next task or, once nothing is ready and none is active, stops the
 * crawler and runs the completion callback. Listeners hear link, queue, error and stop events.
 */
package crawl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;


import java.io.File;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import app.serial.CrawlDatabaseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages a work-queue of CrawlRequest items.
 *
 * Can be started and stopped - when the queue is drained, then the store will be shutdown automatically.
 */
public class SandCrawler implements Runnable
{
	private static final Logger logger = LoggerFactory.getLogger(SandCrawler.class);

    /**
     * Guards run and scheduleDrain; start and stop use the instance monitor for the stopped flag
     * instead.
     */
    private final Object lock = new Object[0]; // synchronisation monitor

	static final Pattern htmlPattern = Pattern.compile("html");

	// one cache per user agent
	private static final LoadingCache<String, RobotsCache> robotsCaches = CacheBuilder.from("").build(new CacheLoader<String, RobotsCache>()
	{
		@Override
		public RobotsCache load(String userAgent)
		{
			// Built on the first lookup of each user agent and then reused by every crawler
			// instance in the JVM.
			return new RobotsCache(userAgent);
		}
	});

	/*package*/ final CrawlQueue store;
	final Downloader downloader;
	final CrawlConfig config;
	/**
	 * Compared with config.threadCount to decide whether another run should be submitted.
	 */
	final AtomicInteger activeCount = new AtomicInteger();

	final ScheduledExecutorService executor; // work thread pool

	final RobotsCache robots;

    public boolean stopped;
    public boolean paused;
    public Runnable completion;

	public List<CrawlListener> listeners = new ArrayList<>();

	final CookieManager cookies;


	public SandCrawler(ScheduledExecutorService executor, PageProcessor processor, Downloader downloader,
			CrawlConfig config, File databaseFile, int retryCount)
	{
		this.config = config; this.downloader = downloader;
		robots = robotsCaches.getUnchecked(this.config.userAgent);

		if (!this.config.cookiesDisabled)
		{
			cookies = new CookieManager(); cookies.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		} else cookies = null;
		this.executor = executor; paused = false;

		this.store = new CrawlQueue(databaseFile, processor, this, 5);
	}

	public final CrawlQueue.State start()
	{
		synchronized (this)
		{
			if (stopped) throw new IllegalStateException("Already started");
            stopped = false;
		}

		try
		{
			return store.init();
		}
		catch (SQLException e)
		{
			throw new CrawlDatabaseException(e);
		}
	}

	@Override public void run()
	{
		synchronized (lock)
		{
			// Runs polled tasks one after another on the calling thread while fewer than
			// threadCount are counted active, ending when the store has none ready. Because the
			// loop holds the lock, a second run or a scheduleDrain waits until it finishes.
			int minThreads = config.threadCount;
			while (activeCount.get() < minThreads)
			{
				PageFetchTask pageFetch = store.poll();
				if (pageFetch == null) break; // stop - queue empty
				pageFetch.run();
			}
		}
	}

	/**
	 * The LINK event fires before any filtering, so listeners see every discovered URL even if it
	 * is refused. Depth-zero requests skip the depth, stopped and duplicate checks. A failing add
	 * sends an ERROR event, is logged and returns false instead of throwing.
	 */
	final boolean enqueue(CrawlRequest parent, String url, int depth, int priority)
	{
		CrawlRequest nextReq = new CrawlRequest(url, depth);
		notifyListeners(nextReq, CrawlStage.LINK, parent, null);

		// check whether the queue should accept the URL or not
		if (depth > 0)
		{
			boolean enqueue = true;
			if (nextReq.depth > this.config.maxDepth) // too deep
				enqueue = false;
			else // refuse once stopped, or if the store already knows the request
				enqueue = !this.stopped && !store.contains(nextReq);

			// don't queue if the queue doesn't want this!
			if (!enqueue) return false;
		}

		boolean added;
		try
		{
			added = store.add(nextReq, priority);
		}
		catch (Exception err)
		{
			notifyListeners(nextReq, CrawlStage.ERROR, null, err);
			logger.error("Failed to add URL to crawl queue: " + url, err);
			return false;
		}

		notifyListeners(nextReq, CrawlStage.QUEUE, null, null);
		if (activeCount.get() < config.threadCount)
			executor.submit(this);

		return added;
	}

	/**
	 * Only the first call acts. A failing listener is logged and does not halt shutdown. The
	 * database is shut down, dropping all objects and files first when deleteData is true. On a
	 * SQL failure the method returns quietly if the connection closed anyway, and otherwise
	 * rethrows unchecked.
	 */
	public final void stop(boolean deleteData)
	{
		synchronized (this)
		{
			if (stopped) return;
            stopped = true;
		}

        for (CrawlListener listener : listeners)
        {
            try
            {
            	listener.onStop();
            } catch (Exception e)
            {
            	logger.warn("Exception", e);
            }
        }

        // shut the store's database down, dropping its data if requested
        store.readyQueue.clear();
        if (store.connection != null)
        {
            try
            {
                synchronized (store.connection)
                {
                    if (store.connection.isClosed())
                    {
                        store.connection = null;
                        return;
                    }
                    try (Statement statement = store.connection.createStatement())
                    {
                        if (deleteData)
                            statement.executeUpdate("DROP ALL OBJECTS DELETE FILES;SHUTDOWN;");
                        else
                            statement.executeUpdate("SHUTDOWN;");
                    }
                    store.connection.close();
                    store.connection = null;
                }
            }
            catch (SQLException e)
            {
                try
                {
                    if (store.connection.isClosed()) return;
                }
                catch (SQLException e2)
                {
                    throw new RuntimeException("Failed to close the database connection while stopping the queue.", e2);
                }
                throw new RuntimeException("Failed to perform SQL queries while stopping the queue.", e);
            }
        }
    }

	/**
	 * May submit another run, then runs the drain step at once or after pauseSeconds. Unless
	 * paused, the drain step decrements activeCount and runs the next polled task on the same
	 * thread. If nothing is ready and the count reached zero, it stops with data deletion and runs
	 * the completion callback even when stop throws.
	 */
	public final void scheduleDrain()
	{
		synchronized (lock)
		{
			int minThreads = config.threadCount;
			if (activeCount.get() < minThreads)
				executor.submit(this);

			final Runnable process = new Runnable()
			{
				@Override public final void run()
				{
					// try to find next thing to fetch
					int active = activeCount.decrementAndGet();

					PageFetchTask next;
					if (!paused && (next = store.poll()) != null)
					{
						next.run();
						return;
					}

					if (active == 0 && !paused)
					{
						// Here this is the drain Runnable, so notifyAll wakes only threads waiting
						// on that object.
						synchronized (this)
						{
							try
							{
								// stop the store & clear state, in all cases
								stop(true);
							} finally
							{
								// run the completion callback, if any
								if (SandCrawler.this.completion != null)
									SandCrawler.this.completion.run();

								notifyAll();
							}
						}
					}
				}
			};

			// posting the drain to the executor queue
			if (config.pauseSeconds <= 0) process.run();
			else executor.schedule(process, config.pauseSeconds, TimeUnit.SECONDS);
		}
	}

	public final void notifyListeners(CrawlRequest request, CrawlStage stage, CrawlRequest parent, Throwable err)
	{
		for (CrawlListener listener : listeners)
			listener.onEvent(request, stage, parent, err);
	}

	/**
	 * Enqueues all seed entries. Will run the queue if
	 * at least 1 page to be fetched.
	 */
	public final void enqueueSeeds()
	{
		// Seeds go in at depth 0 with priority 1000000. If any was added, run starts fetching on
		// the calling thread. If none was added and the store holds no queued, ready or pending
		// records, the completion callback runs at once.
		boolean anything = false;
		for (String url : config.seedUrls)
		{
			CrawlRequest request = new CrawlRequest(url, 0);
			if (enqueue(request, url, 0, 1000000) && !anything)
				anything = true;
		}
		// kick-off anything that's been queued
		if (anything) run();
		else if (store.countRecords(CrawlQueue.Table.QUEUE) + store.readyQueue.size() == 0 &&
				store.countRecords(CrawlQueue.Table.PENDING) == 0)
			// run the post-crawl command
			this.completion.run();
	}
}
