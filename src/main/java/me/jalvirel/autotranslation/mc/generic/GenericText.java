package me.jalvirel.autotranslation.mc.generic;

import java.util.concurrent.ConcurrentHashMap;

import me.jalvirel.autotranslation.core.mask.MaskProfile;
import me.jalvirel.autotranslation.core.service.Types;
import me.jalvirel.autotranslation.engine.Engine;

/**
 * Translate-on-return for vanilla literal {@code Component} text (anything rendering via
 * {@code TextComponent.getContents}).
 *
 * <ul>
 *   <li><b>Cached lookup:</b> results are kept in a {@code ConcurrentHashMap}, cleared whenever the
 *       engine generation changes or the map grows past its size limit.</li>
 *   <li><b>Gated to UI:</b> {@link GenericGate#screenAllowed()} — other text returns untouched.</li>
 *   <li><b>Fail-open:</b> a missing or empty translation leaves the original text in place.</li>
 * </ul>
 */
public final class GenericText {

    private static final Types.Content CONTENT = new Types.Content("game", "interface text", "ui", "");
    private static final ConcurrentHashMap<String, String> CACHE = new ConcurrentHashMap<>();
    private static volatile long cacheGeneration = -1;
    private static final String NONE = "";

    private GenericText() {}

    public static String translate(String text) {
        // Null and one-character strings pass through without reaching the cache or engine.
        if (text == null || text.length() < 2) return text;
        Engine engine = Engine.get();
        if (engine == null || !engine.genericEnabled()) return text;
        if (!GenericGate.screenAllowed()) return text;
        long gen = engine.generation();
        // A new engine generation invalidates all results; past 60,000 entries the whole map is
        // dropped, not trimmed.
        if (gen != cacheGeneration || CACHE.size() > 60_000) {
            CACHE.clear();
            cacheGeneration = gen;
        }
        String hit = CACHE.get(text);
        if (hit == null) {
            String v = engine.translate(text, CONTENT, MaskProfile.PLAIN);
            // ConcurrentHashMap rejects null values, so a miss is stored as the empty marker and
            // not retried until the next clear.
            hit = (v == null) ? NONE : v;
            CACHE.put(text, hit); // misses are remembered too, as an empty entry
        }
        return hit.isEmpty() ? text : hit;
    }
}
