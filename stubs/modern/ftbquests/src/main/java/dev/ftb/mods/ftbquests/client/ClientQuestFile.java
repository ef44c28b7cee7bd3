// Stand-in for FTB Quests' client quest file: the one loaded on the client, and whether the player
// is in edit mode.
package dev.ftb.mods.ftbquests.client;

import dev.ftb.mods.ftbquests.quest.BaseQuestFile;

public class ClientQuestFile extends BaseQuestFile {
    private static ClientQuestFile instance;

    private boolean editingMode;

    public ClientQuestFile() {
        instance = this;
    }

    public static boolean exists() {
        return instance != null;
    }

    public static ClientQuestFile getInstance() {
        return instance;
    }

    public boolean canEdit() {
        return editingMode;
    }

    /** What /ftbquests editing_mode switches. */
    public void setEditingMode(boolean editingMode) {
        this.editingMode = editingMode;
    }
}
