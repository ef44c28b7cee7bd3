package me.jalvirel.autotranslation.handler;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.lang.reflect.Field;

import me.jalvirel.autotranslation.AutoTranslation;
import me.jalvirel.autotranslation.config.TranslationSettings;
import me.jalvirel.autotranslation.util.QmawTranslator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.GuiScreenEvent;

import org.lwjgl.opengl.GL11;

/**
 * Обработчик перевода экранов (Screen Translator)
 * Заменяет FontRenderer в Minecraft на FontRendererTranslationProxy
 * для перехвата вызовов отрисовки текста
 */
public class ScreenTranslatorHandler {
    private static final Minecraft mc = Minecraft.func_71410_x();
    /**
     * Kept separate from TranslationSettings.enableScreen. isTranslationEnabled requires both to
     * be true, and syncWithSettings brings this flag in line with the setting.
     */
    private static boolean translationEnabled = false;
    private static FontRenderer originalFontRenderer = null;
    private static FontRendererTranslationProxy proxyFontRenderer = null;
    
    /**
     * Переключаем состояние Screen Translator
     * При включении устанавливаем FontRenderer Proxy
     * При выключении восстанавливаем оригинальный FontRenderer
     */
    public static void toggleTranslation() {
        // In both branches the setting is written to match the new local flag, and the config is
        // saved after either branch.
        translationEnabled = !translationEnabled;
        
        if (translationEnabled) {
            // Включаем screen translation в настройках
            TranslationSettings.enableScreen = true;

            // Устанавливаем FontRenderer Proxy для перехвата всех текстовых рендеров
            installFontRendererProxy();

            AutoTranslation.LOGGER.info("Screen translation ENABLED - FontRenderer proxy installed");
            // Runs only when enabling, before the rerun below. Disabling leaves QMAW pages alone.
            QmawTranslator.forceLangIfPossible(AutoTranslation.getLanguage());
            // Перезапускаем перевод страниц QMAW с текущим языком
            QmawTranslator.rerunAsync();
        } else {
            // Выключаем screen translation в настройках
            TranslationSettings.enableScreen = false;
            
            // Убираем FontRenderer Proxy
            uninstallFontRendererProxy();
            
            AutoTranslation.LOGGER.info("Screen translation DISABLED - FontRenderer proxy removed");
        }
        
        // Сохраняем состояние в config
        TranslationSettings.saveToConfig(AutoTranslation.CONFIG);
    }
    
    /**
     * Проверяем включен ли перевод
     */
    public static boolean isTranslationEnabled() {
        // Проверяем как внутреннее состояние, так и настройку
        return translationEnabled && TranslationSettings.enableScreen;
    }
    
    /**
     * Синхронизируем состояние translationEnabled с enableScreen при загрузке
     * Это необходимо потому что toggleTranslation() устанавливает локальное состояние,
     * но при загрузке из config нам нужно синхронизировать
     */
    public static void syncWithSettings() {
        // Если настройка включена но FontRenderer еще не установлен, устанавливаем его
        if (TranslationSettings.enableScreen && !translationEnabled) {
            translationEnabled = true;
            // Устанавливаем FontRenderer Proxy если включен
            installFontRendererProxy();
            AutoTranslation.LOGGER.info("Screen translation restored from config (enabled)");
        } else if (!TranslationSettings.enableScreen && translationEnabled) {
            translationEnabled = false;
            // Убираем FontRenderer Proxy если выключен
            uninstallFontRendererProxy();
            AutoTranslation.LOGGER.info("Screen translation restored from config (disabled)");
        }
    }
    
