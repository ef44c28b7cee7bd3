/*
 * Status screen showing the manual-translation run's progress, read each frame from
 * QmawTranslator's static fields. Three buttons toggle the GUI/tooltips pair, Screen mode and
 * manuals, through TranslationSettings or ScreenTranslatorHandler. The buttons are built in
 * func_73866_w_, and after each click the clicked button's label is updated in place rather than
 * rebuilt. The close button and ESC both pass null to func_147108_a. The game keeps running while
 * the screen is open, because func_73868_f returns false.
 */
package me.jalvirel.autotranslation.gui;

import java.awt.Color;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import me.jalvirel.autotranslation.AutoTranslation;
import me.jalvirel.autotranslation.config.TranslationSettings;
import me.jalvirel.autotranslation.handler.ScreenTranslatorHandler;
import me.jalvirel.autotranslation.util.QmawTranslator;

import net.minecraft.client.gui.GuiButton;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.util.ResourceLocation;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.GL11;

/**
 * Simple GUI showing translation status and mode toggles.
 */
public class GuiTranslationStatus extends GuiScreen {
    /**
     * func_146284_a tells the buttons apart by these ids, so each must stay unique.
     */
    private static final int BTN_CLOSE = 0;
    private static final int BTN_GUI_TOOLTIPS = 1;
    private static final int BTN_SCREEN = 2;
    private static final int BTN_MANUALS = 3;

    private static final DecimalFormat PCT = new DecimalFormat("0.0");
    /**
     * Compared against the current time on every frame; 0 means no hint is pending.
     */
    private long manualsHintUntil = 0L; // show restart hint briefly after disabling

    private static final ResourceLocation LOGO = new ResourceLocation("autotranslation", "textures/gui/logo.png");

    private final List<String> lines = new ArrayList<>();

    @Override
    public void func_73866_w_() { // initGui
        // Clearing first stops buttons from piling up when this method runs again.
        this.field_146292_n.clear();
        int centerX = this.field_146294_l / 2;
        int panelWidth = 380;
        int panelHeight = 260;
        int btnW = 240;
        int btnH = 20;
        // For example, with field_146294_l at 480: x0 = (480 - 380) / 2 = 50 and btnX = 50 + 190 -
        // 120 = 120, which centres the 240-wide buttons on the panel.
        int x0 = (this.field_146294_l - panelWidth) / 2;
        int y0 = (this.field_146295_m - panelHeight) / 2;
        int btnX = x0 + panelWidth / 2 - btnW / 2;
        // The toggle buttons start 150 pixels below the panel top and are 24 pixels apart (20 high
        // plus a 4-pixel gap). The close button sits 16 pixels below the panel's bottom.
        int btnY = y0 + 150;
        this.field_146292_n.add(new GuiButton(BTN_GUI_TOOLTIPS, btnX, btnY, btnW, btnH, getLabel("Графический интерфейс/предметы/подсказки", isGuiTooltipsEnabled())));
        this.field_146292_n.add(new GuiButton(BTN_SCREEN, btnX, btnY + 24, btnW, btnH, getLabel("Экран", TranslationSettings.enableScreen)));
        this.field_146292_n.add(new GuiButton(BTN_MANUALS, btnX, btnY + 48, btnW, btnH, getLabel("Руководство HBM/NTM", TranslationSettings.enableManuals)));
        this.field_146292_n.add(new GuiButton(BTN_CLOSE, centerX - 50, y0 + panelHeight + 16, 100, 20, "Закрыть"));
    }

