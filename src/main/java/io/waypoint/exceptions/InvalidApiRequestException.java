package io.waypoint.exceptions;

/**
 * Thrown when the Waypoint API does not recognize the request.
 */
public class InvalidApiRequestException extends Exception {
    /**
     * Pinned so serialized forms stay readable after class changes.
     */
    private static final long serialVersionUID = 7349901959896922589L;
}
