package io.waypoint.database.repositories;

import android.database.Cursor;

import java.util.List;

/**
 * The interface to the database repositories
 */

public interface IRepository<T> {
    /**
     * Adds a new object to the repository and returns the object with ID set
     *
     * @param entity The object to add to the repository.
     * @return Returns the added object or null if something went wrong.
     */
    T add(T entity);

    /**
     * Returns all objects from the repository
     *
     * @return Returns all objects from the repository, or an empty list if the repository is empty
     */
    List<T> all();

    /**
     * Returns the object from the repository that matches the given ID, or null if none is found
     *
     * @param id The ID of the object to return
     * @return Returns the object from the repository that matches the given ID, or null if none is found
     */
    T get(long id);


    /**
     * Returns the object from the repository that matches the given ID, or null if none is found
     *
     * @param id The ID of the object to return
     * @return Returns the object from the repository that matches the given ID, or null if none is found
     */
    T get(String id);


    /**
     * Returns all objects from the repository that match the where clause, or an empty list if none are found
     *
     * @param whereClause The where clause to search for objects against
     * @return Returns all objects from the repository that match the where clause, or an empty list if none are found
     */
    List<T> where(String whereClause);

    /**
     * Updates the object in the database that matches the given ID
     *
     * @param id     The ID of the object to update
     * @param entity The object with default or updated values
     * @return Returns true if successful and false if there was a problem updating the object
     */
    boolean update(long id, T entity);

    /**
     * Deletes the object in the database that matches the given ID
     *
     * @param id The ID of the object to delete
     * @return Returns true if successful and false if there was a problem deleting the object
     */
    boolean remove(long id);

    /**
     * Syncs the given list of objects with the list in the database, adding or removing objects as necessary
     *
     * @param entities The list of objects to sync the database with
     */
    List<T> synchronize(List<T> entities);

    /**
     * Create an object of type T from a ResultSet cursor. This is used to map the column data to the new object's
     * properties when returning objects from the database.
     *
     * @param cursor The ResultSet cursor to map columns from
     * @return Returns the object from the already populated ResultSet cursor
     */
    T entityFromCursor(Cursor cursor);
}