    @Override
    protected void func_146284_a(GuiButton button) { // actionPerformed
        if (button.field_146127_k == BTN_CLOSE) {
            this.field_146297_k.func_147108_a(null);
            return;
        }
        if (button.field_146127_k == BTN_GUI_TOOLTIPS) {
            // The new state is the opposite of the combined flag, so if only one of GUI or
            // tooltips was on, a click turns both on.
            boolean newState = !isGuiTooltipsEnabled();
            TranslationSettings.setGuiAndTooltips(AutoTranslation.CONFIG, newState);
            button.field_146126_j = getLabel("Графический интерфейс/предметы/подсказки", newState);
            return;
        }
        if (button.field_146127_k == BTN_SCREEN) {
            // The toggle goes through ScreenTranslatorHandler, so the label reads
            // TranslationSettings.enableScreen only after that call returns.
            ScreenTranslatorHandler.toggleTranslation();
            button.field_146126_j = getLabel("Экран", TranslationSettings.enableScreen);
            return;
        }
        if (button.field_146127_k == BTN_MANUALS) {
            // The flag is compared before and after the toggle: turning manuals off sets a hint
            // deadline 5 s ahead, and turning them on clears it.
            boolean wasEnabled = TranslationSettings.enableManuals;
            TranslationSettings.toggleManuals(AutoTranslation.CONFIG);
            boolean nowEnabled = TranslationSettings.enableManuals;
            if (wasEnabled && !nowEnabled) {
                manualsHintUntil = System.currentTimeMillis() + 5000L;
            } else if (nowEnabled) {
                manualsHintUntil = 0L;
            }
            button.field_146126_j = getLabel("Руководство HBM/NTM", TranslationSettings.enableManuals);
            return;
        }
    }

    private String getLabel(String name, boolean enabled) {
        return name + ": " + (enabled ? "ВКЛ." : "ВЫКЛ.");
    }

    @Override
    public void func_73863_a(int mouseX, int mouseY, float partialTicks) { // drawScreen
        this.func_146276_q_();
        int panelWidth = 380;
        int panelHeight = 280;
        int x0 = (this.field_146294_l - panelWidth) / 2;
        int y0 = (this.field_146295_m - panelHeight) / 2;

        // Render logo above the panel
        int logoW = 240;
        int logoH = 96;
        int logoX = this.field_146294_l / 2 - logoW / 2;
        int logoY = y0 - logoH - 6;
        drawFullTexture(LOGO, logoX, logoY, logoW, logoH);

        this.func_73734_a(x0, y0, x0 + panelWidth, y0 + panelHeight, 0xCC000000);

        int y = y0 + 10;
        int x = x0 + 10;

        // Rainbow header
        float hue = (System.currentTimeMillis() % 4000L) / 4000.0f;
        int titleColor = Color.HSBtoRGB(hue, 1.0f, 1.0f);
        this.field_146289_q.func_78276_b("Автопереводчик от ExampleDev", x, y, titleColor);
        y += 14;

        // The progress fields are read once into locals, so this frame's text and bar show the
        // same values.
        boolean running = QmawTranslator.running;
        int total = QmawTranslator.totalPages;
        int done = QmawTranslator.translatedPages;
        String current = QmawTranslator.currentEntry == null ? "" : QmawTranslator.currentEntry;

        // A total of 0 gives 0 instead of dividing by zero. For example, 3 of 8 pages gives 37.5,
        // shown as "37.5".
        float pct = total > 0 ? (done * 100.0f / total) : 0f;

        this.field_146289_q.func_78276_b(String.format("Статус перевода руководств HBM: %s", running ? "Работает..." : "Неактивен"), x, y, running ? 0x55FF55 : 0xAAAAAA);
        y += 12;
        this.field_146289_q.func_78276_b(String.format("Прогресс: %d / %d ( %s%% )", done, total, PCT.format(pct)), x, y, 0xFFFFFF);
        y += 12;

        // Draw progress bar
        int barW = panelWidth - 20;
        int barH = 8;
        int barX = x;
        int barY = y + 2;
        this.func_73734_a(barX, barY, barX + barW, barY + barH, 0xFF333333);
        // With barW = 360 and 3 of 8 pages done, filled = (int)(360 × 0.375) = 135 pixels.
        int filled = (int) (barW * (total > 0 ? (float) done / (float) total : 0));
        this.func_73734_a(barX, barY, barX + filled, barY + barH, 0xFF55FF55);
        y += 14;

        if (running && current != null && !current.isEmpty()) {
            this.field_146289_q.func_78276_b("Текущая страница: " + current, x, y, 0xFFFFFF);
            y += 12;
        }
        if (QmawTranslator.lastStartMillis > 0L) {
            // While lastEndMillis is still 0 the duration keeps counting up to now. For example, a
            // start at 10000 and an end at 12500 shows "2.5 с".
            long dur = (QmawTranslator.lastEndMillis > 0 ? QmawTranslator.lastEndMillis : System.currentTimeMillis()) - QmawTranslator.lastStartMillis;
            this.field_146289_q.func_78276_b(String.format("Последний запуск: %.1f с", dur / 1000f), x, y, 0xFFFFFF);
            y += 12;
        }

        this.field_146289_q.func_78276_b("Режимы:", x, y, 0xFFFFFF);
        y += 12;
        y = drawModeLine("GUI/предметы/подсказки: ", isGuiTooltipsEnabled(), x, y);
        y = drawModeLine("Экран: ", TranslationSettings.enableScreen, x, y);
        y = drawModeLine("Руководство HBM/NTM: ", TranslationSettings.enableManuals, x, y);

        // Restart hint shown briefly after disabling manuals; the close hint stays anchored
        y += 4;
        // The hint shows only while manuals are still off and the 5-second deadline hasn't passed.
        if (!TranslationSettings.enableManuals && System.currentTimeMillis() < manualsHintUntil) {
            this.field_146289_q.func_78276_b("После отключения руководств перезапустите игру,", x, y, 0xFFAA55);
            y += 10;
            this.field_146289_q.func_78276_b("чтобы переводы мануалов исчезли.", x, y, 0xFFAA55);
            y += 6;
        }
        this.field_146289_q.func_78276_b("Нажмите Закрыть или ESC, чтобы выйти", x, y0 + panelHeight - 30, 0xAAAAAA);

        // Bottom-right contact info
        String contactLabel = "Для обратной связи TG ";
        String handle = "@example_user";
        // The label and handle are measured together so the pair ends 10 pixels from the panel's
        // right edge. The handle is then drawn just past the label's own width, in a second
        // colour.
        int labelWidth = this.field_146289_q.func_78256_a(contactLabel + handle);
        int cx = x0 + panelWidth - 10 - labelWidth;
        int cy = y0 + panelHeight - 18;
        this.field_146289_q.func_78276_b(contactLabel, cx, cy, 0xAAAAAA);
        int handleX = cx + this.field_146289_q.func_78256_a(contactLabel);
        this.field_146289_q.func_78276_b(handle, handleX, cy, 0xAA66FF);

        // Called last, so the inherited drawing, including the buttons, lands on top of the panel.
        super.func_73863_a(mouseX, mouseY, partialTicks);
    }

