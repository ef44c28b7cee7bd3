/*
 * Value types that carry a translation request to the engine and its outcome back. A TextRequest
 * bundles ordered Segments with a Content context, a MaskProfile, a listener key and a Priority,
 * which is inferred when none is given. A Result holds a State and a list of SegmentResults, each
 * tagged with an Origin. Its pending and failed factories fill every slot with the shared
 * SegmentResult.ORIGINAL, which has no stored translation. Stats is a snapshot of counters. Every
 * class compares by value over all of its fields, and each field is final and stored as passed.
 */
package me.jalvirel.autotranslation.core.service;

import java.util.Collections;
import java.util.List;

import me.jalvirel.autotranslation.core.cache.StoredTranslation;
import me.jalvirel.autotranslation.core.mask.MaskProfile;
import me.jalvirel.autotranslation.core.util.Compat;

/**
 * Immutable request/result value objects exchanged between the platform
 * layer and the translation engine, kept together as named static members.
 */
public final class Types {

    /**
     * The private constructor stops instantiation, so Types only groups the nested types.
     */
    private Types() {
    }

    // ------------------------------------------------------------------
    // Origin / State / Priority
    // ------------------------------------------------------------------

    public enum Origin {
        /** Source text returned unchanged. */
        ORIGINAL,
        /** Curated correction. */
        CORRECTION,
        /** Existing translation used directly. */
        EXISTING,
        /** Translation restored from the cache. */
        CACHE,
        /** Fresh provider response. */
        PROVIDER
    }

    /**
     * Results built by Result.pending or Result.failed carry only SegmentResult.ORIGINAL entries,
     * whatever the state.
     */
    public enum State {
        /** Rendered output is safe to show. */
        READY,
        /** Work was submitted asynchronously; rendered output is source text. */
        PENDING,
        /** Translation failed; rendered output is source text. */
        FAILED
    }

    /**
     * TextRequest.inferPriority picks one of these when a request does not name one. Ordinals run
     * from HIGH as 0 to LOW as 2.
     */
    public enum Priority {
        HIGH,
        NORMAL,
        LOW
    }

    // ------------------------------------------------------------------
    // Segment
    // ------------------------------------------------------------------

    /**
     * One translatable body: either plain text, or a list of runs whose
     * joined form is the text.
     */
    public static final class Segment {

        /**
         * For segments built by ofRuns this is the runs joined with no separator. The public
         * constructor does not check that text and runs agree.
         */
        private final String text;
        /**
         * Null marks a plain segment, and isRuns tests exactly this.
         */
        private final List<String> runs;

        public Segment(String text, List<String> runs) {
            this.text = text;
            this.runs = runs;
        }

        public String text() {
            return text;
        }

        public List<String> runs() {
            return runs;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Segment other = (Segment) o;
            // Equality also compares runs. A plain segment with text "ab" therefore differs from
            // ofRuns(["a", "b"]), even though both have text "ab".
            return java.util.Objects.equals(text, other.text) && java.util.Objects.equals(runs, other.runs);
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(text, runs);
        }

        @Override
        public String toString() {
            return "Segment[text=" + text + ", runs=" + runs + "]";
        }

        /**
         * Runs stay null, so isRuns returns false for this segment.
         */
        public static Segment plain(String text) {
            return new Segment(text, null);
        }

        /**
         * Text is the plain concatenation: ["Hello, ", "world"] gives "Hello, world". String.join
         * throws NullPointerException for a null list. The stored list comes from
         * Compat.listCopyOf, not from the caller's reference.
         */
        public static Segment ofRuns(List<String> runs) {
            return new Segment(String.join("", runs), Compat.listCopyOf(runs));
        }

        public boolean isRuns() {
            return runs != null;
        }
    }

    // ------------------------------------------------------------------
    // Content
    // ------------------------------------------------------------------

    /** Identity and display context of the content being translated. */
    public static final class Content {

        private final String sourceMod;
        private final String contentType;
        /**
         * inferPriority reads this id's "lang:" prefix; a null id is tolerated there and falls
         * through to HIGH.
         */
        private final String contentId;
        private final String titleContext;

        /**
         * Any argument may be null; equals and hashCode go through java.util.Objects and stay
         * null-tolerant.
         */
        public Content(String sourceMod, String contentType, String contentId, String titleContext) {
            this.sourceMod = sourceMod;
            this.contentType = contentType;
            this.contentId = contentId;
            this.titleContext = titleContext;
        }

        public String sourceMod() {
            return sourceMod;
        }

        public String contentType() {
            return contentType;
        }

        public String contentId() {
            return contentId;
        }

        public String titleContext() {
            return titleContext;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Content other = (Content) o;
            return java.util.Objects.equals(sourceMod, other.sourceMod)
                    && java.util.Objects.equals(contentType, other.contentType)
                    && java.util.Objects.equals(contentId, other.contentId)
                    && java.util.Objects.equals(titleContext, other.titleContext);
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(sourceMod, contentType, contentId, titleContext);
        }

