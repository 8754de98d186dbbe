/*
 * Stores the trail in a SQLite table, one row per point, with a position index for order and
 * coordinates as integers scaled by 1e7. replaceAll rewrites the whole table in one transaction;
 * loadAll, loadLastPoint and count read it back ordered by position. deleteDatabaseFile removes
 * the database file and, if that fails, empties the table instead.
 */
package com.dorrifen.helloworld.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

final class TrailPointStore extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "trail-points.db";
    private static final String TABLE_TRAIL_POINTS = "trail_points";
    private static final String COLUMN_POSITION_INDEX = "position_index";
    private static final String COLUMN_LAT_E7 = "lat_e7";
    private static final String COLUMN_LON_E7 = "lon_e7";

    private final Context appContext;

    TrailPointStore(Context context) {
        // The application context is passed on and kept so deleteDatabaseFile can later locate and
        // delete the database file.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
        appContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE " + TABLE_TRAIL_POINTS + " (" +
                COLUMN_POSITION_INDEX + " INTEGER PRIMARY KEY," +
                COLUMN_LAT_E7 + " INTEGER NOT NULL," +
                COLUMN_LON_E7 + " INTEGER NOT NULL" +
                ")");
    }

    /**
     * Any version change drops the table and recreates it empty, discarding the stored points.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion == newVersion) {
            return;
        }
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_TRAIL_POINTS);
        onCreate(database);
    }

    /**
     * Ordering by position_index returns points in the order replaceAll received them.
     */
    List<GeoPoint> loadAll() {
        ArrayList<GeoPoint> trail = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(
                TABLE_TRAIL_POINTS,
                new String[]{COLUMN_LAT_E7, COLUMN_LON_E7},
                null,
                null,
                null,
                null,
                COLUMN_POSITION_INDEX + " ASC"
        )) {
            while (cursor.moveToNext()) {
                trail.add(new GeoPoint(
                        decodeE7(cursor.getInt(0)),
                        decodeE7(cursor.getInt(1))
                ));
            }
        }
        return trail;
    }

    /**
     * Descending order with a limit of 1 fetches only the highest position, the last point saved;
     * an empty table returns null.
     */
    GeoPoint loadLastPoint() {
        try (Cursor cursor = getReadableDatabase().query(
                TABLE_TRAIL_POINTS,
                new String[]{COLUMN_LAT_E7, COLUMN_LON_E7},
                null,
                null,
                null,
                null,
                COLUMN_POSITION_INDEX + " DESC",
                "1"
        )) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return new GeoPoint(
                    decodeE7(cursor.getInt(0)),
                    decodeE7(cursor.getInt(1))
            );
        }
    }

    int count() {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM " + TABLE_TRAIL_POINTS,
                null
        )) {
            if (!cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getInt(0);
        }
    }

    /**
     * Runs in one transaction: if any insert throws, setTransactionSuccessful is skipped and
     * endTransaction rolls back, leaving the previous rows intact.
     */
    void replaceAll(List<GeoPoint> trail) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            database.delete(TABLE_TRAIL_POINTS, null, null);
            if (trail != null) {
                for (int index = 0; index < trail.size(); index++) {
                    GeoPoint point = trail.get(index);
                    if (point == null) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    // Positions start at 1 and follow list indices, so a skipped null leaves a gap
                    // but keeps order; for example [A, null, B] stores A at 1 and B at 3.
                    values.put(COLUMN_POSITION_INDEX, index + 1);
                    values.put(COLUMN_LAT_E7, encodeE7(point.getLatitude()));
                    values.put(COLUMN_LON_E7, encodeE7(point.getLongitude()));
                    database.insertOrThrow(TABLE_TRAIL_POINTS, null, values);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    void clearAll() {
        getWritableDatabase().delete(TABLE_TRAIL_POINTS, null, null);
    }

    /**
     * The helper is closed first so no open connection holds the file. Returns true when no file
     * exists or deletion succeeds; on failure the table is emptied through a reopened connection,
     * closed again, and false is returned.
     */
    boolean deleteDatabaseFile() {
        close();
        if (!appContext.getDatabasePath(DATABASE_NAME).exists()) {
            return true;
        }
        boolean deleted = appContext.deleteDatabase(DATABASE_NAME);
        if (!deleted) {
            clearAll();
            close();
        }
        return deleted;
    }

    /**
     * Uses the same 1e7 scaling as the binary file, so both stores round coordinates identically.
     */
    private static int encodeE7(double value) {
        return (int) Math.round(value * 10_000_000d);
    }

    private static double decodeE7(int value) {
        return value / 10_000_000d;
    }
}
