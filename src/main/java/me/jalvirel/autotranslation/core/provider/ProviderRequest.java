package me.jalvirel.autotranslation.core.provider;

import java.util.List;

import me.jalvirel.autotranslation.core.lang.LanguageProfile;

/**
 * One batch for a provider: masked segments in order, their context, and whether this is the
 * strict second round for answers that failed to restore.
 */
public final class ProviderRequest {
    private final LanguageProfile target;
    private final List<String> segments;
    private final TranslationContext context;
    private final boolean strict;

    public ProviderRequest(LanguageProfile target, List<String> segments, TranslationContext context,
            boolean strict) {
        this.target = target;
        this.segments = segments;
        this.context = context;
        this.strict = strict;
    }

    public LanguageProfile target() { return target; }

    public List<String> segments() { return segments; }

    public TranslationContext context() { return context; }

    public boolean strict() { return strict; }
}
