/*
 * Holds one location row of a user: the server's id for the location, the sender's user id,
 * coordinates, address, speed, accuracy and two date texts. Every field is read and written only
 * through getters and setters, none of which checks its value.
 */
package io.waypoint.models;

/**
 * A location a user sent, as kept in the UserLocations table.
 */
public class UserLocation {
    /**
     * Local row id, separate from the server-side _userLocationId.
     */
    private long _id;
    private String _userLocationId;
    /**
     * The sending user's id as text. Nothing here ties it to a stored User.
     */
    private String _userId;
    private double _latitude;
    private double _longitude;
    private String _address;
    private double _speed;
    private double _accuracy;
    /**
     * Both dates stay as text. Nothing here parses or orders them, so their format is whatever the
     * setter was given.
     */
    private String _dateSent;
    private String _dateReceived;

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        _id = id;
    }

    public String getUserLocationId() {
        return _userLocationId;
    }

    public void setUserLocationId(String userLocationId) {
        _userLocationId = userLocationId;
    }

    public String getUserId() {
        return _userId;
    }

    public void setUserId(String userId) {
        _userId = userId;
    }

    public double getLatitude() {
        return _latitude;
    }

    public void setLatitude(double latitude) {
        _latitude = latitude;
    }

    public double getLongitude() {
        return _longitude;
    }

    public void setLongitude(double longitude) {
        _longitude = longitude;
    }

    public String getAddress() {
        return _address;
    }

    public void setAddress(String address) {
        _address = address;
    }

    public double getSpeed() {
        return _speed;
    }

    public void setSpeed(double speed) {
        _speed = speed;
    }

    public double getAccuracy() {
        return _accuracy;
    }

    public void setAccuracy(double accuracy) {
        _accuracy = accuracy;
    }

    public String getDateSent() {
        return _dateSent;
    }

    public void setDateSent(String dateSent) {
        _dateSent = dateSent;
    }

    public String getDateReceived() {
        return _dateReceived;
    }

    public void setDateReceived(String dateReceived) {
        _dateReceived = dateReceived;
    }
}
