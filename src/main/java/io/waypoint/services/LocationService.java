package io.waypoint.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;

import io.waypoint.api.WaypointApi;
import io.waypoint.database.repositories.LocationUpdateRepository;
import io.waypoint.exceptions.InvalidApiRequestException;
import io.waypoint.exceptions.OfflineException;
import io.waypoint.models.LocationUpdate;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Shares the device's location while started. Each location is kept in LocationUpdateRepository,
 * then every kept update is sent to the API; the ones the API takes are removed, the others wait
 * for the next send. Each start (MainActivity, or the heartbeat) sends the last known location.
 */
public class LocationService extends Service implements LocationListener {
    private LocationManager _locationManager;
    private LocationUpdateRepository _locationUpdateRepository;
    private WaypointApi _api;

    @Override
    public void onCreate() {
        super.onCreate();
        _api = new WaypointApi(this);
        _locationUpdateRepository = new LocationUpdateRepository(this);
        _locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Location location = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location != null) {
            onLocationChanged(location);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        _locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationUpdate locationUpdate = new LocationUpdate();
        locationUpdate.setLatitude(location.getLatitude());
        locationUpdate.setLongitude(location.getLongitude());
        locationUpdate.setSpeed(location.getSpeed());
        locationUpdate.setAccuracy(location.getAccuracy());
        locationUpdate.setTimeStamp(new DateTime(location.getTime(), DateTimeZone.UTC).toString());
        _locationUpdateRepository.add(locationUpdate);

        // execute() runs the sends one after another, so no kept update goes out twice.
        new SendLocationUpdatesTask().execute();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Sends every kept update, oldest first, and stops at the first one that can't be sent.
     */
    private class SendLocationUpdatesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                for (LocationUpdate locationUpdate : _locationUpdateRepository.all()) {
                    if (!_api.sendLocationUpdate(locationUpdate)) {
                        break;
                    }
                    _locationUpdateRepository.remove(locationUpdate.getId());
                }
            } catch (OfflineException e) {
                // kept for the next send
            } catch (InvalidApiRequestException e) {
                // kept for the next send
            }
            return null;
        }
    }
}
