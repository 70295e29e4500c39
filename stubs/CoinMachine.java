// Stand-in for the ESP32 coin machine: a small HTTP server on the JDK alone that serves the endpoints
// FloatingTimerService's coin dialog calls. Run: java stubs/CoinMachine.java [port] (default 18081),
// then type `coin` to insert one coin.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CoinMachine {
    private static String holder;
    private static int coins;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18081;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/request-coin", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"tablet_id\"\\s*:\\s*\"?([^\",}]*)").matcher(body);
            String tablet = m.find() ? m.group(1).trim() : "";
            String answer;
            synchronized (CoinMachine.class) {
                if (holder == null || holder.equals(tablet)) {
                    holder = tablet;
                    coins = 0;
                    answer = "{\"status\":\"ok\"}";
                    System.out.println("tablet " + tablet + " holds the machine; type `coin` to insert a coin");
                } else {
                    answer = "{\"status\":\"busy\",\"active_tablet\":" + holder + "}";
                }
            }
            answer(exchange, answer);
        });
        server.createContext("/api/status", exchange -> {
            synchronized (CoinMachine.class) {
                answer(exchange, "{\"coins\":" + coins + "}");
            }
        });
        server.createContext("/api/finish-coin", exchange -> {
            synchronized (CoinMachine.class) {
                System.out.println("finish: " + coins + " coins for tablet " + holder);
                answer(exchange, "{\"total_coins\":" + coins + "}");
                holder = null;
                coins = 0;
            }
        });
        server.start();
        System.out.println("Coin machine on 127.0.0.1:" + port + "; type `coin` to insert a coin");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("coin")) {
                synchronized (CoinMachine.class) {
                    coins++;
                    System.out.println("coins: " + coins);
                }
            } else if (!line.isBlank()) {
                System.out.println("commands: coin");
            }
        }
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
