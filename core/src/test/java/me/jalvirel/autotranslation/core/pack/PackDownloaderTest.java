package me.jalvirel.autotranslation.core.pack;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Which shared-pack addresses the downloader accepts. */
class PackDownloaderTest {
    @Test
    void plainHttpIsAcceptedForLoopbackHostsAlone() {
        assertTrue(PackDownloader.allowedUrl("http://127.0.0.1:8080/packs"));
        assertTrue(PackDownloader.allowedUrl(" HTTP://localhost "));
        assertTrue(PackDownloader.allowedUrl("https://packs.example.org"));
        // A host that only begins with a loopback name is refused.
        assertFalse(PackDownloader.allowedUrl("http://localhost.example.org/packs"));
        assertFalse(PackDownloader.allowedUrl("http://127.0.0.1.example.org:8080"));
    }
}
