package com.dorrifen.helloworld.update;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Install permission and installer hand-off for downloaded update APKs.
 */
public final class AppInstallHelper {

    private AppInstallHelper() {
    }

    /**
     * Below Android 8 there is no per-app install permission, so it counts as granted.
     */
    public static boolean canRequestPackageInstalls(Activity activity) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || activity.getPackageManager().canRequestPackageInstalls();
    }

    public static void openInstallPermissionSettings(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
    }

    /**
     * Opens the system installer on the APK through this app's file provider, with read access
     * granted to the installer.
     */
    public static void installApk(Activity activity, File apkFile) {
        Uri apkUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(apkUri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
