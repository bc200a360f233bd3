package stubs;

import app.json.JsonCodec;
import app.dom.HttpHeader;
import app.table.TableNormalizerFilter;
import com.alnotix.glade.downloader.data.HeaderEntry;
import com.alnotix.glade.downloader.data.Request;
import com.alnotix.glade.downloader.data.Response;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.MoreExecutors;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syvifen.builder.api.builder.Parser;
import com.syvifen.builder.data.WebQueryUncompiledConfiguration;
import com.syvifen.data.Connector;
import com.syvifen.data.ConnectorVersion;
import com.syvifen.data.Page;
import com.syvifen.data.PublishRequest;
import com.syvifen.scraper.data.CompiledScraper;
import com.syvifen.scraper.data.WebQueryConfiguration;
import compiler.ScraperCompiler;
import crawl.Downloader;
import dom.DomLoader;
import download.RequestExecutor;
import util.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Stand-in for the extraction API server ({@code browser.api.url}) that the headless crawler
 * ({@code crawler.SyviFenCrawler}) asks to extract each data page. It serves the connectors of the
 * publish-request JSON files named on its command line (as {@code BuilderApi.makePublishRequest} writes them):
 * <ul>
 * <li>{@code store/data/{connectorGuid}/_query?input/webpage/url=…} fetches that page over HTTP and answers
 * the {@code Page} that the project's engine extracts from it with the connector's compiled configuration;</li>
 * <li>{@code store/data/{connectorGuid}} answers the {@code Connector};</li>
 * <li>{@code store/connectorVersion/{versionGuid}/schema} answers the version's schema.</li>
 * </ul>
 * A request without {@code _user} or {@code _apikey} gets 401. A connector's guid is the {@code connectorGuid}
 * of the uncompiled configuration in the request's {@code uiData}, else one derived from the file's content;
 * its version guid is the connector version's guid, else one derived from the connector guid. Both are logged
 * at start. Usage: {@code stubs.ExtractionApiServer PORT publish-request.json...}
 */
public class ExtractionApiServer {
    private static final Logger log = LoggerFactory.getLogger(ExtractionApiServer.class);

    private static final Pattern QUERY = Pattern.compile("/store/data/([0-9a-fA-F-]{36})/_query$");
    private static final Pattern CONNECTOR = Pattern.compile("/store/data/([0-9a-fA-F-]{36})$");
    private static final Pattern SCHEMA = Pattern.compile("/store/connectorVersion/([0-9a-fA-F-]{36})/schema$");

    private final JsonCodec json = new JsonCodec().ignoreUnknownProperties();
    private final Map<UUID, ConnectorVersion> connectors = new HashMap<>();
    private final Map<UUID, CompiledScraper> scrapers = new HashMap<>();
    private final Map<UUID, ConnectorVersion> versions = new HashMap<>();
    private final Downloader downloader = new RequestExecutor(
            MoreExecutors.listeningDecorator(Executors.newCachedThreadPool()), 60, 60);
    private final HttpServer server;

    public ExtractionApiServer(int port, List<File> publishRequests) throws IOException {
        for (File file : publishRequests) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            PublishRequest request = json.fromBytes(bytes, PublishRequest.class);
            ConnectorVersion version = request.getConnectorVersion();
            WebQueryUncompiledConfiguration uncompiled = request.getUiData() == null || request.getUiData().getData() == null
                    ? null : json.fromBytes(request.getUiData().getData().toByteArray(), WebQueryUncompiledConfiguration.class);
            UUID connectorGuid = uncompiled != null && uncompiled.getConnectorGuid() != null
                    ? uncompiled.getConnectorGuid() : UUID.nameUUIDFromBytes(bytes);
            if (version.getGuid() == null) {
                version.setGuid(UUID.nameUUIDFromBytes(("version:" + connectorGuid).getBytes()));
            }
            connectors.put(connectorGuid, version);
            versions.put(version.getGuid(), version);
            scrapers.put(connectorGuid, new ScraperCompiler().compile(version.getRuntimeConfiguration().getConfiguration().getExtraction()));
            log.info("Connector {} (version {}) from {}", connectorGuid, version.getGuid(), file);
        }
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = new HashMap<>();
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    params.put(UrlUtils.decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : UrlUtils.decode(pair.substring(eq + 1)));
                }
            }
            if (params.get("_user") == null || params.get("_apikey") == null) {
                send(exchange, 401, "{\"error\":\"_user and _apikey are required\"}".getBytes());
                return;
            }
            String path = exchange.getRequestURI().getPath();
            Matcher m;
            if ((m = QUERY.matcher(path)).find() && connectors.containsKey(UUID.fromString(m.group(1)))) {
                UUID connectorGuid = UUID.fromString(m.group(1));
                extract(exchange, connectorGuid, params.get("input/webpage/url"));
            } else if ((m = CONNECTOR.matcher(path)).find() && connectors.containsKey(UUID.fromString(m.group(1)))) {
                Connector connector = new Connector();
                connector.setLatestVersionGuid(connectors.get(UUID.fromString(m.group(1))).getGuid());
                send(exchange, 200, json.toBytes(connector));
            } else if ((m = SCHEMA.matcher(path)).find() && versions.containsKey(UUID.fromString(m.group(1)))) {
                send(exchange, 200, json.toBytes(versions.get(UUID.fromString(m.group(1))).getSchema()));
            } else {
                send(exchange, 404, "{\"error\":\"not found\"}".getBytes());
            }
        } catch (Exception e) {
            log.error("Request {} failed", exchange.getRequestURI(), e);
            send(exchange, 500, json.toBytes(Page.PageError.unexpectedError(e).toPage()));
        }
    }

    private void extract(HttpExchange exchange, UUID connectorGuid, String url) throws Exception {
        ConnectorVersion version = connectors.get(connectorGuid);
        WebQueryConfiguration configuration = version.getRuntimeConfiguration().getConfiguration();
        Page page;
        try {
            Request request = new Request(url);
            request.setUserAgent(WebQueryConfiguration.CRAWLER_USER_AGENT);
            Response response = downloader.sendRequest(request).get();
            if (response.getStatus() != 200) {
                throw new Page.PageError(Page.ErrorType.ServerErrorException, "Target server returned status " + response.getStatus());
            }
            List<HttpHeader> headers = Lists.transform(response.getHeader(), (HeaderEntry entry) -> new HttpHeader(entry.getKey(), entry.getValue()));
            Document document = DomLoader.parse(new InputSource(new InputStreamReader(response.supplier().get(),
                    DomLoader.detectCharset(response.supplier(), headers))), true, new TableNormalizerFilter());
            page = new Parser().makePage(connectorGuid, version.getGuid(), scrapers.get(connectorGuid), url, null, document, 0,
                    configuration.getUrlProperties(), configuration.getQueryType());
        } catch (Page.PageError e) {
            log.warn("Extraction of {} failed: {}", url, e.getMessage());
            send(exchange, 500, json.toBytes(e.toPage()));
            return;
        }
        send(exchange, 200, json.toBytes(page));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("Usage: stubs.ExtractionApiServer PORT publish-request.json...");
            System.exit(2);
        }
        List<File> files = Lists.newArrayList();
        for (int i = 1; i < args.length; i++) {
            files.add(new File(args[i]));
        }
        ExtractionApiServer server = new ExtractionApiServer(Integer.parseInt(args[0]), files);
        log.info("Extraction API stand-in listening on http://localhost:{}/", server.getPort());
    }
}
