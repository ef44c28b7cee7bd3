/*
 * Hooks Patchouli into the translation engine by registering a refresher for its open screen, then
 * logs that book text is translated before layout.
 */
package me.jalvirel.autotranslation.mc.patchouli;

import me.jalvirel.autotranslation.core.util.CoreLog;
import me.jalvirel.autotranslation.engine.Engine;

/** Patchouli 存在时的初始化：注册刷新器。 */
public final class PatchouliBootstrap {
    private PatchouliBootstrap() {}

    public static void init() {
        Engine.get().registerRefresher(PatchouliSupport::refreshOpenScreen);
        CoreLog.info("Patchouli detected: book text will be translated before layout");
    }
}
