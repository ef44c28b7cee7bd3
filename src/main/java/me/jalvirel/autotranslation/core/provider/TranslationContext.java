package me.jalvirel.autotranslation.core.provider;

import java.util.Map;
import java.util.Objects;

import me.jalvirel.autotranslation.core.util.Compat;

/**
 * Context shipped alongside a translation request: where the text comes from,
 * the neighbouring text and the glossary terms that apply to it.
 *
 * <p>{@link #none()} gives an empty context.
 */
public final class TranslationContext {
    /** Source mod id, or empty when unknown. */
    private final String sourceMod;

    /** Content type, or empty when unknown. */
    private final String contentType;

    /**
     * Empty in none(); withNeighbours keeps it.
     */
    private final String titleContext;

    /** Text of the lines immediately before this one, or empty. */
    private final String contextBefore;

    /** Text of the lines immediately after this one, or empty. */
    private final String contextAfter;

    /** Glossary terms (source -> translation); may be empty. */
    private final Map<String, String> glossary;

    /**
     * Values are stored as passed, with no null checks. The glossary map is kept by reference, so
     * later changes to it show through here.
     */
    public TranslationContext(String sourceMod, String contentType, String titleContext,
            String contextBefore, String contextAfter, Map<String, String> glossary) {
        this.sourceMod = sourceMod;
        this.contentType = contentType;
        this.titleContext = titleContext;
        this.contextBefore = contextBefore;
        this.contextAfter = contextAfter;
        this.glossary = glossary;
    }

    public String sourceMod() { return sourceMod; }

    public String contentType() { return contentType; }

    public String titleContext() { return titleContext; }

    public String contextBefore() { return contextBefore; }

    public String contextAfter() { return contextAfter; }

    public Map<String, String> glossary() { return glossary; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TranslationContext that = (TranslationContext) o;
        // Value equality over all six fields. The glossary is compared with Map equality, so entry
        // order does not matter.
        return Objects.equals(sourceMod, that.sourceMod)
                && Objects.equals(contentType, that.contentType)
                && Objects.equals(titleContext, that.titleContext)
                && Objects.equals(contextBefore, that.contextBefore)
                && Objects.equals(contextAfter, that.contextAfter)
                && Objects.equals(glossary, that.glossary);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceMod, contentType, titleContext, contextBefore, contextAfter, glossary);
    }

    @Override
    public String toString() {
        return "TranslationContext[sourceMod=" + sourceMod + ", contentType=" + contentType
                + ", titleContext=" + titleContext + ", contextBefore=" + contextBefore
                + ", contextAfter=" + contextAfter + ", glossary=" + glossary + "]";
    }

    /** An empty context. */
    public static TranslationContext none() {
        // Every string field is empty rather than null.
        return new TranslationContext("", "", "", "", "", Compat.mapOf());
    }

    /**
     * A copy of this context with the neighbouring text and glossary replaced;
     * the other fields are kept.
     */
    public TranslationContext withNeighbours(String before, String after, Map<String, String> terms) {
        // The glossary is replaced, not merged: terms in this context's map are not carried over.
        return new TranslationContext(sourceMod, contentType, titleContext, before, after, terms);
    }
}
