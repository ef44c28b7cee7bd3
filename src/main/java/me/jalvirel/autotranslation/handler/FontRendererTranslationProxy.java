/*
 * Wraps an existing font renderer and swaps known translations into text just before it is drawn
 * or measured. The draw, wrapped-draw and width methods strip § formatting codes and trim the text
 * to form a lookup key. They check the translation cache, then a static map of pending results,
 * and reapply the original formatting to any translation found. The draw paths start an
 * asynchronous request for an unseen key and park the key in the pending map, whose callback later
 * replaces it with the result. Every call, translated or not, is finally handed to the wrapped
 * renderer, and the guide screen detected by isQmawContext is passed through untranslated.
 */
package me.jalvirel.autotranslation.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.jalvirel.autotranslation.AutoTranslation;
import me.jalvirel.autotranslation.util.TranslatorHelper;

import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.util.ResourceLocation;

public class FontRendererTranslationProxy extends FontRenderer {

    /**
     * All real drawing and measuring is delegated here; the proxy's own inherited rendering state
     * is only used for whatever the superclass constructor sets up.
     */
    private final FontRenderer original;

    // A key mapped to itself marks a translation request still in flight
    private static final Map<String, String> pendingTranslations = new ConcurrentHashMap<>();

    /**
     * field_78288_b is copied from the wrapped renderer so code reading that field on the proxy
     * sees the wrapped renderer's value.
     */
    public FontRendererTranslationProxy(GameSettings gameSettingsIn, ResourceLocation location, TextureManager textureManagerIn, boolean unicode, FontRenderer original) {
        super(gameSettingsIn, location, textureManagerIn, unicode);
        this.original = original;
        this.field_78288_b = original.field_78288_b;
    }

    /**
     * Lookup order is cache, then pending map, then a new request; a key whose pending value still
     * equals itself is treated as in flight and no second request is sent.
     */
    @Override
    public int func_85187_a(String text, int x, int y, int color, boolean dropShadow) {
        if (ScreenTranslatorHandler.isTranslationEnabled() && text != null && !text.isEmpty()) {

            // On the guide screen the text is drawn unchanged, and with debug on, texts longer
            // than 5 characters are logged with a flag for "[[" link markup.
            if (isQmawContext()) {
                if (AutoTranslation.CONFIG != null && AutoTranslation.CONFIG.debug) {
                    String cleanText = text.replaceAll("§[0-9a-fk-or]", "");
                    if (cleanText.length() > 5) {
                        boolean hasLinks = cleanText.contains("[[");
                        AutoTranslation.debug("QMAW render: {} (hasLinks: {})",
                            cleanText.length() > 50 ? cleanText.substring(0, 50) + "..." : cleanText,
                            hasLinks);
                    }
                }
                return original.func_85187_a(text, x, y, color, dropShadow);
            }
            // The regex removes § followed by 0-9, a-f or k-o, r, so "§aHello §lWorld " becomes
            // "Hello World " with key "Hello World"; since the key is trimmed, a trailing space is
            // re-added to the translation so spacing between chained draws is kept.
            boolean trailingSpace = text.endsWith(" ");
            String cleanText = text.replaceAll("§[0-9a-fk-or]", "");
            String keyForLookup = cleanText.trim();

            if (keyForLookup.length() >= 2) {
                String translated = TranslatorHelper.translateCached(keyForLookup);
                if (translated != null && !translated.equals(keyForLookup)) {
                    if (trailingSpace) {
                        translated = translated + " ";
                    }
                    text = TranslatorHelper.reapplyFormatting(text, translated);
                    AutoTranslation.debug("Screen text translated: {} -> {}", 
                        cleanText, translated);
                } else {
                    String pendingTranslation = pendingTranslations.get(keyForLookup);
                    if (pendingTranslation != null && !pendingTranslation.equals(keyForLookup)) {
                        if (trailingSpace) {
                            pendingTranslation = pendingTranslation + " ";
                        }
                        text = TranslatorHelper.reapplyFormatting(text, pendingTranslation);
                    } else if (pendingTranslation == null) {
                        // The key is stored as its own value before the request so repeated frames
                        // drawing the same text do not start more requests while it is
                        // outstanding.
                        pendingTranslations.put(keyForLookup, keyForLookup);

                        TranslatorHelper.translate(keyForLookup, false, translatedText -> {
                            // A result equal to the key, or null, leaves the placeholder in place,
                            // so that text is never requested again until the pending map is
                            // cleared.
                            if (translatedText != null && !translatedText.equals(keyForLookup)) {
                                pendingTranslations.put(keyForLookup, translatedText);
                                AutoTranslation.debug("Screen text translated (async): {} -> {}",
                                    cleanText, translatedText);
                            }
                        });
                    }
                }
            }
        }
        return original.func_85187_a(text, x, y, color, dropShadow);
    }

