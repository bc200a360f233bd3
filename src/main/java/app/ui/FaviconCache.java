/*
 * Resolves favicons for pages. A page URL's host becomes a key at a public favicon service; the
 * image at that key is downloaded, stored on disk under a hash-derived path, and held in an
 * in-memory cache for a day. Static fetchImage returns a future and merges concurrent requests for
 * one key through the pending map, which FaviconLookup clears when it finishes; getCachedImage
 * only peeks. Each instance belongs to one tab and its browser: loadFor resets the tab icon on the
 * UI thread and submits a FaviconFetcher to the shared pool, cancelling the previous one, and
 * detach stops both.
 */
package app.ui;

import codec.HexEncoder;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Maps;
import com.google.common.io.Files;
import com.google.common.io.Resources;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.syvifen.builder.bootstrap.utils.FileUtils;

import java.beans.ConstructorProperties;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.UrlUtils;

public class FaviconCache {

	static final Logger log = LoggerFactory.getLogger(FaviconCache.class);

	/**
	 * Used only as the monitor for fetchImage, so the steps of checking the cache, checking
	 * pending and submitting happen as one unit.
	 */
	private static final Object lock = new Object[0];

	/**
	 * Shared by all tabs; disposeTabImage never disposes it.
	 */
	static final Image placeholder = BrowserTab.placeholderImage();

    private static final Image defaultImage = BrowserTab.defaultImage();

    /**
     * detach removes whatever listener is stored here from the browser.
     */
    LocationListener locationListener;
    
    /**
     * Five fixed threads with an unbounded queue, so extra requests wait rather than being
     * rejected. The exiting wrapper lets the JVM quit with tasks still queued, and the listening
     * decorator makes submit return ListenableFuture.
     */
    private static final ListeningExecutorService executor = MoreExecutors.listeningDecorator(MoreExecutors.getExitingExecutorService(new ThreadPoolExecutor(5, 5, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue())));

    /**
     * Keyed by favicon-service URL, holds at most 1000 entries, and drops each entry one day after
     * it is written; a miss calls load.
     */
    static final LoadingCache<String, ImageData> cache = CacheBuilder.newBuilder().maximumSize(1000L).expireAfterWrite(1, TimeUnit.DAYS).build(new CacheLoader<String, ImageData>() {
		@SneakyThrows
		private ImageData download(String url) {
            ImageLoader loader = new ImageLoader();
            File dir = new File(FileUtils.getUserStorageDirectory(), "cache");
            // The hex MD5 of the URL names the file, and its first two and next two characters
            // become two directory levels, so a digest starting ab12 is stored as
            // cache/ab/12/ab12….png.
            String shortName = HexEncoder.encode(md5(url));
            File file = new File(new File(new File(dir, shortName.substring(0, 2)), shortName.substring(2, 4)), shortName + ".png");
            try {
                // download again when missing or older than a day
                if (!file.exists() || System.currentTimeMillis() - file.lastModified() > 86400000L) {
                    file.getParentFile().mkdirs();
                    // The copy goes into a temporary file and is moved onto the cache path
                    // afterwards, so an interrupted copy leaves no partial file at that path.
                    File tmp = File.createTempFile("favicon", "png");
                    Resources.asByteSource(new URL(url)).copyTo(Files.asByteSink(tmp));
                    FileUtils.atomicMove(tmp, file);
                }
            } catch (Exception e) {
                // a failed download shows up in the existence check below
            }
            // An older file from an earlier download still passes this check, so a failed refresh
            // falls back to the stale image.
            if (!file.exists()) {
                throw new IOException("Cannot get favicon");
            }
            try (InputStream in = Files.asByteSource(file).openStream()) {
                // Uses only the first image the loader decodes from the file.
                return loader.load(in)[0];
            }
		}

		@Override
        public final ImageData load(String key) {
            return this.download(key);
        }

		// getBytes uses the platform default charset, so the file name of a URL with non-ASCII
		// characters depends on that setting.
		private static byte[] md5(String s) {
		    MessageDigest md5;
		    try {
		        md5 = MessageDigest.getInstance("MD5");
		    }
		    catch (NoSuchAlgorithmException e) {
		        throw new RuntimeException(e);
		    }
		    md5.reset();
		    md5.update(s.getBytes());
		    return md5.digest();
		}
	});

