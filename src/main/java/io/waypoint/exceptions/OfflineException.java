package io.waypoint.exceptions;

/**
 * Thrown when attempting to use functionality that requires a network connection while offline.
 */
public class OfflineException extends Exception {
    /**
     * Pinned value keeps serialized instances compatible across class edits.
     */
    private static final long serialVersionUID = -1561555744253047653L;
}
