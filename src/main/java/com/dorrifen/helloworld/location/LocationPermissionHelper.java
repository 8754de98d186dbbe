/*
 * Answers, for any Context, whether location (fine or coarse), background location, notifications,
 * location services and the battery-optimisation exemption are in place, and starts from an
 * Activity the permission request or settings screen that deals with each one. Checks and prompts
 * are separate calls. A prompt returns at once: permission answers arrive later in the Activity's
 * onRequestPermissionsResult under the request code passed in. Settings screens send nothing back,
 * so the caller must run the matching check again afterwards. Version gates make the background
 * and notification checks pass on systems that have no such permission.
 */
package com.dorrifen.helloworld.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Static checks and prompts for the location, notification, location-services and battery
 * requirements. Checks take any Context, so the service can use them; prompts need an Activity.
 */
public final class LocationPermissionHelper {

    /**
     * Never instantiated; every member is static.
     */
    private LocationPermissionHelper() {
    }

    /**
     * Either fine or coarse location is enough.
     */
    public static boolean hasLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static void requestLocationPermission(Activity activity, int requestCode) {
        // Fine and coarse are asked for together. The user may grant only coarse, which
        // hasLocationPermission still accepts.
        activity.requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        }, requestCode);
    }

    /**
     * Below Android 10 there is no separate background permission, so it counts as granted.
     */
    public static boolean hasBackgroundLocationPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || isGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    public static void requestBackgroundLocationPermission(Activity activity, int requestCode) {
        // Asked for on its own, separately from the foreground request above.
        activity.requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, requestCode);
    }

    /**
     * Below Android 13 notifications need no runtime permission.
     */
    public static boolean hasNotificationPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || isGranted(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    public static void requestNotificationPermission(Activity activity, int requestCode) {
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager reads as location off instead of throwing.
        return locationManager != null && locationManager.isLocationEnabled();
    }

    public static void openLocationSourceSettings(Activity activity) {
        // Starts the system location settings screen. No result comes back, so the caller must
        // check isLocationEnabled again.
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static boolean isIgnoringBatteryOptimizations(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Asks about this app's own package name; a missing PowerManager counts as not exempt.
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static void requestIgnoreBatteryOptimizations(Activity activity) {
        // The package: URI names this app, so the system dialog asks about this package directly.
        activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName())));
    }

    public static void openAppDetailsSettings(Activity activity) {
        // Opens this app's own page in system settings, built from the package scheme and this
        // app's package name.
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)));
    }

    private static boolean isGranted(Context context, String permission) {
        // Each check compares the process's own permission state against PERMISSION_GRANTED.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
