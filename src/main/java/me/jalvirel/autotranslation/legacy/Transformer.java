package me.jalvirel.autotranslation.legacy;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.launchwrapper.IClassTransformer;
import net.minecraftforge.fml.relauncher.FMLLaunchHandler;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.ACC_ABSTRACT;
import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.ARETURN;
import static org.objectweb.asm.Opcodes.ASTORE;
import static org.objectweb.asm.Opcodes.INVOKESTATIC;
import static org.objectweb.asm.Opcodes.SWAP;

/**
 * ASM-patches String-based text and translation lookups on the client so
 * they go through {@code Hooks}.  Targets:
 *
 * <ul>
 *   <li>{@code net.minecraft.client.resources.Locale} and
 *       {@code net.minecraft.util.text.translation.LanguageMap} — every
 *       non-static String-in/String-out method</li>
 *   <li>{@code net.minecraft.client.gui.FontRenderer} — text render, width
 *       and wrap methods</li>
 *   <li>{@code vazkii.patchouli.client.book.BookEntry} /
 *       {@code BookCategory} — {@code getName()}</li>
 *   <li>{@code vazkii.patchouli.client.book.gui.BookTextRenderer} — the
 *       text constructor argument</li>
 *   <li>{@code vazkii.patchouli.client.book.gui.GuiBook#drawCenteredStringNoShadow}</li>
 *   <li>{@code betterquesting.api2.utils.QuestTranslation#translate}</li>
 *   <li>{@code com.feed_the_beast.ftbquests.client.FTBQuestsClient#addI18nAndColors}</li>
 * </ul>
 *
 * <p>Every patch runs in isolation: if a target class does not contain the
 * expected method, that single integration is skipped and the class is left
 * unchanged.
 */
public class Transformer implements IClassTransformer {

    private static final Logger LOGGER =
            LogManager.getLogger("AutoTranslation/ASM");
    /**
     * Internal name with slashes, as ASM method-call instructions expect.
     */
    private static final String HOOKS =
            "me/jalvirel/autotranslation/legacy/Hooks";
    /**
     * Shared by every single-argument hook: one String in, one String out.
     */
    private static final String STRING_TO_STRING = "(Ljava/lang/String;)Ljava/lang/String;";

    /** Integrations found present and patched during this session. */
    static final Set<String> PATCHED =
            Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Null until the first transform call; the side is then looked up once and kept.
     */
    private static Boolean client;

    @Override
    public byte[] transform(String name, String transformedName, byte[] bytes) {
        // Null bytes are passed on as null; there is nothing to patch.
        if (bytes == null) {
            return null;
        }
        // On any side but the client every class passes through unchanged.
        if (!isClient()) {
            return bytes;
        }
        try {
            // QuestTranslation#translate(String, Object...): the text argument
            // goes through the hook; the format arguments stay untouched.
            if ("betterquesting.api2.utils.QuestTranslation"
                    .equals(transformedName)) {
                // Slot 0 is the text because the method is static.
                return patchHead(bytes, transformedName, "translate",
                        "(Ljava/lang/String;[Ljava/lang/Object;)"
                                + "Ljava/lang/String;", 0, "betterQuesting");
            }

            // FTBQuestsClient#addI18nAndColors(String): the input text goes
            // through the hook
            if ("com.feed_the_beast.ftbquests.client.FTBQuestsClient"
                    .equals(transformedName)) {
                return patchHead(bytes, transformedName, "addI18nAndColors",
                        STRING_TO_STRING, 0, "ftbQuests");
            }

            // net.minecraft.client.gui.FontRenderer: the String parameter of
            // the text methods is translated at method entry
            if ("net.minecraft.client.gui.FontRenderer".equals(transformedName)) {
                return patchFont(bytes, transformedName);
            }
            // vazkii.patchouli.client.book.gui.BookTextRenderer#<init>:
            // local slot 2 is the text String
            if ("vazkii.patchouli.client.book.gui.BookTextRenderer"
                    .equals(transformedName)) {
                // Slot 0 is this, slot 1 the GuiBook, slot 2 the String.
                return patchHead(bytes, transformedName, "<init>",
                        "(Lvazkii/patchouli/client/book/gui/GuiBook;"
                                + "Ljava/lang/String;IIIII)V",
                        2, "patchouliText");
            }
            // vazkii.patchouli.client.book.BookEntry / BookCategory
            // #getName()Ljava/lang/String;: the returned title goes through
            // the hook
            if ("vazkii.patchouli.client.book.BookEntry".equals(transformedName)
                    || "vazkii.patchouli.client.book.BookCategory".equals(transformedName)) {
                return patchReturn(bytes, transformedName, "getName",
                        "()Ljava/lang/String;", "patchouliName");
            }
            // language lookups — every non-static String-in/String-out method
            // of the two lookup classes, regardless of its name
            if ("net.minecraft.client.resources.Locale".equals(transformedName)
                    || "net.minecraft.util.text.translation.LanguageMap"
                    .equals(transformedName)) {
                // The key is read from slot 1 at each return, so it is handed to the hook together
                // with the looked-up value.
                return patchKeyedReturn(bytes, transformedName, STRING_TO_STRING, "langValue");
            }
            // GuiBook#drawCenteredStringNoShadow: the label text goes through
            // the hook
            if (!"vazkii.patchouli.client.book.gui.GuiBook".equals(transformedName)) {
                // Every class not matched above is returned unchanged.
                return bytes;
            }
            // Slot 1 holds the String only for an instance method, where slot 0 is this.
            return patchHead(bytes, transformedName,
                    "drawCenteredStringNoShadow", "(Ljava/lang/String;III)V", 1,
                    "patchouliLabel");
        } catch (Throwable t) {
            // Any failure while patching leaves that class as it was loaded, so the game still
            // starts.
            LOGGER.error("Could not patch {}; it is left unchanged", transformedName, t);
            return bytes;
        }
    }

