package me.jalvirel.autotranslation.mc.ftb;

import me.jalvirel.autotranslation.core.util.CoreLog;
import me.jalvirel.autotranslation.engine.Engine;

/**
 * Registers FTB Quests support: an open-screen refresher so visible quest text
 * is repainted when the engine requests it.
 */
public final class FtbBootstrap {
  private FtbBootstrap() {}

  /**
   * Must run after Engine.start, because Engine.get() is dereferenced without a null check.
   */
  public static void init() {
    Engine.get().registerRefresher(FtbQuestsSupport::refreshOpenScreen);
    CoreLog.info("FTB Quests detected: quest text will be translated at display time");
  }
}
