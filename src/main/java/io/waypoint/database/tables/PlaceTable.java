/*
 * Describes the Places SQLite table as an ordered column list and generates its CREATE TABLE
 * statement from it. Upgrading drops the table and recreates it from that same list, which throws
 * away existing rows. Unlike the other table classes it has no constructor or base class, and it
 * works purely through static calls.
 */
package io.waypoint.database.tables;

import android.database.sqlite.SQLiteDatabase;

import io.waypoint.database.util.ColumnTuple;

import java.util.Arrays;
import java.util.List;

public class PlaceTable {
    private static final String TABLE_NAME = "Places";
    /**
     * The four extreme latitude and longitude values sit in their own REAL columns next to the
     * geoJson text, so SQL can compare them numerically.
     */
    private static final List<ColumnTuple> COLUMNS = Arrays.asList(
            new ColumnTuple("id", "INTEGER PRIMARY KEY"),
            new ColumnTuple("placeId", "TEXT"),
            new ColumnTuple("name", "TEXT"),
            new ColumnTuple("geoJson", "TEXT"),
            new ColumnTuple("maximumLatitude", "REAL"),
            new ColumnTuple("maximumLongitude", "REAL"),
            new ColumnTuple("minimumLatitude", "REAL"),
            new ColumnTuple("minimumLongitude", "REAL"),
            new ColumnTuple("dateCreated", "TEXT"),
            new ColumnTuple("dateModified", "TEXT")
    );

    public static String getName() {
        return TABLE_NAME;
    }

    public static List<ColumnTuple> getColumns() {
        return COLUMNS;
    }

    public static void executeOnCreate(SQLiteDatabase db) {
        StringBuffer createCommand = new StringBuffer("CREATE TABLE " + getName() + " (");

        // If COLUMNS were empty the loop would not run and the closing parenthesis would never be
        // added. The ten entries here give indexes 0 to 9, and only index 9 gets ")".
        int columnCount = getColumns().size();
        for (int i = 0; i < columnCount; i++) {
            ColumnTuple column = getColumns().get(i);
            // Concatenating inside append produces the same text as the chained appends used in
            // the other tables.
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
     * oldVersion and newVersion are unused, and any upgrade rebuilds the table empty.
     */
    public static void executeOnUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + getName());
        executeOnCreate(db);
    }
}
