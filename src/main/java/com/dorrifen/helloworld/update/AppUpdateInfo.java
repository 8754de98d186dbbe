/*
 * Immutable carrier for one server update description, built by AppUpdateClient and read by
 * AppUpdateCoordinator.
 */
package com.dorrifen.helloworld.update;

public final class AppUpdateInfo {
    private final long versionCode;
    private final String versionName;
    private final String apkUrl;
    private final long apkSizeBytes;
    private final String sha256;
    private final String notes;

    public AppUpdateInfo(
        long versionCode,
        String versionName,
        String apkUrl,
        long apkSizeBytes,
        String sha256,
        String notes
    ) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        // apkUrl, sha256 and notes never hold null, so callers can use string methods on them
        // directly; versionName is stored as given and may be null.
        this.apkUrl = apkUrl == null ? "" : apkUrl;
        this.apkSizeBytes = apkSizeBytes;
        this.sha256 = sha256 == null ? "" : sha256;
        this.notes = notes == null ? "" : notes;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    /**
     * An empty URL, including one that was null or only whitespace in the JSON, counts as missing.
     */
    public boolean hasApkUrl() {
        return !apkUrl.isEmpty();
    }

    public long getApkSizeBytes() {
        return apkSizeBytes;
    }

    public String getSha256() {
        return sha256;
    }

    public String getNotes() {
        return notes;
    }
}