    private static boolean isClient() {
        if (client == null) {
            try {
                client = FMLLaunchHandler.side().isClient();
            } catch (Throwable t) {
                // Assumes the client when the side cannot be found out.
                client = Boolean.TRUE;
            }
        }
        return client;
    }

    /**
     * Rewrites the String value of {@code slot} through the given hook at the
     * method head:  {@code slot = Hooks.xxx(slot)}.
     */
    private static byte[] patchHead(byte[] bytes, String cls, String method,
                                    String desc, int slot, String hook) {
        ClassNode node = read(bytes);
        for (MethodNode m : node.methods) {
            // Name and descriptor must both match exactly; overloads are left alone.
            if (!m.name.equals(method) || !m.desc.equals(desc)) {
                continue;
            }
            InsnList code = new InsnList();
            code.add(new VarInsnNode(ALOAD, slot));
            code.add(new MethodInsnNode(INVOKESTATIC, HOOKS, hook, STRING_TO_STRING, false));
            code.add(new VarInsnNode(ASTORE, slot));
            // Inserted at the very head, even before a constructor's super call; that is valid
            // because only an argument slot is touched, never this.
            m.instructions.insert(code);
            LOGGER.info("Patched {}.{}{}", cls, method, desc);
            PATCHED.add(cls + "." + method);
            // Only the first matching method is patched.
            return write(node);
        }
        LOGGER.warn("{}.{}{} not found; the integration is inactive for this version",
                cls, method, desc);
        // The original bytes come back, so a missing method costs only this integration.
        return bytes;
    }

    /** Rewrites the String return value of the given method through the given hook. */
    private static byte[] patchReturn(byte[] bytes, String cls, String method,
                                      String desc, String hook) {
        ClassNode node = read(bytes);
        for (MethodNode m : node.methods) {
            if (!m.name.equals(method) || !m.desc.equals(desc)) {
                continue;
            }
            for (AbstractInsnNode insn = m.instructions.getFirst();
                 insn != null; insn = insn.getNext()) {
                if (insn.getOpcode() == ARETURN) {
                    // Placed before every ARETURN, so each return path passes through the hook.
                    m.instructions.insertBefore(insn, new MethodInsnNode(
                            INVOKESTATIC, HOOKS, hook, STRING_TO_STRING, false));
                }
            }
            LOGGER.info("Patched {}.{}{}", cls, method, desc);
            PATCHED.add(cls + "." + method);
            return write(node);
        }
        LOGGER.warn("{}.{}{} not found; the integration is inactive for this version",
                cls, method, desc);
        return bytes;
    }

