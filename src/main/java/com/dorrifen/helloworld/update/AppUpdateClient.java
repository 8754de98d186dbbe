/*
 * Fetches a JSON update description over HTTP, downloads the APK it names and checks the file
 * against a SHA-256 hex string, all with blocking calls meant for a background thread.
 * fetchUpdateInfo turns the reply into an AppUpdateInfo, whose APK URL feeds downloadApk and whose
 * hash feeds verifySha256 for the same file. Both network methods reject any status outside
 * 200–299 and disconnect on every exit path, while readFully and toHex read the body and format
 * the digest.
 */
package com.dorrifen.helloworld.update;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppUpdateClient {
    private AppUpdateClient() {
    }

    /**
     * Receives whole percentages from 0 to 100, on the downloading thread, and only when the value
     * changes.
     */
    public interface ProgressListener {
        void onProgressChanged(int progress);
    }

    public static AppUpdateInfo fetchUpdateInfo(String metadataUrl) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(metadataUrl).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        connection.connect();
        int status = connection.getResponseCode();
        // Non-2xx replies must disconnect here because the try/finally below only covers reading
        // the body.
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IOException("metadata http " + status);
        }
        try (InputStream inputStream = new BufferedInputStream(connection.getInputStream())) {
            String body = readFully(inputStream);
            JSONObject json = new JSONObject(body);
            // Absent fields fall back to defaults: versionCode -1 fails the check below, strings
            // become empty and the size 0.
            long versionCode = json.optLong("versionCode", -1L);
            String versionName = json.optString("versionName", "").trim();
            String apkUrl = json.optString("apkUrl", "").trim();
            long apkSizeBytes = json.optLong("apkSizeBytes", 0L);
            String sha256 = json.optString("sha256", "");
            String notes = json.optString("notes", "");
            // A zero, negative or missing versionCode is rejected; this IOException leaves
            // unwrapped because it is neither a JSONException nor a RuntimeException.
            if (versionCode <= 0) {
                throw new IOException("metadata missing versionCode");
            }
            return new AppUpdateInfo(
                versionCode,
                versionName,
                apkUrl,
                apkSizeBytes,
                sha256,
                notes
            );
        } catch (JSONException | RuntimeException e) {
            // Malformed JSON and other runtime failures are rewrapped so callers only handle
            // IOException.
            throw new IOException("metadata parse failed", e);
        } finally {
            connection.disconnect();
        }
    }

    public static void downloadApk(
        String apkUrl,
        File outputFile,
        ProgressListener progressListener
    ) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(apkUrl).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("GET");
        connection.connect();
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new IOException("apk http " + status);
        }
        // -1 when no usable length is sent, in which case the loop still writes the file but never
        // reports progress.
        int totalBytes = connection.getContentLength();
        File parentDir = outputFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        // Opening with append=false truncates any earlier file at this path, such as a previous
        // download of the same version.
        try (InputStream inputStream = new BufferedInputStream(connection.getInputStream());
             FileOutputStream outputStream = new FileOutputStream(outputFile, false)) {
            byte[] buffer = new byte[16 * 1024];
            int read;
            long downloadedBytes = 0L;
            int lastProgress = -1;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
                downloadedBytes += read;
                if (totalBytes > 0) {
                    // Integer share of bytes so far, e.g. 524288 of 2097152 gives 25; the clamp
                    // holds 100 if the body runs past the declared length.
                    int progress = (int) Math.max(0L, Math.min(100L, downloadedBytes * 100L / totalBytes));
                    // Reporting only on change caps callbacks at 101 however many 16 KiB chunks
                    // arrive.
                    if (progress != lastProgress && progressListener != null) {
                        progressListener.onProgressChanged(progress);
                        lastProgress = progress;
                    }
                }
            }
            outputStream.flush();
        } finally {
            connection.disconnect();
        }
    }

    public static boolean verifySha256(File apkFile, String expectedSha256) throws IOException {
        // A null or blank expected hash returns false without opening the file, so a download with
        // no published hash never verifies.
        if (expectedSha256 == null || expectedSha256.trim().isEmpty()) {
            return false;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream inputStream = new BufferedInputStream(new FileInputStream(apkFile))) {
                byte[] buffer = new byte[16 * 1024];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
            String actualSha256 = toHex(digest.digest());
            // Trimming and ignoring case let padded or uppercase hex from the metadata match the
            // lowercase digest.
            return expectedSha256.trim().equalsIgnoreCase(actualSha256);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("sha256 unavailable", e);
        }
    }

    private static String readFully(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[8 * 1024];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
        // Decoding once after all bytes are collected keeps multi-byte UTF-8 characters split
        // across reads intact.
        return outputStream.toString("UTF-8");
    }

    private static String toHex(byte[] value) {
        StringBuilder builder = new StringBuilder(value.length * 2);
        for (byte b : value) {
            // %02x on a byte prints its unsigned two-digit value, e.g. -1 as "ff" and 10 as "0a",
            // so a 32-byte digest yields 64 characters.
            builder.append(String.format(Locale.US, "%02x", b));
        }
        return builder.toString();
    }
}
