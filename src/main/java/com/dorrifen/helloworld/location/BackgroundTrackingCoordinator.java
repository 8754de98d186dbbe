/*
 * Walks the user through enabling background location tracking and reports the state to an
 * optional listener. The enabled flag lives in BackgroundTrackingPreferences, while each
 * requirement is read live through LocationPermissionHelper on every check. setEnabled saves the
 * flag, then either runs setup or stops BackgroundTrackingService. runSetup checks five
 * requirements in a fixed order, prompts for the first one missing and returns, so setup moves one
 * step per call. onPermissionsResult re-enters setup after a dialog; settings screens depend on a
 * later runSetup call. Starting the service is a separate step, in maybeStartBackgroundTracking,
 * and needs the flag set and every requirement met.
 */
package com.dorrifen.helloworld.location;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.dorrifen.helloworld.AppDebugLog;

import java.util.ArrayList;
import java.util.List;

public final class BackgroundTrackingCoordinator {
    /**
     * Receives the stored flag, whether all requirements hold (never true while disabled), and a
     * user-facing summary.
     */
    public interface StatusListener {
        void onBackgroundTrackingStateChanged(boolean enabled, boolean ready, String statusText);
    }

    private final Activity activity;
    private final BackgroundTrackingPreferences preferences;
    /**
     * May be null, in which case refreshUi reports nothing.
     */
    private final StatusListener statusListener;

    public BackgroundTrackingCoordinator(Activity activity, StatusListener statusListener) {
        this.activity = activity;
        this.preferences = new BackgroundTrackingPreferences(activity);
        this.statusListener = statusListener;
    }

    /**
     * The flag is persisted first so that runSetup and refreshUi below read the new value.
     * Disabling stops the service; enabling only runs setup and does not start it.
     */
    public void setEnabled(boolean enabled) {
        preferences.setEnabled(enabled);
        AppDebugLog.log("UI", "toggleBackgroundTracking enabled=" + enabled);
        if (enabled) {
            runSetup();
        } else {
            BackgroundTrackingService.stop(activity);
        }
        refreshUi();
    }

    /**
     * While disabled this only refreshes. A known code whose permission is now granted resumes
     * setup at the next step; a denied or unknown code leaves setup where it stopped. The UI is
     * refreshed in every case, so a denial still shows the current status.
     */
    public void onPermissionsResult(int requestCode) {
        if (!preferences.isEnabled()) {
            refreshUi();
            return;
        }

        if (requestCode == AppPermissionRequestCodes.LOCATION
                && LocationPermissionHelper.hasLocationPermission(activity)) {
            runSetup();
        } else if (requestCode == AppPermissionRequestCodes.BACKGROUND_LOCATION
                && LocationPermissionHelper.hasBackgroundLocationPermission(activity)) {
            runSetup();
        } else if (requestCode == AppPermissionRequestCodes.NOTIFICATION_PERMISSION
                && LocationPermissionHelper.hasNotificationPermission(activity)) {
            runSetup();
        }

        refreshUi();
    }

    /**
     * Each step below raises at most one dialog or settings screen and returns at once. Example:
     * on Android 11 with foreground location granted but background location missing, the app
     * details screen opens and the later checks wait for the next call. Early returns skip
     * refreshUi; setEnabled and onPermissionsResult refresh after calling this.
     */
    public void runSetup() {
        if (!preferences.isEnabled()) {
            refreshUi();
            return;
        }

        if (!LocationPermissionHelper.hasLocationPermission(activity)) {
            AppDebugLog.log("BACKGROUND", "request foreground location");
            Toast.makeText(activity, "Grant location access first.", Toast.LENGTH_LONG).show();
            LocationPermissionHelper.requestLocationPermission(activity, AppPermissionRequestCodes.LOCATION);
            return;
        }

        if (!LocationPermissionHelper.hasBackgroundLocationPermission(activity)) {
            AppDebugLog.log("BACKGROUND", "request background location");
            Toast.makeText(
                    activity,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? "Allow background location in app settings."
                            : "Grant background location access.",
                    Toast.LENGTH_LONG
            ).show();
            // From Android 11 background location cannot be granted from the in-app dialog, so the
            // app details screen opens instead; older versions request it directly with its own
            // code.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                LocationPermissionHelper.openAppDetailsSettings(activity);
            } else {
                LocationPermissionHelper.requestBackgroundLocationPermission(
                        activity,
                        AppPermissionRequestCodes.BACKGROUND_LOCATION
                );
            }
            return;
        }