    /**
     * Устанавливаем FontRenderer Proxy в Minecraft
     * Заменяет mc.fontRenderer на FontRendererTranslationProxy
     * 
     * Если proxy был заменён другим объектом, устанавливает его заново
     */
    private static void installFontRendererProxy() {
        try {
            // Проверяем, не был ли proxy уже установлен (и не был ли переустановлен другим)
            if (proxyFontRenderer != null && mc.field_71466_p == proxyFontRenderer) {
                AutoTranslation.debug("FontRenderer proxy already installed");
                return; // Уже установлен и активен
            }
            
            // Сохраняем оригинальный FontRenderer (при первой установке или после потери proxy)
            if (originalFontRenderer == null || mc.field_71466_p != proxyFontRenderer) {
                if (proxyFontRenderer != null && mc.field_71466_p != proxyFontRenderer) {
                    AutoTranslation.LOGGER.warn("FontRenderer proxy was lost! Reinstalling...");
                }
                // Whatever renderer is in mc.field_71466_p at this point becomes the one restored
                // on uninstall. This includes a renderer placed there after the proxy was lost.
                originalFontRenderer = mc.field_71466_p;
                AutoTranslation.LOGGER.info("Original FontRenderer saved: {}", originalFontRenderer.getClass().getName());
                
                // Находим ResourceLocation шрифта для создания proxy
                // Используем рефлексию для поиска полей в FontRenderer
                ResourceLocation fontLocation = null;
                
                // Takes the first ResourceLocation-typed field with a non-null value.
                // getDeclaredFields has no specified order, so with several such fields the choice
                // is not fixed. Array fields have a different type and are skipped.
                Field[] allFields = FontRenderer.class.getDeclaredFields();
                for (Field field : allFields) {
                    if (field.getType() == ResourceLocation.class) {
                        field.setAccessible(true);
                        try {
                            Object value = field.get(originalFontRenderer);
                            if (value instanceof ResourceLocation) {
                                fontLocation = (ResourceLocation) value;
                                AutoTranslation.LOGGER.info("Found FontRenderer ResourceLocation field: {} = {}", 
                                    field.getName(), fontLocation);
                                break;
                            }
                        } catch (Exception e) {
                            // Пропускаем поля, к которым нет доступа
                        }
                    }
                }
                
                // Если не нашли, используем стандартный ресурс
                if (fontLocation == null) {
                    fontLocation = new ResourceLocation("textures/font/ascii.png");
                    AutoTranslation.LOGGER.warn("FontRenderer ResourceLocation field not found, using default: {}", fontLocation);
                }
                
                // Создаём proxy FontRenderer
                proxyFontRenderer = new FontRendererTranslationProxy(
                    mc.field_71474_y,
                    fontLocation,
                    mc.field_71446_o,
                    originalFontRenderer.func_82883_a(),
                    originalFontRenderer
                );
                
                // Находим поле fontRenderer в Minecraft через рефлексию
                Field fontRendererField = null;
                // Ищем первое непустое поле типа FontRenderer в Minecraft
                Field[] minecraftFields = Minecraft.class.getDeclaredFields();
                // The field is found by type rather than by name, so the lookup does not depend on
                // which field names the runtime uses.
                for (Field field : minecraftFields) {
                    if (field.getType() == FontRenderer.class) {
                        field.setAccessible(true);
                        try {
                            Object value = field.get(mc);
                            // FontRenderer fields holding null are skipped. If several are set,
                            // the first one returned by reflection wins.
                            if (value instanceof FontRenderer) {
                                fontRendererField = field;
                                AutoTranslation.LOGGER.info("Found Minecraft FontRenderer field: {}", field.getName());
                                break;
                            }
                        } catch (Exception e) {
                            // Продолжаем поиск
                        }
                    }
                }
                
                if (fontRendererField == null) {
                    // Thrown into the catch below, which only logs it.
                    throw new RuntimeException("Could not find FontRenderer field in Minecraft class!");
                }
                
                // Устанавливаем proxy
                fontRendererField.set(mc, proxyFontRenderer);
                
                AutoTranslation.LOGGER.info("FontRenderer proxy successfully installed! (mc.fontRenderer == proxy: {}, proxy class: {})", 
                    mc.field_71466_p == proxyFontRenderer, proxyFontRenderer.getClass().getName());
            }
            
        } catch (Exception e) {
            AutoTranslation.LOGGER.error("Failed to install FontRenderer proxy", e);
        }
    }
    
    /**
     * Убираем FontRenderer Proxy и восстанавливаем оригинальный FontRenderer
     * 
     * Перед удалением proxy сохраняет накопленные переводы
     */
    private static void uninstallFontRendererProxy() {
        try {
            // Does nothing when no original renderer was ever saved.
            if (originalFontRenderer != null) {
                // Находим поле fontRenderer в Minecraft через рефлексию
                Field fontRendererField = null;
                Field[] minecraftFields = Minecraft.class.getDeclaredFields();
                for (Field field : minecraftFields) {
                    if (field.getType() == FontRenderer.class) {
                        field.setAccessible(true);
                        fontRendererField = field;
                        AutoTranslation.LOGGER.debug("Found Minecraft FontRenderer field: {}", field.getName());
                        break;
                    }
                }
                
                if (fontRendererField == null) {
                    throw new RuntimeException("Could not find FontRenderer field in Minecraft class!");
                }
                
                // Обрабатываем pending переводы ПЕРЕД удалением proxy
                if (proxyFontRenderer != null) {
                    // Order matters. The size is read first because clearPendingTranslations
                    // empties the pool, and saving comes before clearing so pending entries are
                    // written out.
                    AutoTranslation.LOGGER.info("Saving pending translations before uninstalling proxy...");
                    // Получаем размер пула ДО сохранения
                    int pendingSize = FontRendererTranslationProxy.getPendingTranslationsSize();
                    // Сохраняем pending переводы
                    FontRendererTranslationProxy.savePendingTranslations();
                    // Очищаем pending переводы
                    FontRendererTranslationProxy.clearPendingTranslations();
                    
                    if (pendingSize > 0) {
                        AutoTranslation.LOGGER.info("Pending translations processed: {} entries", pendingSize);
                    }
                }
                
                // Восстанавливаем оригинальный FontRenderer
                fontRendererField.set(mc, originalFontRenderer);

                // Очищаем кэш переведённых строк
                GuiHandler.clearTranslatedStrings();

                // Both are nulled so the next install captures a fresh original, and
                // renderIndicator falls back to mc.field_71466_p.
                proxyFontRenderer = null;
                originalFontRenderer = null;
                
                AutoTranslation.LOGGER.info("FontRenderer proxy successfully removed!");
            }
            
        } catch (Exception e) {
            AutoTranslation.LOGGER.error("Failed to uninstall FontRenderer proxy", e);
        }
    }
    
