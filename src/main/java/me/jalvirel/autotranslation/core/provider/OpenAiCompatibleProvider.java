package me.jalvirel.autotranslation.core.provider;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.jalvirel.autotranslation.core.util.Compat;
import me.jalvirel.autotranslation.core.util.CoreLog;
import me.jalvirel.autotranslation.core.util.Redactor;

/**
 * Speaks the OpenAI-compatible chat-completions dialect, using nothing but
 * {@link HttpURLConnection}.
 *
 * <p>Behaviours:
 * <ul>
 *   <li><b>Negotiation.</b> When the endpoint rejects an optional parameter,
 *       that parameter is remembered as unsupported for this endpoint and
 *       model, and the request is sent again without it.</li>
 *   <li><b>Fallback models.</b> A candidate model that hits its usage limit
 *       or is not found is skipped for a while and the next configured model
 *       is tried; only when every model has failed does the error surface.</li>
 *   <li><b>Output order.</b> The answer must contain exactly one string per
 *       requested segment, in the request's order.</li>
 *   <li><b>Errors.</b> Every failure is classified into a
 *       {@link ProviderException.Kind}. Redirects are never followed, since
 *       the key travels in a header.</li>
 * </ul>
 */
public final class OpenAiCompatibleProvider implements TranslationProvider {

    /**
     * Unwraps an answer wrapped entirely in one markdown code fence with an optional letters-only
     * language tag. The inner text is taken lazily.
     */
    private static final Pattern FENCE =
            Pattern.compile("(?s)^\\s*```[a-zA-Z]*\\s*(.*?)\\s*```\\s*$");

    /** Largest response body we will buffer; guards against bad endpoints. */
    private static final int MAX_RESPONSE_BYTES = 4 * 1024 * 1024;

    /** Optional knobs {@link #negotiate} knows how to drop one by one. */
    private static final List<String> NEGOTIABLE_PARAMETERS = Compat.listOf(
            "response_format", "temperature", "max_tokens", "max_completion_tokens");

    /** Re-read on every request, so settings changes apply to the next call. */
    private final Supplier<OpenAiSettings> settings;

    /**
     * Capabilities are remembered per endpoint+model. Switching service/model
     * therefore does not reuse another endpoint's unsupported-parameter cache.
     */
    private final ConcurrentHashMap<String, Set<String>> unsupportedByTarget =
            new ConcurrentHashMap<>();

    /**
     * putIfAbsent followed by get means two threads racing on a new key both end up with the same
     * set. The key format matches skipKey.
     */
    private Set<String> unsupported(OpenAiSettings settings) {
        String key = settings.endpoint() + '|' + settings.model();
        Set<String> set = unsupportedByTarget.get(key);
        if (set == null) {
            unsupportedByTarget.putIfAbsent(key, ConcurrentHashMap.newKeySet());
            set = unsupportedByTarget.get(key);
        }
        return set;
    }

    public OpenAiCompatibleProvider(Supplier<OpenAiSettings> config) {
        this.settings = config;
    }

    @Override
    public String id() {
        // Settings are re-read on each call, so the id follows the current host.
        return "openai-compatible@" + settings.get().host();
    }

    /**
     * Per-target skip records: an unusable model+endpoint pair is bypassed
     * for subsequent translations until its skip time has passed.
     */
    private final ConcurrentHashMap<String, Skip> skipped = new ConcurrentHashMap<>();

    /** How long a limit-exhausted model stays out of rotation. */
    private static final long QUOTA_SKIP_MILLIS = 2 * 60 * 60 * 1000L;

    /** How long a model that was not found stays out of rotation. */
    private static final long WITHDRAWN_SKIP_MILLIS = 24 * 60 * 60 * 1000L;

    private static final class Skip {
        final long until;
        final ProviderException.Kind kind;
        final String message;

        Skip(long until, ProviderException.Kind kind, String message) {
            this.until = until;
            this.kind = kind;
            this.message = message;
        }
    }

    private static String skipKey(OpenAiSettings settings, String model) {
        return settings.endpoint() + '|' + model;
    }

    @Override
    public String model() {
        return settings.get().model();
    }

    /** The ordered list consulted for every request: primary first. */
    private static List<String> candidates(OpenAiSettings settings) {
        List<String> list = new ArrayList<>();
        if (settings.model() != null && !Compat.isBlank(settings.model())) {
            list.add(Compat.strip(settings.model()));
        }
        for (String fallback : settings.fallbackModels()) {
            if (fallback != null && !Compat.isBlank(fallback)
                    && !list.contains(Compat.strip(fallback))) {
                list.add(Compat.strip(fallback));
            }
        }
        return list;
    }

