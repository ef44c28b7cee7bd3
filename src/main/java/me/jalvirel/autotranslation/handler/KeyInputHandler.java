package me.jalvirel.autotranslation.handler;

import cpw.mods.fml.client.registry.ClientRegistry;
import cpw.mods.fml.common.eventhandler.SubscribeEvent;
import cpw.mods.fml.common.gameevent.InputEvent;
import cpw.mods.fml.common.gameevent.TickEvent;

import me.jalvirel.autotranslation.AutoTranslation;
import me.jalvirel.autotranslation.gui.GuiTranslationStatus;

import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;

import org.lwjgl.input.Keyboard;

/**
 * Обработчик ввода с клавиатуры для AutoTranslation
 */
public class KeyInputHandler {
    
    // Клавиша для переключения Screen Translator (F7 по умолчанию)
    public static final KeyBinding TOGGLE_SCREEN_TRANSLATOR_KEY = new KeyBinding(
            "key.autotranslation.toggleScreenTranslator",
            Keyboard.KEY_F7,
            "key.categories.autotranslation"
    );
    
    // Клавиша для открытия главного меню (F6 по умолчанию)
    public static final KeyBinding STATUS_SCREEN_KEY = new KeyBinding(
            "key.autotranslation.translationMenu",
            Keyboard.KEY_F6,
            "key.categories.autotranslation"
    );
    
    // Состояние отслеживания нажатия F7 в GUI
    private static boolean f7KeyPressedLastTick = false;
    
    /**
     * Регистрируем клавиши
     */
    public static void registerKeyBindings() {
        ClientRegistry.registerKeyBinding(TOGGLE_SCREEN_TRANSLATOR_KEY);
        ClientRegistry.registerKeyBinding(STATUS_SCREEN_KEY);
        
        AutoTranslation.LOGGER.info("Key bindings registered");
    }
    
    /**
     * Обрабатываем нажатие клавиш
     */
    @SubscribeEvent
    public void onKeyInput(InputEvent.KeyInputEvent event) {
        if (STATUS_SCREEN_KEY.func_151468_f()) {
            onStatusScreenPressed();
        }

        if (TOGGLE_SCREEN_TRANSLATOR_KEY.func_151468_f()) {
            ScreenTranslatorHandler.toggleTranslation();
        }
    }
    
    /**
     * Проверяем нажатие F7 в GUI через Keyboard.isKeyDown()
     */
    @SubscribeEvent
    public void onClientTick(TickEvent.ClientTickEvent event) {
        // The client tick fires in both START and END phases. Checking END only keeps this to one
        // check per tick.
        if (event.phase == TickEvent.Phase.END) {
            Minecraft mc = Minecraft.func_71410_x();
            
            // Проверяем только когда открыт GUI (включая чат)
            if (mc.field_71462_r != null) {
                // Проверяем состояние F7 напрямую через Keyboard.isKeyDown()
                // The bound key is read, F7 by default; a mouse button has a negative code that
                // Keyboard cannot read.
                int toggleKey = TOGGLE_SCREEN_TRANSLATOR_KEY.func_151463_i();
                boolean f7Pressed = toggleKey > 0 && Keyboard.isKeyDown(toggleKey);
                
                // Детектируем переход от не нажатого к нажатому
                if (f7Pressed && !f7KeyPressedLastTick) {
                    AutoTranslation.LOGGER.info("F7 pressed in GUI: {}", mc.field_71462_r.getClass().getSimpleName());
                    ScreenTranslatorHandler.toggleTranslation();
                }
                
                // Обновляем состояние для следующего tick'а
                f7KeyPressedLastTick = f7Pressed;
            } else {
                // Сбрасываем состояние когда GUI закрыт
                f7KeyPressedLastTick = false;
            }
        }
    }
    
    /**
     * Открываем главный screen с информацией о статусе перевода
     */
    private void onStatusScreenPressed() {
        Minecraft mc = Minecraft.func_71410_x();
        // Replaces whatever screen is currently open.
        mc.func_147108_a(new GuiTranslationStatus());
    }
}
