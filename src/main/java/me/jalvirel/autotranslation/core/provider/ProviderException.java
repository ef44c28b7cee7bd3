package me.jalvirel.autotranslation.core.provider;

import me.jalvirel.autotranslation.core.util.Redactor;

/** A classified failure of a translation provider. The message is redacted when built. */
public final class ProviderException extends Exception {
    public enum Kind {
        AUTH, BAD_REQUEST, BAD_RESPONSE, MODEL_UNAVAILABLE, NETWORK, NOT_CONFIGURED, QUOTA, RATE_LIMIT,
        SERVER, TIMEOUT
    }

    private final Kind kind;
    private final long retryAfterMillis;

    public ProviderException(Kind kind, String message) {
        this(kind, message, 0L);
    }

    public ProviderException(Kind kind, String message, long retryAfterMillis) {
        // Messages may carry part of a server's answer, so known keys are scrubbed here.
        super(Redactor.redact(message == null ? "" : message));
        this.kind = kind;
        this.retryAfterMillis = retryAfterMillis;
    }

    public Kind kind() {
        return kind;
    }

    /** The wait the service asked for, or 0 when it named none. */
    public long retryAfterMillis() {
        return retryAfterMillis;
    }

    /**
     * Whether the same request may succeed when sent again soon. A bad answer counts: a model
     * that returned the wrong count or broken JSON often answers well the next time.
     */
    public boolean retryable() {
        switch (kind) {
            case RATE_LIMIT:
            case SERVER:
            case TIMEOUT:
            case NETWORK:
            case BAD_RESPONSE:
                return true;
            default:
                return false;
        }
    }
}
