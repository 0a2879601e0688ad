package io.waypoint.exceptions;

/**
 * Thrown when a response body returned from the Waypoint API is not valid JSON.
 */
public class InvalidJsonObjectException extends Exception {
    /**
     * Explicit so the serialized form does not depend on the build.
     */
    private static final long serialVersionUID = 1457014820728912385L;
}
