// Stand-in for Groq's OpenAI-style chat completions API: a local server that answers each request from its own prompt.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class GroqServer {
    public static final String KEY = "standin-groq-key";
    public static final String PATH = "/openai/v1/chat/completions";
    private static final Pattern ANCHOR = Pattern.compile("\"anchor\":\"([^\"]*)\"");
    private static final Map<String, String> SWAPS = Map.of("you", "i", "your", "my", "i", "you", "my", "your", "me", "you",
            "are", "am", "am", "are", "youre", "im", "im", "youre", "u", "i");
    private static final List<String> FUNCTION_WORDS = List.of("were", "this", "that", "have", "your", "with", "from", "them", "they", "then");
    private static HttpServer server;
    private static volatile int failNext;

    private GroqServer() {
    }

    /** Starts the server once on 127.0.0.1 (ephemeral port) and returns its chat completions URL. */
    public static synchronized String start() throws Exception {
        if (server == null) {
            // Started from a daemon thread so the server's own thread does not keep the JVM alive.
            Thread starter = new Thread(() -> {
                try {
                    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                    server.createContext(PATH, GroqServer::handle);
                    server.start();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** The launcher's `-Dstandin.groq=on`: start the server and point the mod's endpoint and key at it. */
    public static void install() throws Exception {
        System.setProperty("alexhorror.groq.endpoint", start());
        System.setProperty("alexhorror.groq.apiKey", KEY);
        HostLog.print("load", "groq stand-in " + System.getProperty("alexhorror.groq.endpoint"));
    }

    /** The next request is answered with this HTTP error status (401, 429, ...). */
    public static void failNext(int status) {
        failNext = status;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, error("method not allowed", "invalid_request_error"));
            } else if (!("Bearer " + KEY).equals(auth)) {
                send(exchange, 401, error("Invalid API Key", "invalid_request_error"));
            } else if (failNext != 0) {
                int fail = failNext;
                failNext = 0;
                send(exchange, fail, error(fail == 429 ? "Rate limit reached for requests" : "Request failed",
                        fail == 429 ? "rate_limit_exceeded" : "invalid_request_error"));
            } else {
                JsonObject request = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                JsonArray messages = request.getAsJsonArray("messages");
                String system = messages.get(0).getAsJsonObject().get("content").getAsString();
                String user = messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString();
                boolean json = request.has("response_format");
                Matcher anchor = ANCHOR.matcher(system);
                String stated = anchor.find() ? anchor.group(1) : "none";
                String content = json ? signReply(stated, user) : chatReply(user);
                HostLog.print("groq", (json ? "json " : "text ") + content);
                JsonObject message = new JsonObject();
                message.addProperty("role", "assistant");
                message.addProperty("content", content);
                JsonObject choice = new JsonObject();
                choice.addProperty("index", 0);
                choice.add("message", message);
                choice.addProperty("finish_reason", "stop");
                JsonArray choices = new JsonArray();
                choices.add(choice);
                JsonObject response = new JsonObject();
                response.addProperty("object", "chat.completion");
                response.addProperty("model", request.has("model") ? request.get("model").getAsString() : "");
                response.add("choices", choices);
                send(exchange, 200, response.toString());
            }
        }
    }

    /** A JSON sign reply: the anchor the system prompt states, its first allowed move, and a line from its own listed lines or concepts. */
    private static String signReply(String anchor, String user) {
        Map<String, String> fields = new HashMap<>();
        for (String line : user.split("\n")) {
            int eq = line.indexOf('=');
            if (eq > 0) {
                fields.put(line.substring(0, eq), line.substring(eq + 1).trim());
            }
        }
        String moves = fields.getOrDefault("allowedMoves", "none");
        String turn = fields.getOrDefault("finalizedTurn", "").replace("\"", "");
        String grounded = fields.getOrDefault("groundedFallback", "none");
        List<String> concepts = List.of(fields.getOrDefault("allowedConcepts", "").split(",\\s*"));
        // A fresh line within the concepts: a listed line other than the prompt's own fallback (its first) whose longer words
        // are all concepts, the one sharing most words with what the player said; else a concept the player used.
        List<String> listed = new ArrayList<>(List.of(fields.getOrDefault("fallbackIds", "none").split(" \\| ")));
        listed.removeIf(line -> line.isBlank() || line.equals("none") || line.equals(grounded));
        if (listed.size() > 1) {
            listed.remove(0);
        }
        String line = null;
        int best = -1;
        for (String candidate : listed) {
            boolean within = true;
            for (String word : candidate.toLowerCase(Locale.ROOT).split("\\s+")) {
                within &= word.length() < 4 || FUNCTION_WORDS.contains(word) || concepts.contains(word);
            }
            if (within && shared(candidate, turn) > best) {
                best = shared(candidate, turn);
                line = candidate;
            }
        }
        for (String word : turn.toLowerCase(Locale.ROOT).replaceAll("[^a-z ]", " ").split("\\s+")) {
            if (line == null && word.length() >= 4 && !word.equals("alex") && concepts.contains(word)) {
                line = "the " + word + " was for you";
            }
        }
        if (line == null) {
            line = concepts.size() > 1 ? concepts.get(0) + " " + concepts.get(1) : concepts.get(0);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("action", "REPLY");
        reply.addProperty("anchor", anchor);
        reply.addProperty("move", moves.equals("none") ? "reply" : moves.split(",\\s*")[0]);
        reply.addProperty("line", line);
        return reply.toString();
    }

    /** A plain chat reply: what the player said, turned around to the copied player's side, in the casing and habits of their samples. */
    private static String chatReply(String user) {
        String said = user.substring(user.lastIndexOf('\n') + 1);
        String name = "";
        String samples = "none";
        for (String line : user.split("\n")) {
            if (line.startsWith("What they said: ")) {
                said = line.substring("What they said: ".length());
            } else if (line.startsWith("Copied player name: ")) {
                name = line.substring("Copied player name: ".length()).toLowerCase(Locale.ROOT);
            } else if (line.startsWith("Recent copied-player style samples: ")) {
                samples = line.substring("Recent copied-player style samples: ".length());
            }
        }
        StringBuilder reply = new StringBuilder();
        for (String word : said.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9' ]", " ").split("\\s+")) {
            String plain = word.replace("'", "");
            if (!plain.isEmpty() && !plain.equals(name)) {
                reply.append(reply.length() == 0 ? "" : " ").append(SWAPS.getOrDefault(plain, word));
            }
        }
        // The copied player's habit: a short word that ends two or more of their samples ("lol", "rn", ...).
        Map<String, Integer> endings = new HashMap<>();
        String habit = "";
        for (String sample : samples.equals("none") ? new String[0] : samples.split(" \\| ")) {
            String[] words = sample.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", "").split("\\s+");
            String last = words[words.length - 1];
            if (last.length() <= 4 && endings.merge(last, 1, Integer::sum) >= 2 && !reply.toString().endsWith(last)) {
                habit = last;
            }
        }
        String text = (reply + (habit.isEmpty() ? "" : " " + habit)).trim();
        boolean lowercase = samples.equals("none") || samples.equals(samples.toLowerCase(Locale.ROOT));
        return text.isEmpty() ? "?" : lowercase ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    private static int shared(String a, String b) {
        List<String> words = List.of(b.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", " ").split("\\s+"));
        int count = 0;
        for (String word : a.toLowerCase(Locale.ROOT).split("\\s+")) {
            count += words.contains(word) ? 1 : 0;
        }
        return count;
    }

    private static String error(String message, String type) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", type);
        JsonObject root = new JsonObject();
        root.add("error", error);
        return root.toString();
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
