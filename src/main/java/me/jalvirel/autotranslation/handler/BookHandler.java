/*
 * Translates the pages of a written book while the player has it open in the book screen. On each
 * client tick the handler finds the book stack, either from an ItemStack field of the open screen
 * or from the player's held item, and derives an id from its title or first page. It then starts
 * translating every page at once, rewriting the page list in place as callbacks deliver results.
 * The translating flag and a shared counter keep a second book from starting until every page of
 * the current one is counted. Finished book ids are remembered so the same book is not translated
 * twice.
 */
package me.jalvirel.autotranslation.handler;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import me.jalvirel.autotranslation.AutoTranslation;
import me.jalvirel.autotranslation.config.TranslationSettings;
import me.jalvirel.autotranslation.util.TranslatorHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiScreenBook;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;

public class BookHandler {
    
    private static final Minecraft mc = Minecraft.func_71410_x();
    
    /**
     * The last book a translation was started for, compared by reference; it is cleared whenever
     * no book screen is open, so reopening a book can start a new pass unless its id is already
     * recorded.
     */
    private ItemStack lastBook = null;
    /**
     * Set just before translateBook runs and cleared only by checkComplete, or by translateBook's
     * early returns, so while pages are outstanding no other book is started.
     */
    private boolean translating = false;
    /**
     * Ids produced by getBookId; nothing in this class removes entries, so a recorded book is
     * skipped for as long as this handler lives, and books with a null id are never recorded.
     */
    private Set<String> translatedBooks = new HashSet<>();

    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // Tick events fire for both phases; acting only on END keeps the work to once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        if (!TranslationSettings.enableGui) return;
        
        GuiScreen currentScreen = mc.field_71462_r;
        if (!(currentScreen instanceof GuiScreenBook)) {
            lastBook = null;
            return;
        }
        
        GuiScreenBook bookGui = (GuiScreenBook) currentScreen;
        ItemStack book = getBookFromGui(bookGui);
        
