/*
 * Stores device authentication records in a SQLite table keyed by device uuid. Each uuid has one
 * row holding the secret, the highest level and a created-locally flag. SQLiteOpenHelper creates
 * the table on first open and supplies the writable and readable databases. values maps a record
 * to columns, and getAllEntries maps rows back.
 */
package com.amazon.whisperlink.core.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.amazon.whisperlink.platform.AuthDataStorageProvider;
import com.amazon.whisperlink.platform.authentication.DeviceAuthenticationRecord;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the device authentication records in one SQLite table under the app's data.
 */
public class SQLiteAuthDataStorageProvider extends SQLiteOpenHelper implements AuthDataStorageProvider {
    private static final String DATABASE = "authentication.db";
    private static final String TABLE = "records";

    public SQLiteAuthDataStorageProvider(Context context) {
        // Schema version 1. SQLiteOpenHelper calls onUpgrade only when this number grows.
        super(context, DATABASE, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (uuid TEXT PRIMARY KEY, secret TEXT, level INTEGER,"
                + " created_locally INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public boolean addRecord(String uuid, DeviceAuthenticationRecord record) {
        // insert returns -1 on failure, including a uuid already present, so adding a known device
        // gives false.
        return getWritableDatabase().insert(TABLE, null, values(uuid, record)) != -1;
    }

    @Override
    public boolean replaceRecord(String uuid, DeviceAuthenticationRecord record) {
        // replace removes any row with the same uuid before inserting, so it either adds or
        // overwrites.
        return getWritableDatabase().replace(TABLE, null, values(uuid, record)) != -1;
    }

    @Override
    public boolean removeRecord(String uuid) {
        // True only if a row with that uuid existed.
        return getWritableDatabase().delete(TABLE, "uuid = ?", new String[]{uuid}) > 0;
    }

    @Override
    public Map<String, DeviceAuthenticationRecord> getAllEntries() {
        Map<String, DeviceAuthenticationRecord> entries = new HashMap<String, DeviceAuthenticationRecord>();
        try (Cursor cursor = getReadableDatabase().query(TABLE,
                new String[]{"uuid", "secret", "level", "created_locally"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                // Column indices follow the projection order: 0 uuid, 1 secret, 2 level, 3
                // created_locally.
                entries.put(cursor.getString(0), new DeviceAuthenticationRecord(cursor.getString(1),
                        cursor.getInt(2), cursor.getInt(3) != 0));
            }
        }
        return entries;
    }

    private static ContentValues values(String uuid, DeviceAuthenticationRecord record) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("secret", record.secret);
        values.put("level", record.highestLevel);
        // Stored as 1 or 0; getAllEntries reads any non-zero value as true.
        values.put("created_locally", record.createdLocally ? 1 : 0);
        return values;
    }
}
