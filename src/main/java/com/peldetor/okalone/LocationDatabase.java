/*
 * Opens the app's local SQLite database and defines its single location table. The table stores
 * one row per recorded location fix, with coordinates, speed, provider, type, times, accuracy and
 * a sync value. SQLiteOpenHelper calls onCreate on first open and onUpgrade when DATABASE_VERSION
 * rises, and both end in createTables.
 */
package com.peldetor.okalone;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** LocationDatabase
 *
 * Local database to save location data
 *
 */
public class LocationDatabase extends SQLiteOpenHelper
{
    public static final String DATABASE_NAME = "LocationDatabase.db";
    /**
     * Raising this number makes the next open call onUpgrade, which drops the location table along
     * with all its rows.
     */
    public static final int DATABASE_VERSION = 7;


    public LocationDatabase(Context context)
    {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Create the database tables
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Drop the table if upgrading
        db.execSQL("DROP TABLE IF EXISTS location;");
        // Every upgrade takes the same path: the old table is discarded rather than migrated, then
        // recreated empty.
        createTables(db);
    }

    // To create the database table
    public void createTables(SQLiteDatabase db)
    {
        // IF NOT EXISTS makes a repeat call harmless when the table already exists. Every column
        // except id and worker_id is NOT NULL, so inserts must supply all of them.
        db.execSQL("CREATE TABLE IF NOT EXISTS location ( id INTEGER PRIMARY KEY AUTOINCREMENT," +
                                                            " worker_id STRING," +
                                                            "lat STRING NOT NULL," +
                                                            "lng STRING NOT NULL," +
                                                            "speed STRING NOT NULL,"+
                                                            "provider STRING NOT NULL,"+
                                                            "location_type STRING NOT NULL,"+
                                                            "time STRING NOT NULL,"+
                                                            "unix_time STRING NOT NULL,"+
                                                            "accuracy STRING NOT NULL,"+
                                                            "sync STRING NOT NULL" +
                                        ");");
    }

}
