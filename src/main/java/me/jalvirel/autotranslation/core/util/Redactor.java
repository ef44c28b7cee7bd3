package me.jalvirel.autotranslation.core.util;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;

/**
 * Single point where secrets are scrubbed from text.
 *
 * <p>Known secrets are matched exactly; pattern redaction is a defence in depth for keys that
 * were never registered.</p>
 */
public final class Redactor {
    /**
     * Copy-on-write, so redact iterates a snapshot while other threads register or clear.
     */
    private static final Set<String> REGISTERED = new CopyOnWriteArraySet<>();

    private static final Pattern BEARER = Pattern.compile("(?i)(bearer\\s+)[A-Za-z0-9._~+/=-]{6,}");
    private static final Pattern SK_TOKEN = Pattern.compile("\\b(sk|rk|pk)-[A-Za-z0-9_-]{6,}");
    private static final Pattern AUTH_HEADER = Pattern.compile("(?i)(authorization|x-api-key|api-key)(\"?\\s*[:=]\\s*\"?)[^\\s\",}]+");
    /** A secret passed as a URL query parameter, e.g. {@code ?key=...} or {@code ?token=...}. */
    private static final Pattern URL_KEY_PARAM = Pattern.compile("(?i)([?&](?:api[_-]?key|key|token)=)[^&\\s]+");
    /** Provider keys with recognizable prefixes, caught even when not registered. */
    private static final Pattern PROVIDER_KEYS = Pattern.compile(
            "\\b(AIza|AQ\\.|gsk_)[A-Za-z0-9._-]{8,}");

    private Redactor() {
    }

    /** Adds a secret value to the registry of known values to scrub verbatim. */
    public static void register(Secret secret) {
        // Values under four characters are not registered, because replacing them verbatim would
        // mask ordinary text.
        if (secret == null || secret.isEmpty() || secret.reveal().length() < 4) return;
        REGISTERED.add(secret.reveal());
    }

    public static void clearRegistered() {
        REGISTERED.clear();
    }

    public static String redact(String text) {
        if (text == null || text.isEmpty()) return text;
        String result = text;
        // Exact values go first, before a pattern can rewrite part of a key and leave the rest
        // unmatched.
        for (String secret : REGISTERED) {
            result = result.replace(secret, "****");
        }
        result = BEARER.matcher(result).replaceAll("$1****");
        // The separator group is kept: "authorization": "xyz" becomes "authorization": "****".
        result = AUTH_HEADER.matcher(result).replaceAll("$1$2****");
        result = URL_KEY_PARAM.matcher(result).replaceAll("$1****");
        // For example sk-abcdef12 becomes sk-****. The leading word boundary stops it matching
        // inside a longer word such as ask-....
        result = SK_TOKEN.matcher(result).replaceAll("$1-****");
        result = PROVIDER_KEYS.matcher(result).replaceAll("$1****");
        return result;
    }

    /** Redacts a throwable's class name and message as a single string. */
    public static String redact(Throwable throwable) {
        if (throwable == null) return "";
        String message = throwable.getClass().getSimpleName()
                + (throwable.getMessage() == null ? "" : ": " + throwable.getMessage());
        return redact(message);
    }
}