    @Override
    public boolean isConfigured() {
        return settings.get().looksConfigured();
    }

    @Override
    public List<String> translate(ProviderRequest request) throws ProviderException {
        final OpenAiSettings currentSettings = settings.get();
        if (!currentSettings.looksConfigured()) {
            throw new ProviderException(ProviderException.Kind.NOT_CONFIGURED,
                    "Translation provider is not configured (endpoint, model or API key missing)");
        }
        List<String> candidates = candidates(currentSettings);
        // With zero or one model no skip records are written or read, so every failure surfaces
        // directly.
        if (candidates.size() <= 1) {
            // Single-model configurations keep the full negotiation behaviour.
            return negotiate(currentSettings, request);
        }
        Skip lastKnown = null;
        for (String model : candidates) {
            long now = System.currentTimeMillis();
            Skip skip = skipped.get(skipKey(currentSettings, model));
            if (skip != null && skip.until > now) {
                // Keeps the skip that expires soonest, so the final error names the earliest
                // recovery.
                if (lastKnown == null || skip.until < lastKnown.until) {
                    lastKnown = skip;
                }
                continue;
            }
            try {
                // Candidates are stripped, so a primary model written with surrounding spaces does
                // not equal settings.model(). In that case it goes through withModel as well.
                return negotiate(model.equals(currentSettings.model())
                        ? currentSettings
                        : currentSettings.withModel(model), request);
            } catch (ProviderException failure) {
                // Only QUOTA and MODEL_UNAVAILABLE move on to the next model; every other failure
                // ends the whole translation at once.
                if (failure.kind() != ProviderException.Kind.QUOTA
                        && failure.kind() != ProviderException.Kind.MODEL_UNAVAILABLE) {
                    throw failure;
                }
                // A quota skip lasts at least two hours, even when the service names a shorter
                // wait. A body saying "retry in 3h" gives three hours. A Retry-After header can
                // never exceed two minutes after parseRetryAfter, so a header-only wait always
                // yields the two-hour floor.
                long skipFor = failure.kind() == ProviderException.Kind.QUOTA
                        ? Math.max(failure.retryAfterMillis(), QUOTA_SKIP_MILLIS)
                        : WITHDRAWN_SKIP_MILLIS;
                Skip recorded = new Skip(now + skipFor, failure.kind(), failure.getMessage());
                skipped.put(skipKey(currentSettings, model), recorded);
                if (lastKnown == null || recorded.until < lastKnown.until) {
                    lastKnown = recorded;
                }
                CoreLog.info("Model " + model + " is not usable now ("
                        + failure.kind() + "); trying the next model of this service");
            }
        }
        // Every model of the service is unusable: the reason of the one that
        // recovers first surfaces, exactly as for one model.
        long wait = Math.max(0L, lastKnown.until - System.currentTimeMillis());
        // lastKnown cannot be null here. There are at least two candidates, and every iteration
        // either returns, throws, or records a skip. Only a QUOTA failure carries its remaining
        // wait; every other kind reports 0.
        throw new ProviderException(lastKnown.kind, lastKnown.message,
                lastKnown.kind == ProviderException.Kind.QUOTA ? wait : 0L);
    }

    /**
     * Single-model negotiation: an optional parameter the endpoint rejects is
     * marked unsupported and the call retried without it, at most once per
     * negotiable or extra parameter.
     */
    private List<String> negotiate(OpenAiSettings config, ProviderRequest request)
            throws ProviderException {
        for (int rejections = 0; ; rejections++) {
            try {
                return callOnce(config, request);
            } catch (ParameterRejected rejected) {
                // Each pass through this loop drops one parameter, so the retries are bounded by
                // the four negotiable names plus the configured extras. With two extras there are
                // at most six retries, which is seven calls. If a parameter is rejected again
                // after it was already marked unsupported, add() returns false and the failure
                // surfaces instead of looping.
                if (rejections >= NEGOTIABLE_PARAMETERS.size() + config.extraParameters().size()
                        || !unsupported(config).add(rejected.parameter)) {
                    throw new ProviderException(
                            ProviderException.Kind.BAD_REQUEST, rejected.getMessage());
                }
                CoreLog.info("The endpoint rejected the parameter '" + rejected.parameter
                        + "'; continuing without it");
            }
        }
    }

