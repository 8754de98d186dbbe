/*
 * Robolectric tests that drive MainActivity's update check against a local server, which
 * TestSupport.startServer starts with a version code, a version name and a mode string. Each check
 * clicks the "Check for update" button, then polls the status line until it starts with the
 * expected message. One test follows the successful path: a build that is not newer, then a
 * request for install permission, then resuming after the grant, and finally the installer intent.
 * The other test feeds the server's failure modes and checks the message that each one produces.
 */
package com.dorrifen.helloworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.widget.TextView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdateJobTest {

    private static String status(MainActivity activity) {
        return statusView(activity).getText().toString();
    }

    /**
     * The status line has no label of its own, so it is found by position: it is the sibling just
     * before the button in the same parent. Reordering the menu layout makes this helper read the
     * wrong view.
     */
    private static TextView statusView(MainActivity activity) {
        TextView button = TestSupport.text(activity, "Check for update");
        android.view.ViewGroup menu = (android.view.ViewGroup) button.getParent();
        return (TextView) menu.getChildAt(menu.indexOfChild(button) - 1);
    }

    /**
     * The result arrives asynchronously, so the helper waits on TestSupport.await instead of
     * asserting right after the click.
     */
    private static void check(MainActivity activity, String expectedStart) throws InterruptedException {
        TestSupport.click(activity, "Check for update");
        TestSupport.await(() -> status(activity).startsWith(expectedStart));
    }

    @Test
    public void checkDownloadsVerifiesAndOpensInstaller() throws Exception {
        // setup() takes the activity through create, start and resume, so the status line already
        // shows the installed build.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals("Installed version 1.9.1 (11). Tap to check the server.", status(activity));

        // The server reports the same code, 11, as the installed build, so the check must stop
        // before any download.
        TestSupport.startServer(11, "1.9.1", "ok");
        check(activity, "Server build 1.9.1 (11) is not newer than installed 1.9.1 (11).");

        TestSupport.startServer(12, "1.9.2", "ok");
        TextView button = TestSupport.text(activity, "Check for update");
        button.performClick();
        // Disabled at once; the check's result only lands when the main looper runs again.
        assertFalse(button.isEnabled());
        // Installs from this app are not yet allowed, so the activity sends the user to the system
        // unknown-sources settings screen instead of downloading.
        TestSupport.await(() -> status(activity).startsWith("Allow installs from this app"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());

        // Granting the permission and then pausing and resuming is what lets the activity pick up
        // the pending update again.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        TestSupport.await(() -> status(activity).startsWith("Download complete. Opening installer for 1.9.2."));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Opening the content URI through the resolver proves that it resolves to the downloaded
        // file and that the file holds the 1.9.2 (12) payload.
        try (InputStream apk = activity.getContentResolver().openInputStream(installer.getData())) {
            assertTrue(new String(apk.readAllBytes()).startsWith("stand-in apk 1.9.2 (12)"));
        }
        // Once the flow finishes, the button is enabled again for another check.
        assertTrue(TestSupport.text(activity, "Check for update").isEnabled());
    }

    @Test
    public void failedUpdatesWarnAndLeaveNoFile() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // The permission is granted up front, so each failure below comes from the server mode and
        // not from the permission step.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);

        // In "bad-hash" mode the file downloads but fails verification, and the APK named after
        // code 12 must not remain in the downloads folder.
        TestSupport.startServer(12, "1.9.2", "bad-hash");
        check(activity, "Update download failed. Try again.");
        assertFalse(new java.io.File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                "dorrifen-update-12.apk").exists());

        TestSupport.startServer(12, "1.9.2", "error");
        check(activity, "Update check failed. See log and try again.");

        // In "no-apk" mode the metadata lacks an apkUrl, and the message names both the version
        // and the missing field.
        TestSupport.startServer(12, "1.9.2", "no-apk");
        check(activity, "Server metadata for 1.9.2 (12) is incomplete: apkUrl is missing.");
    }
}
