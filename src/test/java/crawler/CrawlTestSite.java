/*
 * Serves a fixed set of pages from an in-process HTTP server on a free localhost port and records
 * each request, telling apart those sent with the crawler user agent. Home links to a list page,
 * to a page under /private/ that robots.txt disallows, and to item 1. The list page links items 2
 * and 3, item 3 by a relative link, and back home. Item pages are list pages with two priced rows,
 * so a connector that writeConnector trains on item 1 extracts them. expectedRows and
 * checkedPageUrls give what crawl output must hold, and crawlerConfig points a crawl at the site.
 */
package crawler;

import com.google.common.collect.ImmutableSet;
import com.sun.net.httpserver.HttpServer;
import com.syvifen.builder.commandline.data.CliCrawlerConfig;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.syvifen.builder.api.builder.Parser;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.data.Page;
import com.syvifen.scraper.data.Scraper;
import com.syvifen.scraper.data.WebQueryConfiguration;

import app.json.JsonCodec;
import app.webquery.TrainingPages;
import app.webquery.WebQueryCompiler;
import dom.DomLoader;
import preview.AutoExtractorImpl;
import publish.PublishRequestBuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** A small site served on localhost: a home page, a list page, three item pages and a page robots.txt disallows. */
final class CrawlTestSite {
    /**
     * The three item pages reachable without the disallowed path; /item/4 is linked only from the
     * private list.
     */
    static final List<String> DATA_PAGES = List.of("/item/1", "/item/2", "/item/3");
    static final String CSV_HEADER = "name,price";

    final HttpServer server;
    /**
     * Written from the server's handler and read by the test thread, hence concurrent collections.
     */
    final Set<String> requests = ConcurrentHashMap.newKeySet();
    /**
     * A queue rather than a set, so extractionRequests can count repeated requests for one path.
     */
    final ConcurrentLinkedQueue<String> extractions = new ConcurrentLinkedQueue<>();
    /**
     * Paths listed here answer 500 to crawler-agent requests only; other clients still get 200.
     */
    final Set<String> failExtraction = ConcurrentHashMap.newKeySet();