        if (!LocationPermissionHelper.hasNotificationPermission(activity)) {
            AppDebugLog.log("BACKGROUND", "request notification permission");
            Toast.makeText(activity, "Allow notifications for background tracking.", Toast.LENGTH_LONG).show();
            LocationPermissionHelper.requestNotificationPermission(
                    activity,
                    AppPermissionRequestCodes.NOTIFICATION_PERMISSION
            );
            return;
        }

        // Location services and the battery exemption are settings, not runtime permissions, so no
        // result code comes back; the next runSetup call rechecks them.
        if (!LocationPermissionHelper.isLocationEnabled(activity)) {
            AppDebugLog.log("BACKGROUND", "open location settings");
            Toast.makeText(activity, "Turn on device location services.", Toast.LENGTH_LONG).show();
            LocationPermissionHelper.openLocationSourceSettings(activity);
            return;
        }

        if (!LocationPermissionHelper.isIgnoringBatteryOptimizations(activity)) {
            AppDebugLog.log("BACKGROUND", "request battery optimization exemption");
            Toast.makeText(
                    activity,
                    "Allow unrestricted battery use for reliable background tracking.",
                    Toast.LENGTH_LONG
            ).show();
            LocationPermissionHelper.requestIgnoreBatteryOptimizations(activity);
            return;
        }

        // All five requirements hold here, but the service still starts only through
        // maybeStartBackgroundTracking.
        AppDebugLog.log("BACKGROUND", "background mode ready");
        Toast.makeText(activity, "Background mode is ready.", Toast.LENGTH_SHORT).show();
        refreshUi();
    }

    /**
     * Does nothing while disabled; with requirements missing it logs which ones and leaves the
     * service stopped.
     */
    public void maybeStartBackgroundTracking() {
        if (!preferences.isEnabled()) {
            return;
        }
        if (!isReady()) {
            AppDebugLog.log("BACKGROUND", "service not started missing=" + buildMissingRequirementsText());
            return;
        }
        AppDebugLog.log("BACKGROUND", "start background tracking service");
        BackgroundTrackingService.start(activity);
    }

    public void refreshUi() {
        if (statusListener == null) {
            return;
        }

        boolean enabled = preferences.isEnabled();
        // ready is forced false while disabled, even if every requirement holds.
        boolean ready = enabled && isReady();
        statusListener.onBackgroundTrackingStateChanged(enabled, ready, buildStatusText(enabled, ready));
    }

    private boolean isReady() {
        // These are the same five checks as runSetup and buildMissingRequirementsText, and the
        // service's hasRequiredAccess repeats them, so a change to one list must be made in all of
        // them.
        return LocationPermissionHelper.hasLocationPermission(activity)
                && LocationPermissionHelper.hasBackgroundLocationPermission(activity)
                && LocationPermissionHelper.hasNotificationPermission(activity)
                && LocationPermissionHelper.isLocationEnabled(activity)
                && LocationPermissionHelper.isIgnoringBatteryOptimizations(activity);
    }

    private String buildStatusText(boolean enabled, boolean ready) {
        if (!enabled) {
            return "Disabled. Tracking stops when the app goes to background.";
        }
        if (ready) {
            return "Ready. Tracking continues in background with a persistent notification.";
        }
        // Example: with notifications and the battery exemption missing this reads "Missing:
        // notifications, battery exemption. Tap ...".
        return "Missing: " + buildMissingRequirementsText() + ". Tap 'Check background access' to continue setup.";
    }

    private String buildMissingRequirementsText() {
        List<String> missing = new ArrayList<>();
        if (!LocationPermissionHelper.hasLocationPermission(activity)) {
            missing.add("foreground location");
        }
        if (!LocationPermissionHelper.hasBackgroundLocationPermission(activity)) {
            missing.add("background location");
        }
        if (!LocationPermissionHelper.hasNotificationPermission(activity)) {
            missing.add("notifications");
        }
        if (!LocationPermissionHelper.isLocationEnabled(activity)) {
            missing.add("location services");
        }
        if (!LocationPermissionHelper.isIgnoringBatteryOptimizations(activity)) {
            missing.add("battery exemption");
        }
        // Items keep the check order; with nothing missing the text is "none".
        return missing.isEmpty() ? "none" : TextUtils.join(", ", missing);
    }
}
