/*
 * Keeps a crawl frontier in an embedded H2 database and hands out fetch tasks in batches. Each URL
 * is deduplicated by the MD5 of its normalised form, stored in the crawled table together with an
 * integer ref that also serves as its queue id. Polling moves rows from queue to pending and wraps
 * them in tasks held in an in-memory ready queue; markComplete or requeue later removes them from
 * pending. On resume, rows left in pending go back into queue. init() must run before add,
 * contains or poll, and auto-commit is off, so writes persist only when a commit runs.
 */
package crawl;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import lombok.SneakyThrows;
import url.normalize.UrlNormalizer;

import java.io.File;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrawlQueue {
    private static final Logger log = LoggerFactory.getLogger(CrawlQueue.class);
    /**
     * Used only as the monitor in fillReady, so one thread at a time refills the ready queue.
     */
    private final Object lock = new Object[0];
    Connection connection;
    private final String dbPath;
    /**
     * Holds tasks whose rows have already moved to pending; being a thread-safe queue, poll reads
     * it without taking the lock.
     */
    final BlockingQueue<PageFetchTask> readyQueue = new LinkedBlockingQueue<PageFetchTask>();
    private final PageProcessor processor;
    private final SandCrawler sandCrawler;
    /**
     * Source of refs, incremented before each use: a new database hands out 1 first, and a resumed
     * one with max ref 5 is set to 6 and hands out 7 next.
     */
    private final AtomicInteger refCounter = new AtomicInteger();
    /**
     * Requests are retried while their attempt number is at most this value.
     */
    private final int attemptLimit;
    /**
     * Rows moved per refill; pollRequests rejects values above 100.
     */
    private int batchSize = 10;

    @SneakyThrows
    public CrawlQueue(File db, PageProcessor processor, SandCrawler sandCrawler, int attemptLimit) {
        this.dbPath = db.getAbsolutePath();
        this.sandCrawler = sandCrawler;
        this.processor = processor;
        this.attemptLimit = attemptLimit;

        // Loads the H2 driver so DriverManager can resolve jdbc:h2 URLs; SneakyThrows rethrows a
        // ClassNotFoundException unchecked.
        Class.forName("org.h2.Driver");
    }

    @SneakyThrows
    public final State init() throws SQLException {
        // A repeated call on an open queue reports RESUMED without touching the database.
        if (connection != null) {
            return State.RESUMED;
        }

        // The database lives in a crawldb file under the given directory; the text after each
        // semicolon is an H2 connection setting.
        String jdbcUrl = "jdbc:h2:".concat(this.dbPath).concat("/crawldb;TRACE_LEVEL_FILE=0;MVCC=TRUE;MAX_LOG_SIZE=4;LOG=0");

        try {
            // IFEXISTS=TRUE makes H2 refuse to create a database, so a missing one surfaces as the
            // SQLException handled below.
            this.connection = DriverManager.getConnection(jdbcUrl + ";IFEXISTS=TRUE");
            this.connection.setAutoCommit(false);

            // resurrect any marked pending into the queue again
            try (Statement st = this.connection.createStatement()) {
                // Rows polled but never completed before the last shutdown are copied back and
                // removed from pending in one commit, so they are fetched again.
                st.executeUpdate("INSERT INTO queue (id, url, depth, backlinks, attempt) SELECT id, url, depth, backlinks, attempt FROM pending");
                st.executeUpdate("DELETE FROM pending");
                this.connection.commit();

                try (ResultSet resultSet = st.executeQuery("SELECT MAX(ref) as max FROM crawled")) {
                    resultSet.next();
                    // MAX over an empty crawled table is NULL, which getInt reads as 0, so the
                    // counter becomes 1.
                    refCounter.set(resultSet.getInt(1) + 1);
                }
            }
            return State.RESUMED;
        } catch (SQLException e) {
            // A non-null connection means the database opened and a later statement failed, so the
            // error is rethrown instead of falling through to the code below that drops all
            // objects.
            if (this.connection != null) {
                // the database exists, but resuming from it failed: keep its crawl state
                this.connection.close();
                this.connection = null;
                throw e;
            }
            // Reached only when opening failed, which is taken to mean no database exists yet.
            log.warn("Database doesn't exist: {}", e.getMessage());

            // Without IFEXISTS, H2 creates the database.
            this.connection = DriverManager.getConnection(jdbcUrl);
            this.connection.setAutoCommit(false);

            try (Statement st = this.connection.createStatement()) {
                st.executeUpdate("DROP ALL OBJECTS;");
                // crawled maps the 16-byte digest to its ref; queue and pending share one layout
                // so rows move between them by INSERT ... SELECT; the index serves the ORDER BY
                // backlinks DESC in pollRequests.
                st.execute("CREATE TABLE crawled (id BINARY(16) PRIMARY KEY, ref INT NOT NULL);\n" +
                        "CREATE TABLE queue   (id INT PRIMARY KEY, url CLOB NOT NULL, depth int NOT NULL, backlinks int NOT NULL DEFAULT 1, attempt INT NOT NULL);\n" +
                        "CREATE TABLE pending (id INT PRIMARY KEY, url CLOB NOT NULL, depth int NOT NULL, backlinks int NOT NULL DEFAULT 1, attempt INT NOT NULL);\n" +
                        "CREATE INDEX count_idx ON queue (backlinks DESC)\n");
            }
            return State.NEW;
        }
    }

    /**
     * Returns the new ref, or -1 when the insert fails, which add reads as the hash already being
     * present. A counter value is consumed even on failure, and nothing is committed here.
     */
    int insertCrawledRef(byte[] bytes) {
        try (PreparedStatement statement = this.connection.prepareStatement("INSERT INTO crawled (id, ref) values(?,?)"))
        {
            statement.setBytes(1, bytes);
            int ref = refCounter.incrementAndGet();
            statement.setInt(2, ref);
            statement.executeUpdate();
            return ref;
        } catch (SQLException e) {
            return -1;
        }
    }

    /**
     * Returns true only when the URL was new and is now queued; a known URL instead has its
     * backlinks and depth merged into its queue row.
     */
    public final boolean add(final CrawlRequest request, int backlinks) {
        if (this.connection == null) {
            throw new RuntimeException("Queue not initialised, please run init()");
        }
        try {
            if (this.connection.isClosed()) {
                return false;
            }

            byte[] md5 = hashUrl(request);
            int ref = insertCrawledRef(md5);
            if (ref < 0) {
                // If doesn't exist already and has not been retrieved yet, add in a single transaction;
                // Otherwise just amend the back-count.
                try (PreparedStatement st = connection.prepareStatement("UPDATE queue SET backlinks=backlinks+" + backlinks + ", depth=LEAST(depth, ?) where id=(SELECT ref FROM crawled WHERE id=?)")) {
                    st.setInt(1, request.depth);
                    st.setBytes(2, md5);
                    st.executeUpdate();
                }

                // The more backlinks a page has, the higher up in the queue.
                return false;
            } else {
                // First execution, but not yet in the queue - crawled table is used for keeping track of duplicates
                // in a compact-format.
                try (PreparedStatement st = this.connection.prepareStatement("INSERT INTO queue (id, url, depth, backlinks, attempt) VALUES (?,?,?,?,?)")) {
                    // Reusing the ref as the queue id is what lets the UPDATE above find this row
                    // from the hash.
                    st.setInt(1, ref);
                    st.setString(2, request.url);
                    st.setInt(3, request.depth);
                    st.setInt(4, backlinks);
                    st.setInt(5, request.attempt);
                    st.execute();
                }
                // One commit covers both the crawled row and the queue row.
                this.connection.commit();
                return true;
            }
        } catch (SQLException e) {
            try {
                // Undoing the crawled insert lets the same URL be added again later.
                this.connection.rollback();
            } catch (SQLException e1) {
                log.error("Failed to roll back database transaction on failure while adding crawl request: " + request, e1);
            }
            try {
                // A closed connection, as after shutdown, yields false instead of an exception.
                if (this.connection.isClosed()) {
                    return false;
                }
            } catch (SQLException e1) {
                throw new RuntimeException("Failed to close the database connection while adding crawl request: " + request, e1);
            }
            throw new RuntimeException("Failed to perform SQL queries while adding crawl request: " + request, e);
        }
    }

    /**
     * Hashes the normalised URL bytes in the platform default charset, so URLs that normalise to
     * the same string share one 16-byte digest, matching the BINARY(16) key.
     */
    @SneakyThrows
    static byte[] hashUrl(final CrawlRequest request) {
        final MessageDigest md5 = MessageDigest.getInstance("MD5");
        // URL should be normalised before being hashed
        final byte[] bytes = UrlNormalizer.normalizeUrl(request.url).getBytes();
        md5.update(bytes, 0, bytes.length);
        return md5.digest();
    }

    /**
     * True for any URL ever added, fetched or not, because this class removes crawled rows only by
     * the DROP in init.
     */
    public final boolean contains(final CrawlRequest request) {
        if (this.connection == null) {
            throw new RuntimeException("Queue not initialised, please run init()");
        }

        try (final PreparedStatement statement = this.connection.prepareStatement("SELECT count(1) FROM crawled WHERE id=?")) {
            byte[] bytes = hashUrl(request);
            statement.setBytes(1, bytes);

            try (ResultSet resultSet = statement.executeQuery()) {
                resultSet.next();
                return resultSet.getInt(1) > 0;
            }
        } catch (SQLException e) {
            try {
                if (this.connection.isClosed()) {
                    return false;
                }
            } catch (SQLException e1) {
                throw new RuntimeException("Failed to query for closed database connection on failure of checking for existence of crawl request: " + request, e1);
            }
            throw new RuntimeException("Failed to query for existence of crawl request: " + request, e);
        }
    }

    /**
     * Gets the next item to fetch, or null when nothing is left in the queue.
     */
    public final PageFetchTask poll() {
        // Loops because a refill can report rows that another thread takes first; the retry then
        // refills again or finds the database empty.
        while (true) {
            PageFetchTask task = this.readyQueue.poll();
            if (task != null) {
                return task;
            }

            // Zero means queue is empty in the database; rows other threads still hold in pending
            // are not waited for.
            if (this.fillReady() == 0) {
                return null;
            }
        }
    }

    private int fillReady() {
        // Holding the lock across the size check and the insertion stops two threads from each
        // pulling a batch.
        synchronized (lock) {
            int size = this.readyQueue.size();
            // Another thread filled the queue while this one waited for the lock.
            if (size > 0) {
                return size;
            }
            List<CrawlRequest> requests = this.pollRequests(this.batchSize);
            if (requests.size() == 0) {
                return 0;
            }
            for (CrawlRequest request : requests) {
                this.readyQueue.add(new PageFetchTask(this.sandCrawler, request, this.processor));
            }
            return requests.size();
        }
    }

    /**
     * The table name comes from the enum, so only QUEUE or PENDING reach the SQL; -1 is returned
     * when the connection is closed.
     */
    int countRecords(Table table) {
        String sql = "SELECT count(*) as count FROM " + table.name();

        try (PreparedStatement statement = this.connection.prepareStatement(sql)) {
            try (ResultSet resultSet = statement.executeQuery();) {
                resultSet.next();
                return resultSet.getInt("count");
            }
        } catch (SQLException e) {
            try {
                if (this.connection.isClosed()) {
                    return -1;
                }
            } catch (SQLException e1) {
                throw new RuntimeException("Failed to query for closed database connection on query of record count in table: " + table, e1);
            }
            throw new RuntimeException("Failed to query the record count in table: " + table, e);
        }
    }

    private List<CrawlRequest> pollRequests(int limit) {
        if (this.connection == null) {
            throw new RuntimeException("Queue not initialised, please run init().");
        }

        if (limit > 100) {
            throw new RuntimeException("Only 100 requests can be polled in one call, requested: " + limit);
        }
        try {
            final List<Integer> ids = Lists.newArrayList();
            final List<CrawlRequest> records = new ArrayList<CrawlRequest>();
            // Highest backlink counts first; the order among ties is left to the database.
            try (final PreparedStatement statement = this.connection.prepareStatement("SELECT * FROM queue ORDER BY backlinks DESC LIMIT ?")) {
                statement.setInt(1, limit);
                try (final ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        final int id = resultSet.getInt("id");
                        ids.add(id);
                        records.add(new CrawlRequest(
                                id,
                                resultSet.getString("url"),
                                resultSet.getInt("depth"),
                                resultSet.getInt("backlinks"),
                                resultSet.getInt("attempt")));
                    }
                }
            }

            // One marker per polled id, e.g. three ids give "?,?,?".
            final String placeholders = placeholders(ids.size());

            // Copy and delete share one transaction, committed below, so each polled row ends up
            // in either queue or pending.
            updateWithIds("INSERT INTO pending (id, url, depth, backlinks, attempt) SELECT id, url, depth, backlinks, attempt FROM queue WHERE id IN (" + placeholders + ")", ids);

            updateWithIds("DELETE FROM queue WHERE id IN (" + placeholders + ")", ids);
            this.connection.commit();
            return records;
        } catch (final SQLException e) {
            try {
                // Rolling back leaves the rows in queue, so a failed poll loses nothing.
                this.connection.rollback();
            } catch (SQLException e1) {
                log.error("Failed to roll back database transaction on failure while polling crawl requests.", e1);
            }
            try {
                if (this.connection.isClosed()) {
                    return Collections.emptyList();
                }
            } catch (SQLException e1) {
                throw new RuntimeException("Failed to query for closed connection on poll of crawl requests.", e1);
            }
            throw new RuntimeException("Failed to poll for crawl requests.", e);
        }
    }


    private static String placeholders(int size) {
        List<String> placeholders = new ArrayList<String>();
        for (int i = 0; i < size; i++) {
            placeholders.add("?");
        }
        return Joiner.on(',').join(placeholders);
    }


    /**
     * Binds the ids to markers 1 to n in list order; SneakyThrows lets an SQLException reach
     * pollRequests' catch block.
     */
    @SneakyThrows
    private void updateWithIds(String sql, List<Integer> ids) {
        try (final PreparedStatement statement = this.connection.prepareStatement(sql)) {
            for (int i = 0; i < ids.size(); i++) {
                statement.setInt(i + 1, ids.get(i));
            }
            statement.executeUpdate();
        }
    }

    /**
     * Deletes the pending row but keeps the crawled entry, so the URL cannot be queued again.
     * Returns silently when uninitialised or closed.
     */
    public final void markComplete(final CrawlRequest request) {
        try {
            if (this.connection == null || this.connection.isClosed()) {
                return;
            }

            try (final PreparedStatement statement = this.connection.prepareStatement("DELETE FROM pending WHERE id=?")) {
                statement.setInt(1, request.id);
                final boolean deleted = statement.executeUpdate() > 0;
                // No row deleted, e.g. the request was already completed or still has id -1 from
                // the two-argument constructor.
                if (!deleted) {
                    log.warn("Could not delete from queue: {}", request);
                }
            }
            this.connection.commit();
        } catch (SQLException e) {
            try {
                if (this.connection == null || this.connection.isClosed()) {
                    return;
                }
            } catch (SQLException e1) {
                throw new RuntimeException("Failed to close database connection on failure marking crawl request complete: " + request, e1);
            }
            throw new RuntimeException("Failed to mark crawl request complete: " + request, e);
        }
    }


    /**
     * Re-queue the request, incrementing the attempt count, to be retried later, up to attemptLimit number of times.
     *
     * @param request - the request to requeue
     */
    public final void requeue(final CrawlRequest request) {
        // With attemptLimit 3, a request fetched at attempts 1, 2 and 3 is requeued as 2, 3 and 4,
        // and at attempt 4 it is dropped, so it is fetched four times at most.
        if (request.attempt <= this.attemptLimit) {
            // Copies the row from pending with attempt + 1 under the same id, so it must run
            // before markComplete deletes that row; markComplete's commit then covers both
            // statements.
            try (final PreparedStatement statement = this.connection.prepareStatement("INSERT INTO queue (id, url, depth, backlinks, attempt) SELECT id, url, depth, backlinks, attempt + 1 FROM pending WHERE id = ?")) {
                statement.setInt(1, request.id);
                statement.executeUpdate();
            } catch (SQLException e) {
                try {
                    // On a closed connection the error is swallowed, and markComplete below
                    // returns early.
                    if (!this.connection.isClosed()) {
                        throw new RuntimeException("Failed to insert retry into queue: " + request, e);
                    }
                } catch (SQLException e1) {
                    throw new RuntimeException("Failed to close the database connection on failure retrying:" + request, e1);
                }
            }
        } else {
            log.warn("Not requeuing {} because it has exceeded the attempt limit of {}.", request, this.attemptLimit);
        }
        // Runs in both branches, so the pending row is removed whether or not the request was
        // requeued.
        this.markComplete(request);
    }

    /**
     * NEW when the schema was just created, RESUMED when an existing database was opened or the
     * queue was already initialised.
     */
    public enum State {
        NEW,
        RESUMED
    }

    /**
     * Constant names are used directly as SQL table names in countRecords.
     */
    public enum Table {
        QUEUE,
        PENDING
    }
}
