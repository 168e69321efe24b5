/*
 * Stand-in for the book site, which this machine can't reach: a small working copy of its search API
 * over the catalogue in stubs/books.tsv (id, title, author, language, readable; one book a line).
 * GET /api/collections?category=open|all&limit=N&q=TEXT answers {"items":[...],"total":T}: "open" keeps
 * readable books only, q matches title, author or id without regard to case, items holds at most limit
 * books and total counts every match. Other paths answer 404. Start: java stubs/BookSite.java 8080
 */
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BookSite {
    public static void main(String[] args) throws IOException {
        System.out.println("Book site stand-in on http://127.0.0.1:" + start(Integer.parseInt(args[0])).getAddress().getPort());
    }

    /** Starts the server on this machine; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        List<String[]> books = new ArrayList<>();
        for (String line : Files.readAllLines(Path.of("stubs/books.tsv"), UTF_8)) if (!line.isBlank()) books.add(line.split("\t"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", x -> {
            int code = 200;
            String body;
            if (!x.getRequestURI().getPath().equals("/api/collections")) { code = 404; body = "{\"error\":\"not found\"}"; }
            else try {
                Map<String, String> p = params(x.getRequestURI().getRawQuery());
                boolean open = "open".equals(p.get("category"));
                String q = p.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
                int limit = Integer.parseInt(p.getOrDefault("limit", "" + Integer.MAX_VALUE)), total = 0;
                StringBuilder items = new StringBuilder();
                for (String[] b : books) {
                    if (open && !b[4].equals("true")) continue;
                    if (!(has(b[0], q) || has(b[1], q) || has(b[2], q))) continue;
                    if (total++ >= limit) continue;
                    if (items.length() > 0) items.append(',');
                    items.append(String.format("{\"id\":%s,\"title\":%s,\"author\":%s,\"language\":%s,\"readable\":%s}", json(b[0]), json(b[1]), json(b[2]), json(b[3]), b[4]));
                }
                body = "{\"items\":[" + items + "],\"total\":" + total + "}";
            } catch (NumberFormatException e) { code = 400; body = "{\"error\":\"bad limit\"}"; }
            byte[] out = body.getBytes(UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.sendResponseHeaders(code, out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        return server;
    }

    static boolean has(String field, String q) { return field.toLowerCase(Locale.ROOT).contains(q); }

    static String json(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    static Map<String, String> params(String raw) {
        Map<String, String> p = new HashMap<>();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return p;
    }
}
