package io.waypoint.database.repositories;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import io.waypoint.database.DatabaseHelper;
import io.waypoint.database.tables.UserTable;
import io.waypoint.models.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Table: User
 */
public final class UserRepository extends DatabaseHelper implements IRepository<User> {

    public UserRepository(Context context) {
        super(context);
    }

    @Override
    public User add(User user) {
        // Populate values
        ContentValues values = new ContentValues();
        values.put("userId", user.getUserId());
        values.put("email", user.getEmail());
        values.put("firstName", user.getFirstName());
        values.put("lastName", user.getLastName());
        values.put("phoneNumber", user.getPhoneNumber());
        values.put("profileImage", user.getProfileImage());
        // ContentValues stores the boolean as integer 1 or 0, matching the 1/0 written by update
        // and the == 1 test when reading.
        values.put("metric", user.isMetric());
        values.put("userLocationId", user.getUserLocationId());
        values.put("latitude", user.getLatitude());
        values.put("longitude", user.getLongitude());
        values.put("address", user.getAddress());
        values.put("speed", user.getSpeed());
        values.put("accuracy", user.getAccuracy());
        values.put("lastUpdate", user.getLastUpdate());

        // Insert record into database
        SQLiteDatabase db = getWritableDatabase();
        // insert returns -1 on failure, in which case add returns null; otherwise the passed-in
        // object gets the new row ID.
        long userId = db.insert(UserTable.getName(), null, values);

        // Return the inserted object with created ID
        if (userId == -1) {
            user = null;
        } else {
            user.setId(userId);
        }

        return user;
    }

