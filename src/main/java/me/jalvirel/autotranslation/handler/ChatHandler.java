/*
 * Holds a chat listener and a recursive translator for chat components. The listener currently
 * returns at once because of a constant switch. translateComponent looks each component's text up
 * in the translation cache and walks its siblings depth first. It builds a new component only when
 * its own text or some sibling changed, and otherwise returns the original object.
 */
package me.jalvirel.autotranslation.handler;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.ArrayList;
import java.util.List;

import me.jalvirel.autotranslation.AutoTranslation;
import me.jalvirel.autotranslation.util.TranslatorHelper;

import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;
import net.minecraftforge.client.event.ClientChatReceivedEvent;

public class ChatHandler {
    
    /**
     * While true, onChatMessage leaves every received message untouched.
     */
    private static final boolean CHAT_TRANSLATION_DISABLED = true;

    @SubscribeEvent
    public void onChatMessage(ClientChatReceivedEvent event) {
        if (CHAT_TRANSLATION_DISABLED) {
            return;
        }
    }
    
    /**
     * Returns the same component instance when nothing changed, which lets the caller one level up
     * detect sibling changes by reference comparison alone; null input gives null.
     */
    private IChatComponent translateComponent(IChatComponent component) {
        if (component == null) {
            return null;
        }

        String originalText = component.func_150261_e();
        String cleanText = originalText != null ? originalText.trim() : "";

        String translated = null;
        boolean hasTranslation = false;
        
        // Texts shorter than 2 characters after trimming are kept as they are and are never looked
        // up or requested.
        if (cleanText.length() >= 2) {
            translated = TranslatorHelper.translateCached(cleanText);
            hasTranslation = translated != null && !translated.equals(cleanText);
            
            if (!hasTranslation) {
                // On a cache miss a translation is requested with a callback that discards its
                // result, and this call keeps the original text.
                TranslatorHelper.translate(cleanText, false, t -> {});
                translated = cleanText;
            } else {
                // Only a cache hit reaches this branch, where formatting codes from the
                // component's formatted text are put back around the translation.
                translated = TranslatorHelper.reapplyFormatting(component.func_150254_d(), translated);
            }
        } else {
            translated = cleanText;
        }
        
        boolean hasSiblingChanges = false;
        List<IChatComponent> translatedSiblings = new ArrayList<>();
        
        for (Object obj : component.func_150253_a()) {
            IChatComponent sibling = (IChatComponent) obj;
            IChatComponent translatedSibling = translateComponent(sibling);
            if (translatedSibling != null && translatedSibling != sibling) {
                hasSiblingChanges = true;
                translatedSiblings.add(translatedSibling);
            } else {
                translatedSiblings.add(sibling);
            }
        }
        
        // The rebuilt component holds only the trimmed or translated text plus the original
        // component's style and the sibling list, with unchanged siblings reused as they are.
        if (hasTranslation || hasSiblingChanges) {
            ChatComponentText resultComponent = new ChatComponentText(translated != null ? translated : cleanText);
            
            if (component.func_150256_b() != null) {
                resultComponent.func_150255_a(component.func_150256_b().func_150232_l());
            }

            for (IChatComponent sibling : translatedSiblings) {
                if (sibling != null) {
                    resultComponent.func_150257_a(sibling);
                }
            }
            
            if (hasTranslation) {
                AutoTranslation.debug("Chat translated: {} -> {}", cleanText, translated);
            }
            
            return resultComponent;
        }
        
        return component;
    }
}