    /**
     * Rewrites the return value of every non-static method with the given
     * descriptor through the keyed hook {@code hook(key, value)}:
     * {@code ALOAD 1; SWAP; invoke hook} placed before each return.
     */
    private static byte[] patchKeyedReturn(byte[] bytes, String cls,
                                           String desc, String hook) {
        ClassNode node = read(bytes);
        int patched = 0;
        for (MethodNode m : node.methods) {
            // Static methods are skipped because slot 1 is not the key there; abstract ones have
            // no code; constructors and static initialisers are skipped by the '<' prefix.
            if (!m.desc.equals(desc) || (m.access & ACC_STATIC) != 0
                    || (m.access & ACC_ABSTRACT) != 0
                    || m.name.startsWith("<")) {
                continue;
            }
            // The key is pushed above the returned value, one slot more than the method had.
            m.maxStack++;
            for (AbstractInsnNode insn = m.instructions.getFirst();
                 insn != null; insn = insn.getNext()) {
                if (insn.getOpcode() != ARETURN) {
                    continue;
                }
                // Relies on slot 1 still holding the key parameter at each return.
                InsnList code = new InsnList();
                code.add(new VarInsnNode(ALOAD, 1));   // own key
                code.add(new InsnNode(SWAP));          // (key, value)
                code.add(new MethodInsnNode(INVOKESTATIC, HOOKS, hook,
                        "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
                        false));
                m.instructions.insertBefore(insn, code);
            }
            // Counts methods, not return sites.
            patched++;
        }
        if (patched == 0) {
            LOGGER.warn("{}: no method with descriptor {} found; the integration "
                    + "is inactive for this version", cls, desc);
            return bytes;
        }
        LOGGER.info("Patched {} language lookup method(s) of {}", patched, cls);
        // Stored as "cls: n", which the smoke test matches by prefix.
        PATCHED.add(cls + ": " + patched);
        return write(node);
    }

    /**
     * Translates the leading {@code String} parameter of the non-static text
     * methods of the vanilla {@code FontRenderer} at method entry, so hard-coded
     * text of any mod is caught here.
     */
    private static byte[] patchFont(byte[] bytes, String cls) {
        ClassNode node = read(bytes);
        // any method (any name) with one of these exact String-led
        // descriptors is patched
        String[] descriptors = {
                "(Ljava/lang/String;FFIZ)I", "(Ljava/lang/String;)I",
                "(Ljava/lang/String;I)Ljava/util/List;",
                "(Ljava/lang/String;I)Ljava/lang/String;"};
        // Matched to descriptors by index: the first two measure or draw text, the last two wrap
        // it.
        String[] hooks = {"fontText", "fontText", "fontWrapText",
                "fontWrapText"};
        int patched = 0;
        for (MethodNode m : node.methods) {
            if ((m.access & ACC_STATIC) != 0 || (m.access & ACC_ABSTRACT) != 0
                    || m.name.startsWith("<")) {
                continue;
            }
            for (int i = 0; i < descriptors.length; i++) {
                if (!m.desc.equals(descriptors[i])) {
                    continue;
                }
                InsnList code = new InsnList();
                // Slot 1 is the leading String parameter, since static methods are excluded.
                code.add(new VarInsnNode(ALOAD, 1));
                code.add(new MethodInsnNode(INVOKESTATIC, HOOKS, hooks[i],
                        STRING_TO_STRING, false));
                code.add(new VarInsnNode(ASTORE, 1));
                // A method matches at most one descriptor, so it gets one head insertion.
                m.instructions.insert(code);
                patched++;
            }
        }
        if (patched == 0) {
            LOGGER.warn("{}: no text method found; hard-coded text is not "
                    + "translated for this version", cls);
            return bytes;
        }
        LOGGER.info("Patched {} text method(s) of {}", patched, cls);
        PATCHED.add(cls + ": " + patched);
        return write(node);
    }

    private static ClassNode read(byte[] bytes) {
        ClassNode node = new ClassNode();
        // Flags 0 keep the frames and debug info as read.
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    private static byte[] write(ClassNode node) {
        // Nothing is recomputed on write, so inserted code must add no branches and keep each
        // slot's type, leaving the existing frames valid.
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }
}