    CrawlTestSite() throws Exception {
        // Port 0 picks a free port, which url() reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Requests with WebQueryConfiguration.CRAWLER_USER_AGENT are also logged in
            // extractions, and they are the only ones failExtraction affects.
            boolean fromApi = WebQueryConfiguration.CRAWLER_USER_AGENT.equals(exchange.getRequestHeaders().getFirst("User-Agent"));
            requests.add(path);
            if (fromApi) extractions.add(path);
            String body = page(path);
            // Unknown paths get 404 for any agent. If /item/2 is in failExtraction, the crawler
            // agent gets 500 with the page body and others get 200.
            int status = body == null ? 404 : fromApi && failExtraction.contains(path) ? 500 : 200;
            byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".txt") ? "text/plain" : "text/html; charset=UTF-8");
            // The length is the UTF-8 byte count, so the declared size matches what is written.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    static String page(String path) {
        switch (path) {
            case "/robots.txt":
                return "User-agent: *\nDisallow: /private/\n";
            case "/":
                return html("Home", "<a href='/list'>List</a> <a href='/private/list'>Private</a> <a href='/item/1'>Item 1</a>");
            case "/list":
                return html("List", "<a href='/item/2'>Item 2</a> <a href='item/3'>Item 3</a> <a href='/'>Home</a>");
            case "/private/list":
                return html("Private", "<a href='/item/4'>Item 4</a>");
            default:
                // Only /item/ followed by exactly one digit matches, so /item/4 is served and
                // /item/10 is not.
                if (!path.matches("/item/\\d")) return null;
                // n is the digit after the six characters of "/item/"; /item/2 gives Widget 2a at
                // 2.10 and Widget 2b at 2.20.
                String n = path.substring(6);
                return TrainingPages.listPage("Widget " + n + "a", n + ".10", "Widget " + n + "b", n + ".20");
        }
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
    }

    String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    Set<String> urls(List<String> paths) {
        Set<String> urls = new TreeSet<>();
        for (String path : paths) urls.add(url(path));
        return urls;
    }

    String path(String url) {
        return URI.create(url).getPath();
    }

    long extractionRequests(String path) {
        return extractions.stream().filter(path::equals).count();
    }

    /**
     * Mirrors page(): for /item/3, price is the Double 3.1 and price/_source keeps the page text
     * 3.10.
     */
    List<Map<String, Object>> expectedRows(String url) {
        String n = path(url).substring(6);
        return List.of(Map.of("name", "Widget " + n + "a", "price", Double.valueOf(n + ".1"), "price/_source", n + ".10"),
                Map.of("name", "Widget " + n + "b", "price", Double.valueOf(n + ".2"), "price/_source", n + ".20"));
    }

    /** Checks each JSON line's rows against the page it names, and returns the page URLs. */
    Set<String> checkedPageUrls(List<String> jsonLines) {
        Set<String> urls = new TreeSet<>();
        for (String line : jsonLines) {
            // Unknown JSON properties are ignored, so only Page's own fields are read; any row
            // mismatch fails the assertion at once.
            Page page = new JsonCodec().ignoreUnknownProperties().parseAs(line, Page.class);
            urls.add(page.getPageUrl());
            assertEquals(expectedRows(page.getPageUrl()), page.getResults());
        }
        return urls;
    }

    /**
     * One CSV line per row in DATA_PAGES order, name then the Double price, so item 1 gives
     * "Widget 1a,1.1".
     */
    List<String> expectedCsvRows() {
        List<String> rows = new ArrayList<>();
        for (String path : DATA_PAGES) {
            for (Map<String, Object> row : expectedRows(url(path))) rows.add(row.get("name") + "," + row.get("price"));
        }
        return rows;
    }

    /** Trains a connector on the first item page as the builder does and writes its publish request to the file. */
    UUID writeConnector(File file) throws Exception {
        WebQueryUncompiledConfiguration uncompiled = TrainingPages.trainedConfiguration();
        // A fresh connector GUID and item 1's URL on this server replace the trained
        // configuration's values.
        uncompiled.setConnectorGuid(UUID.randomUUID());
        uncompiled.setUrl(url(DATA_PAGES.get(0)));
        WebQueryCompiler.CompilationOutput output = new WebQueryCompiler(new AutoExtractorImpl()).compile(null, uncompiled);
        // Item 1, parsed with the compiled scraper, becomes the page example before the publish
        // request is built.
        uncompiled.setPageExamples(List.of(new Parser().makePage(null, null, output.compiledScraper, uncompiled.getUrl(), null,
                DomLoader.parse(page(DATA_PAGES.get(0)), true), 0, output.compiled.getUrlProperties(), Scraper.QueryType.HTML)));
        Files.write(file.toPath(), new JsonCodec().toBytes(PublishRequestBuilder.buildPublishRequest(output.uncompiled, output.compiled, null)));
        return uncompiled.getConnectorGuid();
    }

    CliCrawlerConfig crawlerConfig(UUID connectorGuid) {
        String host = "localhost:" + server.getAddress().getPort();
        CliCrawlerConfig config = new CliCrawlerConfig();
        config.setConnectorGuid(connectorGuid);
        config.setStartUrls(ImmutableSet.of(url("/")));
        // The crawl template admits any path on this host, while the data template, ending in $,
        // narrows extraction to /item/{number}.
        config.setCrawlTemplate(ImmutableSet.of(host + "/"));
        config.setDataTemplate(ImmutableSet.of(host + "/item/{number}$"));
        config.setMaxDepth(3);
        config.setPause(0);
        config.setConnections(1);
        return config;
    }

    void stop() {
        server.stop(0);
    }
}
