/*
 * Decides whether generic font text may be translated on the GuiScreen in field_71462_r. With no
 * screen the answer is no, and a screen whose class name starts with any BLOCKED entry is also
 * refused. The verdict for the last screen object is kept in two static fields, so repeated calls
 * for the same screen skip the prefix scan.
 */
package me.jalvirel.autotranslation.legacy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;

final class GenericGate {

    /**
     * Entries ending in a dot act as package prefixes; the rest are full class names, but they are
     * matched with startsWith as well, so a class whose name merely begins with one is blocked
     * too.
     */
    private static final String[] BLOCKED = {
            "net.minecraft.client.gui.GuiChat",
            "net.minecraft.client.gui.GuiMainMenu",
            "net.minecraft.client.gui.GuiScreenBook",
            "net.minecraft.client.gui.inventory.GuiEditSign",
            "net.minecraft.client.gui.inventory.GuiCommandBlock",
            "net.minecraft.client.gui.inventory.GuiEditStructure",
            "net.minecraft.client.gui.GuiRepair",
            "net.minecraft.client.gui.inventory.GuiRepair",
            "net.minecraft.client.gui.GuiCreateWorld",
            "net.minecraft.client.gui.GuiWorldSelection",
            "net.minecraft.client.gui.GuiMultiplayer",
            "net.minecraft.client.gui.GuiScreenAddServer",
            "net.minecraft.client.gui.GuiScreenServerList",
            "net.minecraft.client.gui.GuiWorldEdit",
            "com.feed_the_beast.ftblib.lib.gui.",
            "com.feed_the_beast.ftbquests.gui.",
            "betterquesting.",
            "vazkii.patchouli.client.book.gui.",
            "me.jalvirel.autotranslation.",
    };

    private static GuiScreen lastScreen;
    private static boolean lastAllowed;

    private GenericGate() {
    }

    static boolean screenAllowed() {
        GuiScreen screen = Minecraft.func_71410_x().field_71462_r;
        if (screen == null) {
            return false;
        }
        // Compared by identity: a new screen object, even of the same class, is scanned again.
        if (screen == lastScreen) {
            return lastAllowed;
        }
        String name = screen.getClass().getName();
        boolean allowed = true;
        for (String blocked : BLOCKED) {
            if (name.startsWith(blocked)) {
                allowed = false;
                break;
            }
        }
        lastScreen = screen;
        lastAllowed = allowed;
        return allowed;
    }
}