    /**
     * Both draw variants route through func_85187_a, with the shadow flag false and true, so they
     * share one translation path.
     */
    @Override
    public int func_78276_b(String text, int x, int y, int color) {
        return this.func_85187_a(text, x, y, color, false);
    }

    @Override
    public int func_78261_a(String text, int x, int y, int color) {
        return this.func_85187_a(text, x, y, color, true);
    }
    
    /**
     * Width is measured on the same substituted text the draw path would produce, so layout
     * matches what is drawn; unlike drawing, measuring never starts a request and only uses
     * results already cached or pending.
     */
    @Override
    public int func_78256_a(String text) {
        if (ScreenTranslatorHandler.isTranslationEnabled() && text != null && !text.isEmpty()) {
            if (isQmawContext()) {
                return original.func_78256_a(text);
            }
            boolean trailingSpace = text.endsWith(" ");
            String cleanText = text.replaceAll("§[0-9a-fk-or]", "");
            String keyForLookup = cleanText.trim();

            if (keyForLookup.length() >= 2) {
                String translated = TranslatorHelper.translateCached(keyForLookup);
                if (translated != null && !translated.equals(keyForLookup)) {
                    if (trailingSpace) {
                        translated = translated + " ";
                    }
                    text = TranslatorHelper.reapplyFormatting(text, translated);
                } else {
                    String pendingTranslation = pendingTranslations.get(keyForLookup);
                    if (pendingTranslation != null && !pendingTranslation.equals(keyForLookup)) {
                        if (trailingSpace) {
                            pendingTranslation = pendingTranslation + " ";
                        }
                        text = TranslatorHelper.reapplyFormatting(text, pendingTranslation);
                    }
                }
            }
        }
        
        int width = original.func_78256_a(text);

        // For text with a space and more than 10 characters, the width is the larger of the
        // current width and the width of a known translation of that text, so space reserved from
        // a long string is not shrunk. Example: if "Open the door" measures 70 and its translation
        // measures 90, 90 is returned.
        if (ScreenTranslatorHandler.isTranslationEnabled() && text != null) {
            String cleanText = text.replaceAll("§[0-9a-fk-or]", "");
            String keyForLookup = cleanText.trim();
            boolean isFullText = cleanText.contains(" ") && cleanText.length() > 10;
            boolean allowWordWidth = isQmawContext();
            if ((isFullText || allowWordWidth) && keyForLookup.length() >= 2) {
                String translated = TranslatorHelper.translateCached(keyForLookup);
                if (translated != null && !translated.equals(keyForLookup)) {
                    String withFormat = TranslatorHelper.reapplyFormatting(text, translated);
                    width = Math.max(width, original.func_78256_a(withFormat));
                } else {
                    String pending = pendingTranslations.get(keyForLookup);
                    if (pending != null && !pending.equals(keyForLookup)) {
                        String withFormat = TranslatorHelper.reapplyFormatting(text, pending);
                        width = Math.max(width, original.func_78256_a(withFormat));
                    }
                }
            }
        }
        return width;
    }
    
