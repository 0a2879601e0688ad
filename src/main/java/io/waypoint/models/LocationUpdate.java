package io.waypoint.models;

/**
 * A location of this device, kept in the LocationUpdates table until the API has taken it.
 */
public class LocationUpdate {
    private long _id;
    private double _latitude;
    private double _longitude;
    private double _speed;
    private double _accuracy;
    private String _timeStamp;

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        _id = id;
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

    /**
     * ISO-8601 text of the time the location was taken.
     */
    public String getTimeStamp() {
        return _timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        _timeStamp = timeStamp;
    }
}
