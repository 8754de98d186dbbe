/*
 * Fixed request codes that tie each permission request to the result handed back for it.
 */
package com.dorrifen.helloworld.location;

public final class AppPermissionRequestCodes {
    public static final int LOCATION = 1001;
    public static final int BACKGROUND_LOCATION = 1002;
    public static final int NOTIFICATION_PERMISSION = 1003;

    private AppPermissionRequestCodes() {
    }
}
