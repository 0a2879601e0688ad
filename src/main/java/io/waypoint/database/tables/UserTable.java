/*
 * Declares the Users SQLite table through an ordered column list and emits a CREATE TABLE
 * statement assembled from that list. Besides the profile fields, each user row also carries the
 * latest location fields: userLocationId, coordinates, address, speed, accuracy and lastUpdate.
 * Upgrading drops the table and recreates it, so cached users are lost on every version change.
 * The class is used only through its static members.
 */
package io.waypoint.database.tables;

import android.database.sqlite.SQLiteDatabase;

import io.waypoint.database.util.ColumnTuple;

import java.util.Arrays;
import java.util.List;

public class UserTable {
    private static final String TABLE_NAME = "Users";
    /**
     * List order decides the column order. metric is an INTEGER, and the location fields repeat
     * the names used in UserLocations.
     */
    private static final List<ColumnTuple> COLUMNS = Arrays.asList(
            new ColumnTuple("id", "INTEGER PRIMARY KEY"),
            new ColumnTuple("userId", "TEXT"),
            new ColumnTuple("email", "TEXT"),
            new ColumnTuple("firstName", "TEXT"),
            new ColumnTuple("lastName", "TEXT"),
            new ColumnTuple("phoneNumber", "TEXT"),
            new ColumnTuple("profileImage", "TEXT"),
            new ColumnTuple("metric", "INTEGER"),
            new ColumnTuple("userLocationId", "TEXT"),
            new ColumnTuple("latitude", "REAL"),
            new ColumnTuple("longitude", "REAL"),
            new ColumnTuple("address", "TEXT"),
            new ColumnTuple("speed", "REAL"),
            new ColumnTuple("accuracy", "REAL"),
            new ColumnTuple("lastUpdate", "TEXT")
    );

    public static String getName() {
        return TABLE_NAME;
    }

    public static List<ColumnTuple> getColumns() {
        return COLUMNS;
    }

    public static void executeOnCreate(SQLiteDatabase db) {
        StringBuffer createCommand = new StringBuffer("CREATE TABLE " + getName() + " (");

        // With fifteen columns the loop runs for i from 0 to 14, and only i == 14 appends ")"
        // instead of ",".
        int columnCount = getColumns().size();
        for (int i = 0; i < columnCount; i++) {
            ColumnTuple column = getColumns().get(i);
            createCommand.append(column.getName() + " " + column.getType());

            // Add comma between columns; close parenthesis for the last tuple.
            if (i < columnCount - 1) {
                createCommand.append(",");
            } else {
                createCommand.append(")");
            }
        }

        db.execSQL(createCommand.toString());
    }

    /**
     * No migration by version takes place, and any upgrade drops the table and rebuilds it empty.
     */
    public static void executeOnUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + getName());
        executeOnCreate(db);
    }
}
