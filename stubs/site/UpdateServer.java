/*
 * Stand-in for the app's site and its update-check service, which can't be had here.
 * Serves a folder's files as a web server does (ETag, Last-Modified, Range with If-Range: 206,
 * 200 when the validator no longer matches, 416 past the end; 404 for what is missing) and
 * answers the update-check query at /check from the folder's version.json.
 * Run: java stubs/site/UpdateServer.java DIR PORT
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on http://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Starts serving dir on this machine's loopback; port 0 takes a free one. */
    public static HttpServer start(Path dir, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(dir, exchange));
        server.start();
        return server;
    }

    /** Answers one request from dir. */
    public static void handle(Path dir, HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/check")) {
                check(exchange, dir.resolve("version.json"));
            } else {
                serve(exchange, dir.resolve(path.substring(1)));
            }
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getResponseCode());
        }
    }

    private static void serve(HttpExchange exchange, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String etag = "\"" + body.length + "-" + Files.getLastModifiedTime(file).toMillis() + "\"";
        String modified = DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Files.getLastModifiedTime(file).toInstant().atZone(ZoneOffset.UTC));
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Last-Modified", modified);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
        if (range == null || !range.startsWith("bytes=")
                || (ifRange != null && !ifRange.equals(etag) && !ifRange.equals(modified))) {
            send(exchange, 200, body);
            return;
        }
        // Only a single first-last or first- range is read here. A web server also accepts a
        // suffix range such as bytes=-100 and lists of ranges, which this stub does not take.
        String[] bounds = range.substring(6).split("-", -1);
        int start = Integer.parseInt(bounds[0].trim());
        int end = bounds[1].isBlank() ? body.length - 1 : Math.min(body.length - 1, Integer.parseInt(bounds[1].trim()));
        if (start >= body.length || start > end) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            send(exchange, 416, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        send(exchange, 206, Arrays.copyOfRange(body, start, end + 1));
    }

    /** The update-check query: version.json, with "update" true only when it is above the asked version_code. */
    private static void check(HttpExchange exchange, Path versionJson) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        System.out.println("update check: " + query);
        if (!Files.isRegularFile(versionJson)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        String json = Files.readString(versionJson).trim();
        Matcher code = Pattern.compile("\"version_code\"\\s*:\\s*(\\d+)").matcher(json);
        long offered = code.find() ? Long.parseLong(code.group(1)) : 0;
        long asked = Long.parseLong(query.getOrDefault("version_code", "0"));
        String answer = "{\"update\": " + (offered > asked) + ", " + json.substring(json.indexOf('{') + 1);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private UpdateServer() {
    }
}
