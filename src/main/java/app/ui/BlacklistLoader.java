/*
 * Downloads a text list from a fixed remote address on a background thread and keeps it in a
 * static field for the rest of the program. startRefresh has to run first, and getBlacklist throws
 * until one download has succeeded.
 */
package app.ui;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URL;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlacklistLoader {
    private static final Logger log = LoggerFactory.getLogger(BlacklistLoader.class);
    private static String blacklist;
    /**
     * Starts one thread that keeps calling download once a second until it returns a non-null
     * text, then ends, so the list is fetched only once per run.
     */
    public static void startRefresh() {
        new Thread(new Runnable() {
            @SneakyThrows
            @Override public final void run() {
                while (blacklist == null) {
                    blacklist = download();
                    Thread.sleep(1000);
                }
            }
        }).start();
    }

    /**
     * Reads the whole resource as UTF-8; on an IOException it logs and returns null, which makes
     * the loop in startRefresh try again.
     */
    private static String download() {
        try {
            return Resources.toString(new URL("https://files.vendor.example/blacklist/blacklist.txt"), Charsets.UTF_8);
        } catch (IOException e) {
            log.error("ERROR", e);
        }
        return null;
    }

    public static String getBlacklist() {
        // A null field means no download has succeeded yet, so callers get an exception rather
        // than an empty list.
        if (blacklist == null) {
            throw new RuntimeException("Blacklist not loaded");
        }
        return blacklist;
    }
}