        if (book != null && !translating) {
            String bookId = getBookId(book);
            
            if (bookId != null && translatedBooks.contains(bookId)) {
                return;
            }
            
            // Identity check: the same stack instance seen on later ticks is ignored, while a
            // different instance, even with equal contents, starts a new translation.
            if (book != lastBook) {
                lastBook = book;
                translating = true;
                translateBook(book, bookId);
            }
        }
    }

    /**
     * Returns the first ItemStack-typed field declared by the book screen class, even if its value
     * is null, so the held-item fallback runs only when the class declares no such field at all;
     * any reflection failure is logged and yields null.
     */
    private ItemStack getBookFromGui(GuiScreenBook bookGui) {
        try {
            Field[] fields = GuiScreenBook.class.getDeclaredFields();
            AutoTranslation.LOGGER.info("Looking for book field in GuiScreenBook, found {} fields", fields.length);

            for (Field f : fields) {
                AutoTranslation.LOGGER.info("Field: {} Type: {}", f.getName(), f.getType().getName());
                if (f.getType() == ItemStack.class) {
                    f.setAccessible(true);
                    ItemStack book = (ItemStack) f.get(bookGui);
                    AutoTranslation.LOGGER.info("Found book field: {}, book: {}", f.getName(), book);
                    return book;
                }
            }

            AutoTranslation.LOGGER.info("No ItemStack field found, trying to get book from player...");
            
            ItemStack heldItem = mc.field_71439_g.func_70694_bm();
            if (heldItem != null && heldItem.func_77973_b() != null) {
                String itemName = heldItem.func_77973_b().getClass().getSimpleName();
                AutoTranslation.LOGGER.info("Player holding: {}", itemName);
                
                // The held item counts as a book when its item class's simple name contains "book"
                // in any case, or when the string from func_77658_a contains "book" in lower case.
                if (itemName.toLowerCase().contains("book") || 
                    heldItem.func_77973_b().func_77658_a().contains("book")) {
                    AutoTranslation.LOGGER.info("Found book in player hand!");
                    return heldItem;
                }
            }
            
            AutoTranslation.LOGGER.warn("Could not find book!");
        } catch (Exception e) {
            AutoTranslation.LOGGER.error("Failed to get book from GUI", e);
        }
        return null;
    }

    /**
     * A titled book is identified by its title string; a book without a tag, or with neither a
     * title nor any pages, gets null and so is never added to the finished set.
     */
    private String getBookId(ItemStack book) {
        if (!book.func_77942_o()) return null;
        
        NBTTagCompound tag = book.func_77978_p();
        if (tag.func_74764_b("title")) {
            return tag.func_74779_i("title");
        }
        if (tag.func_74764_b("pages")) {
            NBTTagList pages = (NBTTagList) tag.func_74781_a("pages");
            if (pages.func_74745_c() > 0) {
                // Untitled books are identified by the hash of their first page
                return String.valueOf(pages.func_150307_f(0).hashCode());
            }
        }
        return null;
    }

    /**
     * Each page follows one of four paths (empty, skipped by shouldTranslate, translated, or a
     * callback that threw) and each path adds one to the counter and calls checkComplete. Example:
     * with 3 pages where page 1 is empty and pages 2 and 3 are translated, the count goes 1, then
     * 2 and 3 as callbacks arrive, and the third call clears translating.
     */
    private void translateBook(ItemStack book, String bookId) {
        if (!book.func_77942_o()) {
            translating = false;
            return;
        }
        
        NBTTagCompound tag = book.func_77978_p();
        if (!tag.func_74764_b("pages")) {
            translating = false;
            return;
        }
        
        NBTTagList pages = (NBTTagList) tag.func_74781_a("pages");
        int totalPages = pages.func_74745_c();
        
        if (totalPages <= 0) {
            translating = false;
            return;
        }

        AutoTranslation.LOGGER.info("Translating book with {} pages", totalPages);
        
        // A one-element array so the callbacks can increment it. Each page adds one when it is
        // empty, skipped, translated or failed to be written. The book is complete at totalPages.
        final int[] translatedCount = {0};
        
        AutoTranslation.LOGGER.info("Processing {} pages...", totalPages);
        for (int i = 0; i < totalPages; i++) {
            String pageText = pages.func_150307_f(i);
            AutoTranslation.LOGGER.info("Page {} text: {}", i + 1, pageText);
            
            if (pageText == null || pageText.isEmpty()) {
                translatedCount[0]++;
                checkComplete(translatedCount, totalPages, bookId);
                continue;
            }
            
            // Removes at most one double quote at the very start and one at the very end, so a
            // page stored as "Hello" becomes Hello before the check and the request.
            pageText = pageText.replaceAll("^\"|\"$", "");
            
            if (TranslatorHelper.shouldTranslate(pageText)) {
                final int pageIndex = i;
                final String originalText = pageText;
                
                AutoTranslation.LOGGER.info("Page {} should translate: {}", pageIndex + 1, originalText.substring(0, Math.min(50, originalText.length())));
                
                // The callback writes the translated string back into the same page list taken
                // from the stack's tag, so the open book's data is modified in place at pageIndex.
                TranslatorHelper.translate(originalText, false, translated -> {
                    try {
                        pages.func_150304_a(pageIndex, new NBTTagString(translated));
                        translatedCount[0]++;
                        AutoTranslation.LOGGER.info("Translated page {}/{}: {}", pageIndex + 1, totalPages, 
                            translated.length() > 50 ? translated.substring(0, 50) + "..." : translated);
                        
                        checkComplete(translatedCount, totalPages, bookId);
                        
                        if (translatedCount[0] >= totalPages && bookId != null) {
                            translatedBooks.add(bookId);
                        }
                    } catch (Exception e) {
                        AutoTranslation.LOGGER.error("Failed to translate page " + (pageIndex + 1), e);
                        // A page that could not be written still counts, so the book completes.
                        translatedCount[0]++;
                        checkComplete(translatedCount, totalPages, bookId);
                    }
                });
            } else {
                AutoTranslation.LOGGER.info("Page {} skipped (no English or already translated)", i + 1);
                translatedCount[0]++;
                checkComplete(translatedCount, totalPages, bookId);
            }
        }
    }
    
    /**
     * Completion is count >= totalPages rather than equality, so extra increments still end the
     * pass; on reaching it the id, if any, is recorded and the translating flag is released.
     */
    private void checkComplete(int[] translatedCount, int totalPages, String bookId) {
        if (translatedCount[0] >= totalPages) {
            if (bookId != null) {
                translatedBooks.add(bookId);
            }
            translating = false;
        }
    }
}