    private List<String> callOnce(OpenAiSettings settings, ProviderRequest request)
            throws ProviderException, ParameterRejected {
        // The set is read once, so the body and the droppable list come from the same cached
        // capabilities.
        Set<String> unsupported = unsupported(settings);
        byte[] body = buildBody(settings, request, unsupported).getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(settings.endpoint()).openConnection();
            // Redirects are not followed, so any 3xx answer lands in the status >= 300 branch
            // below and ends as BAD_REQUEST.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(settings.connectTimeoutMillis());
            connection.setReadTimeout(settings.requestTimeoutMillis());
            connection.setDoOutput(true);
            // The body length is known in advance, so it is streamed with a fixed Content-Length.
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("User-Agent", "AutoTranslation-Turkish");
            // An empty key sends no Authorization header at all.
            if (!settings.apiKey().isEmpty()) {
                connection.setRequestProperty("Authorization", "Bearer " + settings.apiKey().reveal());
            }

            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }

            int status = connection.getResponseCode();
            if (status >= 300) {
                // getErrorStream may be null; readBody turns that into an empty body.
                String errorBody = readBody(connection.getErrorStream());
                throw statusFailure(status, errorBody, connection.getHeaderField("Retry-After"),
                        droppable(settings, unsupported), unsupported);
            }
            return parseResponse(readBody(connection.getInputStream()), request.segments().size());
        } catch (SocketTimeoutException e) {
            throw new ProviderException(ProviderException.Kind.TIMEOUT,
                    "The translation service did not answer in time");
        } catch (UnknownHostException e) {
            throw new ProviderException(ProviderException.Kind.NETWORK,
                    "Unknown host: " + settings.host());
        } catch (ConnectException e) {
            // The exception itself is kept in the debug log only.
            CoreLog.debug("Connect to " + settings.host() + " failed: " + e);
            throw new ProviderException(ProviderException.Kind.NETWORK,
                    "Could not connect to " + settings.host());
        } catch (IOException e) {
            throw new ProviderException(ProviderException.Kind.NETWORK,
                    "Network error: " + Redactor.redact(e));
        } finally {
            // Runs on every path, including ParameterRejected, so each negotiation attempt opens a
            // fresh connection.
            if (connection != null) connection.disconnect();
        }
    }

    /** Optional parameters this particular request actually sent. */
    private static List<String> droppable(OpenAiSettings settings, Set<String> unsupported) {
        List<String> sent = new ArrayList<>();
        if (settings.jsonResponseFormat() && !unsupported.contains("response_format")) {
            sent.add("response_format");
        }
        for (String extra : settings.extraParameters().keySet()) {
            if (!unsupported.contains(extra)) sent.add(extra);
        }
        return sent;
    }

    /**
     * Recognises error bodies that are really authentication failures under
     * another status code, such as a 400 whose body names an invalid API key.
     */
    private static final Pattern AUTH_HINT = Pattern.compile(
            "(?i)api[ _-]?key|auth(?:entication|orization)? (?:key|header)"
                    + "|invalid[ _-]?api[ _-]?key|api_key_invalid|unauthenticated"
                    + "|ACCESS_TOKEN_TYPE_UNSUPPORTED");

    /**
     * Builds the classified failure for a non-2xx answer. This is the only
     * place HTTP statuses become {@link ProviderException.Kind}s.
     *
     * @throws ParameterRejected when the failure names a droppable parameter
     */
    private ProviderException statusFailure(int status, String errorBody, String retryAfter,
                                            List<String> droppable, Set<String> unsupported)
            throws ParameterRejected {
        // Whitespace runs collapse to single spaces, and only the first 200 characters are kept. A
        // 250-character body becomes 200 characters plus "...".
        String reason = errorBody == null ? "" : errorBody.replaceAll("\\s+", " ");
        if (reason.length() > 200) reason = reason.substring(0, 200) + "...";
        String detail = "HTTP " + status + (reason.isEmpty() ? "" : ": " + reason);
        String body = errorBody == null ? "" : errorBody;

        // Authentication failures arrive as 401/403, or as a 400 whose body
        // names the API key.
        boolean authFailure = status == 401 || status == 403
                || (status == 400 && AUTH_HINT.matcher(body).find());
        // The key pattern is consulted only for 400. A 401 or 403 is AUTH whatever its body says.
        if (authFailure) {
            return new ProviderException(ProviderException.Kind.AUTH,
                    "The API key was not accepted (" + detail + ")");
        }
        // Location-restricted offerings refuse the request itself.
        if (body.contains("User location is not supported")
                || (body.contains("FAILED_PRECONDITION") && body.contains("location"))) {
            return new ProviderException(ProviderException.Kind.BAD_REQUEST,
                    "This service is not available from your location (" + detail + ")");
        }

        // 413 is treated as the per-minute token budget: the wait is the one named
        // in the body, but at least 20 seconds.
        if (status == 413) {
            // The wait is never below 20 seconds. A body saying "try again in 5s" gives 20000 ms,
            // and so does a body naming no delay.
            return new ProviderException(ProviderException.Kind.RATE_LIMIT,
                    "Request too large for the per-minute limit (" + detail + ")",
                    Math.max(retryDelayFromBody(body), 20_000L));
        }
        if (status == 429) {
            long retryAfterMillis = parseRetryAfter(retryAfter);
            // A missing, unparseable or zero Retry-After falls back to any delay named in the
            // body.
            if (retryAfterMillis == 0L) {
                retryAfterMillis = retryDelayFromBody(errorBody);
            }
            // The body's wording tells a daily/monthly quota apart from a
            // short-window rate limit.
            if (isDailyQuota(errorBody)) {
                return new ProviderException(ProviderException.Kind.QUOTA,
                        "The free daily quota of this service is used up (" + detail + ")",
                        retryAfterMillis);
            }
            return new ProviderException(ProviderException.Kind.RATE_LIMIT,
                    "Rate limited (" + detail + ")", retryAfterMillis);
        }
        if (status == 404) {
            return new ProviderException(ProviderException.Kind.MODEL_UNAVAILABLE,
                    "Model or address not found (" + detail + ")");
        }
        // This must run before the >= 500 check, or 504 would be classified as SERVER.
        if (status == 408 || status == 504) {
            return new ProviderException(ProviderException.Kind.TIMEOUT, detail);
        }
        if (status >= 500) {
            return new ProviderException(ProviderException.Kind.SERVER,
                    "Server error (" + detail + ")", parseRetryAfter(retryAfter));
        }
        if (status == 400 || status == 422) {
            // Some endpoints answer 400 where others answer 422; the parameter
            // the body names (sent or negotiable) is the one dropped.
            String lower = body.toLowerCase(Locale.ROOT);
            // The backend failed to produce valid JSON; this is not a
            // parameter this request could drop.
            if (lower.contains("json_validate_failed")) {
                // This check runs before the parameter scan, since the body may also mention
                // response_format.
                return new ProviderException(ProviderException.Kind.BAD_RESPONSE,
                        "The service could not produce valid JSON (" + detail + ")");
            }
            // Parameters this request actually sent are checked before the fixed negotiable ones,
            // and the first name found in the body wins. Names already marked unsupported are
            // skipped, so the same parameter is never signalled twice.
            List<String> candidates = new ArrayList<>(droppable);
            for (String candidate : NEGOTIABLE_PARAMETERS) {
                if (!candidates.contains(candidate)) candidates.add(candidate);
            }
            for (String parameter : candidates) {
                if (lower.contains(parameter.toLowerCase(Locale.ROOT))
                        && !unsupported.contains(parameter)) {
                    throw new ParameterRejected(parameter, detail);
                }
            }
            // An unnamed rejection of something we sent is worth one probe
            // without it.
            if (!droppable.isEmpty()) {
                throw new ParameterRejected(droppable.get(0), detail);
            }
        }
        return new ProviderException(ProviderException.Kind.BAD_REQUEST,
                "Request rejected (" + detail + ")");
    }

    private static final Pattern DAILY = Pattern.compile(
            "(?i)per[ _-]?day|daily|PerDay|per[ _-]?month|monthly");
    /**
     * The minutes group refuses "ms", so a millisecond figure is not read as minutes.
     */
    private static final Pattern RETRY_IN = Pattern.compile(
            "(?i)(?:retry in|try again in|retryDelay\"?\\s*:\\s*\")\\s*"
                    + "(?:(\\d+)h)?\\s*(?:(\\d+)m(?!s))?\\s*(?:(\\d+(?:\\.\\d+)?)s)?");

    /**
     * Whether an error body announces a quota that recovers on the next day or
     * month rather than within a short rate-limit window.
     *
     * @param body the raw error body
     * @return true for a daily/monthly quota, false otherwise or for null
     */
    public static boolean isDailyQuota(String body) {
        return body != null && DAILY.matcher(body).find();
    }

    /**
     * Reads the recovery time a provider names inside its error body, such as
     * {@code try again in 1m30s} or {@code "retryDelay": "35s"}.
     *
     * @param body the raw error body, possibly null
     * @return the advised wait in milliseconds, or 0 when the body names none
     */
    public static long retryDelayFromBody(String body) {
        if (body == null) return 0L;
        Matcher match = RETRY_IN.matcher(body);
        while (match.find()) {
            // Skips phrases like "retry in a moment", where the pattern matched but no amount was
            // captured.
            if (match.group(1) == null && match.group(2) == null && match.group(3) == null) continue;
            double seconds = 0.0;
            if (match.group(1) != null) seconds += Integer.parseInt(match.group(1)) * 3600.0;
            if (match.group(2) != null) seconds += Integer.parseInt(match.group(2)) * 60.0;
            if (match.group(3) != null) seconds += Double.parseDouble(match.group(3));
            // "try again in 1m30.5s" gives 90.5 seconds, which is 90500 ms. Fractions are rounded
            // up.
            return (long) Math.ceil(seconds * 1000.0);
        }
        return 0L;
    }

    /** Parses {@code Retry-After} — delay-seconds form only; HTTP-date ⇒ 0. */
    private static long parseRetryAfter(String header) {
        if (header == null) return 0L;
        try {
            // Capped at 2 minutes.
            return Math.min(2 * 60 * 1000L, Long.parseLong(header.trim()) * 1000L);
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Builds the request body: the chat-completion fields and configured
     * extras, minus anything this endpoint already rejected.
     */
    static String buildBody(OpenAiSettings settings, ProviderRequest request,
                            Set<String> unsupported) {
        JsonObject body = new JsonObject();
        body.addProperty("model", settings.model());
        // A NaN temperature means the field is left out.
        if (!unsupported.contains("temperature") && !Double.isNaN(settings.temperature())) {
            body.addProperty("temperature", settings.temperature());
        }
        // A limit of 0 or below sends no token field. When both token names are unsupported,
        // neither is sent.
        if (settings.maxOutputTokens() > 0) {
            // max_tokens is tried first; only after its rejection is
            // max_completion_tokens sent instead.
            if (!unsupported.contains("max_tokens")) {
                body.addProperty("max_tokens", settings.maxOutputTokens());
            } else if (!unsupported.contains("max_completion_tokens")) {
                body.addProperty("max_completion_tokens", settings.maxOutputTokens());
            }
        }
        // Provider-specific extras are sent verbatim as string values.
        for (Map.Entry<String, String> extra : settings.extraParameters().entrySet()) {
            if (!unsupported.contains(extra.getKey())) {
                body.addProperty(extra.getKey(), extra.getValue());
            }
        }
        if (settings.jsonResponseFormat() && !unsupported.contains("response_format")) {
            JsonObject format = new JsonObject();
            format.addProperty("type", "json_object");
            body.add("response_format", format);
        }

        JsonArray messages = new JsonArray();
        messages.add(message("system",
                PromptBuilder.systemPrompt(request.target(), request.strict())));
        messages.add(message("user", PromptBuilder.userPrompt(request)));
        body.add("messages", messages);
        return body.toString();
    }

    private static JsonObject message(String role, String content) {
        JsonObject object = new JsonObject();
        object.addProperty("role", role);
        object.addProperty("content", content);
        return object;
    }

    /** Extracts and validates the ordered translation list from a response. */
    static List<String> parseResponse(String body, int expected) throws ProviderException {
        try {
            JsonObject root = Compat.parseJson(body).getAsJsonObject();
            // Only the first choice is read. Missing choices or message fields raise a
            // RuntimeException, which becomes BAD_RESPONSE below.
            JsonObject choice = root.getAsJsonArray("choices").get(0).getAsJsonObject();
            // When the answer has no text, the finish reason is reported with it.
            JsonElement finishElement = choice.get("finish_reason");
            String finishReason = finishElement != null && !finishElement.isJsonNull()
                    ? finishElement.getAsString() : "";
            JsonObject message = choice.getAsJsonObject("message");
            JsonElement contentElement =
                    message == null ? null : message.get("content");
            // Empty text is checked before truncation, so an empty cut-off answer reports "no
            // text" with its finish reason.
            if (contentElement == null || contentElement.isJsonNull()
                    || Compat.isBlank(contentElement.getAsString())) {
                throw new ProviderException(ProviderException.Kind.BAD_RESPONSE,
                        "The service returned no text"
                                + (finishReason.isEmpty() ? "" : " (finish reason " + finishReason + ")"));
            }
            // The output token limit was hit, so the answer is truncated.
            if ("length".equalsIgnoreCase(finishReason)) {
                throw new ProviderException(ProviderException.Kind.BAD_RESPONSE,
                        "The answer was cut off (output limit reached)");
            }
            return parseTranslations(contentElement.getAsString(), expected);
        } catch (ProviderException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new ProviderException(ProviderException.Kind.BAD_RESPONSE,
                    "The response was not a chat completion");
        }
    }

    /** Parses model output into exactly {@code expected} strings. */
    static List<String> parseTranslations(String content, int expected) throws ProviderException {
        String text = content == null ? "" : Compat.strip(content);
        Matcher fence = FENCE.matcher(text);
        if (fence.matches()) {
            text = fence.group(1);
        }

        final JsonElement parsed;
        try {
            parsed = Compat.parseJson(extractJson(text));
        } catch (RuntimeException e) {
            throw new ProviderException(ProviderException.Kind.BAD_RESPONSE,
                    "The answer was not valid JSON");
        }

        final JsonArray array;
        // Both {"translations": [...]} and a bare array are accepted. Any other shape fails.
        if (parsed.isJsonObject() && parsed.getAsJsonObject().has("translations")
                && parsed.getAsJsonObject().get("translations").isJsonArray()) {
            array = parsed.getAsJsonObject().getAsJsonArray("translations");
        } else if (parsed.isJsonArray()) {
            array = parsed.getAsJsonArray();
        } else {
            throw new ProviderException(ProviderException.Kind.BAD_RESPONSE,
                    "The answer had no translations list");
        }

        // The count must match exactly, because results are paired with segments by position.
        if (array.size() != expected) {
            throw new ProviderException(ProviderException.Kind.BAD_RESPONSE,
                    "Expected " + expected + " translations but received " + array.size());
        }
        List<String> result = new ArrayList<>(expected);
        for (JsonElement element : array) {
            // Numbers, nulls and nested values are rejected; only JSON strings count.
            if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
                throw new ProviderException(ProviderException.Kind.BAD_RESPONSE,
                        "A translation was not a string");
            }
            result.add(element.getAsString());
        }
        return result;
    }

    /** Isolates a JSON value from surrounding prose, if that is all there is. */
    private static String extractJson(String text) {
        int obj = text.indexOf('{');
        int arr = text.indexOf('[');
        int start;
        // Starts at whichever of '{' or '[' comes first. For text like Here: ["a","b"] done, the
        // result is ["a","b"].
        if (obj < 0) start = arr;
        else if (arr < 0) start = obj;
        else start = Math.min(obj, arr);
        if (start < 0) return text;
        char open = text.charAt(start);
        char close = open == '{' ? '}' : ']';
        int end = text.lastIndexOf(close);
        // With no closer after the opener, the whole text is returned and the parser reports the
        // failure.
        return end > start ? text.substring(start, end + 1) : text;
    }

    private static String readBody(InputStream stream) throws IOException {
        if (stream == null) {
            return "";
        }
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int read;
            // read() returns -1 at end of stream. With this non-empty buffer it never returns 0,
            // so the loop ends only at the end of the stream.
            while ((read = in.read(chunk)) > 0) {
                if (out.size() + read > MAX_RESPONSE_BYTES) {
                    // The 4 MiB cap surfaces in callOnce as a NETWORK failure, on both the success
                    // and the error path.
                    throw new IOException("Response too large");
                }
                out.write(chunk, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Carries a parameter the endpoint refused back to {@link #negotiate},
     * which drops it and retries. No stack trace: this is a control-flow
     * signal.
     */
    private static final class ParameterRejected extends Exception {
        final String parameter;

        ParameterRejected(String parameter, String message) {
            // Suppression and stack-trace capture are both disabled, so throwing it is cheap.
            super(message, null, false, false);
            this.parameter = parameter;
        }
    }
}