	final CTabItem tab;

	final Browser browser;

	String currentUrl;

    private Future<?> pendingFuture;

    /**
     * The icon reset is queued for the UI thread, while the fetch is submitted at once from the
     * calling thread. A null URL or one that is not http or https, such as about:blank, leaves the
     * placeholder in place.
     */
    public final void loadFor(final String url) {
        browser.getDisplay().asyncExec(new Runnable() {
            @Override public final void run() {
                if (tab.isDisposed()) {
                    return;
                }
                // if we're getting a new page reset the last favicon URL
                currentUrl = null;
                FaviconCache.disposeTabImage(FaviconCache.this);
                tab.setImage(FaviconCache.placeholder);
            }
        });
        if (url == null || !url.startsWith("http://") && !url.startsWith("https://")) {
            return;
        }
        // only the latest request matters, so cancel the previous one
        if (pendingFuture != null) {
            // Cancelling with true interrupts a fetch that is already running, so a page replaced
            // quickly does not keep a pool thread busy.
            pendingFuture.cancel(true);
        }
        pendingFuture = executor.submit(new FaviconFetcher(this, url));
    }

    /**
     * Never starts a download; it returns null when the key is not cached yet, and callers then
     * use fetchImage.
     */
    public static ImageData getCachedImage(String url) {
        String key;
        if (isInternalHost(url)) {
            return defaultImage.getImageData();
        }
        key = FaviconCache.faviconUrl(url);
        return FaviconCache.cache.getIfPresent(key);
    }

    /**
     * Tries four sources in order: the fixed image for internal hosts, the cache, an in-flight
     * request for the same key, and only then a new FaviconLookup. For example, two suggestions on
     * one host asked for before the first download ends share a single future.
     */
    public static ListenableFuture<ImageData> fetchImage(String url) {
        synchronized (lock) {
            ImageData data;
            String key;
            if (isInternalHost(url)) {
                return Futures.immediateFuture(defaultImage.getImageData());
            }
            if ((data = FaviconCache.cache.getIfPresent(key = FaviconCache.faviconUrl(url))) != null) {
                return Futures.immediateFuture(data);
            }
            ListenableFuture<ImageData> result;
            if ((result = pending.get(key)) != null) {
                return result;
            }
            result = executor.submit(new FaviconLookup(key));
            pending.put(key, result);
            return result;
        }
    }

    @SneakyThrows
    private static boolean isInternalHost(String url) {
        return ("." + new URL(url).getHost()).endsWith(".vendor.example");
    }

    /**
     * Maps favicon keys to in-flight lookups. It is a concurrent map because FaviconLookup removes
     * entries from pool threads without taking the lock.
     */
    static final Map<String, ListenableFuture<ImageData>> pending = Maps.newConcurrentMap();

    @SneakyThrows
    static String faviconUrl(String url) {
        if (url == null) {
            return "https://plus.google.com/_/favicon?domain=";
        }
        return "https://plus.google.com/_/favicon?domain=" + UrlUtils.encode(new URL(url).getHost());
    }

    @ConstructorProperties(value = { "cTabItem", "browser" })
    public FaviconCache(CTabItem cTabItem, Browser browser) {
        super();
        tab = cTabItem;
        this.browser = browser;
    }

    final void detach() {
        // Called by FaviconDisposeListener; the listener is removed only while the browser still
        // exists, and the last fetch is cancelled in either case.
        if (!browser.isDisposed()) {
            browser.removeLocationListener(locationListener);
        }
        if (pendingFuture != null) {
            pendingFuture.cancel(true);
        }
    }

    // disposes the tab's current image unless it is the shared placeholder
    static void disposeTabImage(FaviconCache owner) {
        // Any image other than the placeholder was made for this tab by FaviconFetcher, so it has
        // to be disposed before it is replaced.
        if (owner.tab.getImage() != null && owner.tab.getImage() != FaviconCache.placeholder) {
            owner.tab.getImage().dispose();
        }
    }
}
