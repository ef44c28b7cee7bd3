/*
 * Starts real Engine instances on a temporary data folder with the Support platform and a key
 * file. They run against FakeOpenAiServer or a Support.Server with a scripted answer. Each test
 * goes through public Engine calls such as translate, translateLines, corrections, glossary and
 * pretranslation. Results are read with await, since translate can return null while an answer is
 * pending. Request counts on the servers show when an answer came from the cache or a pack, or was
 * refused, rather than from the service.
 */
package me.jalvirel.autotranslation.engine;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import me.jalvirel.autotranslation.Support;
import me.jalvirel.autotranslation.core.cache.CacheKey;
import me.jalvirel.autotranslation.core.cache.StoredTranslation;
import me.jalvirel.autotranslation.core.cache.TranslationCache;
import me.jalvirel.autotranslation.core.mask.MaskProfile;
import me.jalvirel.autotranslation.core.pack.PackBuilder;
import me.jalvirel.autotranslation.core.service.Types;
import me.jalvirel.autotranslation.core.smoke.FakeOpenAiServer;
import me.jalvirel.autotranslation.core.util.CoreLog;
import me.jalvirel.autotranslation.core.util.Hashing;

import static me.jalvirel.autotranslation.Support.await;
import static me.jalvirel.autotranslation.Support.awaitTrue;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The core jobs through Engine.start, as the game front ends join them. */
class EngineTest {
    /**
     * The header and log checks look for this exact text.
     */
    private static final String KEY = "local-secret-4711";
    private static final Types.Content UI = new Types.Content("game", "interface text", "ui", "");

