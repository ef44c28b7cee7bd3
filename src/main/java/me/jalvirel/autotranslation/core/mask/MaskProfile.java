/*
 * Masking settings for each text format: whether ampersand codes and dollar-paren commands are
 * handled, and a regex for characters forbidden in visible text.
 */
package me.jalvirel.autotranslation.core.mask;

import java.util.regex.Pattern;

public enum MaskProfile {
    PLAIN(false, false, "§"),
    FTB_RICH(true, false, "[&{}\\\\§]"),
    PATCHOULI(false, true, "\\$\\(|§"),
    COMPONENT(false, false, "");

    final boolean ampersandCodes;
    final boolean dollarCommands;
    final Pattern forbiddenInVisibleText;

    MaskProfile(boolean ampersandCodes, boolean dollarCommands, String forbidden) {
        this.ampersandCodes = ampersandCodes;
        this.dollarCommands = dollarCommands;
        // An empty pattern string gives null, which here means COMPONENT has no
        // forbidden-character pattern.
        this.forbiddenInVisibleText = forbidden.isEmpty() ? null : Pattern.compile(forbidden);
    }
}
