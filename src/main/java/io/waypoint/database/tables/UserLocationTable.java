/*
 * Holds the schema of the UserLocations SQLite table as a static ordered column list and builds
 * its CREATE TABLE statement by joining the name and type of each column. The upgrade path drops
 * the table and calls the same create routine, so rows are not carried across versions. The class
 * extends DatabaseHelper only through a protected constructor, and the static schema methods never
 * use an instance.
 */
package io.waypoint.database.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import io.waypoint.database.DatabaseHelper;
import io.waypoint.database.util.ColumnTuple;

import java.util.Arrays;
import java.util.List;

public class UserLocationTable extends DatabaseHelper {
    private static final String TABLE_NAME = "UserLocations";
    /**
     * userLocationId and userId are stored as TEXT, separate from the local integer primary key
     * id.
     */
    private static final List<ColumnTuple> COLUMNS = Arrays.asList(
            new ColumnTuple("id", "INTEGER PRIMARY KEY"),
            new ColumnTuple("userLocationId", "TEXT"),
            new ColumnTuple("userId", "TEXT"),
            new ColumnTuple("latitude", "REAL"),
            new ColumnTuple("longitude", "REAL"),
            new ColumnTuple("address", "TEXT"),
            new ColumnTuple("speed", "REAL"),
            new ColumnTuple("accuracy", "REAL"),
            new ColumnTuple("dateSent", "TEXT"),
            new ColumnTuple("dateReceived", "TEXT")
    );

    /**
     * Only forwards the context to DatabaseHelper; the static methods below do not touch this
     * instance.
     */
    protected UserLocationTable(Context context) {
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

        // The last index is columnCount - 1, which is 9 here. Every earlier column is followed by
        // a comma, and the last one by the closing parenthesis.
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

        db.execSQL(createCommand.toString());
    }

    /**
     * The upgrade ignores the version range and always drops the table before recreating it.
     */
    public static void executeOnUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + getName());
        executeOnCreate(db);
    }
}