        @Override
        public String toString() {
            return "Content[sourceMod=" + sourceMod + ", contentType=" + contentType + ", contentId=" + contentId
                    + ", titleContext=" + titleContext + "]";
        }
    }

    // ------------------------------------------------------------------
    // TextRequest
    // ------------------------------------------------------------------

    /** Ordered segments of one text together with their translation context. */
    public static final class TextRequest {

        /**
         * Order matters. Result.pending and Result.failed build a list of a given length, so
         * passing segments().size() gives one slot per segment, in the same positions.
         */
        private final List<Segment> segments;
        private final Content content;
        private final MaskProfile profile;
        private final String listenerKey;
        /**
         * Never null after construction, because both constructors replace a missing value with
         * the inferred one.
         */
        private final Priority priority;

        /**
         * Same as the five-argument form with the priority derived from the listener key and
         * content id.
         */
        public TextRequest(List<Segment> segments, Content content, MaskProfile profile, String listenerKey) {
            this(segments, content, profile, listenerKey, inferPriority(content, profile, listenerKey));
        }

        public TextRequest(List<Segment> segments, Content content, MaskProfile profile, String listenerKey,
                           Priority priority) {
            this.segments = segments;
            this.content = content;
            this.profile = profile;
            this.listenerKey = listenerKey;
            // An explicit null behaves like the four-argument constructor, so callers can pass
            // through an optional priority without branching.
            this.priority = priority != null ? priority : inferPriority(content, profile, listenerKey);
        }

        /**
         * Listener keys starting with "pre:" or "bulk:" get LOW priority,
         * content ids starting with "lang:" get NORMAL, everything else HIGH.
         */
        public static Priority inferPriority(Content content, MaskProfile profile, String listenerKey) {
            if (listenerKey != null && (listenerKey.startsWith("pre:") || listenerKey.startsWith("bulk:"))) {
                return Priority.LOW;
            }
            // Reached only when the listener key had neither prefix, so the LOW prefixes always
            // win over "lang:".
            if (content != null && content.contentId() != null && content.contentId().startsWith("lang:")) {
                return Priority.NORMAL;
            }
            return Priority.HIGH;
        }

        public List<Segment> segments() {
            return segments;
        }

        public Content content() {
            return content;
        }

        public MaskProfile profile() {
            return profile;
        }

        public String listenerKey() {
            return listenerKey;
        }

        public Priority priority() {
            return priority;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TextRequest other = (TextRequest) o;
            // Priority takes part in equality: two requests with the same segments and context but
            // different priorities are unequal and may hash differently.
            return java.util.Objects.equals(segments, other.segments)
                    && java.util.Objects.equals(content, other.content)
                    && java.util.Objects.equals(profile, other.profile)
                    && java.util.Objects.equals(listenerKey, other.listenerKey)
                    && priority == other.priority;
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(segments, content, profile, listenerKey, priority);
        }

        @Override
        public String toString() {
            return "TextRequest[segments=" + segments + ", content=" + content + ", profile=" + profile
                    + ", listenerKey=" + listenerKey + ", priority=" + priority + "]";
        }
    }

    // ------------------------------------------------------------------
    // SegmentResult
    // ------------------------------------------------------------------

    public static final class SegmentResult {

        /**
         * Says which path produced the translation: the source itself, a correction, an existing
         * translation, the cache or a provider.
         */
        private final Origin origin;
        /**
         * Null in the shared ORIGINAL instance.
         */
        private final StoredTranslation translation;

        public SegmentResult(Origin origin, StoredTranslation translation) {
            this.origin = origin;
            this.translation = translation;
        }

        public Origin origin() {
            return origin;
        }

        public StoredTranslation translation() {
            return translation;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SegmentResult other = (SegmentResult) o;
            return java.util.Objects.equals(origin, other.origin)
                    && java.util.Objects.equals(translation, other.translation);
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(origin, translation);
        }

        @Override
        public String toString() {
            return "SegmentResult[origin=" + origin + ", translation=" + translation + "]";
        }

        /**
         * One shared instance, filling every slot of pending and failed results. Code reading
         * translation() from it gets null.
         */
        public static final SegmentResult ORIGINAL = new SegmentResult(Origin.ORIGINAL, null);
    }

    // ------------------------------------------------------------------
    // Result
    // ------------------------------------------------------------------

    /** Per-segment results and overall state for a text request. */
    public static final class Result {

        /**
         * Callers can test READY through ready() instead of comparing states.
         */
        private final State state;
        private final List<SegmentResult> segments;
        /**
         * Both factories below set this to false; only the public constructor can set it true.
         */
        private final boolean degraded;
        /** Short status or error text. */
        private final String detail;

        /**
         * The segment list is stored as given, with no check that its length matches the request's
         * segments.
         */
        public Result(State state, List<SegmentResult> segments, boolean degraded, String detail) {
            this.state = state;
            this.segments = segments;
            this.degraded = degraded;
            this.detail = detail;
        }

        public State state() {
            return state;
        }

