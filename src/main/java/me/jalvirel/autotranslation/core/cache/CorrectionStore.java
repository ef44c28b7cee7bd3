/*
 * Keeps manual corrections in a concurrent map keyed by source hash plus scope, and reads and
 * writes them as a JSON file holding a version number and a corrections array. load replaces the
 * map from disk. find tries the scoped entry, then the global one. put and remove change the map
 * and then rewrite the whole file, while the InMemory variants change only the map. A revision
 * counter rises on load and on each effective change, so callers can compare it to notice updates.
 * save is synchronized, but the in-memory changes are not, so a save writes whatever all() copies
 * at that moment.
 */
package me.jalvirel.autotranslation.core.cache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import me.jalvirel.autotranslation.core.util.AtomicFiles;
import me.jalvirel.autotranslation.core.util.Compat;
import me.jalvirel.autotranslation.core.util.CoreLog;
import me.jalvirel.autotranslation.core.util.Hashing;

/**
 * Manual translation corrections persisted as JSON. A correction maps a source string (optionally
 * scoped) to the exact translation to always use.
 */
public final class CorrectionStore {

  /**
   * Pretty printing keeps the file readable by hand, and with HTML escaping off, characters such
   * as < and & in the text are written as they are.
   */
  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

  /**
   * A null scope marks a global correction that applies to any scope.
   */
  public static final class Correction {
    private final String source;
    private final String translation;
    private final String scope;

    public Correction(String source, String translation, String scope) {
      this.source = source;
      this.translation = translation;
      this.scope = scope;
    }

    public String source() {
      return source;
    }

    public String translation() {
      return translation;
    }

    public String scope() {
      return scope;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o != null && getClass() == o.getClass()) {
        Correction other = (Correction) o;
        return Objects.equals(source, other.source)
            && Objects.equals(translation, other.translation)
            && Objects.equals(scope, other.scope);
      }
      return false;
    }

    @Override
    public int hashCode() {
      return Objects.hash(source, translation, scope);
    }

    @Override
    public String toString() {
      return "Correction[source=" + source + ", translation=" + translation + ", scope=" + scope + "]";
    }
  }

  private final Path file;
  /**
   * Keys come from keyOf, so there is one correction per source and scope pair, and a later put
   * replaces the earlier one.
   */
  private final Map<String, Correction> byKey = new ConcurrentHashMap<>();
  /** Bumped on every mutation. */
  private final AtomicLong revision = new AtomicLong();

  public CorrectionStore(Path file) {
    this.file = file;
  }

  /**
   * The map is cleared before the file is checked, so a missing file leaves the store empty. A
   * read or parse failure is logged rather than thrown, and entries read before the failure stay
   * in the map.
   */
  public void load() {
    byKey.clear();
    if (!Files.exists(file)) return;
    try {
      JsonObject root = GSON.fromJson(Compat.readString(file, StandardCharsets.UTF_8), JsonObject.class);
      // An empty file parses to null, and it is treated the same as a file with no corrections
      // array.
      if (root == null || !root.has("corrections")) return;
      for (JsonElement element : root.getAsJsonArray("corrections")) {
        JsonObject o = element.getAsJsonObject();
        // A missing scope and a JSON null scope both become null, which means global.
        String scope =
            o.has("scope") && !o.get("scope").isJsonNull() ? o.get("scope").getAsString() : null;
        // An entry without source or translation throws inside this loop, and the catch below ends
        // loading there.
        Correction c =
            new Correction(o.get("source").getAsString(), o.get("translation").getAsString(), scope);
        byKey.put(keyOf(c.source(), c.scope()), c);
      }
    } catch (IOException | RuntimeException e) {
      CoreLog.warn("Could not read corrections " + file, e);
    }
    // Reached after a full read or a caught failure; the early returns above leave the revision
    // unchanged.
    revision.incrementAndGet();
  }

  /** A correction applies when scoped to the text's scope or globally (null scope). */
  public String find(String source, String scope) {
    if (byKey.isEmpty() || source == null) return null;
    // For find("Hello", "menu"), the key hash|menu is tried first and then hash| alone, so a
    // scoped correction wins over a global one.
    if (scope != null) {
      Correction scoped = byKey.get(keyOf(source, scope));
      if (scoped != null) return scoped.translation();
    }
    Correction global = byKey.get(keyOf(source, null));
    return global == null ? null : global.translation();
  }

  /** Apply to the live map only, without writing the file. */
  public void putInMemory(String source, String translation, String scope) {
    byKey.put(keyOf(source, scope), new Correction(source, translation, scope));
    revision.incrementAndGet();
  }

  /** Remove from the live map only, without writing the file. */
  public void removeFromMemory(String source, String scope) {
    // The revision only moves when an entry was actually removed.
    if (byKey.remove(keyOf(source, scope)) != null) revision.incrementAndGet();
  }

  /**
   * If save throws, the in-memory change and its revision bump remain.
   */
  public void put(String source, String translation, String scope) throws IOException {
    putInMemory(source, translation, scope);
    save();
  }

  public void remove(String source, String scope) throws IOException {
    removeFromMemory(source, scope);
    save();
  }

  /**
   * Returns a new copy sorted by source, ignoring case, so callers can change the list without
   * touching the map.
   */
  public List<Correction> all() {
    List<Correction> list = new ArrayList<>(byKey.values());
    list.sort((a, b) -> a.source().compareToIgnoreCase(b.source()));
    return list;
  }

  public long revision() {
    return revision.get();
  }

  public synchronized void save() throws IOException {
    JsonArray array = new JsonArray();
    for (Correction c : all()) {
      JsonObject o = new JsonObject();
      o.addProperty("source", c.source());
      o.addProperty("translation", c.translation());
      // The scope property is left out when it is null, and load reads that back as null, so
      // global entries survive a round trip.
      if (c.scope() != null) o.addProperty("scope", c.scope());
      array.add(o);
    }
    JsonObject root = new JsonObject();
    // The version is always written as 1, and load does not read it.
    root.addProperty("version", 1);
    root.add("corrections", array);
    AtomicFiles.write(file, GSON.toJson(root));
  }

  /**
   * Mapping a null scope to an empty string means a null scope and an empty-string scope share the
   * same key.
   */
  private static String keyOf(String source, String scope) {
    return Hashing.sha256(source) + "|" + (scope == null ? "" : scope);
  }
}
