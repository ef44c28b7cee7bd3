package me.jalvirel.autotranslation.core.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.function.Function;

/**
 * Loads and saves an API key.
 *
 * <p>Resolution order: the {@link #ENV_NAME} environment variable, then the local secrets file.
 * The file is created with owner-only permissions where the filesystem supports them.</p>
 */
public final class SecretStore {
    public static final String ENV_NAME = "AUTOTRANSLATION_API_KEY";

    private final Path file;
    private final Function<String, String> environment;

    public SecretStore(Path file) {
        this(file, System::getenv);
    }

    /** Package-private seam so tests can supply an environment without touching the real one. */
    SecretStore(Path file, Function<String, String> environment) {
        this.file = file;
        this.environment = environment;
    }

    /** Path of the local secrets file. */
    public Path file() {
        return file;
    }

    /** True when the key comes from the environment. */
    public boolean isFromEnvironment() {
        String env = environment.apply(ENV_NAME);
        // Same blank test as load, so this agrees with where load takes the key from.
        return env != null && !Compat.isBlank(env);
    }

    /** Loads the key, preferring the environment. An absent key is an empty {@link Secret}. */
    public Secret load() {
        String env = environment.apply(ENV_NAME);
        // A blank variable is ignored and the file is consulted instead.
        if (env != null && !Compat.isBlank(env)) {
            return register(Secret.of(env));
        }
        try {
            if (Files.exists(file)) {
                // Registered with Redactor as soon as it is read, so later log lines mask it.
                return register(Secret.of(Compat.readString(file, StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            // Only the exception class is logged, which keeps the path and the message text out of
            // the log.
            CoreLog.warn("Could not read the stored API key: " + e.getClass().getSimpleName());
        }
        return Secret.empty();
    }

    /**
     * Stores (or clears) the key. An empty secret deletes the file. Restricts permissions
     * where supported.
     */
    public void save(Secret secret) throws IOException {
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        if (secret.isEmpty()) {
            // Clearing only removes the file. A value already registered with Redactor stays
            // masked.
            Files.deleteIfExists(file);
            return;
        }
        if (!Files.exists(file)) {
            try {
                // Permissions are set only when the file is first created. An existing file keeps
                // the permissions it has.
                Files.createFile(file, PosixFilePermissions.asFileAttribute(
                        PosixFilePermissions.fromString("rw-------")));
            } catch (UnsupportedOperationException notPosix) {
                // Filesystems without POSIX attributes throw UnsupportedOperationException, and
                // the file is then created with default permissions.
                Files.createFile(file);
            }
        }
        Compat.writeString(file, secret.reveal(), StandardCharsets.UTF_8);
        // Reached only after a successful write.
        register(secret);
    }

    private static Secret register(Secret secret) {
        Redactor.register(secret);
        return secret;
    }
}
