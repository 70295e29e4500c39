// Stand-in for the rental PC server that the tablets talk to: a small HTTP server on the JDK alone that
// serves the endpoints FloatingTimerService calls. Run: java stubs/PcServer.java [port] (default 18080),
// then type `stop T` or `add T MINUTES` to queue a command for tablet T; each command is handed out once.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PcServer {
    private static final Map<String, Deque<String>> queues = new HashMap<>();
    private static int nextId = 1;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/tablet/poll-command", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String tablet = param(query, "tablet_id");
            long timeoutMs = Long.parseLong(param(query, "timeout") == null ? "15" : param(query, "timeout")) * 1000;
            String command = take(tablet, timeoutMs);
            answer(exchange, command == null ? "{\"has_command\":false}" : "{\"has_command\":true,\"command\":" + command + "}");
        });
        server.createContext("/api/tablet/heartbeat", exchange -> {
            String body = body(exchange);
            System.out.println("heartbeat " + body);
            String command = take(field(body, "tablet_id"), 0);
            answer(exchange, "{\"pending_command\":" + (command == null ? "null" : command) + "}");
        });
        server.createContext("/api/tablet/command-ack", exchange -> {
            System.out.println("ack " + body(exchange));
            answer(exchange, "{\"ok\":true}");
        });
        server.start();
        System.out.println("PC server on 127.0.0.1:" + port + "; type `stop T` or `add T MINUTES`");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && words[0].equals("stop")) {
                queue(words[1], "STOP", 0);
            } else if (words.length == 3 && words[0].equals("add")) {
                queue(words[1], "ADD_TIME", Integer.parseInt(words[2]));
            } else if (!line.isBlank()) {
                System.out.println("commands: stop T | add T MINUTES");
            }
        }
    }

    private static synchronized void queue(String tablet, String action, int minutes) {
        String command = "{\"cmd_id\":\"cmd-" + nextId++ + "\",\"action\":\"" + action + "\",\"minutes\":" + minutes + "}";
        queues.computeIfAbsent(tablet, t -> new ArrayDeque<>()).add(command);
        System.out.println("queued for tablet " + tablet + ": " + command);
        PcServer.class.notifyAll();
    }

    private static synchronized String take(String tablet, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        Deque<String> queue = queues.computeIfAbsent(String.valueOf(tablet), t -> new ArrayDeque<>());
        try {
            for (long left = timeoutMs; queue.isEmpty() && left > 0; left = end - System.currentTimeMillis()) {
                PcServer.class.wait(left);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return queue.poll();
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) return pair.substring(name.length() + 1);
        }
        return null;
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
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
