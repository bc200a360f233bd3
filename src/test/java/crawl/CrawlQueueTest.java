/*
 * Exercises CrawlQueue on an H2 database in a temporary folder that outlives the first queue. One
 * queue adds and polls, its connection is closed, and a second queue's init on the same folder
 * resumes from it. The tests change the database through the first queue's own connection before
 * resuming, to set up the state under test.
 */
package crawl;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The crawl database of a stopped crawl, resumed by a new queue on the same folder. */
class CrawlQueueTest {
    /**
     * JUnit gives each test a new empty folder, so each polledQueue starts in State.NEW.
     */
    @TempDir
    File db;

    static CrawlRequest request(String page) {
        return new CrawlRequest("http://localhost/" + page, 0);
    }

    /** A new queue on the folder: a, b and c added (refs 1 to 3) and polled, so they wait in pending. */
    CrawlQueue polledQueue() throws SQLException {
        CrawlQueue queue = new CrawlQueue(db, null, null, 5);
        assertEquals(CrawlQueue.State.NEW, queue.init());
        for (String page : new String[] { "a", "b", "c" }) {
            // add returns true when the URL gets a new row; the second argument ends up in
            // backlinks, as the resumed test's query shows.
            assertTrue(queue.add(request(page), 1));
        }
        assertNotNull(queue.poll());
        return queue;
    }

    /**
     * Maps the first column to the second as an int; a later row with the same key overwrites an
     * earlier one.
     */
    static Map<String, Integer> query(Connection connection, String sql) throws SQLException {
        Map<String, Integer> rows = new TreeMap<>();
        try (Statement st = connection.createStatement(); ResultSet resultSet = st.executeQuery(sql)) {
            while (resultSet.next()) {
                rows.put(resultSet.getString(1), resultSet.getInt(2));
            }
        }
        return rows;
    }

    @Test
    void requestsAddedAfterResumingGetRefsOfTheirOwn() throws Exception {
        CrawlQueue first = polledQueue();
        // b and c, refs 2 and 3, are marked complete, while a, ref 1, stays pending.
        first.markComplete(new CrawlRequest(2, request("b").url, 0, 1, 1));
        first.markComplete(new CrawlRequest(3, request("c").url, 0, 1, 1));
        first.connection.close();

        CrawlQueue resumed = new CrawlQueue(db, null, null, 5);
        assertEquals(CrawlQueue.State.RESUMED, resumed.init());
        assertTrue(resumed.add(request("d"), 1));
        assertFalse(resumed.add(request("c"), 5)); // a link to a done page adds no row and raises none
        // a, still pending at the stop, is back in queue with its backlinks; d has its own row;
        // the done pages b and c are absent.
        assertEquals(Map.of("http://localhost/a", 1, "http://localhost/d", 1), query(resumed.connection, "SELECT url, backlinks FROM queue"));
        resumed.connection.close();
    }

    @Test
    void resumeThatFailsKeepsTheCrawlState() throws Exception {
        CrawlQueue first = polledQueue();
        // a's retry, queued again while a still waits in pending
        try (Statement st = first.connection.createStatement()) {
            // Copies pending row 1 into queue with attempt raised by one, so ref 1 sits in both
            // tables when the next queue resumes.
            st.executeUpdate("INSERT INTO queue (id, url, depth, backlinks, attempt) SELECT id, url, depth, backlinks, attempt + 1 FROM pending WHERE id = 1");
        }
        // The commit makes the inserted row part of the database that the resumed queue opens.
        first.connection.commit();
        first.connection.close();

        CrawlQueue resumed = new CrawlQueue(db, null, null, 5);
        // With ref 1 in both queue and pending, init throws SQLException.
        assertThrows(SQLException.class, resumed::init);
        // A separate connection opens the existing crawldb (IFEXISTS=TRUE creates none) to count
        // the tables after the failure.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:" + db.getAbsolutePath() + "/crawldb;IFEXISTS=TRUE")) {
            // Both tables still hold three rows each after the failed init.
            assertEquals(Map.of("crawled", 3, "pending", 3),
                    query(connection, "SELECT 'crawled', count(*) FROM crawled UNION SELECT 'pending', count(*) FROM pending"));
        }
    }
}
