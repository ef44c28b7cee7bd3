package me.jalvirel.autotranslation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import me.jalvirel.autotranslation.engine.EngineSettings;
import me.jalvirel.autotranslation.engine.Platform;

import static org.junit.jupiter.api.Assertions.fail;

/** What the tests share: a game platform, waiting, and loopback HTTP servers. */
public final class Support {
    private Support() {
    }

    /** A client in the given language whose data folder is {@code dir}; callbacks run at once. */
    public static Platform platform(Path dir, String language) {
        // Tasks given to runOnClientThread run synchronously on the caller's thread, and
        // isModLoaded answers false for every id.
        return new Platform() {
            @Override public Path dataDir() { return dir; }
            @Override public String languageCode() { return language; }
            @Override public void runOnClientThread(Runnable task) { task.run(); }
            @Override public boolean isModLoaded(String modId) { return false; }
        };
    }

    /** Settings for a custom OpenAI-compatible service at {@code base}, with no shared packs. */
    public static EngineSettings custom(String base) {
        EngineSettings settings = new EngineSettings();
        settings.provider = "custom";
        // The base must carry no trailing slash; with "/v1" added, requests land on the
        // "/v1/chat/completions" context that the tests register.
        settings.endpoint = base + "/v1";
        settings.model = "smoke-model";
        // A high rate, so that spacing between calls does not slow the tests.
        settings.requestsPerMinute = 6000;
        settings.sharedPacks = false;
        return settings;
    }

    /**
     * Writes the key as given, as UTF-8, to secrets/api-key.txt under dir, creating the folder
     * first; EngineTest writes it with a trailing newline and still expects the bare key in the
     * header.
     */
    public static void writeKey(Path dir, String key) throws IOException {
        Files.createDirectories(dir.resolve("secrets"));
        Files.write(dir.resolve("secrets").resolve("api-key.txt"), key.getBytes(StandardCharsets.UTF_8));
    }

    /** Polls until the value is non-null, for at most ten seconds. */
    public static <T> T await(Supplier<T> value) {
        // Uses a wall-clock deadline, and each check is followed by a 20 ms pause, so about 500
        // polls fit in the ten seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            T current = value.get();
            if (current != null) return current;
            sleep(20);
        }
        // fail always throws, so this return never completes normally; its generic return type
        // lets it stand in for T.
        return fail("nothing arrived within ten seconds");
    }

    public static void awaitTrue(BooleanSupplier condition) {
        // Maps false to null so that await keeps polling, and true to a non-null value so that it
        // stops.
        await(() -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Wraps the checked interrupt so that callers and lambdas need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** A chat-completions answer whose content is {"translations":[...]}. */
    public static String chatAnswer(String... translations) {
        JsonArray list = new JsonArray();
        for (String t : translations) list.add(t);
        JsonObject content = new JsonObject();
        content.add("translations", list);
        // The content object is serialized and then wrapped as a JSON string primitive, so it is
        // escaped a second time; chatAnswer("Merhaba") puts the string
        // {"translations":["Merhaba"]}, quoted and escaped, in the message content.
        return "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":"
                + new com.google.gson.JsonPrimitive(content.toString()) + "},\"finish_reason\":\"stop\"}]}";
    }

    /** Answers a request from its path, query string and body. */
    public interface Handler {
        Answer answer(String path, String query, String body) throws IOException;
    }

    /**
     * A canned response: a status code and the raw body bytes.
     */
    public static final class Answer {
        final int status;
        final byte[] body;

        public Answer(int status, String body) {
            this(status, body.getBytes(StandardCharsets.UTF_8));
        }

        public Answer(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    /** A loopback server: one handler under one path; it records the bodies it was sent. */
    public static final class Server implements AutoCloseable {
        public final List<String> bodies = new CopyOnWriteArrayList<>();
        private final HttpServer http;

        /**
         * Port 0 lets the OS pick a free port, which url() reads back later; a backlog of 0 means
         * the system default.
         */
        public Server(String path, Handler handler) throws IOException {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext(path, exchange -> {
                // The body is read in full and recorded before the handler runs, so it is counted
                // even when the handler throws; tests count attempts this way.
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                bodies.add(body);
                Answer answer = handler.answer(exchange.getRequestURI().getPath(),
                        exchange.getRequestURI().getRawQuery(), body);
                // An empty body is declared with length -1, which HttpExchange treats as no body;
                // otherwise the exact byte length is sent before the write.
                exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
                exchange.getResponseBody().write(answer.body);
                // Closing the exchange ends the response and releases the connection.
                exchange.close();
            });
            http.start();
        }

        /** Serves the files under {@code root} by their path. */
        public static Server files(Path root) throws IOException {
            return new Server("/", (path, query, body) -> {
                // The leading slash is dropped so the request path resolves under root;
                // "/v1/x.txt" maps to root/v1/x.txt.
                Path file = root.resolve(path.substring(1));
                // Anything that is not a regular file, directories included, gets a 404 with an
                // empty body.
                return Files.isRegularFile(file) ? new Answer(200, Files.readAllBytes(file)) : new Answer(404, "");
            });
        }

        public String url() {
            return "http://127.0.0.1:" + http.getAddress().getPort();
        }

        @Override
        public void close() {
            // Stops at once, giving exchanges in progress no delay.
            http.stop(0);
        }
    }
}
