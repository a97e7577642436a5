/*
 * Stand-in for Telegram's Bot API, which can't be reached from here. A small HTTP server on this
 * machine that answers POST /bot<token>/sendMessage (JSON body) and /bot<token>/sendDocument
 * (multipart form) for the one token and chat it was started with, keeps every message and
 * document it took (received(), and printed when run on its own), and answers a wrong token, chat
 * or method as the Bot API does: {"ok":false,"error_code":…,"description":…} with a 4xx code.
 * Start it with: java stubs/telegram/BotApiStub.java <port> <token> <chat>, then point the app at
 * it with -Dplanner.telegram.api=http://127.0.0.1:<port>.
 */
package telegram;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BotApiStub {
    /** One call taken: the method and its fields (chat_id, text, caption, and for a document its filename and content). */
    public static final class Received {
        public final String method;
        public final Map<String, String> fields;

        Received(String method, Map<String, String> fields) {
            this.method = method;
            this.fields = fields;
        }

        @Override
        public String toString() {
            return method + " " + fields;
        }
    }

    private static final Pattern PATH = Pattern.compile("/bot([^/]*)/(\\w+)");
    private static final Pattern JSON_FIELD =
            Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))");

    private final HttpServer server;
    private final String token;
    private final String chat;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());

    public BotApiStub(int port, String token, String chat) throws IOException {
        this.token = token;
        this.chat = chat;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Received> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        if (!path.matches()) {
            reply(exchange, 404, "Not Found");
            return;
        }
        if (!path.group(1).equals(token)) {
            reply(exchange, 401, "Unauthorized");
            return;
        }
        String method = path.group(2);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> fields;
        if (method.equals("sendMessage") && type.startsWith("application/json")) {
            fields = jsonFields(new String(body, StandardCharsets.UTF_8));
        } else if (method.equals("sendDocument") && type.startsWith("multipart/form-data")) {
            fields = multipartFields(body, type.substring(type.indexOf("boundary=") + 9));
        } else {
            reply(exchange, 404, "Not Found: method not found");
            return;
        }
        if (!chat.equals(fields.get("chat_id"))) {
            reply(exchange, 400, "Bad Request: chat not found");
            return;
        }
        Received call = new Received(method, fields);
        received.add(call);
        System.out.println(call);
        send(exchange, 200, "{\"ok\":true,\"result\":{\"message_id\":" + received.size() + "}}");
    }

    /** The top-level string and number fields of a flat JSON object. */
    private static Map<String, String> jsonFields(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher m = JSON_FIELD.matcher(json);
        while (m.find()) fields.put(unescape(m.group(1)), m.group(2) != null ? unescape(m.group(2)) : m.group(3));
        return fields;
    }

    private static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(e);
            }
        }
        return out.toString();
    }

    /** Each part's value under its name; a file part also gives filename and its bytes as content. */
    private static Map<String, String> multipartFields(byte[] body, String boundary) {
        Map<String, String> fields = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String value = part.substring(split + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            value = new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            if (file.find()) {
                fields.put("filename", file.group(1));
                fields.put("content", value);
            } else {
                fields.put(name.group(1), value);
            }
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int code, String description) throws IOException {
        send(exchange, code, "{\"ok\":false,\"error_code\":" + code + ",\"description\":\"" + description + "\"}");
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        BotApiStub stub = new BotApiStub(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Bot API stand-in at " + stub.baseUrl());
    }
}
