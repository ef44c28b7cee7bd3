/*
 * Decides whether the generic translation layer may act on the open screen by prefix-matching the
 * screen's class name against a denylist, caching the verdict per screen instance so repeated
 * calls on one screen skip the scan.
 */
package me.jalvirel.autotranslation.mc.generic;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Screen denylist keeping the generic layer away from editors and other listed screens. */
public final class GenericGate {
  /**
   * Matched with startsWith, so entries ending in a dot block a whole package, and full class
   * names also block any class whose name begins with them, such as nested classes.
   */
  private static final String[] BLOCKED = {
      "net.minecraft.client.gui.screens.ChatScreen",
      "net.minecraft.client.gui.screens.TitleScreen",
      "net.minecraft.client.gui.screens.inventory.BookEditScreen",
      "net.minecraft.client.gui.screens.inventory.SignEditScreen",
      "net.minecraft.client.gui.screens.inventory.CommandBlockEditScreen",
      "net.minecraft.client.gui.screens.inventory.StructureBlockEditScreen",
      "net.minecraft.client.gui.screens.inventory.MinecartCommandBlockEditScreen",
      "net.minecraft.client.gui.screens.inventory.JigsawBlockEditScreen",
      "net.minecraft.client.gui.screens.inventory.AnvilScreen",
      "net.minecraft.client.gui.screens.worldselection.",
      "net.minecraft.client.gui.screens.multiplayer.",
      "net.minecraft.client.gui.screens.social.",
      "com.mojang.realmsclient.",
      "dev.ftb.mods.ftblibrary.",
      "dev.ftb.mods.ftbquests.",
      "vazkii.patchouli.client.book.gui.",
      "me.shedaniel.clothconfig2.",
      "me.jalvirel.autotranslation.",
  };

  /**
   * Compared by identity, so a new instance of the same screen class is rescanned.
   */
  private static Screen lastScreen;
  private static boolean lastAllowed;

  private GenericGate() {}

  /** True while the generic layer may translate the current screen. */
  public static boolean screenAllowed() {
    Screen screen = Minecraft.getInstance().screen;
    if (screen == null) {
      return false; // no screen open
    }
    if (screen == lastScreen) {
      return lastAllowed;
    }
    String name = screen.getClass().getName();
    boolean allowed = true;
    // For example, net.minecraft.client.gui.screens.worldselection.SelectWorldScreen matches the
    // worldselection prefix and yields false.
    for (String blocked : BLOCKED) {
      if (name.startsWith(blocked)) {
        allowed = false;
        break;
      }
    }
    // Not reached when no screen is open, so the cache keeps the previous screen across those
    // gaps.
    lastScreen = screen;
    lastAllowed = allowed;
    return allowed;
  }
}
