/*
 * Runs the crawler as a separate Java process from the OSGi host folder. Its crawler and auth
 * settings are written as JSON files in a temporary folder, and the extraction API URL is passed
 * as a system property. One test serves CrawlTestSite and an ExtractionApiServer stub loaded with
 * a trained connector, then checks the JSON lines output. The other passes an invalid
 * configuration and checks the printed reasons and usage. crawl returns the host's combined
 * output, which also serves as the assertion message.
 */
package crawler;

import com.syvifen.builder.commandline.data.AuthConfig;
import com.syvifen.builder.commandline.data.CliCrawlerConfig;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import app.json.JsonCodec;
import stubs.ExtractionApiServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts the crawler in the OSGi host that `mvn package` lays out, as the README does. */
class CrawlerHostIT {
    /**
     * The host.dir property can point elsewhere; the default, target/host, is relative to the
     * working directory.
     */
    static final File HOST = new File(System.getProperty("host.dir", "target/host"));

    @TempDir
    Path dir;

    /** Runs the README's crawler command and returns what the host printed; the host must end by itself. */
    String crawl(String apiUrl, Object crawlerConfig, AuthConfig auth) throws Exception {
        File crawlerJson = dir.resolve("crawler.json").toFile();
        File authJson = dir.resolve("auth.json").toFile();
        Files.write(crawlerJson.toPath(), new JsonCodec().toBytes(crawlerConfig));
        Files.write(authJson.toPath(), new JsonCodec().toBytes(auth));
        // Uses the same Java as the test; --add-opens lets code in the unnamed module reflect into
        // java.util.regex.
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.util.regex=ALL-UNNAMED", "-Dbrowser.api.url=" + apiUrl,
                "-jar", new File(HOST, "plugins/org.eclipse.osgi.jar").getPath(),
                "-configuration", new File(HOST, "configuration").getPath(),
                "-crawl", crawlerJson.getPath(), authJson.getPath()));
        File log = dir.resolve("host.log").toFile();
        // Output and errors go to one log file that is read once the process ends, so an unread
        // pipe can't stall the host.
        Process host = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // The host has two minutes to exit by itself, or the test fails.
        assertTrue(host.waitFor(120, TimeUnit.SECONDS), "the host did not end");
        return Files.readString(log.toPath(), StandardCharsets.UTF_8);
    }

    static AuthConfig auth() {
        AuthConfig auth = new AuthConfig();
        auth.setUserGuid(UUID.randomUUID());
        auth.setApiKey("key");
        return auth;
    }

    @Test
    void crawlWritesTheExtractedRowsToTheOutputFile() throws Exception {
        CrawlTestSite site = new CrawlTestSite();
        File connector = dir.resolve("connector.json").toFile();
        UUID connectorGuid = site.writeConnector(connector);
        // The stub extraction API runs on a free port and is given the connector file written just
        // above.
        ExtractionApiServer api = new ExtractionApiServer(0, List.of(connector));
        try {
            CliCrawlerConfig config = site.crawlerConfig(connectorGuid);
            // The output file and crawl database both live in the per-test folder, so each run
            // starts from an empty database.
            config.setOutputFile(dir.resolve("out.jsonl").toString());
            config.setDbDir(dir.resolve("db").toString());
            String printed = crawl("http://localhost:" + api.getPort() + "/", config, auth());

            List<String> out = Files.readAllLines(dir.resolve("out.jsonl"));
            // One output line per data page: items 1 to 3, but not /item/4 behind the disallowed
            // path.
            assertEquals(CrawlTestSite.DATA_PAGES.size(), out.size(), printed);
            // checkedPageUrls also compares each line's rows with the item page it names.
            assertEquals(site.urls(CrawlTestSite.DATA_PAGES), site.checkedPageUrls(out));
        } finally {
            api.stop();
            site.stop();
        }
    }

    @Test
    void badConfigLogsTheReasonAndTheUsageAndEnds() throws Exception {
        CliCrawlerConfig config = new CliCrawlerConfig();
        // 11 connections is over the allowed 10, and no connectorGuid is set, so both reasons must
        // be printed along with the usage.
        config.setConnections(11);
        String printed = crawl("http://localhost:9/", config, auth());
        assertTrue(printed.contains("(11) the maximum allowable(10) concurrent connections"), printed);
        assertTrue(printed.contains("please specify a \"connectorGuid\""), printed);
        assertTrue(printed.contains("Usage: -crawl"), printed);
    }
}
