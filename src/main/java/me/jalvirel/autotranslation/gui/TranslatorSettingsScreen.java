/*
 * Shows a tabbed settings screen for the translator and copies the live config into plain fields,
 * so toggles and provider values change nothing until applyToConfig writes them back. Glossary and
 * correction edits work differently: they go straight to the runtime stores and are saved at once,
 * whether the screen ends with Done or Cancel. A connection test first snapshots the config and
 * key in beforeTest and keyBeforeTest, then applies the form without saving and calls the provider
 * on a daemon thread. That thread reports back through the volatile testResult, which the render
 * thread reads each frame. Done applies and saves the form, while Cancel restores the snapshot if
 * a test ran.
 */
package me.jalvirel.autotranslation.gui;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import me.jalvirel.autotranslation.AutoTranslation;
import me.jalvirel.autotranslation.config.Config;
import me.jalvirel.autotranslation.core.cache.CorrectionStore;
import me.jalvirel.autotranslation.core.lang.LanguageProfile;
import me.jalvirel.autotranslation.core.mask.MaskProfile;
import me.jalvirel.autotranslation.core.provider.ProviderException;
import me.jalvirel.autotranslation.core.provider.ProviderPreset;
import me.jalvirel.autotranslation.core.provider.ProviderRequest;
import me.jalvirel.autotranslation.core.provider.ProviderSelection;
import me.jalvirel.autotranslation.core.provider.TranslationContext;
import me.jalvirel.autotranslation.core.service.Types;
import me.jalvirel.autotranslation.core.util.Redactor;
import me.jalvirel.autotranslation.core.util.Secret;
import me.jalvirel.autotranslation.tr.TranslationRuntime;
import me.shedaniel.autoconfig.AutoConfig;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.ObjectSelectionList;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class TranslatorSettingsScreen extends Screen {

    /**
     * Width of the centred column that every widget is sized from; for example, a screen 480 wide
     * gives left = (480 - 340) / 2 = 70.
     */
    private static final int CONTENT_WIDTH = 340;

    private final Screen parent;
    /**
     * Picks which tab's widgets m_7856_ builds; it starts on GENERAL and is kept as a field, so
     * the current tab survives each new layout.
     */
    private Tab tab = Tab.GENERAL;

    /**
     * The live config section; besides the constructor, only applyToConfig touches it.
     */
    private final Config.Turkish settings = AutoTranslation.CONFIG.turkish;

    /**
     * These eight flags mirror the config booleans and change only through the toggles on the
     * general tab.
     */
    private boolean enabled;
    private boolean quests;
    private boolean books;
    private boolean generic;
    private boolean allScreens;
    private boolean showOriginal;
    private boolean pauseEditing;
    private boolean bulk;
    /**
     * Holds a provider preset id, and is "auto" when the config has no provider.
     */
    private String service;
    private String endpoint;
    private String model;
    /**
     * Empty means "keep the current key". It never starts with the stored key, so the saved key is
     * never shown or edited here.
     */
    private String newApiKey = "";
    /**
     * Numbers are kept as typed text so half-typed input survives a new layout; applyToConfig
     * parses and clamps them.
     */
    private String requestsPerMinute;
    private String timeoutSeconds;
    private String maxRetries;
    /**
     * Text of the pair input boxes, shared by the glossary and corrections tabs and kept across
     * layouts until a pair is added.
     */
    private String inputSource = "";
    private String inputTarget = "";
    /**
     * Both are volatile because the connection-test thread writes testResult while the render
     * thread reads it.
     */
    private volatile String message = "";
    private volatile String testResult = "";
    /**
     * Only the glossary and corrections tabs set this; on other tabs it is null, and
     * removeSelected checks for that.
     */
    private EntryList list;
    /** The glossary and corrections tabs' input boxes, which a clicked row fills. */
    private EditBox sourceBox;
    private EditBox targetBox;
    /** The config and key as they stood before the first connection test, put back on Cancel. */
    private TranslatorSettingsScreen beforeTest;
    /**
     * Compared by reference in m_7379_ to tell whether a test replaced the key.
     */
    private Secret keyBeforeTest;

    /**
     * Copies the config into fields so edits stay local until applyToConfig; Cancel leaves the
     * config untouched, or puts it back as it was before a connection test applied the form.
     */
    public TranslatorSettingsScreen(Screen parent) {
        super(Component.m_237115_("autotranslation.gui.title"));
        this.parent = parent;
        this.enabled = settings.enabled;
        this.quests = settings.translateQuests;
        this.books = settings.translateBooks;
        this.generic = settings.translateGeneric;
        this.allScreens = settings.translateAllScreens;
        this.showOriginal = settings.showOriginal;
        this.pauseEditing = settings.pauseWhileEditingQuests;
        this.bulk = settings.bulkLanguageFiles;
        // A null provider becomes "auto" so the service cycle button always starts on a known id.
        this.service = settings.provider == null ? "auto" : settings.provider;
        this.endpoint = settings.endpoint;
        this.model = settings.model;
        // Numeric settings become strings for the edit boxes; parse turns them back into numbers.
        this.requestsPerMinute = String.valueOf(settings.requestsPerMinute);
        this.timeoutSeconds = String.valueOf(settings.timeoutSeconds);
        this.maxRetries = String.valueOf(settings.maxRetries);
    }

    /**
     * Lays out the tab strip, the widgets of the current tab only, and the Cancel and Done buttons
     * along the bottom.
     */
    @Override
    protected void m_7856_() {
        int left = (this.f_96543_ - CONTENT_WIDTH) / 2;
        // The five tabs share the width: 340 / 5 = 68 px each, with each button 66 px wide to
        // leave a 2 px gap.
        int tabWidth = CONTENT_WIDTH / Tab.values().length;
        int i = 0;
        for (Tab t : Tab.values()) {
            Button button = Button.m_253074_(Component.m_237115_(t.key), b -> {
                        tab = t;
                        message = "";
                        // Switching tabs clears any message before m_232761_ is called.
                        m_232761_();
                    })
                    .m_252987_(left + i * tabWidth, 22, tabWidth - 2, 20)
                    .m_253136_();
            // Only the button of the tab being shown gets false here, which sets it apart from the
            // others.
            button.f_93623_ = t != tab;
            m_142416_(button);
            i++;
        }

        // The list is dropped first, so on non-pair tabs removeSelected finds null instead of a
        // list from an earlier layout.
        list = null;
        switch (tab) {
            case GENERAL -> initGeneral(left);
            case PROVIDER -> initProvider(left);
            case GLOSSARY -> initPairs(left, true);
            case CORRECTIONS -> initPairs(left, false);
            case STATUS -> initStatus(left);
        }

        // Done takes the right half of the bottom row and Cancel the left half, each 168 px wide
        // (340 / 2 - 2) and 28 px above the bottom edge.
        m_142416_(Button.m_253074_(CommonComponents.f_130655_, b -> saveAndClose())
                .m_252987_(left + (CONTENT_WIDTH / 2) + 2, this.f_96544_ - 28, CONTENT_WIDTH / 2 - 2, 20)
                .m_253136_());
        // Cancel goes through the overridden m_7379_, so the snapshot restore below also runs from
        // this button.
        m_142416_(Button.m_253074_(CommonComponents.f_130656_, b -> m_7379_())
                .m_252987_(left, this.f_96544_ - 28, CONTENT_WIDTH / 2 - 2, 20)
                .m_253136_());
    }

    /**
     * Builds a full-width on/off cycle button whose change handler only updates a screen field,
     * never the config.
     */
    private CycleButton<Boolean> toggle(int x, int y, String key, boolean initial, Consumer<Boolean> setter) {
        CycleButton<Boolean> button = CycleButton.m_168916_(initial)
                .m_168936_(x, y, CONTENT_WIDTH, 20, Component.m_237115_(key),
                        (cycleButton, value) -> setter.accept(value));
        m_142416_(button);
        return button;
    }

    /**
     * Builds an 18 px high edit box that reports every edit to setter, using one key both as its
     * message and as its hint text.
     */
    private EditBox field(int x, int y, int width, String value, int maxLength, Consumer<String> setter, String hintKey) {
        EditBox box = new EditBox(f_96547_, x, y, width, 18, Component.m_237115_(hintKey));
        box.m_94199_(maxLength);
        box.m_94144_(value);
        box.m_94151_(setter);
        box.m_257771_(Component.m_237115_(hintKey));
        m_142416_(box);
        return box;
    }

    private void initGeneral(int left) {
        // Toggles are spaced 24 px apart from y = 54, so the eighth sits at 54 + 7 * 24 = 222 and
        // the advanced button at 250.
        int y = 54;
        toggle(left, y, "autotranslation.gui.enabled", enabled, v -> enabled = v);
        y += 24;
        toggle(left, y, "autotranslation.gui.quests", quests, v -> quests = v);
        y += 24;
        toggle(left, y, "autotranslation.gui.books", books, v -> books = v);
        y += 24;
        toggle(left, y, "autotranslation.gui.generic", generic, v -> generic = v);
        y += 24;
        toggle(left, y, "autotranslation.gui.all_screens", allScreens, v -> allScreens = v);
        y += 24;
        toggle(left, y, "autotranslation.gui.show_original", showOriginal, v -> showOriginal = v);
        y += 24;
        toggle(left, y, "autotranslation.gui.pause_editing", pauseEditing, v -> pauseEditing = v);
        y += 24;
        toggle(left, y, "autotranslation.gui.bulk", bulk, v -> bulk = v);

        // The AutoConfig screen opens with this screen as its parent and reads the config as it
        // stands; toggles changed here are still only in this screen's fields.
        m_142416_(Button.m_253074_(Component.m_237115_("autotranslation.gui.advanced"),
                        b -> this.f_96541_.m_91152_(AutoConfig.getConfigScreen(Config.class, this).get()))
                .m_252987_(left, y + 28, CONTENT_WIDTH, 20)
                .m_253136_());
    }

    /**
     * Shared with renderProviderLabels, so the labels drawn there line up with the fields built
     * here.
     */
    private static final int PROVIDER_FIELDS_TOP = 82;

    private void initProvider(int left) {
        List<String> ids = ProviderPreset.ids();
        CycleButton<String> serviceButton = CycleButton.m_168894_(
                        (String id) -> Component.m_237115_("autotranslation.gui.service." + id))
                .m_232502_(ids)
                .m_168948_(ids.contains(service) ? service : "auto")
                .m_168936_(left, 54, CONTENT_WIDTH, 20, Component.m_237115_("autotranslation.gui.service"),
                        (cycleButton, value) -> {
                            // Changing service clears the old test result and calls m_232761_, so
                            // the key link button is rebuilt for the new service.
                            service = value;
                            testResult = "";
                            m_232761_();
                        });
        m_142416_(serviceButton);

        int y = PROVIDER_FIELDS_TOP;
        // Labels get the first 110 px of the column, and each field takes the other 230 px.
        int labelWidth = 110;
        int fieldX = left + labelWidth;
        int fieldWidth = CONTENT_WIDTH - labelWidth;
        field(fieldX, y, fieldWidth, endpoint, 300, v -> endpoint = v, "autotranslation.gui.endpoint");
        y += 24;
        field(fieldX, y, fieldWidth, model, 120, v -> model = v, "autotranslation.gui.model");
        y += 24;
        EditBox key = field(fieldX, y, fieldWidth, newApiKey, 300, v -> newApiKey = v, "autotranslation.gui.api_key_hint");
        // Draws one bullet per typed character, so the key text is never drawn.
        key.m_94149_((text, offset) -> FormattedCharSequence.m_13714_("\u2022".repeat(text.length()), Style.f_131099_));
        boolean fromEnv = TranslationRuntime.secrets().isFromEnvironment();
        // When the key comes from the environment, m_94186_ gets false; applyToConfig also ignores
        // typed keys in that case.
        key.m_94186_(!fromEnv);
        // The hint says where the current key comes from: the environment, a saved key, or (in
        // neither case) the field's own hint.
        if (fromEnv) {
            key.m_257771_(Component.m_237115_("autotranslation.gui.api_key_env"));
        } else if (!TranslationRuntime.apiKey().isEmpty()) {
            key.m_257771_(Component.m_237115_("autotranslation.gui.api_key_saved"));
        }
        y += 24;
        // The length limits of 5, 4 and 2 cap how many characters can be typed; parse still clamps
        // the values to their ranges.
        field(fieldX, y, fieldWidth, requestsPerMinute, 5, v -> requestsPerMinute = v, "autotranslation.gui.rpm");
        y += 24;
        field(fieldX, y, fieldWidth, timeoutSeconds, 4, v -> timeoutSeconds = v, "autotranslation.gui.timeout");
        y += 24;
        field(fieldX, y, fieldWidth, maxRetries, 2, v -> maxRetries = v, "autotranslation.gui.retries");

        // Here y is 82 + 5 * 24 = 202, so the test and key-link buttons sit at 230.
        m_142416_(Button.m_253074_(Component.m_237115_("autotranslation.gui.test"), b -> runConnectionTest())
                .m_252987_(left, y + 28, CONTENT_WIDTH / 2 - 2, 20)
                .m_253136_());
        // The URL is worked out when the layout is built, so it follows whatever service was
        // chosen at that point.
        String keyUrl = keyUrlFor(service);
        Button getKey = Button.m_253074_(Component.m_237115_("autotranslation.gui.get_key"), b -> openLink(keyUrl))
                .m_252987_(left + (CONTENT_WIDTH / 2) + 2, y + 28, CONTENT_WIDTH / 2 - 2, 20)
                .m_253136_();
        // f_93623_ is false when the chosen service has no key URL.
        getKey.f_93623_ = !keyUrl.isEmpty();
        m_142416_(getKey);
    }

    private static String keyUrlFor(String serviceId) {
        // "auto" borrows the gemini preset's URL, and an unknown id gives an empty string.
        ProviderPreset preset = ProviderPreset.byId("auto".equals(serviceId) ? "gemini" : serviceId);
        return preset == null ? "" : preset.keyUrl();
    }

    private void openLink(String url) {
        if (url.isEmpty()) {
            return;
        }
        // Opens through a confirmation screen; either answer returns to this same instance, so the
        // unsaved form values stay.
        this.f_96541_.m_91152_(new ConfirmLinkScreen(open -> {
            if (open) {
                Util.m_137581_().m_137646_(url);
            }
            this.f_96541_.m_91152_(this);
        }, url, true));
    }

    private void initPairs(int left, boolean glossary) {
        // The list runs from y = 50 down to 90 px above the bottom edge, in 18 px rows, and the
        // input boxes start 84 px from the bottom.
        int listTop = 50;
        int listBottom = this.f_96544_ - 90;
        list = new EntryList(f_96541_, CONTENT_WIDTH, this.f_96544_, listTop, listBottom, 18, left);
        if (glossary) {
            // Rows come out in the iteration order of the glossary's terms map.
            for (Map.Entry<String, String> e : TranslationRuntime.glossary().terms().entrySet()) {
                list.add(e.getKey(), e.getValue());
            }
        } else {
            for (CorrectionStore.Correction c : TranslationRuntime.corrections().all()) {
                // Only corrections with no scope are listed, so scoped ones can be neither seen
                // nor removed from this tab.
                if (c.scope() == null) {
                    list.add(c.source(), c.translation());
                }
            }
        }
        m_142416_(list);

        int y = this.f_96544_ - 84;
        // Both boxes are kept in fields so a clicked row can fill them.
        sourceBox = field(left, y, CONTENT_WIDTH, inputSource, 500, v -> inputSource = v,
                glossary ? "autotranslation.gui.glossary.source" : "autotranslation.gui.corrections.source");
        targetBox = field(left, y + 22, CONTENT_WIDTH, inputTarget, 500, v -> inputTarget = v,
                glossary ? "autotranslation.gui.glossary.target" : "autotranslation.gui.corrections.translation");
        m_142416_(Button.m_253074_(Component.m_237115_("autotranslation.gui.add"), b -> addPair(glossary))
                .m_252987_(left, y + 44, CONTENT_WIDTH / 2 - 2, 18)
                .m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("autotranslation.gui.remove"), b -> removeSelected(glossary))
                .m_252987_(left + (CONTENT_WIDTH / 2) + 2, y + 44, CONTENT_WIDTH / 2 - 2, 18)
                .m_253136_());
    }

    private void initStatus(int left) {
        // Clearing failures and reapplying the config take effect at once and are not undone by
        // Cancel.
        m_142416_(Button.m_253074_(Component.m_237115_("autotranslation.gui.retry_failed"), b -> {
                    TranslationRuntime.service().clearFailures();
                    TranslationRuntime.applyConfig();
                    message = Component.m_237115_("autotranslation.gui.retry_started").getString();
                })
                .m_252987_(left, this.f_96544_ - 54, CONTENT_WIDTH, 20)
                .m_253136_());
    }

    /**
     * Strips both inputs and ignores the click if either is empty. A glossary term is stored and
     * saved at once. A correction must first pass validateCorrection with the FTB_RICH mask
     * profile; if it fails, the problem is shown and the typed text stays.
     */
    private void addPair(boolean glossary) {
        String source = inputSource.strip();
        String target = inputTarget.strip();
        if (source.isEmpty() || target.isEmpty()) {
            return;
        }
        if (glossary) {
            TranslationRuntime.glossary().put(source, target);
            TranslationRuntime.saveGlossary();
        } else {
            String problem = TranslationRuntime.service().validateCorrection(source, target, MaskProfile.FTB_RICH);
            if (problem != null) {
                message = Component.m_237110_("autotranslation.gui.corrections.invalid", problem).getString();
                return;
            }
            TranslationRuntime.saveCorrection(source, target);
            // Invalidating the memo stops earlier results from hiding the new correction, and
            // onTranslationArrived is then called as it is for a new translation.
            TranslationRuntime.service().invalidateMemo();
            TranslationRuntime.onTranslationArrived();
        }
        // Clearing both inputs before m_232761_ leaves the boxes empty and the list showing the
        // new pair.
        inputSource = "";
        inputTarget = "";
        message = "";
        m_232761_();
    }

    /**
     * Removes the selected row's pair by its source text, and does nothing when no row is selected
     * or no list exists.
     */
    private void removeSelected(boolean glossary) {
        if (list == null || list.m_93511_() == null) {
            return;
        }
        EntryList.Row row = list.m_93511_();
        if (glossary) {
            TranslationRuntime.glossary().remove(row.source);
            TranslationRuntime.saveGlossary();
        } else {
            TranslationRuntime.removeCorrection(row.source);
            TranslationRuntime.service().invalidateMemo();
            TranslationRuntime.onTranslationArrived();
        }
        m_232761_();
    }

    /**
     * Only the first test takes a snapshot. The new screen copies the config as it is before this
     * test's apply, so Cancel returns to the state before the first test, however many tests
     * follow.
     */
    private void runConnectionTest() {
        if (beforeTest == null) {
            beforeTest = new TranslatorSettingsScreen(parent);
            keyBeforeTest = TranslationRuntime.apiKey();
        }
        // The form is applied without saving so that provider() below uses the values as typed.
        applyToConfig(false);
        testResult = Component.m_237115_("autotranslation.gui.test_running").getString();
        // Translates the single word "Hello" to tr_tr and reports the first output and the time
        // taken in milliseconds; an empty output list throws IndexOutOfBoundsException, which
        // lands in the RuntimeException branch.
        Thread thread = new Thread(() -> {
            long begin = System.currentTimeMillis();
            try {
                TranslationContext context = new TranslationContext("autotranslation", "connection test",
                        "", "", "", Map.of());
                List<String> out = TranslationRuntime.provider().translate(new ProviderRequest(
                        LanguageProfile.of("tr_tr"), List.of("Hello"), context, false));
                testResult = Component.m_237110_("autotranslation.gui.test_ok", out.get(0),
                        System.currentTimeMillis() - begin).getString();
            } catch (ProviderException e) {
                // Provider failures show their own message, while any other runtime exception is
                // passed through Redactor first.
                testResult = Component.m_237110_("autotranslation.gui.test_fail", e.getMessage()).getString();
            } catch (RuntimeException e) {
                testResult = Component.m_237110_("autotranslation.gui.test_fail", Redactor.redact(e)).getString();
            }
        }, "AutoTranslation-ConnectionTest");
        // As a daemon thread, a stalled request cannot keep the JVM running on exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Clamps a parsed integer into [min, max] after stripping spaces, and falls back when the text
     * is not a number; for example, " 7000 " for rpm gives 6000, "0" for the timeout gives 5, and
     * "abc" gives fallback unchanged and unclamped.
     */
    private static int parse(String value, int fallback, int min, int max) {
        try {
            return Math.max(min, Math.min(max, Integer.parseInt(value.strip())));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Applies the form to {@link #settings}, hands a newly entered API key to
     * the runtime, and persists the config only if {@code save}.
     */
    private void applyToConfig(boolean save) {
        settings.enabled = enabled;
        settings.translateQuests = quests;
        settings.translateBooks = books;
        settings.translateGeneric = generic;
        settings.translateAllScreens = allScreens;
        settings.showOriginal = showOriginal;
        // The top-level appendOriginal is kept equal to this section's showOriginal.
        AutoTranslation.CONFIG.appendOriginal = showOriginal;
        settings.pauseWhileEditingQuests = pauseEditing;
        settings.bulkLanguageFiles = bulk;
        settings.provider = service;
        settings.endpoint = endpoint.strip();
        settings.model = model.strip();
        // Each fallback is the current config value, so unreadable text leaves that setting as it
        // was.
        settings.requestsPerMinute = parse(requestsPerMinute, settings.requestsPerMinute, 1, 6000);
        settings.timeoutSeconds = parse(timeoutSeconds, settings.timeoutSeconds, 5, 300);
        settings.maxRetries = parse(maxRetries, settings.maxRetries, 0, 5);
        try {
            // A key is handed over only when one was typed and the environment does not supply it;
            // the box is cleared only if storing succeeds, and an IOException leaves the text for
            // saveAndClose to see.
            if (!newApiKey.isBlank() && !TranslationRuntime.secrets().isFromEnvironment()) {
                TranslationRuntime.setApiKey(Secret.of(newApiKey));
                newApiKey = "";
            }
        } catch (IOException e) {
            message = Redactor.redact(e);
        }
        if (save) {
            AutoConfig.getConfigHolder(Config.class).save();
        }
        // Runs even without saving, so a connection test works with the form's values.
        TranslationRuntime.applyConfig();
    }

    /**
     * Applies and saves the form, then returns to the parent only if the key box was emptied.
     */
    private void saveAndClose() {
        applyToConfig(true);
        // Saved now, so Cancel no longer puts back what stood before a test.
        beforeTest = null;
        // A key that could not be stored stays in its box, and the screen stays open to show why.
        if (newApiKey.isBlank()) {
            this.f_96541_.m_91152_(parent);
        }
    }

    /**
     * Without a snapshot, Cancel just returns, because the config was never written. With one, the
     * snapshot screen reapplies the earlier config; its own newApiKey is empty, so it leaves the
     * key alone, and the key is restored separately below.
     */
    @Override
    public void m_7379_() {
        if (beforeTest != null) {
            beforeTest.applyToConfig(false);
            try {
                // If the object is the same, no test stored a typed key, and nothing needs
                // restoring.
                if (TranslationRuntime.apiKey() != keyBeforeTest) {
                    TranslationRuntime.setApiKey(keyBeforeTest);
                }
            } catch (IOException e) {
                // As on Done, the screen stays open to show why.
                message = Redactor.redact(e);
                return;
            }
        }
        this.f_96541_.m_91152_(parent);
    }

    /**
     * Draws the background and title, then the tab's own text, then the widgets through the
     * superclass, and the red message last so it sits on top.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 8, 0xFFFFFF);
        int left = (this.f_96543_ - CONTENT_WIDTH) / 2;
        switch (tab) {
            case PROVIDER -> renderProviderLabels(graphics, left);
            case STATUS -> renderStatus(graphics, left);
            default -> {
            }
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (!message.isEmpty()) {
            graphics.m_280653_(this.f_96547_, Component.m_237113_(message), this.f_96543_ / 2, this.f_96544_ - 44, 0xFF8080);
        }
    }

    private void renderProviderLabels(GuiGraphics graphics, int left) {
        // Labels line up with the fields built by initProvider.
        String[] labels = {"endpoint", "model", "api_key", "rpm", "timeout", "retries"};
        // Labels start 5 px below each field's top so the text sits level with the box.
        int y = PROVIDER_FIELDS_TOP + 5;
        for (String label : labels) {
            graphics.m_280430_(this.f_96547_, Component.m_237115_("autotranslation.gui." + label),
                    left, y, 0xE0E0E0);
            y += 24;
        }
        if (!testResult.isEmpty()) {
            // After six rows y is 87 + 144 = 231, so result lines start at 285, below the buttons
            // placed at 230; each wrapped line takes 10 px.
            int lineY = y + 54;
            for (FormattedCharSequence line : this.f_96547_.m_92923_(Component.m_237113_(testResult), CONTENT_WIDTH)) {
                graphics.m_280648_(this.f_96547_, line, left, lineY, 0xC0C0C0);
                lineY += 10;
            }
        }
    }

    /**
     * Rebuilt each frame from the service's stats, so the counts stay current while the screen is
     * open.
     */
    private void renderStatus(GuiGraphics graphics, int left) {
        Types.Stats stats = TranslationRuntime.service().stats();
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237115_(TranslationRuntime.providerConfigured()
                ? "autotranslation.gui.status.provider_ok" : "autotranslation.gui.status.provider_missing"));
        ProviderSelection selection = TranslationRuntime.selection();
        if (selection != null) {
            lines.add(Component.m_237110_("autotranslation.gui.status.service",
                    Component.m_237115_("autotranslation.gui.service." + selection.presetId()),
                    selection.model(), selection.requestsPerMinute()));
        }
        lines.add(Component.m_237110_("autotranslation.gui.status.queue", stats.queued(), stats.inFlight()));
        lines.add(Component.m_237110_("autotranslation.gui.status.results", stats.translatedSegments(), stats.failedSegments()));
        lines.add(Component.m_237110_("autotranslation.gui.status.cache", stats.cacheSize(), stats.cacheHits()));
        lines.add(Component.m_237110_("autotranslation.gui.status.calls", stats.providerCalls()));
        if (stats.pausedUntilMillis() > System.currentTimeMillis()) {
            // Whole seconds left, rounded down by integer division; for example, 2500 ms gives 2.
            long seconds = (stats.pausedUntilMillis() - System.currentTimeMillis()) / 1000L;
            lines.add(Component.m_237110_("autotranslation.gui.status.paused", seconds));
        }
        Set<String> hooks = TranslationRuntime.hooksSeen();
        lines.add(Component.m_237110_("autotranslation.gui.status.ftb",
                integrationState("ftbquests", hooks)));
        lines.add(Component.m_237110_("autotranslation.gui.status.patchouli",
                integrationState("patchouli", hooks)));

        int y = 54;
        for (Component line : lines) {
            graphics.m_280430_(this.f_96547_, line, left, y, 0xE0E0E0);
            y += 12;
        }
        y += 4;
        // The error text wraps to the column width, green when empty and red otherwise.
        Component error = stats.lastError().isEmpty()
                ? Component.m_237115_("autotranslation.gui.status.no_error")
                : Component.m_237110_("autotranslation.gui.status.last_error", stats.lastError());
        for (FormattedCharSequence line : this.f_96547_.m_92923_(error, CONTENT_WIDTH)) {
            graphics.m_280648_(this.f_96547_, line, left, y, stats.lastError().isEmpty() ? 0x80FF80 : 0xFF8080);
            y += 10;
        }
    }

    /**
     * Describes whether the given mod is installed and, if so, whether any of
     * its hooks have been seen yet.
     */
    private static Component integrationState(String modId, Set<String> hooks) {
        if (!TranslationRuntime.isModLoaded(modId)) {
            return Component.m_237115_("autotranslation.gui.status.not_installed");
        }
        // Matches by prefix, so any seen hook whose name starts with the mod id makes the mod
        // count as active.
        boolean used = hooks.stream().anyMatch(h -> h.startsWith(modId));
        return Component.m_237115_(used ? "autotranslation.gui.status.active"
                : "autotranslation.gui.status.waiting");
    }

    /**
     * Declaration order sets the left-to-right order of the tab buttons, and the number of tabs
     * sets their width.
     */
    private enum Tab {
        GENERAL("autotranslation.gui.tab.general"),
        PROVIDER("autotranslation.gui.tab.provider"),
        GLOSSARY("autotranslation.gui.tab.glossary"),
        CORRECTIONS("autotranslation.gui.tab.corrections"),
        STATUS("autotranslation.gui.tab.status");

        final String key;

        Tab(String key) {
            this.key = key;
        }
    }

    /**
     * An inner class, so its rows can use the screen's font, input fields and boxes.
     */
    private final class EntryList extends ObjectSelectionList<EntryList.Row> {

        private final int left;

        EntryList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight, int left) {
            super(minecraft, width, height, top, bottom, itemHeight);
            this.left = left;
            // Sets f_93393_ and f_93392_ to the column's left and right edges.
            this.f_93393_ = left;
            this.f_93392_ = left + width;
            // m_93488_ is called with false.
            this.m_93488_(false);
        }

        void add(String source, String translation) {
            m_7085_(new Row(source, translation));
        }

        @Override
        public int m_5759_() {
            // The row width is 12 px narrower than the column, 328 px.
            return CONTENT_WIDTH - 12;
        }

        @Override
        protected int m_5756_() {
            // Returns a position 6 px inside the column's right edge.
            return left + CONTENT_WIDTH - 6;
        }

        private final class Row extends ObjectSelectionList.Entry<Row> {

            final String source;
            final String translation;

            Row(String source, String translation) {
                this.source = source;
                this.translation = translation;
            }

            @Override
            public void m_6311_(GuiGraphics graphics, int index, int top, int left, int width, int height,
                               int mouseX, int mouseY, boolean hovered, float partialTick) {
                // The "source → translation" text is cut to 8 px less than the row width and drawn
                // 4 px in from the row's left and top.
                String text = f_96547_.m_92834_(source + "  \u2192  " + translation, width - 8);
                graphics.m_280056_(f_96547_, text, left + 4, top + 4, 0xFFFFFF, false);
            }

            @Override
            public Component m_142172_() {
                // m_142172_ returns the source and the translation joined by a single space.
                return Component.m_237113_(source + " " + translation);
            }

            @Override
            public boolean m_6375_(double mouseX, double mouseY, int button) {
                // A click selects the row and copies its pair into the fields and boxes; adding
                // the glossary pair again with a new target then replaces the old term under the
                // same source.
                EntryList.this.m_6987_(this);
                inputSource = source;
                inputTarget = translation;
                sourceBox.m_94144_(source);
                targetBox.m_94144_(translation);
                return true;
            }
        }
    }
}
