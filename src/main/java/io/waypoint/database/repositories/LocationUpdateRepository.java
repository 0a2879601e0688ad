/*
 * Stores and reads location fixes in the location update table through the helper's SQLite file.
 * add inserts a row and copies the generated row ID onto the object. all, get and where run SELECT
 * * and turn each row into an object through entityFromCursor. Rows can only be added, read and
 * removed: update, synchronize and the string lookup throw UnsupportedOperationException. remove
 * first looks the row up with get, so an unknown ID returns false without touching the table.
 */
package io.waypoint.database.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.waypoint.database.DatabaseHelper;
import io.waypoint.database.tables.LocationUpdateTable;
import io.waypoint.models.LocationUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * A repository that handles database operations for the location update table
 */
public class LocationUpdateRepository extends DatabaseHelper implements IRepository<LocationUpdate> {

    public LocationUpdateRepository(Context context) {
        super(context);
    }

    /**
     * Each call writes one new row, and the column names here must match the ones entityFromCursor
     * reads back.
     */
    @Override
    public LocationUpdate add(LocationUpdate locationUpdate) {
        // Populate values
        ContentValues values = new ContentValues();
        values.put("latitude", locationUpdate.getLatitude());
        values.put("longitude", locationUpdate.getLongitude());
        values.put("speed", locationUpdate.getSpeed());
        values.put("accuracy", locationUpdate.getAccuracy());
        values.put("timeStamp", locationUpdate.getTimeStamp());

        // Insert record into database
        SQLiteDatabase db = getWritableDatabase();
        // insert returns the new row ID, or -1 when SQLite rejects the row, which this method
        // turns into a null result.
        long locationUpdateId = db.insert(LocationUpdateTable.getName(), null, values);

        // Return the inserted object with created ID
        if (locationUpdateId == -1) {
            locationUpdate = null;
        } else {
            // The caller's own object is returned with its ID set, so an existing reference to it
            // sees the new ID.
            locationUpdate.setId(locationUpdateId);
        }

        return locationUpdate;
    }

    @Override
    public List<LocationUpdate> all() {
        // Initialize list
        List<LocationUpdate> locationUpdates = new ArrayList<>();

        // Select from database
        String query = "SELECT * FROM " + LocationUpdateTable.getName();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // Parse objects
        if (cursor.moveToFirst()) {
            // moveToFirst is false on an empty table, so no row is read and an empty list is
            // returned rather than null.
            do {
                LocationUpdate item = entityFromCursor(cursor);
                locationUpdates.add(item);
            } while (cursor.moveToNext());
        }
        // The cursor is closed before the database. The list holds objects built by
        // entityFromCursor, so it stays usable after both are closed.
        cursor.close();
        db.close();
        return locationUpdates;
    }

    @Override
    public LocationUpdate get(long entityId) {
        LocationUpdate locationUpdate = null;

        // Select from database
        String query = "SELECT * FROM " + LocationUpdateTable.getName() + " WHERE id = ?";
        SQLiteDatabase db = getReadableDatabase();
        // The ID is bound to the ? placeholder instead of being joined into the SQL text.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(entityId)});

        // Return object if found
        if (cursor.moveToFirst()) {
            // Only the first matching row is mapped, and null is returned when nothing matches.
            locationUpdate = entityFromCursor(cursor);
        }
        cursor.close();
        db.close();
        return locationUpdate;
    }

    @Override
    public LocationUpdate get(String entityId) {
        // There is no way to find a unique record from a string ID, throw exception
        throw new UnsupportedOperationException();
    }

    @Override
    public List<LocationUpdate> where(String where) {
        // Initialize list
        List<LocationUpdate> locationUpdates = new ArrayList<>();

        // Select from database
        String query = "SELECT * FROM " + LocationUpdateTable.getName() + " WHERE " + where;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // Parse objects
        if (cursor.moveToFirst()) {
            do {
                LocationUpdate item = entityFromCursor(cursor);
                locationUpdates.add(item);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return locationUpdates;
    }

    @Override
    public boolean update(long entityId, LocationUpdate locationUpdate) {
        // A location update cannot be updated, throw exception
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean remove(long entityId) {
        boolean result = false;
        // This lookup makes an unknown ID return false before any delete is attempted. It opens
        // and closes the database once, and the delete then opens it again.
        LocationUpdate locationUpdate = get(entityId);
        if (locationUpdate != null) {
            SQLiteDatabase db = getWritableDatabase();
            int rowsAffected = db.delete(LocationUpdateTable.getName(), "id = ?", new String[]{String.valueOf(entityId)});
            db.close();
            // delete reports how many rows it removed, and a count of zero is returned as false
            // even though the lookup found the row.
            if (rowsAffected <= 0) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public List<LocationUpdate> synchronize(List<LocationUpdate> locationUpdates) {
        // Location updates cannot be synced, throw exception
        throw new UnsupportedOperationException();
    }

    @Override
    public LocationUpdate entityFromCursor(Cursor cursor) {
        // Initialize record and populate properties
        LocationUpdate locationUpdate = new LocationUpdate();
        // The row ID is read with getInt and passed to the setter that add feeds with the long
        // from insert.
        locationUpdate.setId(cursor.getInt(cursor.getColumnIndex("id")));
        locationUpdate.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        locationUpdate.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        locationUpdate.setSpeed(cursor.getDouble(cursor.getColumnIndex("speed")));
        locationUpdate.setAccuracy(cursor.getDouble(cursor.getColumnIndex("accuracy")));
        // The timestamp is read back as text.
        locationUpdate.setTimeStamp(cursor.getString(cursor.getColumnIndex("timeStamp")));
        return locationUpdate;
    }
}
