package me.jalvirel.autotranslation.engine;

import java.nio.file.Path;

/** Bridge from loader-neutral engine code to the platform it runs on. */
public interface Platform {

    Path dataDir();

    String languageCode();

    void runOnClientThread(Runnable task);

    boolean isModLoaded(String modId);

    /**
     * True once the client is ready to display content. Defaults to true.
     */
    default boolean isDisplayReady() {
        // Platforms with no loading phase to wait for can keep this default.
        return true;
    }
}
