package io.waypoint.exceptions;

/**
 * Thrown when an email address is already associated with an existing account.
 */
public class EmailExistsException extends Exception {
    /**
     * Fixed value keeps serialized instances compatible across builds.
     */
    private static final long serialVersionUID = 5821855852436895235L;
}
