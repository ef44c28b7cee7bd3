/*
 * Runs a text command whose first argument picks one of five subcommands: reload, save, clear,
 * debug and info. Each subcommand calls a static helper (ResourceManager, the shared
 * AutoTranslation.CONFIG or TranslatorHelper) and reports the result to the sender as §-coloured
 * text. Reload, save and clear catch any exception, show its message to the sender and log it with
 * the stack trace. With no arguments the command prints a version banner and the usage string, and
 * an unknown subcommand prints an error followed by the usage string. Tab completion offers the
 * five subcommand names, but only for the first argument.
 */
package me.jalvirel.autotranslation.command;

import java.util.ArrayList;
import java.util.List;

import me.jalvirel.autotranslation.AutoTranslation;
import me.jalvirel.autotranslation.resource.ResourceManager;
import me.jalvirel.autotranslation.util.TranslatorHelper;

import net.minecraft.command.CommandBase;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.ChatComponentText;

public class AutoTranslationCommand extends CommandBase {
    @Override
    public String func_71517_b() {
        return "autotranslation";
    }

    @Override
    public String func_71518_a(ICommandSender sender) {
        return "/autotranslation <reload|save|clear|debug>";
    }

    /**
     * Extra names that reach the same command; a new list is built on every call, so callers can't
     * change a shared one.
     */
    @Override
    public List<String> func_71514_a() {
        List<String> aliases = new ArrayList<>();
        aliases.add("at");
        aliases.add("autotrans");
        return aliases;
    }

    @Override
    public int func_82362_a() {
        return 0; // All players
    }

    @Override
    public void func_71515_b(ICommandSender sender, String[] args) {
        if (args.length == 0) {
            sender.func_145747_a(new ChatComponentText("§aAutoTranslation v1.0.0"));
            sender.func_145747_a(new ChatComponentText("§7Usage: " + func_71518_a(sender)));
            return;
        }

        // Lower-casing lets "Reload" or "RELOAD" reach the same case. Arguments after the first
        // are ignored by every branch.
        String subCommand = args[0].toLowerCase();

        switch (subCommand) {
            case "reload":
                handleReload(sender);
                break;
            case "save":
                handleSave(sender);
                break;
            case "clear":
                handleClear(sender);
                break;
            case "debug":
                handleDebug(sender);
                break;
            case "info":
                handleInfo(sender);
                break;
            default:
                sender.func_145747_a(new ChatComponentText("§cUnknown subcommand: " + subCommand));
                sender.func_145747_a(new ChatComponentText("§7Usage: " + func_71518_a(sender)));
                break;
        }
    }

    /**
     * The steps run in order: resources, then the config file, then TranslatorHelper.init, so init
     * runs after CONFIG holds the newly loaded values. An exception at any step skips the later
     * steps and the success message.
     */
    private void handleReload(ICommandSender sender) {
        try {
            ResourceManager.reload();
            AutoTranslation.CONFIG.load();
            TranslatorHelper.init();
            sender.func_145747_a(new ChatComponentText("§aAutoTranslation reloaded successfully!"));
        } catch (Exception e) {
            sender.func_145747_a(new ChatComponentText("§cError reloading: " + e.getMessage()));
            AutoTranslation.LOGGER.error("Error reloading", e);
        }
    }

    /**
     * Resources are saved before the config, so if ResourceManager.save throws, CONFIG.save is
     * never reached. A null exception message prints as "null".
     */
    private void handleSave(ICommandSender sender) {
        try {
            ResourceManager.save();
            AutoTranslation.CONFIG.save();
            sender.func_145747_a(new ChatComponentText("§aTranslations saved successfully!"));
        } catch (Exception e) {
            sender.func_145747_a(new ChatComponentText("§cError saving: " + e.getMessage()));
            AutoTranslation.LOGGER.error("Error saving", e);
        }
    }

    private void handleClear(ICommandSender sender) {
        try {
            TranslatorHelper.clearCache();
            sender.func_145747_a(new ChatComponentText("§aTranslation cache cleared!"));
        } catch (Exception e) {
            sender.func_145747_a(new ChatComponentText("§cError clearing cache: " + e.getMessage()));
            AutoTranslation.LOGGER.error("Error clearing cache", e);
        }
    }

    /**
     * Only the in-memory flag is flipped and nothing is written here. The new value reaches the
     * file only when CONFIG.save runs later, and a reload first replaces it with the file's value.
     */
    private void handleDebug(ICommandSender sender) {
        AutoTranslation.CONFIG.debug = !AutoTranslation.CONFIG.debug;
        sender.func_145747_a(new ChatComponentText("§aDebug mode: " + 
            (AutoTranslation.CONFIG.debug ? "§2ON" : "§cOFF")));
    }

    /**
     * Each line reads the current value live from CONFIG or AutoTranslation.getLanguage(); only
     * the version text is fixed.
     */
    private void handleInfo(ICommandSender sender) {
        sender.func_145747_a(new ChatComponentText("§6=== AutoTranslation Info ==="));
        sender.func_145747_a(new ChatComponentText("§7Version: §f1.0.0"));
        sender.func_145747_a(new ChatComponentText("§7Language: §f" + AutoTranslation.getLanguage()));
        sender.func_145747_a(new ChatComponentText("§7Translator: §f" + AutoTranslation.CONFIG.translator));
        sender.func_145747_a(new ChatComponentText("§7Debug: §f" + AutoTranslation.CONFIG.debug));
        sender.func_145747_a(new ChatComponentText("§7Append Original: §f" + AutoTranslation.CONFIG.appendOriginal));
    }

    /**
     * For exactly one argument, the five option names and args are passed to the inherited
     * func_71530_a helper. Any other argument count returns null.
     */
    @Override
    public List<String> func_71516_a(ICommandSender sender, String[] args) {
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            options.add("reload");
            options.add("save");
            options.add("clear");
            options.add("debug");
            options.add("info");
            return func_71530_a(args, options.toArray(new String[0]));
        }
        return null;
    }
}
