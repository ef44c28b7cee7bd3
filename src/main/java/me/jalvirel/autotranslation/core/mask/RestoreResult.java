/*
 * RestoreResult holds the outcome of a restore. A failure carries a reason, null text and an empty
 * run list. A plain success carries text and no runs. A run success keeps a copy of the runs, with
 * text set to their texts joined in list order. Equality, hashing and toString cover all fields.
 */
package me.jalvirel.autotranslation.core.mask;

import java.util.List;
import java.util.Objects;

import me.jalvirel.autotranslation.core.util.Compat;

/**
 * Outcome of restoring a translated answer: either a failure reason or the restored text and runs.
 */
public final class RestoreResult {
    private final boolean ok;
    private final String reason;
    private final String text;
    private final List<Run> runs;

    public RestoreResult(boolean ok, String reason, String text, List<Run> runs) {
        this.ok = ok;
        this.reason = reason;
        this.text = text;
        this.runs = runs;
    }

    public boolean ok() {
        return ok;
    }

    public String reason() {
        return reason;
    }

    public String text() {
        return text;
    }

    public List<Run> runs() {
        return runs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RestoreResult other = (RestoreResult) o;
        return ok == other.ok && Objects.equals(reason, other.reason) && Objects.equals(text, other.text)
            && Objects.equals(runs, other.runs);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ok, reason, text, runs);
    }

    @Override
    public String toString() {
        return "RestoreResult[ok=" + ok + ", reason=" + reason + ", text=" + text + ", runs=" + runs + "]";
    }

    /**
     * One restored styled run; styleIndex is the index of the source run whose style it keeps, and
     * text is its answer with placeholders restored.
     */
    public static final class Run {
        private final int styleIndex;
        private final String text;

        public Run(int styleIndex, String text) {
            this.styleIndex = styleIndex;
            this.text = text;
        }

        public int styleIndex() {
            return styleIndex;
        }

        public String text() {
            return text;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Run other = (Run) o;
            return styleIndex == other.styleIndex && Objects.equals(text, other.text);
        }

        @Override
        public int hashCode() {
            return Objects.hash(styleIndex, text);
        }

        @Override
        public String toString() {
            return "Run[styleIndex=" + styleIndex + ", text=" + text + "]";
        }
    }

    /**
     * Callers must check ok() before using text(), which is null here.
     */
    public static RestoreResult failure(String reason) {
        return new RestoreResult(false, reason, null, Compat.listOf(new Run[0]));
    }

    /**
     * An empty reason marks success; the run list stays empty in single-text mode.
     */
    public static RestoreResult success(String text) {
        return new RestoreResult(true, "", text, Compat.listOf(new Run[0]));
    }

    /**
     * Runs (0,"Ho") and (1,"la") give text "Hola", so callers that ignore styling can still use
     * text().
     */
    public static RestoreResult success(List<Run> runs) {
        StringBuilder joined = new StringBuilder();
        for (Run run : runs) joined.append(run.text());
        return new RestoreResult(true, "", joined.toString(), Compat.listCopyOf(runs));
    }
}
