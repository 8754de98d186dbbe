/*
 * Provides a SQLite-backed outbox of location points for each user. enqueuePoint runs one
 * transaction that reads the user's sync-state row, drops an exact repeat of the last accepted
 * point, inserts the new point with the next client point id and advances the state row. Callers
 * read batches with peekPendingPoints in client-id order and delete them by row id with
 * deletePendingPoints; countPendingPoints reports the backlog. Deleting points never touches the
 * sync state, so client ids for a user keep increasing even after the queue is emptied.
 */
package com.dorrifen.helloworld.online;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public final class MovementQueueStore extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "online-movement.db";
    /**
     * Any version change makes onUpgrade drop both tables, which loses every queued point and
     * every id counter.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_PENDING_POINTS = "pending_movement_points";
    private static final String TABLE_SYNC_STATE = "movement_sync_state";

    public MovementQueueStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The unique pair means a repeated client id for the same user makes insertOrThrow throw,
        // which rolls back the whole enqueue transaction.
        db.execSQL("CREATE TABLE " + TABLE_PENDING_POINTS + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "user_id INTEGER NOT NULL,"
                + "client_point_id INTEGER NOT NULL,"
                + "lat_e7 INTEGER NOT NULL,"
                + "lon_e7 INTEGER NOT NULL,"
                + "recorded_at_ms INTEGER NOT NULL,"
                + "UNIQUE(user_id, client_point_id)"
                + ")");
        db.execSQL("CREATE INDEX idx_pending_movement_points_user_client "
                + "ON " + TABLE_PENDING_POINTS + "(user_id, client_point_id)");
        // Holds one row per user. The last_* columns hold the most recent accepted point and are
        // used to detect repeats.
        db.execSQL("CREATE TABLE " + TABLE_SYNC_STATE + " ("
                + "user_id INTEGER PRIMARY KEY,"
                + "next_client_point_id INTEGER NOT NULL,"
                + "last_lat_e7 INTEGER,"
                + "last_lon_e7 INTEGER,"
                + "last_recorded_at_ms INTEGER"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (oldVersion == newVersion) {
            return;
        }
        // Both tables are recreated empty, with no migration of their rows.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PENDING_POINTS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SYNC_STATE);
        onCreate(db);
    }

    public boolean enqueuePoint(long userId, int latitudeE7, int longitudeE7, long recordedAtMs) {
        // Points with an invalid user id or timestamp are rejected before the database is opened.
        if (userId <= 0L || recordedAtMs <= 0L) {
            return false;
        }

        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            SyncState state = loadSyncState(db, userId);
            if (shouldSkipPoint(state, latitudeE7, longitudeE7, recordedAtMs)) {
                // The transaction is still marked successful because nothing was written; the
                // false result tells the caller the point was a duplicate.
                db.setTransactionSuccessful();
                return false;
            }

            // A user's first point gets id 1, and a stored counter below 1 is raised to 1. With
            // next_client_point_id = 7, the point gets id 7 and the counter becomes 8.
            long clientPointId = state == null ? 1L : Math.max(1L, state.nextClientPointId);
            ContentValues pointValues = new ContentValues();
            pointValues.put("user_id", userId);
            pointValues.put("client_point_id", clientPointId);
            pointValues.put("lat_e7", latitudeE7);
            pointValues.put("lon_e7", longitudeE7);
            pointValues.put("recorded_at_ms", recordedAtMs);
            // A constraint violation throws here, and the finally block then ends the transaction
            // without success, so the state row is not advanced either.
            db.insertOrThrow(TABLE_PENDING_POINTS, null, pointValues);

            ContentValues stateValues = new ContentValues();
            stateValues.put("user_id", userId);
            stateValues.put("next_client_point_id", clientPointId + 1L);
            stateValues.put("last_lat_e7", latitudeE7);
            stateValues.put("last_lon_e7", longitudeE7);
            stateValues.put("last_recorded_at_ms", recordedAtMs);
            // CONFLICT_REPLACE turns this into an upsert keyed by user_id.
            db.insertWithOnConflict(TABLE_SYNC_STATE, null, stateValues, SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
            return true;
        } finally {
            // The transaction commits only if setTransactionSuccessful ran; otherwise all changes
            // are rolled back.
            db.endTransaction();
        }
    }

    /**
     * Returns the oldest points first, up to the limit, without removing them, so repeated calls
     * return the same batch until deleteById runs. A non-positive id or limit gives an empty list.
     */
    public List<PendingPoint> peekPendingPoints(long userId, int limit) {
        List<PendingPoint> batch = new ArrayList<>();
        if (userId <= 0L || limit <= 0) {
            return batch;
        }

        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.query(
                TABLE_PENDING_POINTS,
                new String[]{"id", "client_point_id", "lat_e7", "lon_e7", "recorded_at_ms"},
                "user_id = ?",
                new String[]{Long.toString(userId)},
                null,
                null,
                "client_point_id ASC",
                Integer.toString(limit))) {
            while (cursor.moveToNext()) {
                batch.add(new PendingPoint(
                        cursor.getLong(0),
                        cursor.getLong(1),
                        cursor.getInt(2),
                        cursor.getInt(3),
                        cursor.getLong(4)));
            }
        }
        return batch;
    }

    /**
     * Counts only the given user's rows; an invalid id gives 0 without a query.
     */
    public int countPendingPoints(long userId) {
        if (userId <= 0L) {
            return 0;
        }
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor cursor = db.rawQuery(
                "SELECT COUNT(*) FROM " + TABLE_PENDING_POINTS + " WHERE user_id = ?",
                new String[]{Long.toString(userId)})) {
            if (!cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getInt(0);
        }
    }

    /**
     * Deletes by local row id, not client id, building one placeholder per point: three points
     * give "id IN (?,?,?)". Rows that are already gone are silently ignored.
     */
    public void deletePendingPoints(List<PendingPoint> points) {
        if (points == null || points.isEmpty()) {
            return;
        }

        StringBuilder where = new StringBuilder();
        String[] args = new String[points.size()];
        for (int index = 0; index < points.size(); index++) {
            if (index > 0) {
                where.append(',');
            }
            where.append('?');
            args[index] = Long.toString(points.get(index).getRowId());
        }

        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_PENDING_POINTS, "id IN (" + where + ")", args);
    }

    /**
     * Returns null when the user has no state row yet, which enqueuePoint treats as a fresh
     * counter starting at 1.
     */
    private SyncState loadSyncState(SQLiteDatabase db, long userId) {
        try (Cursor cursor = db.query(
                TABLE_SYNC_STATE,
                new String[]{"next_client_point_id", "last_lat_e7", "last_lon_e7", "last_recorded_at_ms"},
                "user_id = ?",
                new String[]{Long.toString(userId)},
                null,
                null,
                null,
                "1")) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new SyncState(
                    cursor.getLong(0),
                    cursor.isNull(1) ? null : cursor.getInt(1),
                    cursor.isNull(2) ? null : cursor.getInt(2),
                    cursor.isNull(3) ? null : cursor.getLong(3));
        }
    }

    /**
     * A point is dropped only when latitude, longitude and timestamp all equal the last accepted
     * point. The same place with a new timestamp is kept.
     */
    private static boolean shouldSkipPoint(
            SyncState state,
            int latitudeE7,
            int longitudeE7,
            long recordedAtMs) {
        return state != null
                && state.lastLatitudeE7 != null
                && state.lastLongitudeE7 != null
                && state.lastRecordedAtMs != null
                && state.lastLatitudeE7 == latitudeE7
                && state.lastLongitudeE7 == longitudeE7
                && state.lastRecordedAtMs == recordedAtMs;
    }

    /**
     * The last_* fields are boxed so that SQL NULL maps to null instead of 0.
     */
    private static final class SyncState {
        private final long nextClientPointId;
        private final Integer lastLatitudeE7;
        private final Integer lastLongitudeE7;
        private final Long lastRecordedAtMs;

        private SyncState(
                long nextClientPointId,
                Integer lastLatitudeE7,
                Integer lastLongitudeE7,
                Long lastRecordedAtMs) {
            this.nextClientPointId = nextClientPointId;
            this.lastLatitudeE7 = lastLatitudeE7;
            this.lastLongitudeE7 = lastLongitudeE7;
            this.lastRecordedAtMs = lastRecordedAtMs;
        }
    }

    /**
     * rowId is the table key used for deletion. clientPointId is the per-user sequence number
     * assigned at enqueue time.
     */
    public static final class PendingPoint {
        private final long rowId;
        private final long clientPointId;
        private final int latitudeE7;
        private final int longitudeE7;
        private final long recordedAtMs;

        private PendingPoint(
                long rowId,
                long clientPointId,
                int latitudeE7,
                int longitudeE7,
                long recordedAtMs) {
            this.rowId = rowId;
            this.clientPointId = clientPointId;
            this.latitudeE7 = latitudeE7;
            this.longitudeE7 = longitudeE7;
            this.recordedAtMs = recordedAtMs;
        }

        public long getRowId() {
            return rowId;
        }

        public long getClientPointId() {
            return clientPointId;
        }

        public int getLatitudeE7() {
            return latitudeE7;
        }

        public int getLongitudeE7() {
            return longitudeE7;
        }

        public long getRecordedAtMs() {
            return recordedAtMs;
        }
    }
}
