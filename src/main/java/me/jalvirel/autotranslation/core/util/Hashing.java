package me.jalvirel.autotranslation.core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** SHA-256 fingerprints, as 64 lower-case hex characters. */
public final class Hashing {
    private Hashing() {
    }

    /**
     * One part hashes that string alone, so shared packs match across installs. Several parts are
     * length-prefixed before hashing, so no two lists give the same input; a null part is marked
     * apart from an empty one.
     */
    public static String sha256(String... parts) {
        String input;
        if (parts.length == 1 && parts[0] != null) {
            input = parts[0];
        } else {
            StringBuilder joined = new StringBuilder();
            for (String part : parts) {
                joined.append(part == null ? "-" : part.length() + ":" + part).append('|');
            }
            input = joined.toString();
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Compat.hex(digest.digest(input.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is required by the Java platform", e);
        }
    }
}
