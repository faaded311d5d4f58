// Stand-in for the game's score server, to try the online mode on this machine. Not part of the
// game or its build. Keeps the table in memory; binds to 127.0.0.1 only.
// Run: java stubs/ScoreServer.java 8765   (the game then needs the server URL http://127.0.0.1:8765)
//   GET /submit?name=N&pin=P&score=S  stores N with S and answers 200 "OK". A name keeps the PIN
//                                     it was first sent with; another PIN is refused with 403,
//                                     an empty name or a bad score with 400.
//   GET /scores                       answers every stored entry, best first, one "N\tS" line each.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
    record Entry(String name, int score) {}

    static final List<Entry> entries = new ArrayList<>();
    static final Map<String, String> pins = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/submit", ScoreServer::submit);
        server.createContext("/scores", ScoreServer::scores);
        server.start();
        System.out.println("score server stand-in on http://127.0.0.1:" + args[0]);
    }

    static synchronized void submit(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String name = q.getOrDefault("name", "");
        String pin = q.getOrDefault("pin", "");
        int score;
        try {
            score = Integer.parseInt(q.getOrDefault("score", ""));
        } catch (NumberFormatException e) {
            reply(ex, 400, "BAD SCORE");
            return;
        }
        if (name.isEmpty()) {
            reply(ex, 400, "NO NAME");
            return;
        }
        String known = pins.putIfAbsent(name, pin);
        if (known != null && !known.equals(pin)) {
            reply(ex, 403, "WRONG PIN");
            return;
        }
        entries.add(new Entry(name, score));
        entries.sort((a, b) -> Integer.compare(b.score(), a.score()));
        reply(ex, 200, "OK");
    }

    static synchronized void scores(HttpExchange ex) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Entry e : entries) {
            sb.append(e.name()).append('\t').append(e.score()).append('\n');
        }
        reply(ex, 200, sb.toString());
    }

    static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
