/*
 * Translates a batch of text segments by posting them to a configurable keyless endpoint and
 * returning one translated string per segment, in input order. translate rewrites the mod's
 * bracket placeholders into the engine form and sends each segment as a repeated q field. post
 * then sends the form and maps HTTP statuses and I/O failures onto ProviderException kinds. parse
 * reads the JSON array, and each answer is mapped back to bracket placeholders. The endpoint and
 * timeout are read through suppliers on every call, so a configuration change applies to the next
 * request.
 */
package me.jalvirel.autotranslation.core.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.jalvirel.autotranslation.core.util.Compat;
import me.jalvirel.autotranslation.core.util.Redactor;

/**
 * Keyless backend that posts to a configurable Google Translate endpoint with {@code client=gtx}. It needs
 * no API key and no account. A body that is not the expected shape is reported as a block
 * ({@link ProviderException.Kind#QUOTA}) instead of a crash.
 */
public final class GoogleFreeProvider implements TranslationProvider {

    /**
     * Cap on the accumulated response size; readBody throws an IOException past it, and post
     * reports that as a NETWORK error.
     */
    private static final int MAX_RESPONSE_BYTES = 4 * 1024 * 1024;

    /** A block pauses outbound requests this long. */
    static final long BLOCK_PAUSE_MILLIS = 30 * 60_000L;

    /** Matches a bracket placeholder exactly in the shape the mod emits. */
    private static final Pattern OUR_TOKEN = Pattern.compile("\\[\\[\\s*(/?)\\s*([PR])\\s*(\\d+)\\s*]]");

    /** Matches the engine-side placeholder form, tolerating whitespace inside it. */
    private static final Pattern MT_TOKEN = Pattern
            .compile("\u27e6\\s*(/?)\\s*(R?)\\s*(\\d+)\\s*\u27e7");

    /**
     * Read again on every call to id, isConfigured and post rather than cached.
     */
    private final Supplier<String> endpoint;
    private final IntSupplier timeoutMillis;

