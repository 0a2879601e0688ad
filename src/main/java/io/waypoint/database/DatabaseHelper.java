/*
 * Opens the app's SQLite file and builds its schema by passing the database to each table class's
 * static create and upgrade hooks. SQLiteOpenHelper calls onCreate when the file is first made and
 * onUpgrade when the stored version is lower than the one passed here.
 */
package io.waypoint.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.waypoint.database.tables.LocationUpdateTable;
import io.waypoint.database.tables.PlaceTable;
import io.waypoint.database.tables.UserLocationTable;
import io.waypoint.database.tables.UserTable;

public class DatabaseHelper extends SQLiteOpenHelper {

    private final static String DATABASE_NAME = "waypoint.sqlite";
    /**
     * Raising this number makes the next open run onUpgrade with the stored and new versions.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LocationUpdateTable.executeOnCreate(db);
        UserTable.executeOnCreate(db);
        UserLocationTable.executeOnCreate(db);
        PlaceTable.executeOnCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades visit the tables in the reverse of the order onCreate creates them.
        PlaceTable.executeOnUpgrade(db, oldVersion, newVersion);
        UserLocationTable.executeOnUpgrade(db, oldVersion, newVersion);
        UserTable.executeOnUpgrade(db, oldVersion, newVersion);
        LocationUpdateTable.executeOnUpgrade(db, oldVersion, newVersion);
    }
}
