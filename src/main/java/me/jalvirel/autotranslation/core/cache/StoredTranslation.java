/*
 * Pairs a translated text with the style runs needed to rebuild its rich text, and compares both
 * fields for equality. plain builds an entry with no runs, and from copies the text and runs out
 * of a RestoreResult.
 */
package me.jalvirel.autotranslation.core.cache;

import java.util.List;
import java.util.Objects;

import me.jalvirel.autotranslation.core.mask.RestoreResult;
import me.jalvirel.autotranslation.core.util.Compat;

/** A cached translation plus the style spans needed to rebuild rich text on a hit. */
public final class StoredTranslation {
  private final String text;
  private final List<RestoreResult.Run> runs;

  public StoredTranslation(String text, List<RestoreResult.Run> runs) {
    this.text = text;
    this.runs = runs;
  }

  public String text() {
    return text;
  }

  public List<RestoreResult.Run> runs() {
    return runs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o != null && getClass() == o.getClass()) {
      StoredTranslation other = (StoredTranslation) o;
      return Objects.equals(text, other.text) && Objects.equals(runs, other.runs);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(text, runs);
  }

  @Override
  public String toString() {
    return "StoredTranslation[text=" + text + ", runs=" + runs + "]";
  }

  public static StoredTranslation plain(String text) {
    // Compat.listOf receives an empty array here, so a plain entry has no runs and hasRuns returns
    // false.
    return new StoredTranslation(text, Compat.listOf(new RestoreResult.Run[0]));
  }

  public static StoredTranslation from(RestoreResult result) {
    return new StoredTranslation(result.text(), result.runs());
  }

  /**
   * The constructor accepts null runs, and such an instance throws here instead of returning
   * false.
   */
  public boolean hasRuns() {
    return !runs.isEmpty();
  }
}