        public List<SegmentResult> segments() {
            return segments;
        }

        public boolean degraded() {
            return degraded;
        }

        public String detail() {
            return detail;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Result other = (Result) o;
            return java.util.Objects.equals(state, other.state)
                    && java.util.Objects.equals(segments, other.segments)
                    && degraded == other.degraded
                    && java.util.Objects.equals(detail, other.detail);
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(state, segments, degraded, detail);
        }

        @Override
        public String toString() {
            return "Result[state=" + state + ", segments=" + segments + ", degraded=" + degraded + ", detail="
                    + detail + "]";
        }

        /**
         * pending(3) gives PENDING with [ORIGINAL, ORIGINAL, ORIGINAL], degraded false and an
         * empty detail. Collections.nCopies returns an unmodifiable list and throws
         * IllegalArgumentException for a negative size; a size of 0 gives an empty list.
         */
        public static Result pending(int size) {
            return new Result(State.PENDING, Collections.nCopies(size, SegmentResult.ORIGINAL), false, "");
        }

        /**
         * Same shape as pending, with state FAILED and the given detail.
         */
        public static Result failed(int size, String detail) {
            return new Result(State.FAILED, Collections.nCopies(size, SegmentResult.ORIGINAL), false, detail);
        }

        /**
         * True only for READY; PENDING and FAILED both return false.
         */
        public boolean ready() {
            return state == State.READY;
        }
    }

    // ------------------------------------------------------------------
    // Stats
    // ------------------------------------------------------------------

    public static final class Stats {

        /**
         * A point-in-time snapshot: queue depth and in-flight work are ints, while the running
         * totals are longs.
         */
        private final int queued;
        private final int inFlight;
        private final long translatedSegments;
        private final long failedSegments;
        private final long cacheHits;
        private final long providerCalls;
        /**
         * May be null; equals and hashCode compare it through java.util.Objects.
         */
        private final String lastError;
        /**
         * Both timestamps are plain millisecond values. Their clock base is set by whoever builds
         * the snapshot.
         */
        private final long lastErrorAtMillis;
        private final long pausedUntilMillis;
        private final int cacheSize;

        /**
         * Ten positional arguments, several of the same type. Swapping two long counters still
         * compiles, so check the order against the field list when editing callers.
         */
        public Stats(int queued, int inFlight, long translatedSegments, long failedSegments, long cacheHits,
                     long providerCalls, String lastError, long lastErrorAtMillis, long pausedUntilMillis,
                     int cacheSize) {
            this.queued = queued;
            this.inFlight = inFlight;
            this.translatedSegments = translatedSegments;
            this.failedSegments = failedSegments;
            this.cacheHits = cacheHits;
            this.providerCalls = providerCalls;
            this.lastError = lastError;
            this.lastErrorAtMillis = lastErrorAtMillis;
            this.pausedUntilMillis = pausedUntilMillis;
            this.cacheSize = cacheSize;
        }

        public int queued() {
            return queued;
        }

        public int inFlight() {
            return inFlight;
        }

        public long translatedSegments() {
            return translatedSegments;
        }

        public long failedSegments() {
            return failedSegments;
        }

        public long cacheHits() {
            return cacheHits;
        }

        public long providerCalls() {
            return providerCalls;
        }

        public String lastError() {
            return lastError;
        }

        public long lastErrorAtMillis() {
            return lastErrorAtMillis;
        }

        public long pausedUntilMillis() {
            return pausedUntilMillis;
        }

        public int cacheSize() {
            return cacheSize;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Stats other = (Stats) o;
            // Compares all ten fields. Two snapshots taken at different moments are equal only if
            // every counter and timestamp matches.
            return queued == other.queued
                    && inFlight == other.inFlight
                    && translatedSegments == other.translatedSegments
                    && failedSegments == other.failedSegments
                    && cacheHits == other.cacheHits
                    && providerCalls == other.providerCalls
                    && java.util.Objects.equals(lastError, other.lastError)
                    && lastErrorAtMillis == other.lastErrorAtMillis
                    && pausedUntilMillis == other.pausedUntilMillis
                    && cacheSize == other.cacheSize;
        }

        @Override
        public int hashCode() {
            // Uses the same ten fields as equals, so equal snapshots always share a hash code.
            return java.util.Objects.hash(queued, inFlight, translatedSegments, failedSegments, cacheHits,
                    providerCalls, lastError, lastErrorAtMillis, pausedUntilMillis, cacheSize);
        }

        @Override
        public String toString() {
            return "Stats[queued=" + queued + ", inFlight=" + inFlight + ", translatedSegments=" + translatedSegments
                    + ", failedSegments=" + failedSegments + ", cacheHits=" + cacheHits + ", providerCalls="
                    + providerCalls + ", lastError=" + lastError + ", lastErrorAtMillis=" + lastErrorAtMillis
                    + ", pausedUntilMillis=" + pausedUntilMillis + ", cacheSize=" + cacheSize + "]";
        }
    }
}
