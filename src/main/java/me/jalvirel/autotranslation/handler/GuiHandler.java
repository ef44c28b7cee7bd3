/*
 * Translates visible GUI text when GUI translation is enabled. After a screen initialises and
 * before each draw, the screen's button list is read by reflection and every button label is
 * translated. A cache hit replaces the label at once, and a miss asks for a translation whose
 * callback sets the label later. In debug mode, initialisation also scans all String fields of the
 * screen and its superclasses and replaces values that already have a cached translation. Field
 * lists are cached per screen class.
 */
package me.jalvirel.autotranslation.handler;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.jalvirel.autotranslation.AutoTranslation;
import me.jalvirel.autotranslation.config.TranslationSettings;
import me.jalvirel.autotranslation.util.TranslatorHelper;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraftforge.client.event.GuiScreenEvent;

public class GuiHandler {
    
    /**
     * Per GUI class, the String-typed fields found across its hierarchy, already made accessible,
     * so the reflective scan runs once per class.
     */
    private static final Map<Class<?>, List<Field>> STRING_FIELDS_CACHE = new HashMap<>();
    /**
     * Cleared at the start of each GUI initialisation and by clearTranslatedStrings.
     */
    private static final Set<String> TRANSLATED_STRINGS = new HashSet<>();
    
    @SubscribeEvent
    public void onGuiInit(GuiScreenEvent.InitGuiEvent.Post event) {
        if (!TranslationSettings.enableGui) return;
        
        GuiScreen gui = event.gui;
        List buttonList = getButtonList(gui);
        if (buttonList != null) {
            for (Object obj : buttonList) {
                if (obj instanceof GuiButton) {
                    GuiButton button = (GuiButton) obj;
                    translateButton(button);
                }
            }
        }
        
        // The field scan runs only in debug mode and only at initialisation, never per frame.
        if (AutoTranslation.CONFIG.debug) {
            translateGuiFields(gui);
        }
    }
    
    /**
     * Re-running the button pass before every draw also covers buttons added or relabelled after
     * initialisation.
     */
    @SubscribeEvent
    public void onGuiDraw(GuiScreenEvent.DrawScreenEvent.Pre event) {
        if (!TranslationSettings.enableGui) return;
        
        GuiScreen gui = event.gui;
        List buttonList = getButtonList(gui);
        if (buttonList != null) {
            for (Object obj : buttonList) {
                if (obj instanceof GuiButton) {
                    GuiButton button = (GuiButton) obj;
                    translateButton(button);
                }
            }
        }
    }
    
    // Tries the deobfuscated field name first, then the SRG name
    private List getButtonList(GuiScreen gui) {
        // Any failure to find or read the field gives null, and the callers then skip the button
        // pass for that screen.
        try {
            Field buttonListField;
            try {
                buttonListField = GuiScreen.class.getDeclaredField("buttonList");
            } catch (NoSuchFieldException e) {
                buttonListField = GuiScreen.class.getDeclaredField("field_146292_n");
            }
            buttonListField.setAccessible(true);
            return (List) buttonListField.get(gui);
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Labels shorter than 2 characters after stripping § codes and trimming are left unchanged.
     */
    private void translateButton(GuiButton button) {
        String displayString = button.field_146126_j;
        if (displayString == null || displayString.isEmpty()) {
            return;
        }

        String cleanText = displayString.replaceAll("§[0-9a-fk-or]", "").trim();
        
        if (cleanText.length() < 2) return;

        String translated = TranslatorHelper.translateCached(cleanText);
        if (translated != null && !translated.equals(cleanText)) {
            // Only the first two characters are kept as a formatting prefix, so "§eDone" with
            // translation "Hecho" becomes "§eHecho", while any later codes in the label are
            // dropped.
            if (displayString.startsWith("§") && displayString.length() > 2) {
                String colorCode = displayString.substring(0, 2);
                translated = colorCode + translated;
            }
            button.field_146126_j = translated;
            AutoTranslation.debug("Button translated: {} -> {}", cleanText, translated);
        } else {
            // On a miss the label keeps its text for now; the callback changes the button label
            // only if the result differs from the key, re-adding the same leading code.
            TranslatorHelper.translate(cleanText, false, translatedText -> {
                if (translatedText != null && !translatedText.equals(cleanText)) {
                    if (displayString.startsWith("§") && displayString.length() > 2) {
                        String colorCode = displayString.substring(0, 2);
                        translatedText = colorCode + translatedText;
                    }
                    button.field_146126_j = translatedText;
                    AutoTranslation.debug("Button translated (async): {} -> {}", cleanText, translatedText);
                }
            });
        }
    }
    
    /**
     * Only values that pass shouldTranslate and already have a cache entry are replaced; no
     * request is started for the rest.
     */
    private void translateGuiFields(GuiScreen gui) {
        Class<?> guiClass = gui.getClass();

        // The first scan of a class makes each found field accessible and stores the list, so
        // later screens of that class reuse it without reflection lookups.
        if (!STRING_FIELDS_CACHE.containsKey(guiClass)) {
            List<Field> stringFields = new ArrayList<>();
            
            for (Field field : getAllFields(guiClass)) {
                if (field.getType() == String.class) {
                    field.setAccessible(true);
                    stringFields.add(field);
                }
            }
            
            STRING_FIELDS_CACHE.put(guiClass, stringFields);
        }

        for (Field field : STRING_FIELDS_CACHE.get(guiClass)) {
            try {
                String value = (String) field.get(gui);
                if (value != null && TranslatorHelper.shouldTranslate(value)) {
                    if (TranslatorHelper.hasCache(value)) {
                        String translated = TranslatorHelper.translateCached(value);
                        field.set(gui, translated);
                        AutoTranslation.debug("GUI field translated: {} -> {}", value, translated);
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }
    
    /**
     * Collects declared fields of every class up the chain, private and static ones included,
     * stopping before Object so its fields are never scanned.
     */
    private List<Field> getAllFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        while (clazz != null && clazz != Object.class) {
            fields.addAll(Arrays.asList(clazz.getDeclaredFields()));
            clazz = clazz.getSuperclass();
        }
        return fields;
    }
    
    /**
     * Runs before each GUI initialisation, so the set is emptied every time a screen is built.
     */
    @SubscribeEvent
    public void onGuiInitPre(GuiScreenEvent.InitGuiEvent.Pre event) {
        TRANSLATED_STRINGS.clear();
    }
    
    public static void clearTranslatedStrings() {
        TRANSLATED_STRINGS.clear();
        AutoTranslation.debug("Cleared translated strings cache");
    }
}
