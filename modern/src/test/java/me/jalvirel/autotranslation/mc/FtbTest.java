/*
 * Starts the client against a FakeOpenAiServer, builds a quest file with a chapter group, a
 * chapter and a quest, and ticks until FtbQuestsSupport's title, subtitle and description come
 * back translated. It checks that an & colour code in a title becomes a gold-styled sibling, and
 * that a blank description line stays blank. It then calls the chapter button's mixin handler on a
 * subclass instance, and finally opens a QuestScreen whose refresh methods record their calls,
 * fires onTranslationArrived and expects all three panels refreshed in order.
 */
package me.jalvirel.autotranslation.mc;

import dev.ftb.mods.ftbquests.client.ClientQuestFile;
import dev.ftb.mods.ftbquests.client.gui.quests.QuestScreen;
import dev.ftb.mods.ftbquests.quest.Chapter;
import dev.ftb.mods.ftbquests.quest.ChapterGroup;
import dev.ftb.mods.ftbquests.quest.Quest;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.jalvirel.autotranslation.core.smoke.FakeOpenAiServer;
import me.jalvirel.autotranslation.engine.Engine;
import me.jalvirel.autotranslation.mc.ftb.FtbQuestsSupport;
import me.jalvirel.autotranslation.mc.mixin.ftb.ChapterButtonMixin;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.TextColor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** FTB Quests text through FtbQuestsSupport and the chapter-button handler, and the open-screen refresh. */
class FtbTest {
    /**
     * The empty subclass gives an instance of the mixin class, so its private handler can be
     * called through Client.call.
     */
    static class Button extends ChapterButtonMixin {
    }

    @Test
    void questTextIsTranslatedWithStylesKeptAndTheOpenScreenRepainted(@TempDir Path game) throws Exception {
        FakeOpenAiServer server = new FakeOpenAiServer();
        try {
            Minecraft mc = Client.start(game, "tr_tr", "http://127.0.0.1:" + server.port());
            ClientQuestFile file = new ClientQuestFile();
            Chapter chapter = new Chapter(1L, file, new ChapterGroup(2L, file));
            Quest quest = new Quest(3L, chapter);

            // Client.await ticks the client between attempts and returns the first non-null
            // result.
            Component title = Client.await(mc, () -> FtbQuestsSupport.title(quest, "Collect &6Iron&r Ingots"));
            // getString joins the siblings' text without codes: "Collect &6Iron&r Ingots" gives
            // "TR| Collect Iron Ingots", with "Iron" as a gold sibling.
            assertEquals("TR| Collect Iron Ingots", title.getString());
            assertTrue(title.getSiblings().stream().anyMatch(s -> s.getString().equals("Iron")
                    && TextColor.fromLegacyFormat(ChatFormatting.GOLD).equals(s.getStyle().getColor())));
            assertEquals("TR| A shiny reward", Client.await(mc, () -> FtbQuestsSupport.subtitle(quest, "A shiny reward")).getString());
            List<Component> description = Client.await(mc, () -> FtbQuestsSupport.description(quest, List.of("Mine the ore", "", "Smelt it")));
            // The empty middle line comes back as "" without the prefix, while the other two lines
            // are translated.
            assertEquals(List.of("TR| Mine the ore", "", "TR| Smelt it"), description.stream().map(Component::getString).toList());

            chapter.getRawSubtitle().add("Find the first ore");
            Button button = new Button();
            List<?> subtitle = Client.await(mc, () -> {
                List<?> lines = (List<?>) Client.call(button, "at$translateChapterSubtitle", chapter);
                // Returning null keeps await ticking while the first line still lacks the prefix.
                return lines.get(0).toString().startsWith("TR|") ? lines : null;
            });
            assertEquals(List.of("TR| Find the first ore"), subtitle);

            List<String> refreshed = new ArrayList<>();
            mc.setScreen(new QuestScreen(quest) {
                @Override public void refreshChapterPanel() { refreshed.add("chapter"); }
                @Override public void refreshQuestPanel() { refreshed.add("quest"); }
                @Override public void refreshViewQuestPanel() { refreshed.add("view"); }
            });
            // The arrival signal is fired directly, so the open screen's refresh is tested without
            // waiting for a reply.
            Engine.get().onTranslationArrived();
            // Waits for at least one recorded refresh; the next line then requires all three, in
            // this order.
            Client.await(mc, () -> refreshed.isEmpty() ? null : refreshed);
            assertEquals(List.of("chapter", "quest", "view"), refreshed);
        } finally {
            server.close();
        }
    }
}
