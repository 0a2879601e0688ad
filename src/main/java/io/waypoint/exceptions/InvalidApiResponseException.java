package io.waypoint.exceptions;

/**
 * Thrown when a response cannot be translated into an expected object.
 */
public class InvalidApiResponseException extends Exception {
    /**
     * Explicit id avoids a computed one changing between builds.
     */
    private static final long serialVersionUID = 3071089713765102305L;
}
