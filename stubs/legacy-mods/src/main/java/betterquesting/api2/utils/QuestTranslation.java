// Stand-in for BetterQuesting's betterquesting.api2.utils.QuestTranslation (Minecraft 1.12.2): a quest
// string that is a language key is looked up, other text is shown as written.
package betterquesting.api2.utils;

import net.minecraft.client.resources.I18n;

public class QuestTranslation {
    public static String translate(String text, Object... args) {
        return I18n.func_188566_a(text) ? I18n.func_135052_a(text, args) : text;
    }
}
