/*
 * Holds the seven strings that identify one cached translation. equals and hashCode compare all
 * seven fields with Objects.equals, so two keys match only when every field matches, and null
 * matches null. The of factory passes raw source text through Hashing.sha256 before storing it,
 * while fingerprint passes all seven stored fields to Hashing.sha256 to get a single string.
 */
package me.jalvirel.autotranslation.core.cache;

import java.util.Objects;

import me.jalvirel.autotranslation.core.util.Hashing;

/** Composite cache identity: every output-affecting setting is part of the key. */
public final class CacheKey {
  /**
   * Holds whatever the constructor receives; only the of factory turns raw text into a hash before
   * storing it here.
   */
  private final String sourceHash;
  private final String targetLanguage;
  private final String contentId;
  private final String provider;
  private final String model;
  private final String glossaryVersion;
  private final String promptVersion;

  /**
   * Stores its arguments as given, with no null checks and no hashing, so raw source text passed
   * here gives a different key than of would for the same text.
   */
  public CacheKey(
      String sourceHash,
      String targetLanguage,
      String contentId,
      String provider,
      String model,
      String glossaryVersion,
      String promptVersion) {
    this.sourceHash = sourceHash;
    this.targetLanguage = targetLanguage;
    this.contentId = contentId;
    this.provider = provider;
    this.model = model;
    this.glossaryVersion = glossaryVersion;
    this.promptVersion = promptVersion;
  }

  public String sourceHash() {
    return sourceHash;
  }

  public String targetLanguage() {
    return targetLanguage;
  }

  public String contentId() {
    return contentId;
  }

  public String provider() {
    return provider;
  }

  public String model() {
    return model;
  }

  public String glossaryVersion() {
    return glossaryVersion;
  }

  public String promptVersion() {
    return promptVersion;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o != null && getClass() == o.getClass()) {
      CacheKey other = (CacheKey) o;
      // All seven fields take part, so a new field must be added here, in hashCode, toString and
      // fingerprint together, or keys that differ in it will compare equal.
      return Objects.equals(sourceHash, other.sourceHash)
          && Objects.equals(targetLanguage, other.targetLanguage)
          && Objects.equals(contentId, other.contentId)
          && Objects.equals(provider, other.provider)
          && Objects.equals(model, other.model)
          && Objects.equals(glossaryVersion, other.glossaryVersion)
          && Objects.equals(promptVersion, other.promptVersion);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(
        sourceHash, targetLanguage, contentId, provider, model, glossaryVersion, promptVersion);
  }

  @Override
  public String toString() {
    return "CacheKey[sourceHash=" + sourceHash
        + ", targetLanguage=" + targetLanguage
        + ", contentId=" + contentId
        + ", provider=" + provider
        + ", model=" + model
        + ", glossaryVersion=" + glossaryVersion
        + ", promptVersion=" + promptVersion + "]";
  }

  /**
   * Takes the raw source text, unlike the constructor, and replaces it with its hash, so equal
   * texts with equal settings give equal keys.
   */
  public static CacheKey of(
      String sourceText,
      String targetLanguage,
      String contentId,
      String provider,
      String model,
      String glossaryVersion,
      String promptVersion) {
    return new CacheKey(
        Hashing.sha256(sourceText),
        targetLanguage,
        contentId,
        provider,
        model,
        glossaryVersion,
        promptVersion);
  }

  /**
   * The source goes in already hashed, alongside the six other fields, and how they are combined
   * is decided by Hashing.sha256.
   */
  public String fingerprint() {
    return Hashing.sha256(
        sourceHash,
        targetLanguage,
        contentId,
        provider,
        model,
        glossaryVersion,
        promptVersion);
  }
}
