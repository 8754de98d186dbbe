/*
 * Stores, for each user, the time of the last movement upload attempt in private
 * SharedPreferences, under the prefix followed by the user id. A user id of zero or below reads as
 * 0 and is never written, and 0 also means that no attempt has been recorded.
 */
package com.dorrifen.helloworld.online;

import android.content.Context;
import android.content.SharedPreferences;

public final class MovementUploadThrottleStore {

    private static final String PREFS_NAME = "online_movement_upload_throttle";
    private static final String PREF_LAST_UPLOAD_ATTEMPT_AT_MS_PREFIX = "last_upload_attempt_at_ms_";

    private final SharedPreferences preferences;

    public MovementUploadThrottleStore(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public long getLastUploadAttemptAtMs(long userId) {
        if (userId <= 0L) {
            return 0L;
        }
        return preferences.getLong(buildLastUploadAttemptKey(userId), 0L);
    }

    /**
     * Non-positive ids and times are ignored. commit writes synchronously and blocks until the
     * value is on disk, unlike the apply used by the other stores; its success result is
     * discarded.
     */
    public void recordUploadAttempt(long userId, long attemptAtMs) {
        if (userId <= 0L || attemptAtMs <= 0L) {
            return;
        }
        preferences.edit()
                .putLong(buildLastUploadAttemptKey(userId), attemptAtMs)
                .commit();
    }

    private static String buildLastUploadAttemptKey(long userId) {
        return PREF_LAST_UPLOAD_ATTEMPT_AT_MS_PREFIX + userId;
    }
}
