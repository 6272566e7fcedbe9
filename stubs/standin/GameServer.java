// Stand-in for the game's ranking/challenge server (scores.example / legacy-scores.example),
// answering the requests of com.fennovo.bubble.breaker.Helper from what it is sent.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GameServer {

    private static final int TOP_LIMIT = 100;

    /** Board cells and waiting-column cells that hold no bubble (Game.NULL_BUBBLE). */
    private static final int NULL_BUBBLE = -1;

    private final HttpServer server;
    private final String appVersion;
    private final Map<String, List<Object[]>> scores = new HashMap<String, List<Object[]>>();

    private GameServer(int port, String appVersion) throws IOException {
        this.appVersion = appVersion;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
    }

    public static GameServer start(int port, String appVersion) throws IOException {
        GameServer gameServer = new GameServer(port, appVersion);
        gameServer.server.start();
        return gameServer;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(80, args.length > 0 ? args[0] : "1.0");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        try {
            switch (path) {
                case "/gameranking/recordAcceptor":
                    params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                    reply(exchange, 200, "text/plain", String.valueOf(record(params)));
                    break;
                case "/gameranking/viewTopest":
                    reply(exchange, 200, "text/html", topPage(params));
                    break;
                case "/bubblebreaker/challenge":
                    reply(exchange, 200, "application/json", challenge(params));
                    break;
                case "/bubblebreaker/app_version":
                    reply(exchange, 200, "text/plain", appVersion);
                    break;
                default:
                    reply(exchange, 404, "text/plain", "not found");
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, "text/plain", String.valueOf(e));
        }
    }

    private static String scoreKey(Map<String, String> p) {
        return p.get("gameID") + "|" + p.get("mode") + "|" + p.get("rows") + "|" + p.get("cols")
                + "|" + p.get("types") + "|" + p.get("challengeDay");
    }

    /** Keeps the score and returns its rank, 1 for the best; equal scores share a rank. */
    private int record(Map<String, String> p) {
        int score = Integer.parseInt(p.get("score"));
        synchronized (scores) {
            List<Object[]> list = scores.computeIfAbsent(scoreKey(p), k -> new ArrayList<Object[]>());
            int rank = 1;
            for (Object[] entry : list) {
                if ((Integer) entry[1] > score) rank++;
            }
            list.add(new Object[]{p.get("player"), score});
            return rank;
        }
    }

    private String topPage(Map<String, String> p) {
        List<Object[]> top;
        synchronized (scores) {
            top = new ArrayList<Object[]>(scores.getOrDefault(scoreKey(p), new ArrayList<Object[]>()));
        }
        top.sort((a, b) -> Integer.compare((Integer) b[1], (Integer) a[1]));
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"></head><body><table>\n"
                + "<tr><th>#</th><th>Player</th><th>Score</th></tr>\n");
        for (int i = 0; i < top.size() && i < TOP_LIMIT; i++) {
            html.append("<tr><td>").append(i + 1).append("</td><td>").append(escape((String) top.get(i)[0]))
                    .append("</td><td>").append(top.get(i)[1]).append("</td></tr>\n");
        }
        return html.append("</table></body></html>\n").toString();
    }

    /** A board and waiting columns that depend only on the day and the game parameters. */
    private static String challenge(Map<String, String> p) {
        int rows = Integer.parseInt(p.get("rows"));
        int cols = Integer.parseInt(p.get("cols"));
        int types = Integer.parseInt(p.get("types"));
        Random random = new Random((p.get("challengeDay") + "|" + p.get("mode") + "|" + rows + "|" + cols
                + "|" + types).hashCode());
        int[][] grids = new int[rows][cols];
        for (int[] row : grids) {
            for (int j = 0; j < cols; j++) row[j] = random.nextInt(types);
        }
        // like RandomNextColFactory: the lower cells filled, the ones above empty
        int[][] waitingCols = new int[cols][rows];
        for (int[] col : waitingCols) {
            int filled = random.nextInt(rows) + 1;
            for (int i = 0; i < rows; i++) col[i] = i >= rows - filled ? random.nextInt(types) : NULL_BUBBLE;
        }
        Map<String, int[][]> game = new LinkedHashMap<String, int[][]>();
        game.put("grids", grids);
        game.put("waitingCols", waitingCols);
        return new Gson().toJson(game);
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<String, String>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