    // True when called from the HBM QMAW guide screen
    private boolean isQmawContext() {
        try {
            // Walks the full stack trace of the current thread on every call, matching any class
            // name containing the guide screen's class name, inner classes included; any exception
            // counts as not in that context.
            for (StackTraceElement el : Thread.currentThread().getStackTrace()) {
                String cn = el.getClassName();
                if (cn != null && cn.contains("com.hbm.qmaw.GuiQMAW")) return true;
            }
            return false;
        } catch (Exception ignored) {
            return false;
        }
    }
    
    /**
     * This and the overrides below pass straight to the wrapped renderer with no translation, so
     * only the draw, wrapped-draw and width paths above see translated text.
     */
    @Override
    public int func_78263_a(char character) {
        return original.func_78263_a(character);
    }
    
    @Override
    public String func_78269_a(String text, int width) {
        return original.func_78269_a(text, width);
    }
    
    @Override
    public String func_78262_a(String text, int width, boolean reverse) {
        return original.func_78262_a(text, width, reverse);
    }
    
    /**
     * Same cache, pending and request flow as func_85187_a, but the trimmed text is the key with
     * no trailing space restored, and the pending map is shared, so a key requested here is also
     * found by the other paths.
     */
    @Override
    public void func_78279_b(String str, int x, int y, int wrapWidth, int textColor) {
        if (ScreenTranslatorHandler.isTranslationEnabled() && str != null && !str.isEmpty()) {
            String cleanText = str.replaceAll("§[0-9a-fk-or]", "").trim();
            
            if (cleanText.length() >= 2) {
                String translated = TranslatorHelper.translateCached(cleanText);
                if (translated != null && !translated.equals(cleanText)) {
                    str = TranslatorHelper.reapplyFormatting(str, translated);
                    AutoTranslation.debug("Screen split text translated: {} -> {}", 
                        cleanText, translated);
                } else {
                    String pendingTranslation = pendingTranslations.get(cleanText);

                    if (pendingTranslation != null && !pendingTranslation.equals(cleanText)) {
                        str = TranslatorHelper.reapplyFormatting(str, pendingTranslation);
                    } else if (pendingTranslation == null) {
                        pendingTranslations.put(cleanText, cleanText);

                        TranslatorHelper.translate(cleanText, false, translatedText -> {
                            if (translatedText != null && !translatedText.equals(cleanText)) {
                                pendingTranslations.put(cleanText, translatedText);
                                AutoTranslation.debug("Screen split text translated (async): {} -> {}",
                                    cleanText, translatedText);
                            }
                        });
                    }
                }
            }
        }
        original.func_78279_b(str, x, y, wrapWidth, textColor);
    }
    
    @Override
    public int func_78267_b(String str, int maxLength) {
        return original.func_78267_b(str, maxLength);
    }
    
    @Override
    public void func_78264_a(boolean unicodeFlagIn) {
        original.func_78264_a(unicodeFlagIn);
    }
    
    @Override
    public boolean func_82883_a() {
        return original.func_82883_a();
    }
    
    @Override
    public void func_78275_b(boolean bidiFlagIn) {
        original.func_78275_b(bidiFlagIn);
    }

    /**
     * Despite the name, nothing is written anywhere: the current count is logged and every pending
     * and in-flight entry is dropped.
     */
    public static void savePendingTranslations() {
        AutoTranslation.LOGGER.info("Clearing {} pending translations (no persistence)", pendingTranslations.size());
        pendingTranslations.clear();
    }

    /**
     * Counts both finished results and keys still mapped to themselves.
     */
    public static int getPendingTranslationsSize() {
        return pendingTranslations.size();
    }
    
    public static void clearPendingTranslations() {
        pendingTranslations.clear();
    }
}
