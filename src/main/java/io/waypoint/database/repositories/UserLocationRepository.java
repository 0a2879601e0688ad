/*
 * Stores and reads user location records in the user location table through the helper's SQLite
 * file. Each record has two keys: the integer row ID that SQLite assigns on insert, used by
 * get(long), update and remove, and a string userLocationId column, used by get(String). Reads run
 * SELECT * and map each row through entityFromCursor, which must use the same column names that
 * add and update write. update and remove first check that the row exists with get(long), so an
 * unknown ID returns false and nothing is written.
 */
package io.waypoint.database.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.waypoint.database.DatabaseHelper;
import io.waypoint.database.tables.UserLocationTable;
import io.waypoint.models.UserLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Table: UserLocation
 */
public final class UserLocationRepository extends DatabaseHelper implements IRepository<UserLocation> {

    public UserLocationRepository(Context context) {
        super(context);
    }

    @Override
    public UserLocation add(UserLocation userLocation) {
        // Populate values
        ContentValues values = new ContentValues();
        values.put("userLocationId", userLocation.getUserLocationId());
        values.put("userId", userLocation.getUserId());
        values.put("latitude", userLocation.getLatitude());
        values.put("longitude", userLocation.getLongitude());
        values.put("address", userLocation.getAddress());
        values.put("speed", userLocation.getSpeed());
        values.put("accuracy", userLocation.getAccuracy());
        values.put("dateSent", userLocation.getDateSent());
        values.put("dateReceived", userLocation.getDateReceived());

        // Insert record into database
        SQLiteDatabase db = getWritableDatabase();
        // A -1 from insert means the row was rejected, and add then returns null instead of the
        // object.
        long userLocationId = db.insert(UserLocationTable.getName(), null, values);

        // Return the inserted object with created ID
        if (userLocationId == -1) {
            userLocation = null;
        } else {
            // The generated row ID is set on the caller's object, and that same object is
            // returned.
            userLocation.setId(userLocationId);
        }

        return userLocation;
    }

    @Override
    public List<UserLocation> all() {
        // Initialize list
        List<UserLocation> userLocations = new ArrayList<>();

        // Select from database
        String query = "SELECT * FROM " + UserLocationTable.getName();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // Parse objects
        if (cursor.moveToFirst()) {
            do {
                UserLocation entity = entityFromCursor(cursor);
                userLocations.add(entity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return userLocations;
    }

    @Override
    public UserLocation get(long entityId) {
        UserLocation entity = null;

        // Select from database
        String query = "SELECT * FROM " + UserLocationTable.getName() + " WHERE id = ?";
        SQLiteDatabase db = getReadableDatabase();
        // The row ID is bound to the ? placeholder as a string argument.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(entityId)});

        // Return object if found
        if (cursor.moveToFirst()) {
            entity = entityFromCursor(cursor);
        }
        cursor.close();
        db.close();
        return entity;
    }

    @Override
    public UserLocation get(String userLocationId) {
        UserLocation entity = null;

        // Select from database
        String query = "SELECT * FROM " + UserLocationTable.getName() + " WHERE userLocationId = ?";
        SQLiteDatabase db = getReadableDatabase();
        // The string key is bound as a query argument and compared with the stored userLocationId
        // column.
        Cursor cursor = db.rawQuery(query, new String[]{userLocationId});

        // Return object if found
        if (cursor.moveToFirst()) {
            // If several rows share this userLocationId, only the first one returned by the query
            // is mapped.
            entity = entityFromCursor(cursor);
        }
        cursor.close();
        db.close();
        return entity;
    }

    @Override
    public List<UserLocation> where(String where) {
        // Initialize list
        List<UserLocation> userLocations = new ArrayList<>();

        // Select from database
        String query = "SELECT * FROM " + UserLocationTable.getName() + " WHERE " + where;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // Parse objects
        if (cursor.moveToFirst()) {
            do {
                UserLocation entity = entityFromCursor(cursor);
                userLocations.add(entity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return userLocations;
    }

    @Override
    public boolean update(long entityId, UserLocation entity) {
        boolean result = false;
        // The stored row is read only to confirm that the ID exists. Its values are not merged
        // with the new ones, so every listed column is overwritten from entity, and a null address
        // in entity clears the stored one.
        UserLocation userLocation = get(entityId);
        if (userLocation != null) {
            // Populate the updated values of the existing object
            ContentValues values = new ContentValues();
            values.put("userLocationId", entity.getUserLocationId());
            values.put("userId", entity.getUserId());
            values.put("latitude", entity.getLatitude());
            values.put("longitude", entity.getLongitude());
            values.put("address", entity.getAddress());
            values.put("speed", entity.getSpeed());
            values.put("accuracy", entity.getAccuracy());
            values.put("dateSent", entity.getDateSent());
            values.put("dateReceived", entity.getDateReceived());

            // Update the record in the database
            SQLiteDatabase db = getWritableDatabase();
            // The target row is chosen by entityId, and entity's own ID field is ignored.
            int rowsAffected = db.update(UserLocationTable.getName(), values, "id = ?", new String[]{String.valueOf(entityId)});
            db.close();
            // A count of zero is returned as false even though the lookup just found the row.
            if (rowsAffected <= 0) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean remove(long entityId) {
        boolean result = false;
        // This is the same existence check as in update, so an unknown ID never reaches delete.
        UserLocation entity = get(entityId);
        if (entity != null) {
            SQLiteDatabase db = getWritableDatabase();
            int rowsAffected = db.delete(UserLocationTable.getName(), "id = ?", new String[]{String.valueOf(entityId)});
            db.close();
            if (rowsAffected <= 0) {
                result = false;
            } else {
                result = true;
            }
        }
        return result;
    }

    @Override
    public List<UserLocation> synchronize(List<UserLocation> entities) {
        // Synchronization is not implemented for user locations
        return null;
    }

    @Override
    public UserLocation entityFromCursor(Cursor cursor) {
        // Initialize record and populate properties
        UserLocation userLocation = new UserLocation();
        // These column names must match the ones written in add and update. The row ID is read
        // with getInt.
        userLocation.setId(cursor.getInt(cursor.getColumnIndex("id")));
        userLocation.setUserLocationId(cursor.getString(cursor.getColumnIndex("userLocationId")));
        userLocation.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
        userLocation.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        userLocation.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        userLocation.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        userLocation.setSpeed(cursor.getDouble(cursor.getColumnIndex("speed")));
        userLocation.setAccuracy(cursor.getDouble(cursor.getColumnIndex("accuracy")));
        // Both dates are read back as text.
        userLocation.setDateSent(cursor.getString(cursor.getColumnIndex("dateSent")));
        userLocation.setDateReceived(cursor.getString(cursor.getColumnIndex("dateReceived")));
        return userLocation;
    }
}
