/*
 * Keeps an append-only text log in the app's private files directory, one timestamped line per
 * entry, and rolls it over to a single backup file once it reaches 2 MiB. init must run before log
 * has any effect. init fixes both file paths, installs a crash handler that writes stack traces
 * into the same log, and writes a session header. Every write, including crash writes, runs under
 * one shared lock, which also guards the shared date formatter.
 */
package com.dorrifen.helloworld;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AppDebugLog {

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. The size check runs before each write, so the file can
     * exceed this by one line before it rotates.
     */
    private static final long MAX_LOG_BYTES = 2L * 1024L * 1024L;
    private static final Object LOCK = new Object();
    private static final SimpleDateFormat TIMESTAMP_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private static boolean initialized;
    private static File logFile;
    private static File previousLogFile;

    private AppDebugLog() {
    }

    /**
     * Only the first call sets the paths and installs the crash handler. Every call, including
     * repeats, appends a session header line.
     */
    public static void init(Context context) {
        synchronized (LOCK) {
            if (!initialized) {
                File directory = context.getApplicationContext().getFilesDir();
                logFile = new File(directory, "dorrifen-debug.log");
                previousLogFile = new File(directory, "dorrifen-debug.prev.log");
                installCrashLogging();
                initialized = true;
            }
            appendLine("APP", "==== session start model=" + Build.MANUFACTURER + " "
                    + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT + " ====");
        }
    }

    /**
     * Calls made before init are dropped rather than buffered.
     */
    public static void log(String tag, String message) {
        synchronized (LOCK) {
            if (!initialized || logFile == null) {
                return;
            }
            appendLine(tag, message);
        }
    }

    public static String formatLocation(Location location) {
        if (location == null) {
            return "null";
        }
        return String.format(
                Locale.US,
                "provider=%s lat=%.7f lon=%.7f acc=%s time=%d speed=%s bearing=%s",
                location.getProvider(),
                location.getLatitude(),
                location.getLongitude(),
                location.hasAccuracy()
                        ? String.format(Locale.US, "%.1f", location.getAccuracy())
                        : "-",
                location.getTime(),
                location.hasSpeed()
                        ? String.format(Locale.US, "%.2f", location.getSpeed())
                        : "-",
                location.hasBearing()
                        ? String.format(Locale.US, "%.1f", location.getBearing())
                        : "-");
    }

    public static String formatPoint(double latitude, double longitude) {
        return String.format(
                Locale.US,
                "lat=%.7f lon=%.7f",
                latitude,
                longitude);
    }

    /**
     * Opens and closes the file for each line, so nothing is left in a buffer when the process
     * dies. IOExceptions are swallowed so that logging never throws into callers. Callers must
     * already hold LOCK.
     */
    private static void appendLine(String tag, String message) {
        rotateIfNeeded();
        String line = TIMESTAMP_FORMAT.format(new Date()) + " [" + tag + "] " + message + "\n";
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true))) {
            writer.write(line);
        } catch (IOException ignored) {
        }
    }

    /**
     * Keeps at most one older generation: the backup is deleted, then the full log is renamed over
     * it, and the next FileWriter in append mode starts a fresh file.
     */
    private static void rotateIfNeeded() {
        if (logFile == null || !logFile.exists() || logFile.length() < MAX_LOG_BYTES) {
            return;
        }
        if (previousLogFile != null && previousLogFile.exists()) {
            previousLogFile.delete();
        }
        if (previousLogFile != null) {
            logFile.renameTo(previousLogFile);
        }
    }

    /**
     * Writes the exception text and each of the throwable's own stack frames as separate CRASH
     * lines. It then passes the same thread and throwable on to whatever default handler was
     * installed before.
     */
    private static void installCrashLogging() {
        Thread.UncaughtExceptionHandler previousHandler =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            synchronized (LOCK) {
                if (initialized && logFile != null) {
                    appendLine("CRASH", thread.getName() + ": " + String.valueOf(throwable));
                    for (StackTraceElement element : throwable.getStackTrace()) {
                        appendLine("CRASH", "    at " + element.toString());
                    }
                }
            }
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        });
    }
}
