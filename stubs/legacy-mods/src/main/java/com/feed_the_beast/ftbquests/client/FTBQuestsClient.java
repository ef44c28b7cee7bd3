// Stand-in for FTB Quests 1.12's com.feed_the_beast.ftbquests.client.FTBQuestsClient: quest text that is
// a language key is looked up, and '&' colour codes become '§' codes.
package com.feed_the_beast.ftbquests.client;

import net.minecraft.client.resources.I18n;

public class FTBQuestsClient {
    public static String addI18nAndColors(String text) {
        String shown = I18n.func_188566_a(text) ? I18n.func_135052_a(text) : text;
        return shown.replaceAll("&([0-9a-fk-or])", "\u00a7$1");
    }
}
