/*
 * Translates the manual pages held in the static qmaw map of com.hbm.qmaw.QMAWLoader into the
 * player's current language, using reflection on a single background thread. A pass reads the
 * target language and waits for the translator. It gathers English fallback texts from the hbm mod
 * jar, then fills each page's contents and title maps under three spellings of the language code.
 * Stored translations are used first, and the translator is called only for what is still missing.
 * Link markup in a body is swapped for numbered placeholders before translation and rebuilt
 * afterwards with translated labels, and an open manual screen is rebuilt so it shows the new
 * text.
 */
package me.jalvirel.autotranslation.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cpw.mods.fml.common.Loader;

import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import me.jalvirel.autotranslation.AutoTranslation;
import me.jalvirel.autotranslation.config.TranslationSettings;
import me.jalvirel.autotranslation.resource.ResourceManager;
import me.jalvirel.autotranslation.translate.ITranslator;
import me.jalvirel.autotranslation.translate.TranslatorManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.resources.LanguageManager;

public class QmawTranslator {
    /**
     * One daemon thread runs every scheduled pass, so passes never run at the same time on it, and
     * the thread does not keep the JVM alive at exit.
     */
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "AutoTranslation-QMAW");
        t.setDaemon(true);
        return t;
    });

    private static final JsonParser PARSER = new JsonParser();
    /**
     * Matches [[target]] or [[target|label]]: group 1 is the target up to a ']' or '|', and group
     * 2 is the optional label. For example "[[Pump|the pump]]" gives target "Pump" and label "the
     * pump", while "[[Pump]]" leaves group 2 null.
     */
    private static final Pattern LINK_PATTERN = Pattern.compile("\\[\\[([^\\]|]+)(?:\\|([^\\]]+))?\\]\\]");
    /**
     * Set while a pass is running; translateAllWithTag claims it with compareAndSet, so a second
     * caller returns at once instead of starting another pass.
     */
    private static final AtomicBoolean translating = new AtomicBoolean(false);
    /**
     * Progress state for other threads to read: running is true only while the per-page loop
     * works, totalPages is the snapshot size, translatedPages is the count done so far and
     * currentEntry is the page being handled. Volatile makes each write visible without locking,
     * though the fields are not updated together atomically.
     */
    public static volatile boolean running = false;
    public static volatile int totalPages = 0;
    public static volatile int translatedPages = 0;
    public static volatile String currentEntry = "";
    /**
     * Wall-clock milliseconds; lastEndMillis is reset to 0 when the per-page loop starts and
     * stamped again in translateAll's finally block.
     */
    public static volatile long lastStartMillis = 0L;
    public static volatile long lastEndMillis = 0L;

    /**
     * Only queues work and returns; the translation itself happens later on the executor thread.
     */
    public static void initAsync() {
        AutoTranslation.AT_LOG.info("QMAW: initAsync submit");
        scheduleBatch("init");
    }

    /**
     * Same two-pass schedule as initAsync, tagged "manual" in the log.
     */
    public static void rerunAsync() {
        AutoTranslation.AT_LOG.info("QMAW: rerunAsync submit");
        scheduleBatch("manual");
    }

    /**
     * The flag is cleared in finally, so a pass that ends early or throws still lets the next
     * scheduled pass run.
     */
    private static void translateAllWithTag(String tag) {
        if (!translating.compareAndSet(false, true)) {
            AutoTranslation.AT_LOG.info("QMAW: translateAll skipped ({}) - already running", tag);
            return;
        }
        AutoTranslation.AT_LOG.info("QMAW: translateAll start ({})", tag);
        try {
            translateAll();
        } finally {
            translating.set(false);
            AutoTranslation.AT_LOG.info("QMAW: translateAll end ({})", tag);
        }
    }

    /**
     * Queues two passes, at 0 and 3 seconds, tagged for example "init-0s" and "init-3s". With one
     * executor thread the second starts no sooner than three seconds and never before the first
     * has ended, and the language checks then make it translate only what is still missing.
     */
    private static void scheduleBatch(String tagPrefix) {
        int[] delays = new int[]{0, 3};
        for (int delay : delays) {
            AutoTranslation.AT_LOG.info("QMAW: schedule translateAll ({}-{}s) in {}s", tagPrefix, delay, delay);
            // The loop variable is fresh each iteration, so each task's tag and delay match its
            // own value.
            executor.schedule(() -> translateAllWithTag(tagPrefix + "-" + delay + "s"), delay, TimeUnit.SECONDS);
        }
    }

    /**
     * Loads the loader class by name; if it is absent or anything fails, a warning is logged and
     * nothing else happens.
     */
    public static void forceLangIfPossible(String lang) {
        try {
            Class<?> loaderClass = Class.forName("com.hbm.qmaw.QMAWLoader");
            forceLang(loaderClass, lang);
        } catch (Exception e) {
            AutoTranslation.AT_LOG.warn("QMAW: forceLangIfPossible failed: {}", e.toString());
        }
    }

    /**
     * Writes targetLang into every existing static field among the listed names, since that loop
     * does not stop at the first match. Only if none exists does it try the listed one-String
     * static methods, stopping at the first one found and invoked. A missing member is skipped
     * quietly; any other reflection error ends the attempt with a warning.
     */
    private static void forceLang(Class<?> loaderClass, String targetLang) {
        try {
            boolean set = false;
            
            // 尝试查找各种可能的语言字段名
            String[] fieldNames = {"lang", "currentLang", "language", "locale", "currentLocale"};
            for (String fName : fieldNames) {
                try {
                    java.lang.reflect.Field f = loaderClass.getDeclaredField(fName);
                    f.setAccessible(true);
                    // The field is read and written with a null instance, so it must be static; a
                    // field whose type cannot hold a String throws into the outer catch and stops
                    // the remaining names.
                    Object oldValue = f.get(null);
                    f.set(null, targetLang);
                    AutoTranslation.AT_LOG.info("QMAW: lang field {} changed from {} to {}", fName, oldValue, targetLang);
                    set = true;
                } catch (NoSuchFieldException ignored) {
                }
            }
            
            // 如果字段都找不到，尝试查找方法
            if (!set) {
                String[] methodNames = {"setLang", "setLanguage", "setLocale", "changeLang"};
                for (String mName : methodNames) {
                    try {
                        Method m = loaderClass.getDeclaredMethod(mName, String.class);
                        m.setAccessible(true);
                        m.invoke(null, targetLang);
                        AutoTranslation.AT_LOG.info("QMAW: called {}({})", mName, targetLang);
                        set = true;
                        break;
                    } catch (NoSuchMethodException ignored) {
                    }
                }
            }
            
            if (!set) {
                AutoTranslation.AT_LOG.warn("QMAW: lang field/method not found, could not set {}", targetLang);
                AutoTranslation.AT_LOG.info("QMAW: will rely on en_US overwrite strategy");
            }
        } catch (Exception e) {
            AutoTranslation.AT_LOG.warn("QMAW: cannot set lang to {}: {}", targetLang, e.toString());
        }
    }

    /**
     * The order of steps matters: the loader is initialized before its map is read, and cached
     * translations are applied before the missing pages are counted. Only after that is the
     * translator called page by page. Every exit, including a Throwable, passes through finally,
     * which clears running and currentEntry and stamps lastEndMillis.
     */
    private static void translateAll() {
        try {
            if (!TranslationSettings.enableManuals) {
                AutoTranslation.AT_LOG.info("QMAW: manuals translation disabled by settings");
                return;
            }
            // The target code comes from the LanguageManager's current language; the game-settings
            // value is read only for the log line.
            LanguageManager langManager = Minecraft.func_71410_x().func_135016_M();
            String targetLang = langManager.func_135041_c().func_135034_a();
            String gameSettingsLang = Minecraft.func_71410_x().field_71474_y.field_74363_ab;
            AutoTranslation.AT_LOG.info("QMAW: target lang from LanguageManager: {}, from gameSettings: {}", targetLang, gameSettingsLang);
            // The comparison is case-insensitive, so "en_US" and "EN_us" both end the pass, since
            // English is the source language.
            if ("en_US".equalsIgnoreCase(targetLang) || "en_us".equalsIgnoreCase(targetLang)) {
                AutoTranslation.AT_LOG.info("QMAW: skip translation for en_US");
                return;
            }

            // Waits up to about five seconds for a ready translator before giving up on this pass.
            if (!waitTranslatorReady()) {
                AutoTranslation.AT_LOG.warn("QMAW: translator not ready, skip run");
                return;
            }

            // 预读取 jar 里的 manual，用作兜底（含 en_US 缺失时的回填）
            Map<String, JsonManual> manualData = loadManualFromHbmJar();
            // An empty map only means there is no fallback text; the pass still goes on with
            // whatever the loaded entries hold.
            if (manualData.isEmpty()) {
                AutoTranslation.AT_LOG.warn("QMAW: no manual data found in HBM jar");
            }

            // A missing class throws here and is caught at the bottom, ending the pass with an
            // error log.
            Class<?> loaderClass = Class.forName("com.hbm.qmaw.QMAWLoader");
            // 确保 qmaw 已初始化
            ensureQmawLoaded(loaderClass);
            
            // 强制设置语言（用于未来读取时使用正确的语言）
            forceLang(loaderClass, targetLang);

            // The static map is read only after ensureQmawLoaded, so an uninitialized loader has
            // had a chance to fill it.
            Field qmawField = loaderClass.getDeclaredField("qmaw");
            qmawField.setAccessible(true);
            Object qmawObj = qmawField.get(null);
            if (!(qmawObj instanceof Map)) {
                AutoTranslation.AT_LOG.warn("QMAW: qmaw field is not a Map");
                return;
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> qmawMap = (Map<String, Object>) qmawObj;
            if (qmawMap.isEmpty()) {
                AutoTranslation.AT_LOG.warn("QMAW: map is empty after init, skip");
                return;
            }
            // The field handles are looked up once and reused for every entry and for the helper
            // methods below.
            Class<?> qmawEntryClass = Class.forName("com.hbm.qmaw.QuickManualAndWiki");
            Field nameField = qmawEntryClass.getDeclaredField("name");
            Field titleField = qmawEntryClass.getDeclaredField("title");
            Field contentsField = qmawEntryClass.getDeclaredField("contents");
            nameField.setAccessible(true);
            titleField.setAccessible(true);
            contentsField.setAccessible(true);

            int translated = 0;
            // toArray copies the values, so the loop iterates a fixed list even if the map changes
            // meanwhile. The entries themselves are the live objects, so writes into their maps
            // reach the loader.
            Object[] snapshot = qmawMap.values().toArray();
            totalPages = snapshot.length;
            ResourceManager.loadResourceQmaw();

            int appliedFromCache = applyCachedTranslationsToQmaw(qmawMap, qmawEntryClass, nameField, titleField, contentsField, targetLang);
            if (appliedFromCache > 0) {
                AutoTranslation.AT_LOG.info("QMAW: applied {} cached translations from ResourceManager", appliedFromCache);
            }

            // Counted after the cache was applied, so a page filled from the cache no longer
            // counts as missing.
            int missingBeforeTranslate = countMissingManualTranslations(snapshot, titleField, contentsField, targetLang);
            if (missingBeforeTranslate == 0) {
                // Nothing is left to do: progress is reported as complete and an open screen is
                // rebuilt to show the cached text. The finally block still runs after this return.
                translated = totalPages;
                translatedPages = translated;
                lastEndMillis = System.currentTimeMillis();
                currentEntry = "";
                running = false;
                AutoTranslation.AT_LOG.info("QMAW: cache already covers all manuals for {}", targetLang);
                refreshOpenGuiQMAW();
                return;
            }

            // Pages already covered count as done from the start. For example 120 pages with 5
            // missing starts the counter at 115, so progress reads 115 of 120 before any request.
            translated = Math.max(0, totalPages - missingBeforeTranslate);
            translatedPages = translated;
            running = true;
            currentEntry = "";
            lastStartMillis = System.currentTimeMillis();
            lastEndMillis = 0L;

            for (Object entry : snapshot) {
                if (entry == null) {
                    continue;
                }
                // currentEntry is set before any work, so a reader sees which page is in progress.
                String name = (String) nameField.get(entry);
                currentEntry = name;
                Map<String, String> titles = (Map<String, String>) titleField.get(entry);
                Map<String, String> contents = (Map<String, String>) contentsField.get(entry);
                // A null map is replaced by an empty HashMap written back into the entry, so later
                // puts land on the entry itself.
                if (contents == null) {
                    // contents 为空时尝试初始化空 map
                    contents = new HashMap<>();
                    contentsField.set(entry, contents);
                    AutoTranslation.AT_LOG.warn("QMAW: entry {} had null contents, created new map", name);
                }
                if (titles == null) {
                    titles = new HashMap<>();
                    titleField.set(entry, titles);
                    AutoTranslation.AT_LOG.warn("QMAW: entry {} had null titles, created new map", name);
                }
                // A page whose contents map is empty is skipped here, including one whose map was
                // just created above, so the jar fallback below is never reached for it.
                if (contents == null || contents.isEmpty()) {
                    AutoTranslation.AT_LOG.warn("QMAW: entry {} has null/empty contents", name);
                    continue;
                }

                // 英文源，用 jar 回填
                String en = contents.get("en_US");
                // The jar text is written back only when present, so the entry never gains an
                // en_US key with a null value.
                if (en == null && manualData.containsKey(name)) {
                    en = manualData.get(name).content;
                    if (en != null) {
                        contents.put("en_US", en);
                    }
                }
                // Jar keys keep the folders below assets/hbm/manual/, so a file at
                // machine/pump.json is stored as "machine/pump" and matches a page named "pump"
                // only through this second lookup.
                if (en == null || en.trim().isEmpty()) {
                    // 再尝试 machine 目录别名
                    String altKey = "machine/" + name;
                    if (manualData.containsKey(altKey)) {
                        en = manualData.get(altKey).content;
                        if (en != null) {
                            contents.put("en_US", en);
                            AutoTranslation.AT_LOG.info("QMAW: hydrated en_US from alt key {} for {}", altKey, name);
                        }
                    }
                }
                // Without usable English text there is nothing to send, so the page is left as it
                // is and not counted.
                if (en == null || en.trim().isEmpty()) {
                    continue;
                }

                // 如果已经有目标语言，就跳过
                // A translated body whose title still lacks the language goes on to the title
                // below without being sent again.
                boolean alreadyTranslated = contents.containsKey(targetLang) || contents.containsKey(targetLang.toLowerCase()) || contents.containsKey(targetLang.replace("_", "-"));
                // A page is skipped only when its body is done and its title map is either empty
                // or already has one of the three spellings.
                if (alreadyTranslated && (titles.isEmpty() || hasLang(titles, targetLang))) {
                    AutoTranslation.AT_LOG.debug("QMAW [{}]: already has translation for {}", name, targetLang);
                    continue;
                }
                
                // Keys take the form "qmaw:body:<name>" and "qmaw:title:<name>", the same prefixes
                // applyCachedTranslationsToQmaw parses back.
                String cacheBodyKey = "qmaw:body:" + name;
                String cacheTitleKey = "qmaw:title:" + name;
                String cachedBody = ResourceManager.getQmawTranslation(cacheBodyKey);
                
                // 处理链接：先替换为占位符
                // An already translated body is not sent, so its link labels are not translated either.
                LinkProcess linkProcess = alreadyTranslated ? new LinkProcess(en, new ArrayList<>()) : extractLinks(en, targetLang);
                // For "See [[Pump|the pump]] now" this is "See ZZZLINK0ZZZ now", because the label
                // was translated separately in extractLinks.
                String bodyForTranslate = linkProcess.textWithPlaceholders;
                
                if (!linkProcess.links.isEmpty()) {
                    AutoTranslation.AT_LOG.info("QMAW [{}]: extracted {} links", name, linkProcess.links.size());
                    for (LinkEntry link : linkProcess.links) {
                        AutoTranslation.AT_LOG.info("  Link: {} -> [[{}|{}]]", link.placeholder, link.target, link.translatedLabel);
                    }
                }
                
                // 翻译正文（使用带占位符的版本）
                String translatedBody = alreadyTranslated ? null : cachedBody;
                // A stored body is taken as it is; the translator is called from "en" into the
                // target code only when none is stored or it is empty.
                if (!alreadyTranslated && (translatedBody == null || translatedBody.isEmpty())) {
                    translatedBody = TranslatorManager.getTranslator().translate(bodyForTranslate, targetLang, "en");
                }
                
                // A null or empty result leaves the body untouched and uncounted, but the title
                // step below still runs.
                if (translatedBody != null && !translatedBody.isEmpty()) {
                    try {
                        AutoTranslation.AT_LOG.info("QMAW [{}]: translated (before restore): {}", name, translatedBody.length() > 100 ? translatedBody.substring(0, 100) + "..." : translatedBody);
                        // 恢复链接：将占位符替换为 [[target|translatedLabel]]
                        translatedBody = restoreLinks(translatedBody, linkProcess.links);
                        if (!linkProcess.links.isEmpty()) {
                            AutoTranslation.AT_LOG.info("QMAW [{}]: translated (after restore): {}", name, translatedBody.length() > 100 ? translatedBody.substring(0, 100) + "..." : translatedBody);
                        }
                        boolean hasLinksBeforePut = translatedBody.contains("[[");
                        AutoTranslation.AT_LOG.info("QMAW [{}]: translatedBody has links before put: {} (length: {})", name, hasLinksBeforePut, translatedBody.length());
                        // The text is stored under three keys, so for "zh_CN" it goes under
                        // "zh_CN", "zh_cn" and "zh-CN", the spellings hasLang and
                        // alreadyTranslated accept.
                        contents.put(targetLang, translatedBody);
                        contents.put(targetLang.toLowerCase(), translatedBody);
                        contents.put(targetLang.replace("_", "-"), translatedBody);
                        // 验证 put 后的值
                        String verifyTranslated = contents.get(targetLang);
                        if (verifyTranslated == null) {
                            AutoTranslation.AT_LOG.warn("QMAW [{}]: {} is NULL after put!", name, targetLang);
                        } else if (verifyTranslated.contains("[[")) {
                            int linkCount = countOccurrences(verifyTranslated, "[[");
                            AutoTranslation.AT_LOG.info("QMAW [{}]: {} contains links ✓ (found {} brackets)", name, targetLang, linkCount);
                            // 显示完整的翻译文本用于验证
                            if (!linkProcess.links.isEmpty() && "Boiler".equals(name)) {
                                AutoTranslation.AT_LOG.info("QMAW [{}]: FULL TRANSLATED TEXT:\n{}", name, verifyTranslated);
                            }
                        } else if (!linkProcess.links.isEmpty()) {
                            AutoTranslation.AT_LOG.warn("QMAW [{}]: {} does NOT contain [[...]] but had {} links! First 100 chars: {}", name, targetLang, linkProcess.links.size(), verifyTranslated.length() > 100 ? verifyTranslated.substring(0, 100) : verifyTranslated);
                        }
                        // The pair goes to TranslatorHelper.setCache, keyed by the English text
                        // with its links. It also goes to ResourceManager under the page's body
                        // key, which the next pass reads with getQmawTranslation.
                        TranslatorHelper.setCache(en, translatedBody);
                        ResourceManager.setQmawTranslation(cacheBodyKey, translatedBody);
                        // The body counts only once it is stored; translatedPages mirrors the
                        // count for readers.
                        translated++;
                        translatedPages = translated;
                        AutoTranslation.AT_LOG.info("QMAW: body translated for {}", name);
                    } catch (Exception putEx) {
                        AutoTranslation.AT_LOG.error("QMAW: failed to put translated body for {}", name, putEx);
                    }
                }

                // 翻译标题（如果有）
                if (titles != null) {
                    // A title is translated only when the map lacks every spelling of the code and
                    // no title is stored; otherwise the stored one, if any, is applied.
                    boolean hasTitleTranslation = titles.containsKey(targetLang) || titles.containsKey(targetLang.toLowerCase()) || titles.containsKey(targetLang.replace("_", "-"));
                    String cachedTitle = ResourceManager.getQmawTranslation(cacheTitleKey);
                    if (!hasTitleTranslation && cachedTitle == null) {
                        String titleEn = titles.get("en_US");
                        // Unlike the body, the title fallback uses only the page's own name, not
                        // the machine/ key.
                        if (titleEn == null && manualData.containsKey(name)) {
                            titleEn = manualData.get(name).title;
                            if (titleEn != null) {
                                titles.put("en_US", titleEn);
                            }
                        }
                        if (titleEn == null || titleEn.trim().isEmpty()) {
                            // Ends this page's handling, since nothing follows the title step in
                            // the loop.
                            continue;
                        }
                        // Titles are sent as they are, with no link extraction.
                        String translatedTitle = TranslatorManager.getTranslator().translate(titleEn, targetLang, "en");
                        if (translatedTitle != null && !translatedTitle.isEmpty()) {
                            try {
                                titles.put(targetLang, translatedTitle);
                                titles.put(targetLang.toLowerCase(), translatedTitle);
                                titles.put(targetLang.replace("_", "-"), translatedTitle);
                                TranslatorHelper.setCache(titleEn, translatedTitle);
                                ResourceManager.setQmawTranslation(cacheTitleKey, translatedTitle);
                                AutoTranslation.AT_LOG.info("QMAW: title translated for {}", name);
                            } catch (Exception putEx) {
                                AutoTranslation.AT_LOG.error("QMAW: failed to put translated title for {}", name, putEx);
                            }
                        }
                    } else {
                        // A stored title is written even when the map already has the language,
                        // replacing what was there.
                        if (cachedTitle != null) {
                            titles.put(targetLang, cachedTitle);
                            titles.put(targetLang.toLowerCase(), cachedTitle);
                            titles.put(targetLang.replace("_", "-"), cachedTitle);
                            TranslatorHelper.setCache(titles.get("en_US"), cachedTitle);
                            // A page whose body was translated above is already counted.
                            if (translatedBody == null || translatedBody.isEmpty()) {
                                translated++;
                                translatedPages = translated;
                            }
                            AutoTranslation.AT_LOG.info("QMAW: title loaded from cache for {}", name);
                        }
                    }
                }
            }

            AutoTranslation.AT_LOG.info("QMAW translated pages: {}", translated);
            // The counter includes pages counted as done before the loop, so the refresh runs
            // whenever that count is above zero.
            if (translated > 0) {
                AutoTranslation.AT_LOG.info("QMAW: trying to refresh GUI if open...");
                try {
                    refreshOpenGuiQMAW();
                } catch (Exception e) {
                    AutoTranslation.AT_LOG.warn("QMAW: GUI refresh failed: {}", e.getMessage());
                }
            }
        } catch (Throwable t) {
            // Throwable is caught, so reflection or translator errors end in a log line rather
            // than escaping the executor task.
            AutoTranslation.AT_LOG.error("QMAW translation failed", t);
        } finally {
            running = false;
            lastEndMillis = System.currentTimeMillis();
            currentEntry = "";
        }
    }
    
    /**
     * 尝试刷新已打开的 GuiQMAW 界面（通过反射创建新 GUI）
     */
    private static void refreshOpenGuiQMAW() {
        try {
            Minecraft mc = Minecraft.func_71410_x();
            // Returns quietly when no screen is open; below, only a screen whose class name
            // contains com.hbm.qmaw.GuiQMAW is rebuilt.
            if (mc == null || mc.field_71462_r == null) {
                return;
            }
            
            GuiScreen currentGui = mc.field_71462_r;
            String guiClassName = currentGui.getClass().getName();
            
            // 检查是否是 GuiQMAW
            if (!guiClassName.contains("com.hbm.qmaw.GuiQMAW")) {
                return;
            }
            
            AutoTranslation.AT_LOG.info("QMAW: detected open GuiQMAW, trying to refresh...");
            
            // 获取当前 GUI 的 qmawID
            Class<?> guiClass = currentGui.getClass();
            java.lang.reflect.Field qmawIDField = guiClass.getDeclaredField("qmawID");
            qmawIDField.setAccessible(true);
            // qmawID names the page the screen shows; it is tried first as a map key and then
            // against each entry's name field.
            String qmawID = (String) qmawIDField.get(currentGui);
            
            if (qmawID == null) {
                AutoTranslation.AT_LOG.warn("QMAW: qmawID is null, cannot refresh");
                return;
            }
            
            // 保存 back/forward 导航历史
            java.lang.reflect.Field backField = guiClass.getDeclaredField("back");
            java.lang.reflect.Field forwardField = guiClass.getDeclaredField("forward");
            backField.setAccessible(true);
            forwardField.setAccessible(true);
            // The navigation lists are read from the old screen before it is replaced, so the new
            // one can keep them.
            @SuppressWarnings("unchecked")
            List<String> back = (List<String>) backField.get(currentGui);
            @SuppressWarnings("unchecked")
            List<String> forward = (List<String>) forwardField.get(currentGui);
            
            // 获取最新的 QMAW 数据
            Class<?> loaderClass = Class.forName("com.hbm.qmaw.QMAWLoader");
            java.lang.reflect.Field qmawMapField = loaderClass.getDeclaredField("qmaw");
            qmawMapField.setAccessible(true);
            
            @SuppressWarnings("unchecked")
            HashMap<String, Object> qmawMap = (HashMap<String, Object>) qmawMapField.get(null);
            
            // 尝试多种方式获取数据：map key -> name field -> null
            Object qmawData = qmawMap.get(qmawID);
            if (qmawData == null) {
                // 尝试通过 name 字段查找
                Class<?> qmawEntryClass = Class.forName("com.hbm.qmaw.QuickManualAndWiki");
                java.lang.reflect.Field nameField = qmawEntryClass.getDeclaredField("name");
                nameField.setAccessible(true);
                
                for (Object entry : qmawMap.values()) {
                    if (entry == null) continue;
                    String entryName = (String) nameField.get(entry);
                    if (qmawID.equals(entryName)) {
                        qmawData = entry;
                        AutoTranslation.AT_LOG.info("QMAW: found data by matching name field: {}", entryName);
                        break;
                    }
                }
            }
            
            if (qmawData == null) {
                AutoTranslation.AT_LOG.warn("QMAW: no data found for ID {} (tried both map key and name field)", qmawID);
                return;
            }
            
            // 使用反射创建新的 GUI 实例
            java.lang.reflect.Constructor<?> constructor = guiClass.getConstructor(qmawData.getClass());
            Object newGui = constructor.newInstance(qmawData);
            
            // 恢复 back/forward 历史
            backField.set(newGui, new java.util.ArrayList<>(back));
            // Fresh ArrayList copies, so the new screen does not share list objects with the
            // discarded one.
            forwardField.set(newGui, new java.util.ArrayList<>(forward));
            
            // 切换到新 GUI（这会重新调用 initGui）
            // The screen is replaced on the client thread, not on this worker.
            mc.func_152344_a(() -> mc.func_147108_a((GuiScreen) newGui));
            
            AutoTranslation.AT_LOG.info("QMAW: GUI refreshed successfully!");
        } catch (Exception e) {
            // Every failure ends here at debug level and leaves the current screen unchanged.
            AutoTranslation.AT_LOG.debug("QMAW: GUI refresh failed (this is normal if GUI was not open): {}", e.toString());
        }
    }

    /**
     * Returns true at once when the static map already has entries; otherwise it calls the
     * loader's static no-argument init() and returns true if that call did not throw. A missing
     * field or method, or an exception from init, gives false with a warning.
     */
    private static boolean ensureQmawLoaded(Class<?> loaderClass) {
        try {
            Field qmawField = loaderClass.getDeclaredField("qmaw");
            qmawField.setAccessible(true);
            Object obj = qmawField.get(null);
            if (obj instanceof Map && !((Map<?, ?>) obj).isEmpty()) {
                return true;
            }
            // 尝试 invoke init()
            Method init = loaderClass.getDeclaredMethod("init");
            init.setAccessible(true);
            init.invoke(null);
            return true;
        } catch (Exception e) {
            AutoTranslation.AT_LOG.warn("QMAW: cannot invoke init(): {}", e.getMessage());
            return false;
        }
    }

    /**
     * Polls up to ten times with a 500 ms sleep after each miss, about five seconds in all, and
     * returns true at the first ready translator. An interrupt during a sleep is swallowed and
     * polling goes on.
     */
    private static boolean waitTranslatorReady() {
        for (int i = 0; i < 10; i++) {
            ITranslator translator = TranslatorManager.getTranslator();
            if (translator != null && translator.ready()) {
                return true;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ignored) {
            }
        }
        return false;
    }

    /**
     * Reads every JSON file under assets/hbm/manual/ in the jar of the mod indexed as "hbm" and
     * keeps only the en_US title and content. Keys are the path below that folder without ".json",
     * so "assets/hbm/manual/machine/pump.json" becomes "machine/pump". A missing mod or source
     * file gives an empty map. Any exception, including one from a file whose title or content
     * lacks en_US, ends the scan and returns what was gathered so far.
     */
    private static Map<String, JsonManual> loadManualFromHbmJar() {
        Map<String, JsonManual> map = new HashMap<>();
        try {
            Object modContainer = Loader.instance().getIndexedModList().get("hbm");
            if (modContainer == null) {
                return map;
            }
            // getSource is looked up on the container's runtime class, so any container with a
            // public getSource whose result is a File works here.
            java.lang.reflect.Method getSource = modContainer.getClass().getMethod("getSource");
            File source = (File) getSource.invoke(modContainer);
            if (source == null || !source.exists()) {
                return map;
            }
            // Both the jar and each reader are closed when a manual fails to read.
            try (ZipFile zip = new ZipFile(source)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    String name = e.getName();
                    if (name.startsWith("assets/hbm/manual/") && name.endsWith(".json")) {
                        try (InputStreamReader reader = new InputStreamReader(zip.getInputStream(e), StandardCharsets.UTF_8)) {
                            JsonObject obj = (JsonObject) PARSER.parse(reader);
                            String manName = name.replace("assets/hbm/manual/", "");
                            String title = obj.has("title") ? obj.getAsJsonObject("title").get("en_US").getAsString() : null;
                            String content = obj.has("content") ? obj.getAsJsonObject("content").get("en_US").getAsString() : null;
                            // A file without content is dropped even if it has a title.
                            if (content != null) {
                                map.put(manName.replace(".json", ""), new JsonManual(title, content));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            AutoTranslation.AT_LOG.warn("QMAW: failed to read manual from jar: {}", e.getMessage());
        }
        return map;
    }

    /**
     * The English title and body from one jar file; the title may be null, but
     * loadManualFromHbmJar stores only entries with content.
     */
    private static class JsonManual {
        final String title;
        final String content;

        JsonManual(String title, String content) {
            this.title = title;
            this.content = content;
        }
    }

    /**
     * One link cut out of a body: the placeholder left in its place, the target kept untranslated,
     * and the label after translation.
     */
    private static class LinkEntry {
        final String placeholder;  // 原文中的占位符，如 "ZZZLINK0ZZZ"
        final String target;
        final String translatedLabel;  // 翻译后的显示文本

        LinkEntry(String placeholder, String target, String translatedLabel) {
            this.placeholder = placeholder;
            this.target = target;
            this.translatedLabel = translatedLabel;
        }
    }

    /**
     * The result of extractLinks: the body with placeholders and its links in order of appearance.
     * An empty list makes restoreLinks return the text unchanged.
     */
    private static class LinkProcess {
        final String textWithPlaceholders;
        final List<LinkEntry> links;

        LinkProcess(String textWithPlaceholders, List<LinkEntry> links) {
            this.textWithPlaceholders = textWithPlaceholders;
            this.links = links;
        }
    }

    /**
     * 提取链接并替换为占位符，返回处理后的文本和链接列表
     */
    private static LinkProcess extractLinks(String text, String targetLang) {
        // Each match's label, or its target when there is no label, is translated on its own, one
        // translator call per link, and a failed or empty result keeps the original label.
        // Placeholders are numbered from 0 in order, so "[[A|b]] and [[C]]" becomes "ZZZLINK0ZZZ
        // and ZZZLINK1ZZZ".
        Matcher matcher = LINK_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        List<LinkEntry> links = new ArrayList<>();
        int idx = 0;

        while (matcher.find()) {
            String target = matcher.group(1);
            String label = matcher.group(2) != null ? matcher.group(2) : target;
            String placeholder = "ZZZLINK" + (idx++) + "ZZZ";

            // 翻译链接显示文本
            String translatedLabel = label;
            try {
                String t = TranslatorManager.getTranslator().translate(label, targetLang, "en");
                if (t != null && !t.isEmpty()) {
                    translatedLabel = t;
                }
            } catch (Exception ignored) {
            }

            // The stored LinkEntry gets the placeholder, the target and the translated label in
            // that order.
            links.add(new LinkEntry(placeholder, target, translatedLabel));
            // 转义 placeholder 中可能的特殊字符
            String safePlaceholder = placeholder.replace("\\", "\\\\").replace("$", "\\$");
            // appendReplacement copies the text since the previous match plus the placeholder;
            // appendTail below then adds the rest after the last match.
            matcher.appendReplacement(sb, safePlaceholder);
        }
        matcher.appendTail(sb);

        return new LinkProcess(sb.toString(), links);
    }

    /**
     * 将占位符替换回 [[target|translatedLabel]] 格式
     */
    private static String restoreLinks(String translated, List<LinkEntry> links) {
        // Null or link-free input comes back unchanged.
        if (links == null || links.isEmpty() || translated == null) {
            return translated;
        }

        String result = translated;
        // Links are restored in extraction order, and an exact match replaces every occurrence of
        // that placeholder.
        for (LinkEntry link : links) {
            String label = link.translatedLabel;
            String target = link.target;
            String linkText = "[[" + target + "|" + label + "]]";
            
            // 验证占位符是否存在
            if (!result.contains(link.placeholder)) {
                AutoTranslation.AT_LOG.warn("QMAW restoreLinks: placeholder {} NOT FOUND in translated text!", link.placeholder);
                
                // 忽略大小写再查找一次
                String lowerResult = result.toLowerCase();
                String lowerPlaceholder = link.placeholder.toLowerCase();
                int pos = lowerResult.indexOf(lowerPlaceholder);
                if (pos >= 0) {
                    // 找到占位符但大小写不同
                    String actualPlaceholder = result.substring(pos, pos + link.placeholder.length());
                    result = result.replace(actualPlaceholder, linkText);
                    AutoTranslation.AT_LOG.info("QMAW restoreLinks: placeholder {} found with different case: {}", link.placeholder, actualPlaceholder);
                } else {
                    // 占位符完全丢失了，只记录错误
                    AutoTranslation.AT_LOG.error("QMAW restoreLinks: placeholder {} COMPLETELY LOST by translator!", link.placeholder);
                    // A lost placeholder leaves that link out of the result; its label text is not
                    // added back.
                    continue;
                }
            } else {
                result = result.replace(link.placeholder, linkText);
            }
        }
        
        // 验证恢复后的结果
        int linkCount = countOccurrences(result, "[[");
        // Used only for the log: a count that differs from the number of links just warns, for
        // example when the text holds "[[" that was not part of a link.
        if (linkCount != links.size()) {
            AutoTranslation.AT_LOG.warn("QMAW restoreLinks: expected {} links, but result has {} [[ markers", links.size(), linkCount);
        }
        
        return result;
    }
    
    /**
     * Counts non-overlapping occurrences by jumping past each match, so "[[[[" holds two "[[" and
     * "[[[" holds one. A null or empty input gives 0, which also keeps the loop from standing
     * still on an empty pattern.
     */
    private static int countOccurrences(String str, String sub) {
        if (str == null || sub == null || sub.isEmpty()) {
            return 0;
        }
        int count = 0;
        int pos = 0;
        while ((pos = str.indexOf(sub, pos)) >= 0) {
            count++;
            pos += sub.length();
        }
        return count;
    }

    /**
     * Writes every stored body and title into its page before any translation. The key's prefix
     * picks the contents or the title map, and the rest is the page name, so "qmaw:body:Pump"
     * targets the contents of page "Pump". The keys carry no language, so each text is written
     * under the current target code. Maps that already have the language are left alone, and a
     * failure on one key is ignored so the others still apply. Returns how many texts were
     * written.
     */
    private static int applyCachedTranslationsToQmaw(Map<String, Object> qmawMap,
                                                    Class<?> qmawEntryClass,
                                                    Field nameField,
                                                    Field titleField,
                                                    Field contentsField,
                                                    String targetLang) {
        Map<String, String> cached = ResourceManager.getAllQmawTranslations();
        if (cached.isEmpty() || qmawMap.isEmpty()) {
            return 0;
        }
        int applied = 0;
        for (Map.Entry<String, String> entry : cached.entrySet()) {
            String key = entry.getKey();
            String translation = entry.getValue();
            boolean isBody = key.startsWith("qmaw:body:");
            boolean isTitle = key.startsWith("qmaw:title:");
            if (!isBody && !isTitle) {
                continue;
            }
            String manualName = key.substring(isBody ? "qmaw:body:".length() : "qmaw:title:".length());
            Object qmawEntry = findQmawEntry(qmawMap, nameField, manualName);
            if (qmawEntry == null) {
                continue;
            }
            try {
                Map<String, String> map = isBody
                        ? (Map<String, String>) contentsField.get(qmawEntry)
                        : (Map<String, String>) titleField.get(qmawEntry);
                // A null map is replaced by a new HashMap set on the entry before writing.
                if (map == null) {
                    map = new HashMap<>();
                    if (isBody) {
                        contentsField.set(qmawEntry, map);
                    } else {
                        titleField.set(qmawEntry, map);
                    }
                }
                if (hasLang(map, targetLang)) {
                    continue;
                }
                map.put(targetLang, translation);
                map.put(targetLang.toLowerCase(), translation);
                map.put(targetLang.replace("_", "-"), translation);
                applied++;
            } catch (Exception ignored) {
            }
        }
        return applied;
    }

    /**
     * Looks up by map key first, then scans every entry comparing its name field, so entries filed
     * under a different key are still found. Entries whose name cannot be read are skipped, and
     * null is returned when nothing matches.
     */
    private static Object findQmawEntry(Map<String, Object> qmawMap,
                                        Field nameField,
                                        String name) {
        Object direct = qmawMap.get(name);
        if (direct != null) {
            return direct;
        }
        for (Object value : qmawMap.values()) {
            if (value == null) {
                continue;
            }
            try {
                String entryName = (String) nameField.get(value);
                if (name.equals(entryName)) {
                    return value;
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * A page counts as missing when its contents lack the language (a null map counts as lacking)
     * or when it has a non-empty title map without it. A page with no titles needs only its body.
     * An entry whose fields cannot be read counts as missing, so the pass then goes ahead.
     */
    private static int countMissingManualTranslations(Object[] entries,
                                                     Field titleField,
                                                     Field contentsField,
                                                     String targetLang) {
        int missing = 0;
        for (Object entry : entries) {
            if (entry == null) {
                continue;
            }
            try {
                Map<String, String> contents = (Map<String, String>) contentsField.get(entry);
                boolean bodyTranslated = contents != null && hasLang(contents, targetLang);
                Map<String, String> titles = (Map<String, String>) titleField.get(entry);
                boolean titleTranslated = titles == null || titles.isEmpty() || hasLang(titles, targetLang);
                if (!bodyTranslated || !titleTranslated) {
                    missing++;
                }
            } catch (Exception ignored) {
                missing++;
            }
        }
        return missing;
    }

    /**
     * True if the map has the code as given, in lower case, or with '_' turned into '-'; for
     * "zh_CN" these are "zh_CN", "zh_cn" and "zh-CN". Keys are compared exactly, so a map with
     * only "ZH_CN" would not count.
     */
    private static boolean hasLang(Map<String, String> map, String targetLang) {
        return map.containsKey(targetLang)
                || map.containsKey(targetLang.toLowerCase())
                || map.containsKey(targetLang.replace("_", "-"));
    }
}
