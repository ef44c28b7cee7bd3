package me.jalvirel.autotranslation.handler;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import me.jalvirel.autotranslation.config.TranslationSettings;
import me.jalvirel.autotranslation.util.TranslatorHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.item.ItemStack;
import net.minecraftforge.client.event.RenderGameOverlayEvent;

import org.lwjgl.opengl.GL11;

/**
 * Обработчик отображения переведённого названия предмета в хотбаре
 * Выводится над хотбаром, не препятствуя действиям игрока
 */
public class HotbarHandler {
    /**
     * Captured once when the class is initialised. Every method here reads the client through this
     * field.
     */
    private static final Minecraft mc = Minecraft.func_71410_x();
    private String lastItemName = "";
    private int displayTicks = 0;
    private static final int DISPLAY_DURATION = 50; // Длительность отображения (в вызовах рендера)
    private static final int FADE_DURATION = 10; // Плавное исчезновение в последние 10 вызовов

    @SubscribeEvent
    public void onRenderGameOverlay(RenderGameOverlayEvent.Post event) {
        // The Post event fires once per overlay element. Filtering on ALL draws the label once per
        // frame instead of once per element.
        if (event.type != RenderGameOverlayEvent.ElementType.ALL) {
            return;
        }

        if (!TranslationSettings.enableGui)
            return;

        // Не показываем без игрока и при открытом экране отладки
        if (mc.field_71439_g == null || mc.field_71474_y.field_74330_P) {
            return;
        }

        ItemStack heldItem = mc.field_71439_g.func_70694_bm();
        if (heldItem == null) {
            lastItemName = "";
            // Clearing the remembered name makes picking up the same item again count as a change,
            // which restarts the display.
            displayTicks = 0;
            return;
        }

        String itemName = heldItem.func_82833_r();
        if (itemName == null || itemName.isEmpty()) {
            return;
        }
        
        // Удаляем кодировки цветов для поиска в кэше (формат: §[0-9a-fk-or])
        String cleanItemName = itemName.replaceAll("\\u00A7[0-9a-fk-or]", "").trim();

        // Если предмет сменился — перезапускаем таймер отображения. Если тот же — уменьшаем таймер
        if (!cleanItemName.equals(lastItemName)) {
            lastItemName = cleanItemName;
            displayTicks = DISPLAY_DURATION;
        } else {
            // The counter drops once per rendered frame, not per game tick, so the time on screen
            // depends on frame rate.
            if (displayTicks > 0) displayTicks--;
        }

        if (displayTicks <= 0) return;

        String translatedName = TranslatorHelper.translateCached(cleanItemName);

        if (translatedName != null && !translatedName.equals(cleanItemName)) {
            // Расчёт прозрачности для постепенного исчезновения
            float alpha = 1.0f;
            if (displayTicks < FADE_DURATION) {
                // This is reached with displayTicks from 1 to 9, giving alpha 0.1 to 0.9. For
                // example, 5 gives 0.5.
                alpha = (float) displayTicks / FADE_DURATION;
            }

            renderTranslatedItemName(translatedName, alpha);
        } else {
            // Перевод не найден в кэше — запрашиваем асинхронный перевод, чтобы результат появился при следующем рендере
            TranslatorHelper.translate(cleanItemName, false, trans -> {
            });
        }
    }


    /**
     * Рендерим переведённое название предмета над хотбаром
     * Текст центрируется горизонтально и выводится на полупрозрачной подложке
     */
    private void renderTranslatedItemName(String translatedName, float alpha) {
        FontRenderer fontRenderer = mc.field_71466_p;
        
        // Получаем ширину и высоту экрана
        ScaledResolution scaledResolution = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d);
        int screenWidth = scaledResolution.func_78326_a();
        int screenHeight = scaledResolution.func_78328_b();
        
        // Центрируем текст горизонтально над хотбаром
        int textWidth = fontRenderer.func_78256_a(translatedName);
        int x = (screenWidth - textWidth) / 2;
        int y = screenHeight - 59;
        
        // Включаем режим смешивания для прозрачности
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        
        int padding = 2;
        
        // Рисуем полупрозрачную чёрную подложку для лучшей читаемости
        int bgAlpha = (int) (alpha * 0x80);
        int bgColor = (bgAlpha << 24);
        drawRect(x - padding, y - padding, x + textWidth + padding, y + fontRenderer.field_78288_b + padding, bgColor);
        
        // Рисуем текст
        int textAlpha = (int) (alpha * 0xFF);
        // Alpha 0.1 gives 25, so the colour is 0x19FFFFFF. Alpha 1.0 gives 0xFFFFFFFF.
        int textColor = (textAlpha << 24) | 0xFFFFFF; // Белый цвет
        fontRenderer.func_78261_a(translatedName, x, y, textColor);
        
        GL11.glDisable(GL11.GL_BLEND);
    }

    /**
     * Вспомогательный метод для рисования прямоугольника
     */
    private void drawRect(int left, int top, int right, int bottom, int color) {
        // Unpacks ARGB. For example, 0x80000000 gives alpha 128/255 ≈ 0.5 with black RGB.
        float alpha = (float)(color >> 24 & 255) / 255.0F;
        float red = (float)(color >> 16 & 255) / 255.0F;
        float green = (float)(color >> 8 & 255) / 255.0F;
        float blue = (float)(color & 255) / 255.0F;
        
        // Texturing is off so the quad is a flat colour. It is turned back on at the end because
        // text is drawn afterwards.
        GL11.glDisable(GL11.GL_TEXTURE_2D);
        GL11.glColor4f(red, green, blue, alpha);
        GL11.glBegin(GL11.GL_QUADS);
        GL11.glVertex2d(left, bottom);
        GL11.glVertex2d(right, bottom);
        GL11.glVertex2d(right, top);
        GL11.glVertex2d(left, top);
        GL11.glEnd();
        GL11.glEnable(GL11.GL_TEXTURE_2D);
    }
}
