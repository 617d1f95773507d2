/*
 * Listens on loopback at a port the system picks, and rewrites the static BluetoothPrefs URLs to
 * match that port. Each request under the context is recorded before it is answered. A
 * queryBtParam miss answers 404 with an empty body.
 */
package stubs;

import app.bluetooth2.BluetoothPrefs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the reader maker's config server, on 127.0.0.1: records the failed-connection and
 * low-success uploads and answers queryBtParam with the connection type (hex) it holds for the
 * phone model, 404 when it holds none. start() points the BluetoothPrefs URLs at it.
 */
public class ConfigServerStandIn {

    /** Connection types by phone model. */
    public final Map<String, String> connectionTypes = new ConcurrentHashMap<>();
    /** Every request, as path and query parameters. */
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public ConfigServerStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/DeviceConfigsServer/", this::handle);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/DeviceConfigsServer/";
        BluetoothPrefs.uploadFailedUrl = base + "uploadConnFailedPhone";
        BluetoothPrefs.uploadLowSuccessUrl = base + "uploadLowSuccessPhone";
        BluetoothPrefs.queryBtParamUrl = base + "queryBtParam";
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> request = new HashMap<>();
        String path = exchange.getRequestURI().getPath();
        request.put("path", path.substring(path.lastIndexOf('/') + 1));
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                request.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        requests.add(request);
        String body = "OK";
        int status = 200;
        if (request.get("path").equals("queryBtParam")) {
            body = connectionTypes.get(request.get("model"));
            status = body == null ? 404 : 200;
        }
        byte[] bytes = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