    /**
     * Event handler вызывается когда GUI инициализирован
     * Проверяет наличие proxy и обновляет перевод страниц QMAW
     */
    @SubscribeEvent
    public void onGuiInit(GuiScreenEvent.InitGuiEvent.Post event) {
        if (translationEnabled) {
            // Переустанавливаем proxy, если он был заменён
            if (proxyFontRenderer == null || mc.field_71466_p != proxyFontRenderer) {
                AutoTranslation.debug("Reinstalling FontRenderer proxy on GUI init (screen: {})", 
                    event.gui != null ? event.gui.getClass().getSimpleName() : "null");
                installFontRendererProxy();
            }

            // Для экрана QMAW принудительно выставляем язык и перезапускаем перевод страниц
            GuiScreen gui = event.gui;
            // Matching by class name needs no compile-time dependency on that class. Any class
            // whose name contains this string matches.
            if (gui != null && gui.getClass().getName().contains("com.hbm.qmaw.GuiQMAW")) {
                QmawTranslator.forceLangIfPossible(AutoTranslation.getLanguage());
                QmawTranslator.rerunAsync();
            }
        }
    }
    
    /**
     * Event handler вызывается когда GUI рисуется
     */
    @SubscribeEvent
    public void onGuiDrawPost(GuiScreenEvent.DrawScreenEvent.Post event) {
        // Рендерим индикатор перевода
        renderIndicator();
    }
    
    /**
     * Рендерим индикатор перевода в правом верхнем углу
     * Только если translation включен
     */
    private void renderIndicator() {
        // The draw event is not filtered by screen type, so the indicator appears over every open
        // screen while translation is on.
        if (!translationEnabled) return;
        
        ScaledResolution scaledResolution = new ScaledResolution(mc, mc.field_71443_c, mc.field_71440_d);
        int screenWidth = scaledResolution.func_78326_a();
        
        // The original renderer is preferred so the indicator text does not pass through the
        // translation proxy.
        FontRenderer fr = originalFontRenderer != null ? originalFontRenderer : mc.field_71466_p;
        String text = "[RU]";
        int textWidth = fr.func_78256_a(text);
        // For example, a scaled width of 320 and a text width of 24 give x = 292.
        int x = screenWidth - textWidth - 4; // 4px отступ от правого края
        int y = 4; // 4px отступ от верха
        
        // Рисуем черный фон для лучшей видимости
        GL11.glPushMatrix();
        GL11.glEnable(GL11.GL_BLEND);
        GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        final int bgColor = 0x80000000; // Черный с прозрачностью
        drawRect(x - 2, y - 2, x + textWidth + 2, y + fr.field_78288_b + 2, bgColor);
        GL11.glDisable(GL11.GL_BLEND);
        GL11.glPopMatrix();
        
        // Рисуем цветной текст [RU] символ за символом
        int drawX = x;
        // Each character is drawn separately so it gets its own colour. The returned value is the
        // x where the next character starts.
        drawX = drawColoredChar(fr, "[", drawX, y, 0xFFFFFF); // Белый
        drawX = drawColoredChar(fr, "R", drawX, y, 0xFF5555); // Красный
        drawX = drawColoredChar(fr, "U", drawX, y, 0x55AAFF); // Синий
        drawColoredChar(fr, "]", drawX, y, 0xFFFFFF); // Белый
    }

    /**
     * Вспомогательный метод для рисования цветного текста посимвольно
     */
    private int drawColoredChar(FontRenderer fr, String ch, int x, int y, int color) {
        fr.func_78261_a(ch, x, y, color);
        return x + fr.func_78256_a(ch);
    }

    /**
     * Вспомогательный метод для рисования прямоугольника
     */
    private void drawRect(int left, int top, int right, int bottom, int color) {
        float alpha = (float)(color >> 24 & 255) / 255.0F;
        float red = (float)(color >> 16 & 255) / 255.0F;
        float green = (float)(color >> 8 & 255) / 255.0F;
        float blue = (float)(color & 255) / 255.0F;
        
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
