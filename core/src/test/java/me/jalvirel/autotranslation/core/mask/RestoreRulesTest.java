/*
 * Runs Masker.restore and PackValidator.acceptable against masked sources. A source is masked into
 * [[Pn]] placeholders or [[Rn]] run tags, and a candidate answer is then restored against it. The
 * reason string names the rule that was broken. Each assertion pairs one malformed answer with the
 * exact reason text, so rewording a reason breaks these tests.
 */
package me.jalvirel.autotranslation.core.mask;

import java.util.List;

import org.junit.jupiter.api.Test;

import me.jalvirel.autotranslation.core.pack.PackValidator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The checks an answer, or a shared pack's text, must pass before it is shown. */
class RestoreRulesTest {
    private final Masker masker = new Masker();

    @Test
    void answersThatBreakTheSourceStructureAreRejected() {
        // The leading formatting code and %s become P0 and P1, while 3/10 stays in the text so
        // that the number checks can compare it.
        MaskedText source = masker.mask("\u00a76Mine 3/10 blocks with %s", MaskProfile.PLAIN);
        assertEquals("[[P0]]Mine 3/10 blocks with [[P1]]", source.masked());

        // Spaces inside the token brackets are tolerated: "[[ P0 ]]" restores like "[[P0]]".
        RestoreResult ok = masker.restore(source, "[[ P0 ]]3/10 blok kaz [[P1]]");
        assertEquals("\u00a763/10 blok kaz %s", ok.text());

        assertEquals("placeholder lost", masker.restore(source, "[[P0]]3/10 blok kaz").reason());
        assertEquals("placeholder duplicated", masker.restore(source, "[[P0]][[P0]]3/10 [[P1]]").reason());
        assertEquals("invented placeholder", masker.restore(source, "[[P0]]3/10 [[P1]][[P2]]").reason());
        assertEquals("numbers changed", masker.restore(source, "[[P0]]3/11 blok kaz [[P1]]").reason());
        // Swapping 3/10 to 10/3 keeps the same numbers, so it fails the ratio check rather than
        // the plain numbers check.
        assertEquals("progress or ratio numbers changed", masker.restore(source, "[[P0]]10/3 blok [[P1]]").reason());
        // A newline that the source lacked is refused even though the tokens and numbers match.
        assertEquals("line structure changed", masker.restore(source, "[[P0]]3/10\nblok kaz [[P1]]").reason());
        assertEquals("answer starts with commentary",
                masker.restore(source, "Here is the translation: [[P0]]3/10 blok kaz [[P1]]").reason());

        // Under FTB_RICH the &6 and &r codes are masked, so a stray &a in the answer is markup the
        // source never had.
        MaskedText ftb = masker.mask("Collect &6gold&r ingots", MaskProfile.FTB_RICH);
        assertEquals("answer contains markup characters that were not in the source",
                masker.restore(ftb, "[[P0]]Alt\u0131n[[P1]] &a k\u00fcl\u00e7e").reason());
        // A source that already holds token-like text is refused whatever the answer, here just
        // "x".
        assertTrue(masker.restore(masker.mask("[[P0]] looks like a token", MaskProfile.PLAIN), "x").reason()
                .contains("token-like"));
    }

    @Test
    void styledRunsMayMoveButMustStayPaired() {
        // Each run is wrapped in numbered open and close tags, in order.
        MaskedText runs = masker.maskRuns(List.of("Hello ", "world"), MaskProfile.COMPONENT);
        assertEquals("[[R0]]Hello [[/R0]][[R1]]world[[/R1]]", runs.masked());

        // The answer swaps the runs; restore keeps the answer's order and records each run's
        // source style index, here 1 and then 0.
        RestoreResult moved = masker.restore(runs, "[[R1]]D\u00fcnya[[/R1]][[R0]] merhaba[[/R0]]");
        assertTrue(moved.ok(), moved.reason());
        assertEquals(List.of(1, 0), List.of(moved.runs().get(0).styleIndex(), moved.runs().get(1).styleIndex()));
        assertEquals("D\u00fcnya merhaba", moved.text());

        // Both tags are present but they cross.
        assertEquals("unbalanced run tags", masker.restore(runs, "[[R0]]Merhaba [[/R1]][[R1]]x[[/R0]]").reason());
        assertEquals("run tag missing", masker.restore(runs, "[[R0]]Merhaba d\u00fcnya[[/R0]]").reason());
    }

    @Test
    void packTextNeedsTheSourcePlaceholdersInAnyOrder() {
        // Numbered placeholders may be reordered in pack text, but each one must appear.
        MaskedText source = masker.mask("%1$s gives %2$s to the player", MaskProfile.PLAIN);

        assertTrue(PackValidator.acceptable(source, "%2$s oyuncuya %1$s verir"));
        assertFalse(PackValidator.acceptable(source, "%1$s oyuncuya verir"));
        // A trailing formatting code that is not in the source is refused.
        assertFalse(PackValidator.acceptable(source, "%1$s oyuncuya %2$s verir \u00a7c"));
        assertFalse(PackValidator.acceptable(source, "  "));
        // A text of more than 4000 characters is refused even though it keeps both placeholders.
        assertFalse(PackValidator.acceptable(source, "%1$s %2$s " + "x".repeat(4000)));
    }
}
