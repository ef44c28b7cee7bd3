package me.jalvirel.autotranslation.handler;

import cpw.mods.fml.common.eventhandler.SubscribeEvent;

import java.util.ArrayList;
import java.util.List;

import me.jalvirel.autotranslation.AutoTranslation;
import me.jalvirel.autotranslation.config.TranslationSettings;
import me.jalvirel.autotranslation.util.TranslatorHelper;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;

/**
 * Обработчик переводов всплывающих подсказок (tooltip)
 * Перехватывает ItemTooltipEvent и переводит каждую строку tooltip
 * 
 * АВТОПЕРЕНОС: Если переведённая строка длиннее 200 пикселей,
 * текст разбивается на несколько строк для лучшей читаемости
 */
public class TooltipHandler {
    // Максимальная ширина tooltip в пикселях
    private static final int MAX_TOOLTIP_WIDTH = 200;
    
    @SubscribeEvent
    public void onTooltip(ItemTooltipEvent event) {
        if (!TranslationSettings.enableTooltips) return;

        // The event's list is edited in place, so replaced and inserted lines are what the tooltip
        // shows.
        List<String> tooltip = event.toolTip;
        if (tooltip == null || tooltip.isEmpty()) return;

        FontRenderer fontRenderer = Minecraft.func_71410_x().field_71466_p;

        // tooltip.size() is read on every pass, so lines inserted by wrapping are also visited by
        // later iterations.
        for (int i = 0; i < tooltip.size(); i++) {
            String line = tooltip.get(i);
            // Удаляем кодировки цветов для проверки (формат: §[0-9a-fk-or])
            if (line == null || line.isEmpty()) continue;
            String cleanLine = line.replaceAll("\\u00A7[0-9a-fk-or]", "");
            
            // Пропускаем очень короткие строки (меньше 2 символов)
            String cleanKey = cleanLine.trim();
            // Lines shorter than 2 characters after trimming are left as they are and never
            // requested.
            if (cleanKey.length() < 2) continue;

            // Пробуем получить перевод из кэша
            String translated = TranslatorHelper.translateCached(cleanKey);
            if (translated != null && !translated.equals(cleanLine)) {
                // Сохраняем оригинальное форматирование (цвета)
                String formattedTranslation = TranslatorHelper.reapplyFormatting(line, translated);

                // Вычисляем ширину один раз
                int translatedWidth = fontRenderer.func_78256_a(formattedTranslation);
                
                // Если текст уже помещается, просто заменяем
                if (translatedWidth <= MAX_TOOLTIP_WIDTH) {
                    tooltip.set(i, formattedTranslation);
                } else {
                    // Разбиваем текст на несколько строк (Word Wrap)
                    List<String> wrappedLines = wrapText(fontRenderer, formattedTranslation, MAX_TOOLTIP_WIDTH);
                    
                    if (wrappedLines != null && !wrappedLines.isEmpty()) {
                        // Переносим форматирование между строками
                        propagateFormatting(wrappedLines);
                        
                        // Первая строка заменяет оригинальную
                        tooltip.set(i, wrappedLines.get(0));
                        
                        // Остальные строки вставляем после текущей позиции
                        for (int j = 1; j < wrappedLines.size(); j++) {
                            // Inserting at i + j keeps the wrapped lines in order directly after
                            // line i.
                            tooltip.add(i + j, wrappedLines.get(j));
                        }
                        
                        AutoTranslation.debug("Tooltip wrapped: {} -> {} lines (width: {} > {})", 
                            cleanLine, wrappedLines.size(), translatedWidth, MAX_TOOLTIP_WIDTH);
                    } else {
                        // Если разбиение не сработало, просто заменяем строку
                        tooltip.set(i, formattedTranslation);
                    }
                }
                
                AutoTranslation.debug("Tooltip translated: {} -> {}", cleanLine, translated);
            } else {
                // Перевод не найден в кэше — запрашиваем асинхронно
                TranslatorHelper.translate(cleanKey, false, trans -> {
                    // Рендер tooltip использует кэш, поэтому здесь просто логируем результат
                    AutoTranslation.debug("Tooltip translated (async): {} -> {}", cleanLine, trans);
                });
            }
        }
    }
    
    /**
     * Разбиваем текст на несколько строк, если он превышает заданную ширину
     */
    private List<String> wrapText(FontRenderer fontRenderer, String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        
        if (text == null || text.isEmpty()) {
            return lines;
        }
        
        String remaining = text;
        
        // Each pass moves at least one character out of remaining or breaks, so the loop always
        // ends.
        while (remaining != null && !remaining.isEmpty()) {
            // Обрезаем оставшийся текст по ширине
            String line = fontRenderer.func_78269_a(remaining, maxWidth);
            
            // Если ничего не поместилось - берём один символ и завершаем
            if (line == null || line.isEmpty()) {
                if (!remaining.isEmpty()) {
                    line = remaining.substring(0, Math.min(1, remaining.length()));
                    lines.add(line);
                    remaining = remaining.substring(line.length());
                }
                break;
            }
            
            // Если поместился весь оставшийся текст - добавляем его и завершаем
            if (line.length() >= remaining.length()) {
                lines.add(line);
                break;
            }
            
            // Ищем место разрыва - последний пробел в текущей строке
            int lastSpace = line.lastIndexOf(' ');
            // The space must be neither the first nor the last character of the cut. For example,
            // a cut of "abc def" from "abc defgh ij" adds "abc" and leaves "defgh ij".
            if (lastSpace > 0 && lastSpace < line.length() - 1) {
                // Разбиваем по последнему пробелу
                String beforeSpace = line.substring(0, lastSpace);
                String afterSpace = line.substring(lastSpace + 1);
                
                // Убеждаемся, что первая часть не пуста
                if (!beforeSpace.isEmpty()) {
                    lines.add(beforeSpace);
                    remaining = afterSpace + remaining.substring(line.length());
                } else {
                    // Если часть перед пробелом пуста - просто добавляем всю строку
                    lines.add(line);
                    remaining = remaining.substring(line.length());
                }
            } else {
                // Нет пробелов или неудобное место - добавляем как есть
                lines.add(line);
                remaining = remaining.substring(line.length());
            }
            
            // Убираем пробелы по краям оставшейся строки
            remaining = remaining.trim();
        }
        
        // Если ничего не получилось, возвращаем оригинальный текст
        if (lines.isEmpty()) {
            lines.add(text);
        }
        
        return lines;
    }
    
    /**
     * Переносим форматирование между строками
     * Последний код форматирования (§ и следующий символ) строки добавляется
     * в начало следующей строки, если она не начинается с кода
     */
    private void propagateFormatting(List<String> lines) {
        if (lines == null || lines.size() < 2) {
            return;
        }
        
        // Carried across iterations, so a code found in an earlier line keeps applying to later
        // lines that have none of their own.
        String currentColor = null;
        
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            
            // Ищем последний код форматирования в строке
            for (int j = 0; j < line.length() - 1; j++) {
                if (line.charAt(j) == '§') {
                    currentColor = line.substring(j, Math.min(j + 2, line.length()));
                }
            }
            
            // Если есть текущий код и это не последняя строка
            if (currentColor != null && i + 1 < lines.size()) {
                String nextLine = lines.get(i + 1);
                
                // Если следующая строка не начинается с кода, добавляем текущий
                if (!nextLine.startsWith("§") || nextLine.length() <= 1) {
                    lines.set(i + 1, currentColor + nextLine);
                }
            }
        }
    }
}
