// A stand-in for the game's online ranking server, which cannot be had. It serves, on this
// machine's loopback, the plain text protocol that EventDispatcher speaks (see that class): it
// keeps the best score of each name per category, ranks and pages them, and checks names against
// the number that first sent them. Everything is kept in memory until it stops.
// Start: java stubs/RankingServer.java [port]   (port 8080 by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class RankingServer {

    /** The number that holds each name. */
    private final Map<String, String> holders = new HashMap<>();
    /** Per category, per name: the best score and its extra values. */
    private final Map<Integer, Map<String, int[]>> tables = new HashMap<>();
    private final HttpServer http;

    public RankingServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        List<String> in = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                .lines().collect(Collectors.toList());
        StringBuilder out = new StringBuilder();
        int code;
        try {
            code = answer(exchange.getRequestURI().getPath(), in, out);
        } catch (RuntimeException e) {
            code = 400;
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, code == 200 && bytes.length > 0 ? bytes.length : -1);
        if (code == 200 && bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private int answer(String path, List<String> in, StringBuilder out) {
        String name = in.get(0);
        if (path.equals("/page")) {
            Map<String, int[]> table = tables.getOrDefault(Integer.parseInt(in.get(1)), new HashMap<>());
            int count = Integer.parseInt(in.get(2)), first = Integer.parseInt(in.get(3)), extras = Integer.parseInt(in.get(4));
            List<String> names = new ArrayList<>(table.keySet());
            names.sort((a, b) -> table.get(a)[0] != table.get(b)[0] ? table.get(b)[0] - table.get(a)[0] : a.compareTo(b));
            int from = Math.min(Math.max(first - 1, 0), names.size());
            List<String> rows = names.subList(from, Math.min(from + count, names.size()));
            out.append(rows.size()).append('\n').append(table.containsKey(name) ? table.get(name)[0] : 0).append('\n').append(extras).append('\n');
            for (String row : rows) {
                int[] entry = table.get(row);
                // Equal scores share a rank: one more than the number of better scores
                out.append(1 + table.values().stream().filter(e -> e[0] > entry[0]).count()).append('\n');
                out.append(entry[0]).append('\n').append(row).append('\n');
                for (int i = 1; i <= extras; i++) {
                    out.append(i < entry.length ? entry[i] : 0).append('\n');
                }
            }
            return 200;
        }
        if (!path.equals("/check") && !path.equals("/submit") || name.isEmpty()) {
            return 400;
        }
        if (!holders.getOrDefault(name, in.get(1)).equals(in.get(1))) {
            return 409;
        }
        if (path.equals("/submit")) {
            holders.put(name, in.get(1));
            // Each entry: category, score, count of extra values, the values
            for (int i = 2, n; i < in.size(); i += 3 + n) {
                n = Integer.parseInt(in.get(i + 2));
                int[] entry = new int[1 + n];
                for (int j = 0; j <= n; j++) {
                    entry[j] = Integer.parseInt(in.get(j == 0 ? i + 1 : i + 2 + j));
                }
                Map<String, int[]> table = tables.computeIfAbsent(Integer.parseInt(in.get(i)), c -> new HashMap<>());
                if (!table.containsKey(name) || table.get(name)[0] < entry[0]) {
                    table.put(name, entry);
                }
            }
        }
        return 200;
    }

    public static void main(String[] args) throws IOException {
        RankingServer server = new RankingServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Ranking stand-in at http://localhost:" + server.port());
    }
}
