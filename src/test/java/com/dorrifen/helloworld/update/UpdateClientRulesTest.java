/*
 * Tests of AppUpdateClient against the local update server: metadata failures must surface as
 * IOException with set messages, and a download must report progress only when the length is
 * known. The SHA-256 check must accept a hex hash regardless of case or surrounding whitespace,
 * and it must reject a blank or null hash. TestSupport.startServer switches the server's mode
 * before each step.
 */
package com.dorrifen.helloworld.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorrifen.helloworld.TestSupport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateClientRulesTest {
    /**
     * The metadata URL comes from a JVM system property, and the server's current mode decides
     * what it returns.
     */
    private static final String METADATA = System.getProperty("dorrifen.update.url");

    /**
     * Passes only if fetchUpdateInfo throws IOException with exactly this message.
     */
    private static void assertRefused(String url, String message) {
        try {
            AppUpdateClient.fetchUpdateInfo(url);
            fail("accepted " + url);
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void metadataFailuresSurfaceAsIoExceptions() throws Exception {
        TestSupport.startServer(12, "1.9.2", "error");
        assertRefused(METADATA, "metadata http 500");
        TestSupport.startServer(12, "1.9.2", "no-version");
        assertRefused(METADATA, "metadata missing versionCode");
        TestSupport.startServer(12, "1.9.2", "ok");
        AppUpdateInfo info = AppUpdateClient.fetchUpdateInfo(METADATA);
        assertEquals(12, info.getVersionCode());
        // The APK's bytes are no JSON.
        assertRefused(info.getApkUrl(), "metadata parse failed");
    }

    @Test
    public void downloadReportsProgressOnlyWithALengthAndHashCheckIgnoresCaseAndBlanks() throws Exception {
        File apk = File.createTempFile("update", ".apk");
        TestSupport.startServer(12, "1.9.2", "ok");
        AppUpdateInfo info = AppUpdateClient.fetchUpdateInfo(METADATA);
        List<Integer> progress = new ArrayList<>();
        AppUpdateClient.downloadApk(info.getApkUrl(), apk, progress::add);
        // With a known length, the last progress value reported is 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(info.getApkSizeBytes(), apk.length());
        // The expected hash is trimmed and compared without regard to case, so tabs, spaces and
        // uppercase still match; a blank or null hash is rejected.
        assertTrue(AppUpdateClient.verifySha256(apk, "\t" + info.getSha256().toUpperCase() + " \n"));
        assertFalse(AppUpdateClient.verifySha256(apk, " "));
        assertFalse(AppUpdateClient.verifySha256(apk, null));

        // In "chunked" mode the length is not known, so no progress is reported, but the file
        // still arrives intact. It is deleted first so that the check covers the new download.
        TestSupport.startServer(12, "1.9.2", "chunked");
        progress.clear();
        Files.delete(apk.toPath());
        AppUpdateClient.downloadApk(info.getApkUrl(), apk, progress::add);
        assertTrue(progress.isEmpty());
        assertTrue(AppUpdateClient.verifySha256(apk, info.getSha256()));
    }
}
