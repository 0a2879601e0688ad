package io.waypoint.database;

/**
 * This class stores constant IDs needed in the database
 */
public class KnownId {

    /**
     * A UserLocationId constant for user locations updated on an interval
     */
    public static final String UserLocationReasonInterval = "f2880c3b-50c4-4424-9052-5ea04d7b8812";
}
