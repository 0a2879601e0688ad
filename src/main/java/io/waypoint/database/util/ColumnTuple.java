package io.waypoint.database.util;

/**
 * A table column: its name and its SQL type, as used to build CREATE TABLE statements.
 */
public class ColumnTuple {
    private String _name;
    private String _type;

    public ColumnTuple(String name, String type) {
        _name = name;
        _type = type;
    }

    public String getName() {
        return _name;
    }

    public String getType() {
        return _type;
    }
}
