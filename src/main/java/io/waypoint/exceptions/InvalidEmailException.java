package io.waypoint.exceptions;

/**
 * Thrown when a user enters an invalid email address.
 */
public class InvalidEmailException extends Exception {
    /**
     * Kept constant so serialized exceptions deserialize across builds.
     */
    private static final long serialVersionUID = -2450593961302629355L;
}
