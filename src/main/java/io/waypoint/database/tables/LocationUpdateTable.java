/*
 * Defines the LocationUpdates SQLite table as an ordered list of column name and type pairs, and
 * turns that list into a CREATE TABLE statement. The upgrade path drops the table and builds it
 * again from the same list, so stored rows are lost each time it runs. The schema members are
 * static, so a database callback can create or rebuild the table without an instance.
 */
package io.waypoint.database.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import io.waypoint.database.DatabaseHelper;
import io.waypoint.database.util.ColumnTuple;

import java.util.Arrays;
import java.util.List;

public class LocationUpdateTable extends DatabaseHelper {
    private static final String TABLE_NAME = "LocationUpdates";
    /**
     * Columns appear in the generated statement in this list order, and the first entry becomes
     * the integer primary key.
     */
    private static final List<ColumnTuple> COLUMNS = Arrays.asList(
            new ColumnTuple("id", "INTEGER PRIMARY KEY"),
            new ColumnTuple("latitude", "REAL"),
            new ColumnTuple("longitude", "REAL"),
            new ColumnTuple("speed", "REAL"),
            new ColumnTuple("accuracy", "REAL"),
            new ColumnTuple("timeStamp", "TEXT")
    );

    protected LocationUpdateTable(Context context) {
        super(context);
    }

    public static String getName() {
        return TABLE_NAME;
    }

    public static List<ColumnTuple> getColumns() {
        return COLUMNS;
    }

    public static void executeOnCreate(SQLiteDatabase db) {
        StringBuilder createCommand = new StringBuilder("CREATE TABLE " + getName() + " (");

        int columnCount = getColumns().size();
        for (int i = 0; i < columnCount; i++) {
            ColumnTuple column = getColumns().get(i);
            createCommand.append(column.getName()).append(" ").append(column.getType());

            // Add comma between columns; close parenthesis for the last tuple.
            if (i < columnCount - 1) {
                createCommand.append(",");
            } else {
                createCommand.append(")");
            }
        }

        // With these six columns the statement is "CREATE TABLE LocationUpdates (id INTEGER
        // PRIMARY KEY,latitude REAL,...,timeStamp TEXT)", with no space after each comma.
        db.execSQL(createCommand.toString());
    }

    /**
     * Both version numbers are ignored, so every upgrade drops the table and recreates it from
     * COLUMNS.
     */
    public static void executeOnUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + getName());
        executeOnCreate(db);
    }
}
