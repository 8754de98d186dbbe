/*
 * Drives an in-app update from a tap to the system installer and reports each step to a
 * StatusListener as an enabled flag, a color and a message. checkForAppUpdate fetches metadata on
 * one background thread and, when the server build is newer and names an APK, hands off to the UI
 * thread, which either opens the install-permission settings or starts the download; onResume
 * picks the flow back up once that permission is granted. The download task fetches the APK,
 * verifies its hash and opens the installer on the UI thread, deleting the file on failure. The
 * owning activity must forward onResume and onDestroy.
 */
package com.dorrifen.helloworld.update;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.dorrifen.helloworld.AppDebugLog;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AppUpdateCoordinator {
    /**
     * Read once at class load; the system property, when set, replaces the default endpoint.
     */
    private static final String UPDATE_METADATA_URL = System.getProperty("dorrifen.update.url", "https://app-updates.example/updates/latest.json");
    private static final int UPDATE_STATUS_INFO_COLOR = 0xFF90CAF9;
    private static final int UPDATE_STATUS_READY_COLOR = 0xFF8BC34A;
    private static final int UPDATE_STATUS_WARN_COLOR = 0xFFFFC107;

    public interface StatusListener {
        void onAppUpdateStateChanged(boolean actionEnabled, int statusColor, String statusText);
    }

    private final Activity activity;
    private final StatusListener statusListener;
    /**
     * One worker runs checks and downloads in submission order, so a download never overlaps a
     * check.
     */
    private final ExecutorService updateExecutor = Executors.newSingleThreadExecutor();

    /**
     * Last state pushed to the listener, kept so refreshUi can re-send it, e.g. on resume.
     */
    private boolean actionEnabled = true;
    private int statusColor = UPDATE_STATUS_INFO_COLOR;
    private String statusText;

    /**
     * Set by the background check; the flag stays true from a successful check until a download
     * starts, so returning from settings resumes the update once.
     */
    private AppUpdateInfo pendingUpdateInfo;
    private boolean continueUpdateAfterInstallPermission;

    public AppUpdateCoordinator(Activity activity, StatusListener statusListener) {
        this.activity = activity;
        this.statusListener = statusListener;
        this.statusText = "Installed version " + getCurrentVersionLabel() + ". Tap to check the server.";
    }

    public void onResume() {
        refreshUi();
        resumePendingUpdateAfterInstallPermission();
    }

    public void onDestroy() {
        // shutdownNow interrupts a running check or download and drops queued tasks; the executor
        // cannot be reused afterwards.
        updateExecutor.shutdownNow();
    }

    public void refreshUi() {
        if (statusListener == null) {
            return;
        }
        statusListener.onAppUpdateStateChanged(actionEnabled, statusColor, statusText);
    }

    public void checkForAppUpdate() {
        // Ignores taps while a check or download has the action disabled, preventing overlapping
        // runs.
        if (!actionEnabled) {
            return;
        }

        // Captured on the UI thread before queuing; the background task compares against these
        // values.
        long currentVersionCode = getCurrentVersionCode();
        String currentVersionName = getCurrentVersionLabel();
        setUpdateUiState(false, UPDATE_STATUS_INFO_COLOR, "Checking update server...");
        AppDebugLog.log("UPDATE", "check start url=" + UPDATE_METADATA_URL);
        updateExecutor.execute(() -> {
            try {
                AppUpdateInfo updateInfo = AppUpdateClient.fetchUpdateInfo(UPDATE_METADATA_URL);
                AppDebugLog.log(
                    "UPDATE",
                    "metadata versionCode=" + updateInfo.getVersionCode()
                        + " versionName=" + updateInfo.getVersionName()
                        + " apkUrl=" + updateInfo.getApkUrl()
                );
                // Equal or older server builds stop here, e.g. installed 41 and server 41 gives
                // the "not newer" message.
                if (updateInfo.getVersionCode() <= currentVersionCode) {
                    pendingUpdateInfo = null;
                    setUpdateUiState(
                        true,
                        UPDATE_STATUS_READY_COLOR,
                        "Server build " + buildUpdateVersionLabel(updateInfo)
                            + " is not newer than installed " + currentVersionName + "."
                    );
                    return;
                }

                if (!updateInfo.hasApkUrl()) {
                    pendingUpdateInfo = null;
                    AppDebugLog.log(
                        "UPDATE",
                        "metadata incomplete missing apkUrl for versionCode=" + updateInfo.getVersionCode()
                    );
                    setUpdateUiState(
                        true,
                        UPDATE_STATUS_WARN_COLOR,
                        "Server metadata for " + buildUpdateVersionLabel(updateInfo)
                            + " is incomplete: apkUrl is missing."
                    );
                    return;
                }

                // Both fields are set before posting, so the UI-thread continuation finds the
                // update to act on.
                pendingUpdateInfo = updateInfo;
                continueUpdateAfterInstallPermission = true;
                activity.runOnUiThread(this::continuePendingUpdateIfPossible);
            } catch (Exception e) {
                // Network, HTTP status and parse errors from the client all land here and
                // re-enable the action for a retry.
                AppDebugLog.log("UPDATE", "check failed error=" + e);
                setUpdateUiState(
                    true,
                    UPDATE_STATUS_WARN_COLOR,
                    "Update check failed. See log and try again."
                );
            }
        });
    }

    private void continuePendingUpdateIfPossible() {
        if (pendingUpdateInfo == null || !continueUpdateAfterInstallPermission) {
            return;
        }

        // Without install permission the settings screen opens and the flag stays set, leaving the
        // download to resumePendingUpdateAfterInstallPermission on resume.
        if (!AppInstallHelper.canRequestPackageInstalls(activity)) {
            AppDebugLog.log("UPDATE", "request install permission");
            setUpdateUiState(true, UPDATE_STATUS_WARN_COLOR, "Allow installs from this app, then return to continue.");
            AppInstallHelper.openInstallPermissionSettings(activity);
            return;
        }

        // Cleared before starting so a later onResume cannot launch a second download of the same
        // update.
        continueUpdateAfterInstallPermission = false;
        downloadAndInstallPendingUpdate();
    }

    private void resumePendingUpdateAfterInstallPermission() {
        if (pendingUpdateInfo == null || !continueUpdateAfterInstallPermission) {
            return;
        }
        // Still not allowed: returns quietly instead of reopening settings on every resume,
        // keeping the earlier warning shown.
        if (!AppInstallHelper.canRequestPackageInstalls(activity)) {
            return;
        }

        AppDebugLog.log("UPDATE", "install permission granted after settings");
        continueUpdateAfterInstallPermission = false;
        downloadAndInstallPendingUpdate();
    }

    private void downloadAndInstallPendingUpdate() {
        // Copied into a local so the background task keeps this update even if a later check
        // replaces or clears the field.
        AppUpdateInfo updateInfo = pendingUpdateInfo;
        if (updateInfo == null) {
            setUpdateUiState(true, UPDATE_STATUS_WARN_COLOR, "No pending update.");
            return;
        }

        setUpdateUiState(false, UPDATE_STATUS_INFO_COLOR, "Downloading " + updateInfo.getVersionName() + "...");
        AppDebugLog.log("UPDATE", "download start versionCode=" + updateInfo.getVersionCode()
            + " apkUrl=" + updateInfo.getApkUrl());
        updateExecutor.execute(() -> {
            File outputFile = buildUpdateApkFile(updateInfo);
            try {
                // Each percentage is posted to the UI thread and keeps the action disabled while
                // the transfer runs.
                AppUpdateClient.downloadApk(updateInfo.getApkUrl(), outputFile, percent -> activity.runOnUiThread(() -> {
                    setUpdateUiState(false, UPDATE_STATUS_INFO_COLOR, "Downloading update... " + percent + "%");
                }));

                // A mismatch, or a blank hash in the metadata, becomes a failure so an unverified
                // file never reaches the installer.
                if (!AppUpdateClient.verifySha256(outputFile, updateInfo.getSha256())) {
                    throw new IOException("sha256 mismatch");
                }

                AppDebugLog.log("UPDATE", "download complete file=" + outputFile.getAbsolutePath()
                    + " bytes=" + outputFile.length());
                activity.runOnUiThread(() -> {
                    setUpdateUiState(true, UPDATE_STATUS_READY_COLOR, "Download complete. Opening installer for " + updateInfo.getVersionName() + ".");
                    AppInstallHelper.installApk(activity, outputFile);
                });
            } catch (Exception e) {
                //noinspection ResultOfMethodCallIgnored
                outputFile.delete();
                // The file was deleted just above, so a retry starts clean and no rejected APK
                // stays in the directory.
                AppDebugLog.log("UPDATE", "download failed error=" + e);
                setUpdateUiState(true, UPDATE_STATUS_WARN_COLOR, "Update download failed. Try again.");
            }
        });
    }

    private File buildUpdateApkFile(AppUpdateInfo updateInfo) {
        // This returns null when shared storage is unavailable; fall back to internal storage. The
        // name holds the versionCode, e.g. dorrifen-update-42.apk, so downloading the same version
        // again overwrites it.
        File outputDir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (outputDir == null) {
            outputDir = activity.getFilesDir();
        }
        return new File(outputDir, "dorrifen-update-" + updateInfo.getVersionCode() + ".apk");
    }

    private void setUpdateUiState(boolean actionEnabled, int statusColor, String statusText) {
        // Posting to the UI thread lets background tasks call this directly while every write to
        // the three state fields happens on one thread.
        activity.runOnUiThread(() -> {
            this.actionEnabled = actionEnabled;
            this.statusColor = statusColor;
            this.statusText = statusText;
            refreshUi();
        });
    }

    private long getCurrentVersionCode() {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            // From API 28 the long code also carries the major version bits; older releases only
            // expose the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            }
            //noinspection deprecation
            return packageInfo.versionCode;
        } catch (Exception e) {
            AppDebugLog.log("UPDATE", "versionCode lookup failed error=" + e);
            // 0 stands for unknown and makes any server versionCode above 0 count as newer.
            return 0L;
        }
    }

    private String getCurrentVersionLabel() {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String versionName = packageInfo.versionName == null ? "?" : packageInfo.versionName;
            // Produces labels like "1.2 (41)", with "?" for a missing name.
            return String.format(Locale.US, "%s (%d)", versionName, getCurrentVersionCode());
        } catch (Exception e) {
            AppDebugLog.log("UPDATE", "versionName lookup failed error=" + e);
            return "?";
        }
    }

    private String buildUpdateVersionLabel(AppUpdateInfo updateInfo) {
        String versionName = updateInfo.getVersionName();
        // A null or empty server name shows as "?", e.g. "? (42)".
        if (TextUtils.isEmpty(versionName)) {
            versionName = "?";
        }
        return String.format(Locale.US, "%s (%d)", versionName, updateInfo.getVersionCode());
    }
}
