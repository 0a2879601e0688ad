/*
 * Holds one user's profile and latest location, filled either from a JSON element of the API's
 * user list or through the setters. The JSON constructor reads the location fields only when
 * userLocationId is present and not null. An unlocated user therefore keeps zeros for the doubles
 * and nulls for the address and lastUpdate. getFullName and humanizeLastUpdate turn those fields
 * into display text, and the latter needs a parseable lastUpdate.
 */
package io.waypoint.models;

import android.text.format.DateUtils;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user and their latest location, as the API lists them and the Users table keeps them. A user
 * who has sent no location has a null userLocationId.
 */
public class User {
    /**
     * Local row id. The JSON constructor never sets it, so a user built from JSON has 0 here until
     * setId is called.
     */
    private long _id;
    /**
     * The API's id for the user, kept as text and separate from the local row id _id.
     */
    private String _userId;
    private String _email;
    private String _firstName;
    private String _lastName;
    private String _phoneNumber;
    private String _profileImage;
    private boolean _metric;
    /**
     * Null when the API reported no location; the location fields below then keep their defaults.
     */
    private String _userLocationId;
    private double _latitude;
    private double _longitude;
    private String _address;
    private double _speed;
    private double _accuracy;
    /**
     * Date-time text that humanizeLastUpdate parses with DateTime.parse.
     */
    private String _lastUpdate;

    public User() {
    }

    /**
     * Builds a user from one element of the API's user list.
     */
    public User(JSONObject json) throws JSONException {
        // getString throws JSONException when a key is absent, so a list element that lacks any of
        // these six keys fails the whole constructor.
        _userId = json.getString("id");
        _email = json.getString("email");
        _firstName = json.getString("firstName");
        _lastName = json.getString("lastName");
        _phoneNumber = json.getString("phoneNumber");
        _profileImage = json.getString("profileImage");
        // optBoolean gives false when metric is missing, so unlike the keys above it doesn't fail
        // the constructor.
        _metric = json.optBoolean("metric");
        // isNull is true both for a missing key and for JSON null, so in either case all seven
        // location fields are skipped.
        if (!json.isNull("userLocationId")) {
            _userLocationId = json.getString("userLocationId");
            _latitude = json.getDouble("latitude");
            _longitude = json.getDouble("longitude");
            _address = json.getString("address");
            _speed = json.getDouble("speed");
            _accuracy = json.getDouble("accuracy");
            _lastUpdate = json.getString("lastUpdate");
        }
    }

    public String getFullName() {
        // trim drops the joining space when one name is empty, e.g. first "Marie" and last "" give
        // "Marie". A null name becomes the text "null".
        return (_firstName + " " + _lastName).trim();
    }

    /**
     * How long ago the last update was, in words, e.g. "5 minutes ago".
     */
    public String humanizeLastUpdate() {
        // A null or unparseable _lastUpdate, as on an unlocated user, makes this throw, so callers
        // should check getUserLocationId first.
        long lastUpdate = DateTime.parse(_lastUpdate).getMillis();
        // With MINUTE_IN_MILLIS as the resolution the count is whole minutes, rounded down, so an
        // update 5 minutes 40 seconds old reads as "5 minutes ago".
        return DateUtils.getRelativeTimeSpanString(lastUpdate, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public long getId() {
        return _id;
    }

    public void setId(long id) {
        _id = id;
    }

    public String getUserId() {
        return _userId;
    }

    public void setUserId(String userId) {
        _userId = userId;
    }

    public String getEmail() {
        return _email;
    }

    public void setEmail(String email) {
        _email = email;
    }

    public String getFirstName() {
        return _firstName;
    }

    public void setFirstName(String firstName) {
        _firstName = firstName;
    }

    public String getLastName() {
        return _lastName;
    }

    public void setLastName(String lastName) {
        _lastName = lastName;
    }

    public String getPhoneNumber() {
        return _phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        _phoneNumber = phoneNumber;
    }

    public String getProfileImage() {
        return _profileImage;
    }

    public void setProfileImage(String profileImage) {
        _profileImage = profileImage;
    }

    public boolean isMetric() {
        return _metric;
    }

    public void setMetric(boolean metric) {
        _metric = metric;
    }

    public String getUserLocationId() {
        return _userLocationId;
    }

    public void setUserLocationId(String userLocationId) {
        _userLocationId = userLocationId;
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

    public String getLastUpdate() {
        return _lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        _lastUpdate = lastUpdate;
    }
}
