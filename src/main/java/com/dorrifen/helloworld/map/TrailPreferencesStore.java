/*
 * Coordinates three trail stores: the SQLite point table is read first, the binary file keeps a
 * second copy, and the preferences string is only read to migrate it. save cleans the trail,
 * writes it to the table and the binary file, then clears the preferences string. load falls back
 * through the table, the binary file and the preferences string, writing what it finds into the
 * earlier stores, so loadLastPoint, countPoints and isEmpty can also write when the table is
 * empty.
 */
package com.dorrifen.helloworld.map;

import android.content.Context;

import com.dorrifen.helloworld.AppDebugLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TrailPreferencesStore {
    private final TrailPointStore pointStore;
    private final TrailBinaryStore binaryStore;
    private final TrailLegacyPreferencesStore legacyStore;

    public TrailPreferencesStore(Context context) {
        pointStore = new TrailPointStore(context);
        binaryStore = new TrailBinaryStore(context);
        legacyStore = new TrailLegacyPreferencesStore(context);
    }

    /**
     * A failed binary write is only logged; the table has already been replaced, so the trail is
     * still saved there.
     */
    public void save(List<GeoPoint> trail) {
        List<GeoPoint> snapshot = sanitizeTrail(trail);
        pointStore.replaceAll(snapshot);
        try {
            binaryStore.save(snapshot);
        } catch (IOException e) {
            AppDebugLog.log("TRAIL-STORE", "save binary cache failed error=" + e);
        }
        legacyStore.clear();
    }

    public List<GeoPoint> load() {
        List<GeoPoint> trail = pointStore.loadAll();
        if (!trail.isEmpty()) {
            AppDebugLog.log("TRAIL-STORE", "load db points=" + trail.size());
            return trail;
        }

        // A found file with an empty, recovered trail also ends here: recoverBinaryTrail deletes
        // the binary files and the table is replaced with nothing.
        TrailBinaryStore.BinaryLoadResult binaryResult = binaryStore.load();
        if (binaryResult.fileFound) {
            if (binaryResult.recovered) {
                recoverBinaryTrail(binaryResult.trail);
            }
            pointStore.replaceAll(binaryResult.trail);
            AppDebugLog.log("TRAIL-STORE", "load binary points=" + binaryResult.trail.size() + " bytes=" + binaryResult.byteCount);
            return binaryResult.trail;
        }

        // Reached only when no binary file exists; a non-empty preferences trail goes through
        // save, which also clears the preferences entry.
        trail = legacyStore.load();
        if (!trail.isEmpty()) {
            AppDebugLog.log("TRAIL-STORE", "load legacy points=" + trail.size() + " migrating");
            save(trail);
        } else {
            AppDebugLog.log("TRAIL-STORE", "load empty");
        }
        return trail;
    }

    public GeoPoint loadLastPoint() {
        GeoPoint last = pointStore.loadLastPoint();
        if (last != null) {
            return last;
        }

        List<GeoPoint> trail = load();
        return trail.isEmpty() ? null : trail.get(trail.size() - 1);
    }

    public boolean isEmpty() {
        return countPoints() <= 0;
    }

    public int countPoints() {
        int pointCount = pointStore.count();
        if (pointCount > 0) {
            return pointCount;
        }
        return load().size();
    }

    public int replaceFromServer(List<GeoPoint> trail) {
        List<GeoPoint> snapshot = sanitizeTrail(trail);
        save(snapshot);
        AppDebugLog.log("TRAIL-STORE", "replace from server points=" + snapshot.size());
        return snapshot.size();
    }

    public byte[] encodeSnapshot(List<GeoPoint> trail) throws IOException {
        return binaryStore.encodeToBytes(trail);
    }

    public void clear() {
        boolean pointDatabaseDeleted = pointStore.deleteDatabaseFile();
        binaryStore.clear();
        legacyStore.clear();
        AppDebugLog.log("TRAIL-STORE", "clear pointDatabaseDeleted=" + pointDatabaseDeleted);
    }

    /**
     * An empty recovered trail means nothing usable survived, so all binary files are deleted;
     * otherwise the repaired trail is written back so the next load reads a clean primary file.
     */
    private void recoverBinaryTrail(List<GeoPoint> trail) {
        if (trail.isEmpty()) {
            binaryStore.clear();
            AppDebugLog.log("TRAIL-STORE", "deleted unrecoverable binary trail");
            return;
        }
        try {
            binaryStore.save(trail);
            pointStore.replaceAll(trail);
            AppDebugLog.log("TRAIL-STORE", "rewrote recovered binary trail points=" + trail.size());
        } catch (IOException e) {
            AppDebugLog.log("TRAIL-STORE", "rewrite recovered trail failed error=" + e);
        }
    }

    /**
     * Drops nulls and points equal to the previously kept one, adding point.copy() of each kept
     * point; for example [A, A, null, B, A] becomes copies of [A, B, A].
     */
    private static List<GeoPoint> sanitizeTrail(List<GeoPoint> trail) {
        ArrayList<GeoPoint> snapshot = new ArrayList<>();
        if (trail == null || trail.isEmpty()) {
            return snapshot;
        }
        for (GeoPoint point : trail) {
            if (point == null) {
                continue;
            }
            if (snapshot.isEmpty() || !point.equals(snapshot.get(snapshot.size() - 1))) {
                snapshot.add(point.copy());
            }
        }
        return snapshot;
    }
}
