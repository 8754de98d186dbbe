/*
 * Persists a trail as a compact binary file: a 4-byte point count, then each point's latitude and
 * longitude as 32-bit integers in units of 1e-7 degrees. save writes a temp file, syncs it and
 * swaps it in, keeping the previous file as a backup until the swap succeeds. load reads the
 * primary, backup and temp files, picks the best surviving trail and marks results that needed
 * repair. The same encoding serves in-memory byte arrays, where damaged input is rejected instead
 * of repaired.
 */
package com.dorrifen.helloworld.map;

import android.content.Context;

import com.dorrifen.helloworld.AppDebugLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class TrailBinaryStore {
    private static final String TRAIL_FILE_NAME = "fog_trail.bin";
    /**
     * Scaling by 1e7 keeps seven decimal places in an int: 180 degrees becomes 1,800,000,000,
     * below Integer.MAX_VALUE of 2,147,483,647.
     */
    private static final double COORDINATE_SCALE = 10_000_000d;

    private final File trailFile;
    private final File trailTempFile;
    private final File trailBackupFile;

    TrailBinaryStore(Context context) {
        trailFile = new File(context.getFilesDir(), TRAIL_FILE_NAME);
        trailTempFile = new File(context.getFilesDir(), TRAIL_FILE_NAME + ".tmp");
        trailBackupFile = new File(context.getFilesDir(), TRAIL_FILE_NAME + ".bak");
    }

    /**
     * Order matters: the temp file is fully written and synced before any rename, the stale backup
     * is removed so the current file can be renamed onto it, and the backup is deleted only after
     * the temp file has become the primary. On any IOException the temp file is removed and the
     * exception rethrown.
     */
    void save(List<GeoPoint> trail) throws IOException {
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(trailTempFile, false);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fileOutputStream))) {
                writeTrail(out, trail);
                out.flush();
                // Syncing forces the bytes to storage before the rename makes them the primary
                // file, so a crash cannot leave a promoted file whose contents were never written.
                fileOutputStream.getFD().sync();
            }
            if (trailBackupFile.exists() && !trailBackupFile.delete()) {
                throw new IOException("delete stale backup failed");
            }
            if (trailFile.exists() && !trailFile.renameTo(trailBackupFile)) {
                throw new IOException("backup current trail failed");
            }
            if (!trailTempFile.renameTo(trailFile)) {
                // If promotion fails after the old primary was moved aside, moving the backup back
                // restores the previous trail under the primary name.
                if (trailBackupFile.exists() && !trailFile.exists()) {
                    trailBackupFile.renameTo(trailFile);
                }
                throw new IOException("promote temp trail failed");
            }
            deleteQuietly(trailBackupFile);
            AppDebugLog.log("TRAIL-STORE", "save binary points=" + trail.size() + " bytes=" + trailFile.length());
        } catch (IOException e) {
            deleteQuietly(trailTempFile);
            throw e;
        }
    }

    byte[] encodeToBytes(List<GeoPoint> trail) throws IOException {
        // The initial capacity is 4 header bytes plus 8 per point, the exact encoded size; a null
        // trail encodes as only a zero count.
        ByteArrayOutputStream out = new ByteArrayOutputStream(4 + (trail == null ? 0 : trail.size()) * 8);
        try (DataOutputStream dataOutputStream = new DataOutputStream(new BufferedOutputStream(out))) {
            writeTrail(dataOutputStream, trail);
            dataOutputStream.flush();
        }
        return out.toByteArray();
    }

    /**
     * A primary file that read cleanly wins outright. When no primary exists, the backup and then
     * the temp file are used whole; when the primary exists but needed repair, the first non-empty
     * trail among primary, backup and temp is returned. Any result taken from backup or temp is
     * flagged recovered so the caller rewrites it.
     */
    BinaryLoadResult load() {
        BinaryLoadResult primary = loadBinaryTrailFile(trailFile, "primary");
        if (primary.fileFound && !primary.recovered) {
            return primary;
        }

        BinaryLoadResult backup = loadBinaryTrailFile(trailBackupFile, "backup");
        BinaryLoadResult temp = loadBinaryTrailFile(trailTempFile, "temp");
        if (!primary.fileFound) {
            if (backup.fileFound) {
                backup.recovered = true;
                return backup;
            }
            if (temp.fileFound) {
                temp.recovered = true;
                return temp;
            }
            return BinaryLoadResult.empty();
        }
        if (!primary.trail.isEmpty()) {
            return primary;
        }
        if (!backup.trail.isEmpty()) {
            backup.recovered = true;
            return backup;
        }
        if (!temp.trail.isEmpty()) {
            temp.recovered = true;
            return temp;
        }
        // At this point the primary file exists, so its empty, recovered result is returned.
        return !primary.fileFound ? backup : primary;
    }

    void clear() {
        deleteQuietly(trailFile);
        deleteQuietly(trailTempFile);
        deleteQuietly(trailBackupFile);
    }

    /**
     * Runs in strict mode: a bad count, trailing bytes or an out-of-range point throws IOException
     * instead of returning a partial trail.
     */
    List<GeoPoint> loadFromBytes(byte[] payload) throws IOException {
        if (payload == null || payload.length == 0) {
            return new ArrayList<>();
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new ByteArrayInputStream(payload)))) {
            BinaryLoadResult result = readTrail(in, payload.length, false, "import");
            return result.trail;
        }
    }

    /**
     * Never throws: a missing file gives fileFound false; a zero-byte or unreadable file gives
     * fileFound true, recovered true and an empty trail, so load can fall back to another copy.
     */
    private BinaryLoadResult loadBinaryTrailFile(File file, String source) {
        BinaryLoadResult emptyResult = new BinaryLoadResult();
        if (file == null || !file.exists()) {
            return emptyResult;
        }
        emptyResult.fileFound = true;
        emptyResult.byteCount = file.length();
        if (emptyResult.byteCount == 0L) {
            emptyResult.recovered = true;
            AppDebugLog.log("TRAIL-STORE", "loadBinaryTrail empty file source=" + source);
            return emptyResult;
        }
        try {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                BinaryLoadResult result = readTrail(in, emptyResult.byteCount, true, source);
                result.fileFound = true;
                return result;
            }
        } catch (IOException e) {
            emptyResult.recovered = true;
            emptyResult.trail.clear();
            AppDebugLog.log("TRAIL-STORE", "loadBinaryTrail failed source=" + source + " error=" + e);
            return emptyResult;
        }
    }

    /**
     * byteCount is the total input size and bounds the point count. With saveRecoveredData true, a
     * count that does not fit or leftover bytes are tolerated and flagged recovered; with false
     * they throw. Example: 21 bytes leave 17 after the header, room for 2 whole points plus 1
     * trailing byte, so a declared count of 5 is cut to 2. A latitude outside ±90 or longitude
     * outside ±180 throws in both modes.
     */
    private BinaryLoadResult readTrail(DataInputStream in, long byteCount, boolean saveRecoveredData, String source) throws IOException {
        BinaryLoadResult result = new BinaryLoadResult();
        result.byteCount = byteCount;
        if (byteCount < Integer.BYTES) {
            throw new EOFException("missing trail header");
        }

        int declaredCount = in.readInt();
        long payloadBytes = byteCount - Integer.BYTES;
        int availableCount = (int) Math.max(0, payloadBytes / (Integer.BYTES * 2));
        boolean hasTrailingBytes = payloadBytes % (Integer.BYTES * 2) != 0;
        int loadCount;
        if (declaredCount < 0 || declaredCount > availableCount) {
            if (!saveRecoveredData) {
                throw new IOException("invalid binary point count");
            }
            loadCount = availableCount;
            result.recovered = true;
        } else {
            loadCount = declaredCount;
        }
        if (hasTrailingBytes) {
            if (!saveRecoveredData) {
                throw new IOException("unexpected trailing bytes");
            }
            result.recovered = true;
        }

        for (int i = 0; i < loadCount; i++) {
            double lat = decodeCoordinate(in.readInt());
            double lon = decodeCoordinate(in.readInt());
            if (lat < -90d || lat > 90d || lon < -180d || lon > 180d) {
                throw new IOException("invalid point lat=" + lat + " lon=" + lon);
            }
            result.trail.add(new GeoPoint(lat, lon));
        }

        if (saveRecoveredData) {
            if (declaredCount != loadCount) {
                AppDebugLog.log("TRAIL-STORE", "recover truncated binary source=" + source +
                        " declaredPoints=" + declaredCount +
                        " loadedPoints=" + loadCount +
                        " bytes=" + byteCount);
            } else if (hasTrailingBytes) {
                AppDebugLog.log("TRAIL-STORE", "recover trailing bytes source=" + source +
                        " loadedPoints=" + loadCount +
                        " bytes=" + byteCount);
            }
        }
        return result;
    }

    private static void writeTrail(DataOutputStream out, List<GeoPoint> trail) throws IOException {
        out.writeInt(trail == null ? 0 : trail.size());
        if (trail == null) {
            return;
        }
        for (GeoPoint point : trail) {
            out.writeInt(encodeCoordinate(point.getLatitude()));
            out.writeInt(encodeCoordinate(point.getLongitude()));
        }
    }

    private static void deleteQuietly(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Math.round picks the nearest 1e-7 degree; for example 12.34567891 becomes 123456789.
     */
    private static int encodeCoordinate(double value) {
        return (int) Math.round(value * COORDINATE_SCALE);
    }

    private static double decodeCoordinate(int value) {
        return value / COORDINATE_SCALE;
    }

    /**
     * Holds one read attempt's outcome: fileFound says the file existed, recovered says the data
     * was missing, damaged or repaired, and byteCount is the file size used in log lines.
     */
    static final class BinaryLoadResult {
        final List<GeoPoint> trail = new ArrayList<>();
        boolean fileFound;
        boolean recovered;
        long byteCount;

        static BinaryLoadResult empty() {
            return new BinaryLoadResult();
        }
    }
}