    @Override
    public List<User> all() {
        // Initialize list
        List<User> users = new ArrayList<>();

        // Select from database
        String query = "SELECT * FROM " + UserTable.getName();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // Parse objects
        if (cursor.moveToFirst()) {
            do {
                User entity = entityFromCursor(cursor);
                users.add(entity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return users;
    }

    @Override
    public User get(long entityId) {
        User entity = null;

        // Select from database
        String query = "SELECT * FROM " + UserTable.getName() + " WHERE id = ?";
        SQLiteDatabase db = getReadableDatabase();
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
    public User get(String userId) {
        User entity = null;

        // Select from database
        String query = "SELECT * FROM " + UserTable.getName() + " WHERE userId = ?";
        SQLiteDatabase db = getReadableDatabase();
        // Returns the first row with this userId, or null if there is none.
        Cursor cursor = db.rawQuery(query, new String[]{userId});

        // Return object if found
        if (cursor.moveToFirst()) {
            entity = entityFromCursor(cursor);
        }
        cursor.close();
        db.close();
        return entity;
    }

    @Override
    public List<User> where(String where) {
        // Initialize list
        List<User> users = new ArrayList<>();

        // Select from database
        String query = "SELECT * FROM " + UserTable.getName() + " WHERE " + where;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // Parse objects
        if (cursor.moveToFirst()) {
            do {
                User entity = entityFromCursor(cursor);
                users.add(entity);
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return users;
    }

    @Override
    public boolean update(long entityId, User user) {
        boolean result = false;
        // A missing row returns false; otherwise every column is overwritten from user, and
        // entityId, not user's id, picks the row.
        User entity = get(entityId);
        if (entity != null) {
            // Populate the updated values of the existing object
            ContentValues values = new ContentValues();
            values.put("userId", user.getUserId());
            values.put("email", user.getEmail());
            values.put("firstName", user.getFirstName());
            values.put("lastName", user.getLastName());
            values.put("phoneNumber", user.getPhoneNumber());
            values.put("profileImage", user.getProfileImage());
            values.put("metric", user.isMetric() ? 1 : 0);
            values.put("userLocationId", user.getUserLocationId());
            values.put("latitude", user.getLatitude());
            values.put("longitude", user.getLongitude());
            values.put("address", user.getAddress());
            values.put("speed", user.getSpeed());
            values.put("accuracy", user.getAccuracy());
            values.put("lastUpdate", user.getLastUpdate());

            // Update the record in the database
            SQLiteDatabase db = getWritableDatabase();
            int rowsAffected = db.update(UserTable.getName(), values, "id = ?", new String[]{String.valueOf(entityId)});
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
    public boolean remove(long entityId) {
        boolean result = false;
        User entity = get(entityId);
        if (entity != null) {
            SQLiteDatabase db = getWritableDatabase();
            int rowsAffected = db.delete(UserTable.getName(), "id = ?", new String[]{String.valueOf(entityId)});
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
    public List<User> synchronize(List<User> users) {
        // Makes the local table match the given server list by userId. Example: local {A, B},
        // server {B, C}: A is deleted, B's row is rewritten from the server copy, C is inserted,
        // and the result holds the server copies of B and C. An empty server list deletes every
        // local user. Every userId must be non-null, since equals is called on it.
        List<User> synchedUsers = all();
        // Remove local users not on the server
        for (int local = 0; local < synchedUsers.size(); local++) {
            boolean onServer = false;
            for (int remote = 0; remote < users.size(); remote++) {
                if (synchedUsers.get(local).getUserId().equals(users.get(remote).getUserId())) {
                    onServer = true;
                    break;
                }
            }
            if (!onServer) {
                // The row is deleted by local id and then dropped from the list, so the second
                // loop cannot match it.
                remove(synchedUsers.get(local).getId());
                synchedUsers.remove(local);
                // Stay on this index, the next user moved into it
                local--;
            }
        }
        // Synchronize the server users with local users
        for (int remote = 0; remote < users.size(); remote++) {
            User localUser = null;
            User remoteUser = users.get(remote);
            // Users added earlier in this loop are in synchedUsers too, so a userId repeated in
            // the server list is inserted once and then updated, leaving the last copy's values.
            for (int local = 0; local < synchedUsers.size(); local++) {
                if (remoteUser.getUserId().equals(synchedUsers.get(local).getUserId())) {
                    localUser = synchedUsers.get(local);
                    break;
                }
            }
            // Update the local instance or add it if it doesn't exist locally yet
            if (localUser != null) {
                // The row is written from remoteUser, which takes the local object's place in the
                // list.
                update(localUser.getId(), remoteUser);
                remoteUser.setId(localUser.getId());
                synchedUsers.set(synchedUsers.indexOf(localUser), remoteUser);
            } else {
                // add sets the row ID on remoteUser itself and returns it, or returns null if the
                // insert failed; a user that could not be stored is left out of the list.
                localUser = add(remoteUser);
                if (localUser != null) {
                    synchedUsers.add(localUser);
                }
            }
        }
        return synchedUsers;
    }

    @Override
    public User entityFromCursor(Cursor cursor) {
        // Initialize record and populate properties
        User entity = new User();
        // Columns are read by name, so their order in the table does not matter.
        entity.setId(cursor.getInt(cursor.getColumnIndex("id")));
        entity.setUserId(cursor.getString(cursor.getColumnIndex("userId")));
        entity.setEmail(cursor.getString(cursor.getColumnIndex("email")));
        entity.setFirstName(cursor.getString(cursor.getColumnIndex("firstName")));
        entity.setLastName(cursor.getString(cursor.getColumnIndex("lastName")));
        entity.setPhoneNumber(cursor.getString(cursor.getColumnIndex("phoneNumber")));
        entity.setProfileImage(cursor.getString(cursor.getColumnIndex("profileImage")));
        // Only a stored 1 reads as metric; any other value reads as false.
        entity.setMetric(cursor.getInt(cursor.getColumnIndex("metric")) == 1);
        entity.setUserLocationId(cursor.getString(cursor.getColumnIndex("userLocationId")));
        entity.setLatitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
        entity.setLongitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
        entity.setAddress(cursor.getString(cursor.getColumnIndex("address")));
        entity.setSpeed(cursor.getDouble(cursor.getColumnIndex("speed")));
        entity.setAccuracy(cursor.getDouble(cursor.getColumnIndex("accuracy")));
        entity.setLastUpdate(cursor.getString(cursor.getColumnIndex("lastUpdate")));
        return entity;
    }
}