    @TempDir
    Path dir;
    private FakeOpenAiServer server;
    private final List<Engine> engines = new ArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        server = new FakeOpenAiServer();
        // The newline after the key checks that it is trimmed on read, since the header is
        // expected to carry the bare key.
        Support.writeKey(dir, KEY + "\n");
    }

    @AfterEach
    void stop() {
        // Every engine is shut down before the server closes, including one that a test already
        // stopped.
        engines.forEach(Engine::shutdown);
        server.close();
    }

    private Engine start(EngineSettings settings) {
        Engine engine = Engine.start(Support.platform(dir, "tr_tr"), settings);
        engines.add(engine);
        return engine;
    }

    private Engine startAgainstFake() {
        return start(Support.custom("http://127.0.0.1:" + server.port()));
    }

    private static Types.Content lang(String key) {
        // Language-file content keyed by "lang:" plus the key, the context used for pack lookups
        // and pretranslation.
        return new Types.Content("game", "language file", "lang:" + key, "");
    }

    @Test
    void translatesLinesAndRestoresFormattingCodes() {
        Engine engine = startAgainstFake();
        List<String> lines = List.of("\u00a76Hello \u00a7lbrave\u00a7r miner", "&eCollect &6Iron Ingots&r now");
        Types.Content quest = new Types.Content("ftbquests", "quest description", "quest:1", "Iron Age");

        // translateLines gives null until both lines are done; under FTB_RICH the section-sign and
        // & formatting codes come back in place around the fake's prefix.
        List<String> out = await(() -> engine.translateLines(lines, quest, MaskProfile.FTB_RICH));

        assertEquals(List.of("TR| \u00a76Hello \u00a7lbrave\u00a7r miner", "TR| &eCollect &6Iron Ingots&r now"), out);
        assertEquals("TR| Open the door", await(() -> engine.translate("Open the door", UI, MaskProfile.PLAIN)));
        // The key from the file is sent as a Bearer token.
        assertEquals("Bearer " + KEY, server.lastAuthorization);
    }

    @Test
    void anAnswerWithBrokenPlaceholdersIsNotShown() throws Exception {
        // This service answers "Merhaba" to every request, which drops the masked formatting code.
        try (Support.Server broken = new Support.Server("/v1/chat/completions",
                (path, query, body) -> new Support.Answer(200, Support.chatAnswer("Merhaba")))) {
            Engine engine = start(Support.custom(broken.url()));

            // The answer fails restore, so nothing is shown and the call returns null.
            assertNull(engine.translate("\u00a76Hello there", UI, MaskProfile.PLAIN));
            // Waits until the service counts the segment as failed, after both rounds.
            awaitTrue(() -> engine.service().stats().failedSegments() == 1);

            // The strict second round was tried too, and the original stays on screen.
            assertEquals(2, broken.bodies.size());
            assertNull(engine.translate("\u00a76Hello there", UI, MaskProfile.PLAIN));
        }
    }

    @Test
    void turnsToKeylessTranslationWhileTheKeyedServiceIsQuotaPaused() throws Exception {
        // Every request gets a 429 with a per-day quota message.
        try (Support.Server quota = new Support.Server("/v1/chat/completions", (path, query, body) ->
                new Support.Answer(429, "{\"error\":{\"message\":\"Quota exceeded: requests per day\"}}"))) {
            Engine engine = start(Support.custom(quota.url()));
            // Before any request, the keyed OpenAI-compatible provider is active.
            assertTrue(engine.activeProvider().id().startsWith("openai-compatible@"));

            engine.translate("Hello brave miner", UI, MaskProfile.PLAIN);

            // Once the quota pauses the keyed provider, the engine switches its active provider to
            // the keyless one.
            awaitTrue(() -> engine.activeProvider().id().startsWith("google-free@"));
        }
    }

    @Test
    void aRestartedEngineAnswersFromTheDiskCache() {
        Engine first = startAgainstFake();
        assertEquals("TR| Welcome back, traveler",
                await(() -> first.translate("Welcome back, traveler", UI, MaskProfile.PLAIN)));
        first.shutdown();
        // The request count is taken after shutdown, so any call made by the second engine would
        // show as a rise.
        int requests = server.requests.get();

        Engine second = startAgainstFake();

        // There is no await here: the answer comes straight from the disk cache and no new request
        // is made.
        assertEquals("TR| Welcome back, traveler", second.translate("Welcome back, traveler", UI, MaskProfile.PLAIN));
        assertEquals(requests, server.requests.get());
    }

    @Test
    void aSavedCorrectionReplacesTheServiceTranslation() throws Exception {
        Engine engine = startAgainstFake();
        assertEquals("TR| Open the chest", await(() -> engine.translate("Open the chest", UI, MaskProfile.PLAIN)));

        // The correction is keyed by source text and replaces the cached service translation at
        // once.
        engine.saveCorrection("Open the chest", "Sand\u0131\u011f\u0131 a\u00e7");

        assertEquals("Sand\u0131\u011f\u0131 a\u00e7", engine.translate("Open the chest", UI, MaskProfile.PLAIN));
        Path file = dir.resolve("corrections.json");
        // The corrections file may be written later than the call, so the test polls for it.
        awaitTrue(() -> Files.exists(file));
        assertTrue(Files.readString(file).contains("Sand\u0131\u011f\u0131 a\u00e7"));
    }

    @Test
    void aGlossaryTermReachesThePrompt() throws Exception {
        try (Support.Server service = new Support.Server("/v1/chat/completions",
                (path, query, body) -> new Support.Answer(200, Support.chatAnswer("Bir Demir K\u00fcl\u00e7e erit")))) {
            // A glossary with a trailing comma and stray text, which cannot be parsed.
            Files.writeString(dir.resolve("glossary.json"), "{ \"Creeper\": \"Creeper\", }x");
            Engine engine = start(Support.custom(service.url()));
            // A glossary file that cannot be read is left for the player to mend.
            assertEquals("{ \"Creeper\": \"Creeper\", }x", read(dir.resolve("glossary.json")));
            engine.glossary().put("Iron Ingot", "Demir K\u00fcl\u00e7e");
            // The unreadable file is replaced only through saveGlossary, as the later wait for the
            // new term shows.
            engine.saveGlossary();

            assertEquals("Bir Demir K\u00fcl\u00e7e erit",
                    await(() -> engine.translate("Smelt an Iron Ingot", UI, MaskProfile.PLAIN)));

            // The term reaches the first request body as "source = target".
            assertTrue(service.bodies.get(0).contains("Iron Ingot = Demir K\u00fcl\u00e7e"), service.bodies.get(0));
            awaitTrue(() -> read(dir.resolve("glossary.json")).contains("Demir K\u00fcl\u00e7e"));
        }
    }

    @Test
    void theKeyFileIsReadAndTheKeyNeverReachesTheLog() {
        List<String> lines = new ArrayList<>();
        // The sink collects every log message so that the test can scan them for the key.
        CoreLog.setSink((level, message, error) -> lines.add(message));
        Engine engine = startAgainstFake();

        await(() -> engine.translate("Hello brave miner", UI, MaskProfile.PLAIN));
        // reveal() hands back the real key, yet the logged line shows it masked with asterisks.
        CoreLog.warn("The key is " + engine.apiKey().reveal());

        assertEquals("Bearer " + KEY, server.lastAuthorization);
        assertTrue(lines.get(lines.size() - 1).startsWith("The key is ****"), lines.toString());
        // No line logged during start or translation contains the key either.
        assertFalse(lines.stream().anyMatch(line -> line.contains(KEY)), lines.toString());
    }

    @Test
    void settingsAreWrittenWithDefaultsAndRepairedWhenBroken() throws Exception {
        // The AutoTranslation folder does not exist yet; load creates it along with the file.
        Path file = dir.resolve("AutoTranslation").resolve("settings.json");

        // A missing file is written out with defaults, provider "auto" among them.
        EngineSettings fresh = new SettingsStore(file).load();

        assertEquals("auto", fresh.provider);
        assertTrue(read(file).contains("\"provider\": \"auto\""));

        // With truncated JSON, load falls back to defaults and rewrites the whole file, including
        // keys such as translateQuests.
        Files.writeString(file, "{ \"provider\": ");
        EngineSettings repaired = new SettingsStore(file).load();
        assertEquals("auto", repaired.provider);
        assertEquals(EngineSettings.DEFAULT_PACK_URL, repaired.sharedPackUrl);
        assertTrue(read(file).contains("\"translateQuests\": true"));
    }

    @Test
    void targetLanguageTextAndBlacklistedWordsAreNotSent() {
        EngineSettings settings = Support.custom("http://127.0.0.1:" + server.port());
        settings.wordBlacklist = List.of("Steve");
        Engine engine = start(settings);

        // Text already written in the target language is not sent.
        assertFalse(engine.needsTranslation("Bu kitap \u00e7ok g\u00fczel, de\u011fil mi?"));
        // A text made only of a blacklisted word is skipped, while the same word inside a longer
        // sentence still needs translation.
        assertFalse(engine.needsTranslation("Steve"));
        assertTrue(engine.needsTranslation("Steve found a map"));
        assertNull(engine.translate("Steve", UI, MaskProfile.PLAIN));
        // Gives any stray request time to reach the server before asserting that none arrived.
        Support.sleep(300);
        assertEquals(0, server.requests.get());
    }

    @Test
    void aSharedPackAnswersBeforeTheServiceAndATamperedShardIsRefused() throws Exception {
        String packed = "Open the chest";
        // Picks a second text whose shard file differs, so corrupting that shard leaves the first
        // text's shard readable.
        String tampered = firstWithOtherShard(packed);
        Path jsonl = dir.resolve("source").resolve("translations.jsonl");
        TranslationCache source = new TranslationCache(jsonl, 100);
        // Entries are keyed with a "T" prefix on the text, the same string whose hash picks the
        // shard.
        source.put(CacheKey.of("T" + packed, "tr_tr", "lang:a", "p", "m", "g", "p1"),
                StoredTranslation.plain("Sand\u0131\u011f\u0131 a\u00e7"));
        source.put(CacheKey.of("T" + tampered, "tr_tr", "ui", "p", "m", "g", "p1"),
                StoredTranslation.plain("Bozuk"));
        Path out = dir.resolve("pack");
        // Both entries end up in the pack.
        assertEquals(2, PackBuilder.build(jsonl, "tr_tr", out));
        // The shard name uses the first character of the SHA-256 of "T" plus the text.
        Path shard = out.resolve("v1/tr_tr/shard-" + Hashing.sha256("T" + tampered).charAt(0) + ".jsonl.gz");
        // Overwrites that shard with three bytes that are not valid gzip.
        Files.write(shard, new byte[] {1, 2, 3});

        try (Support.Server files = Support.Server.files(out)) {
            EngineSettings settings = Support.custom("http://127.0.0.1:" + server.port());
            settings.sharedPacks = true;
            settings.sharedPackUrl = files.url();
            Engine engine = start(settings);

            assertEquals("Sand\u0131\u011f\u0131 a\u00e7",
                    await(() -> engine.translate(packed, lang("x"), MaskProfile.PLAIN)));
            // The intact shard answered, and no request reached the service.
            assertEquals(0, server.requests.get());
            // The damaged shard is refused, so the text goes to the service instead and comes back
            // with its prefix.
            assertEquals("TR| " + tampered, await(() -> engine.translate(tampered, lang("y"), MaskProfile.PLAIN)));
        }
    }

    /** A text whose pack shard differs from the given one's. */
    private static String firstWithOtherShard(String other) {
        // Tries numbered texts in turn until one hashes to a different first character.
        char shard = Hashing.sha256("T" + other).charAt(0);
        for (int i = 0; ; i++) {
            String text = "Collect the gems " + i;
            if (Hashing.sha256("T" + text).charAt(0) != shard) return text;
        }
    }

    @Test
    void pretranslationSendsTheEntriesTheLanguageSourceGives() {
        Engine engine = startAgainstFake();
        String text = "Open the chest and collect the shiny gems.";

        // The language source maps each language to key-text pairs, and the engine sends them to
        // the service without waiting for a translate call.
        engine.startPretranslation(language -> Map.of("block.chest.hint", text));

        awaitTrue(() -> server.requests.get() > 0);
        // A later translate with the same lang key finds the pretranslated answer.
        assertEquals("TR| " + text, await(() -> engine.translate(text, lang("block.chest.hint"), MaskProfile.PLAIN)));
    }

    private static String read(Path file) {
        try {
            // Missing or unreadable files read as empty, so awaitTrue keeps polling instead of
            // throwing.
            return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