    public GoogleFreeProvider(Supplier<String> endpoint, IntSupplier timeoutMillis) {
        this.endpoint = endpoint;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public String id() {
        // The id carries only the endpoint host: an unparsable endpoint yields
        // "google-free@invalid", and one without a host yields "google-free@unknown".
        return "google-free@" + host(endpoint.get());
    }

    @Override
    public String model() {
        return "gtx";
    }

    @Override
    public boolean isConfigured() {
        String url = endpoint.get();
        return url != null && (url.startsWith("https://") || url.startsWith("http://"));
    }

    @Override
    public List<String> translate(ProviderRequest request) throws ProviderException {
        List<String> segments = request.segments();
        StringBuilder form = new StringBuilder();
        try {
            for (String segment : segments) {
                if (form.length() > 0) {
                    form.append('&');
                }
                // Each segment becomes its own q field in order, and answers are later paired with
                // segments by index; an empty segment list sends an empty body.
                form.append("q=").append(URLEncoder.encode(toEngineTokens(segment), "UTF-8"));
            }
        } catch (UnsupportedEncodingException ex) {
            throw new ProviderException(ProviderException.Kind.BAD_REQUEST, "UTF-8 is not supported");
        }
        List<String> answers = parse(post(form.toString(), request.target().providerCode()));
        // Pairing by index only holds when the counts agree, so a short or long answer list fails
        // the whole batch.
        if (answers.size() != segments.size()) {
            throw new ProviderException(ProviderException.Kind.BAD_RESPONSE, "Google Translate returned "
                    + answers.size() + " texts for " + segments.size());
        }
        List<String> result = new ArrayList<>(answers.size());
        for (String answer : answers) {
            result.add(fromEngineTokens(answer));
        }
        return result;
    }

    /**
     * Swaps bracket placeholders for the bracketed form sent to the engine. The placeholder families are
     * kept distinct: {@code P} tokens lose their letter, {@code R} tokens keep it.
     */
    static String toEngineTokens(String text) {
        Matcher m = OUR_TOKEN.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // Only the captured groups are reused, so inner whitespace is dropped: "[[ /P 3 ]]"
            // becomes the engine bracket with "/3" and no letter, while "[[R12]]" keeps "R12".
            String kind = m.group(2).equals("P") ? "" : "R";
            // quoteReplacement keeps the built text literal, since appendReplacement otherwise
            // treats $ and backslash specially.
            m.appendReplacement(out,
                    Matcher.quoteReplacement("\u27e6" + m.group(1) + kind + m.group(3) + "\u27e7"));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** Restores the bracket form and trims the result. */
    static String fromEngineTokens(String text) {
        Matcher m = MT_TOKEN.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            // An empty letter group marks a P token, so "[[P3]]" survives the round trip even if
            // the engine adds spaces inside the brackets.
            String kind = m.group(2).isEmpty() ? "P" : "R";
            m.appendReplacement(out,
                    Matcher.quoteReplacement("[[" + m.group(1) + kind + m.group(3) + "]]"));
        }
        m.appendTail(out);
        // Trimming also removes leading or trailing spaces that the original segment had on
        // purpose.
        return out.toString().trim();
    }

    private String post(String form, String target) throws ProviderException {
        String base = endpoint.get();
        byte[] body;
        String url;
        try {
            body = form.getBytes("UTF-8");
            // The source language is fixed to English, and the query is appended to the endpoint
            // exactly as configured.
            url = base + "?client=gtx&sl=en&tl=" + URLEncoder.encode(target, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            throw new ProviderException(ProviderException.Kind.BAD_REQUEST, "UTF-8 is not supported");
        }
        HttpURLConnection connection = null;
        try {
            @SuppressWarnings("deprecation")
            HttpURLConnection opened = (HttpURLConnection) new URL(url).openConnection();
            connection = opened;
            // Never follow redirects; a redirect is treated as a block below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            // The read timeout is at least 5 s, and the connect timeout equals it but is capped at
            // 10 s: 3000 gives 5000/5000 and 30000 gives 10000 connect and 30000 read.
            int timeout = Math.max(5_000, timeoutMillis.getAsInt());
            connection.setConnectTimeout(Math.min(10_000, timeout));
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            // Fixed-length streaming needs the exact byte count, which is why the body is encoded
            // before the connection opens.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (AutoTranslation Minecraft mod)");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            // The order matters: 403 and 429 must be tested before the generic 4xx branch.
            // Redirects and 403 pause requests for BLOCK_PAUSE_MILLIS, and 429 carries a 60 s
            // hint.
            if ((status >= 300 && status < 400) || status == 403) {
                throw new ProviderException(ProviderException.Kind.QUOTA,
                        "Google Translate is temporarily blocking requests from this address (HTTP " + status
                                + ")",
                        BLOCK_PAUSE_MILLIS);
            }
            if (status == 429) {
                throw new ProviderException(ProviderException.Kind.RATE_LIMIT,
                        "Google Translate asks to slow down (HTTP 429)", 60_000L);
            }
            if (status >= 500) {
                throw new ProviderException(ProviderException.Kind.SERVER,
                        "Google Translate server error (HTTP " + status + ")");
            }
            if (status >= 400) {
                throw new ProviderException(ProviderException.Kind.BAD_REQUEST,
                        "Google Translate refused the request (HTTP " + status + ")");
            }
            // Only statuses below 300 reach this point and have their body read.
            return readBody(connection.getInputStream());
        } catch (SocketTimeoutException ex) {
            // These three IOException subclasses must be caught before the general IOException
            // clause, or that clause would absorb them.
            throw new ProviderException(ProviderException.Kind.TIMEOUT, "Google Translate did not answer in time");
        } catch (UnknownHostException ex) {
            throw new ProviderException(ProviderException.Kind.NETWORK, "Unknown host: " + host(base));
        } catch (ConnectException ex) {
            throw new ProviderException(ProviderException.Kind.NETWORK, "Could not connect to " + host(base));
        } catch (IOException ex) {
            // The exception text passes through Redactor before it goes into the message.
            throw new ProviderException(ProviderException.Kind.NETWORK, "Network error: " + Redactor.redact(ex));
        } finally {
            if (connection != null) {
                // Runs on every exit path, including the ProviderExceptions thrown for bad
                // statuses.
                connection.disconnect();
            }
        }
    }

    /**
     * Reads the response shape, an array whose entries are strings or arrays starting with the
     * translated string. A body that is not a JSON array is reported as a block.
     */
    public static List<String> parse(String body) throws ProviderException {
        JsonArray array;
        try {
            JsonElement root = Compat.parseJson(body);
            // A body that fails to parse or is not an array, such as an HTML page, lands in this
            // catch. Gson's getAsJsonArray throws IllegalStateException for non-arrays.
            array = root.getAsJsonArray();
        } catch (RuntimeException ex) {
            throw new ProviderException(ProviderException.Kind.QUOTA,
                    "Google Translate answered with something other than a translation "
                    + "(probably a block page)",
                    BLOCK_PAUSE_MILLIS);
        }
        List<String> out = new ArrayList<>(array.size());
        try {
            for (JsonElement entry : array) {
                if (entry.isJsonArray()) {
                    // A nested entry contributes its first element, so ["Hola",["Adiós","x"]]
                    // yields ["Hola","Adiós"]. An empty nested array throws and is reported as
                    // BAD_RESPONSE.
                    entry = entry.getAsJsonArray().get(0);
                }
                out.add(entry.getAsString());
            }
        } catch (RuntimeException ex) {
            throw new ProviderException(ProviderException.Kind.BAD_RESPONSE,
                    "Google Translate sent an unexpected answer");
        }
        return out;
    }

    private static String readBody(InputStream in) throws IOException {
        // A missing stream counts as an empty body rather than an error.
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = stream.read(buffer)) > 0) {
                // The check runs before the write, so a body of exactly MAX_RESPONSE_BYTES is
                // accepted and one byte more is rejected.
                if (out.size() + n > MAX_RESPONSE_BYTES) {
                    throw new IOException("Response too large");
                }
                out.write(buffer, 0, n);
            }
            // The body is always decoded as UTF-8, whatever charset the response declares.
            return new String(out.toByteArray(), "UTF-8");
        }
    }

    private static String host(String url) {
        try {
            // Malformed syntax or a null url throws and gives "invalid"; a URL without an
            // authority part has a null host and gives "unknown".
            String host = URI.create(url).getHost();
            return host == null ? "unknown" : host;
        } catch (RuntimeException ex) {
            return "invalid";
        }
    }
}