    /**
     * Binds the texture and draws one quad stretched over width × height with UVs from 0 to 1, so
     * the whole image is used whatever its pixel size. The colour is reset to opaque white so
     * earlier GL colour state does not tint it.
     */
    private void drawFullTexture(ResourceLocation texture, int x, int y, int width, int height) {
        this.field_146297_k.func_110434_K().func_110577_a(texture);
        GL11.glColor4f(1f, 1f, 1f, 1f);
        Tessellator tess = Tessellator.field_78398_a;
        tess.func_78382_b();
        tess.func_78374_a(x, y + height, this.field_73735_i, 0.0, 1.0);
        tess.func_78374_a(x + width, y + height, this.field_73735_i, 1.0, 1.0);
        tess.func_78374_a(x + width, y, this.field_73735_i, 1.0, 0.0);
        tess.func_78374_a(x, y, this.field_73735_i, 0.0, 0.0);
        tess.func_78381_a();
    }

    @Override
    protected void func_73869_a(char typedChar, int keyCode) { // keyTyped
        // ESC closes the screen itself; every other key goes to the inherited handler.
        if (keyCode == Keyboard.KEY_ESCAPE) {
            this.field_146297_k.func_147108_a(null);
            return;
        }
        super.func_73869_a(typedChar, keyCode);
    }

    @Override
    public boolean func_73868_f() { // doesGuiPauseGame
        return false;
    }

    private String onOff(boolean b) {
        return b ? "ВКЛ." : "ВЫКЛ.";
    }

    /**
     * GUI and tooltips count as on only when both flags are true.
     */
    private boolean isGuiTooltipsEnabled() {
        return TranslationSettings.enableGui && TranslationSettings.enableTooltips;
    }

    /**
     * Returns the y for the next line, 12 pixels lower, so calls can be chained.
     */
    private int drawModeLine(String label, boolean enabled, int x, int y) {
        int color = enabled ? 0x55FF55 : 0xFF5555;
        this.field_146289_q.func_78276_b(label + onOff(enabled), x, y, color);
        return y + 12;
    }
}
