package crawl;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.sun.net.httpserver.HttpServer;

import download.RequestExecutor;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CrawlQueue2Test {
    @Test
    void crawlsSiteHonouringRobotsAndHandsDataPagesToProcessor() throws Exception {
        Set<String> fetched = ConcurrentHashMap.newKeySet();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            fetched.add(path);
            String body = switch (path) {
                case "/robots.txt" -> "User-agent: *\nDisallow: /secret\n";
                case "/" -> "<a href='/item1'>1</a><a href='/list'>list</a><a href='/secret'>s</a>";
                case "/list" -> "<a href='item2'>2</a><a href='/'>home</a>";
                default -> "<p>" + path + "</p>";
            };
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".txt") ? "text/plain" : "text/html");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();

        CrawlConfig config = new CrawlConfig();
        config.seedUrls = Arrays.asList(base + "/");
        config.maxDepth = 3;
        config.crawlUrlRegexp = Pattern.compile(Pattern.quote("localhost:" + server.getAddress().getPort() + "/"));
        config.dataUrlRegexp = Pattern.compile("/item\\d");
        config.parallelism = 0;
        config.followLinks = true;

        Set<String> processed = ConcurrentHashMap.newKeySet();
        CountDownLatch done = new CountDownLatch(1);
        CrawlQueue2 crawl = new CrawlQueue2(Executors.newScheduledThreadPool(3),
                (request, response) -> {
                    processed.add(request.url);
                    return Futures.immediateFuture(true);
                },
                new RequestExecutor(MoreExecutors.listeningDecorator(Executors.newCachedThreadPool()), 5, 5),
                config, Files.createTempDirectory("crawldb").toFile(), 5);
        crawl.completion = done::countDown;
        assertEquals(CrawlQueue.State.NEW, crawl.start());
        crawl.enqueueSeeds();
        assertTrue(done.await(30, TimeUnit.SECONDS));
        server.stop(0);

        assertEquals(Set.of(base + "/item1", base + "/item2"), processed);
        assertTrue(fetched.contains("/robots.txt"));
        assertTrue(fetched.containsAll(Set.of("/", "/list", "/item1", "/item2")));
        assertTrue(!fetched.contains("/secret"));
    }
}
