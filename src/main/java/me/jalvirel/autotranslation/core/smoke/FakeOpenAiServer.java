package me.jalvirel.autotranslation.core.smoke;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import me.jalvirel.autotranslation.core.util.Compat;

/**
 * A local OpenAI-compatible chat-completions server for the smoke tests. It answers every POST
 * with each requested segment prefixed by "TR| ", so placeholders come back as they were sent.
 */
public final class FakeOpenAiServer {
    /**
     * Counts every POST, including one later answered with 400; other methods are not counted.
     */
    public final AtomicInteger requests = new AtomicInteger();
    /**
     * volatile because handler threads write it and the test thread reads it; empty when the
     * request had no Authorization header.
     */
    public volatile String lastAuthorization = "";

    private final HttpServer server;
    private final ExecutorService executor;

    public FakeOpenAiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Daemon threads do not keep the JVM alive if close is never called.
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "AutoTranslation-FakeOpenAi");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void close() {
        server.stop(0);
        // HttpServer.stop does not shut down a supplied executor, so its threads are ended here.
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "{\"error\":{\"message\":\"POST only\"}}");
                return;
            }
            requests.incrementAndGet();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            lastAuthorization = authorization == null ? "" : authorization;
            JsonArray translations;
            try {
                // Any runtime failure while reading the segments becomes a 400: unparseable JSON,
                // no messages array, or no user message, which leaves prompt null.
                translations = translate(read(exchange.getRequestBody()));
            } catch (RuntimeException e) {
                reply(exchange, 400, "{\"error\":{\"message\":\"no segments in the request\"}}");
                return;
            }
            JsonObject content = new JsonObject();
            content.add("translations", translations);
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            // The content is a JSON string inside the message, as a model's text would be, so the
            // client must parse it a second time.
            message.addProperty("content", content.toString());
            JsonObject choice = new JsonObject();
            choice.add("message", message);
            choice.addProperty("finish_reason", "stop");
            JsonArray choices = new JsonArray();
            choices.add(choice);
            JsonObject answer = new JsonObject();
            answer.add("choices", choices);
            reply(exchange, 200, answer.toString());
        } finally {
            // Closes the exchange on every path, including a reply that throws.
            exchange.close();
        }
    }

    /** Reads the segments from the user message and prefixes each. */
    private static JsonArray translate(String body) {
        String prompt = null;
        for (JsonElement element : Compat.parseJson(body).getAsJsonObject().getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            // With several user messages, the last one wins.
            if ("user".equals(message.get("role").getAsString())) {
                prompt = message.get("content").getAsString();
            }
        }
        JsonArray translations = new JsonArray();
        // The prompt's last line holds the segments as a JSON array.
        for (JsonElement segment : Compat.parseJson(prompt.substring(prompt.lastIndexOf('\n') + 1)).getAsJsonArray()) {
            translations.add("TR| " + segment.getAsString());
        }
        return translations;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, which stops the loop.
        while ((n = in.read(chunk)) > 0) {
            out.write(chunk, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The length is the UTF-8 byte count, not the string's char count, since a char may take
        // several bytes; headers must be sent before the body is written.
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
