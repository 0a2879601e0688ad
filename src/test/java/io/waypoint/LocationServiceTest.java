/*
 * Runs LocationService end to end against the API. Each test registers this phone and a second
 * account that can list it, feeds GPS fixes through the shadow LocationManager, and polls what the
 * second account sees. The tests check that fixes reach the API and leave
 * LocationUpdateRepository, and that they stop once the service is destroyed. They also check that
 * fixes wait in the repository while offline, stay there when the token is refused, and that the
 * heartbeat resends the last known fix.
 */
package io.waypoint;

import static io.waypoint.TestSupport.context;
import static io.waypoint.TestSupport.newEmail;
import static io.waypoint.TestSupport.registerOnServer;
import static io.waypoint.TestSupport.userSeenBy;
import static io.waypoint.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import io.waypoint.api.WaypointApi;
import io.waypoint.database.repositories.LocationUpdateRepository;
import io.waypoint.services.HeartBeatBroadcastReceiver;
import io.waypoint.services.LocationService;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private final String email = newEmail();
    /**
     * Reads the same local table the service writes, so its size shows which updates are still
     * waiting.
     */
    private final LocationUpdateRepository updates = new LocationUpdateRepository(context());
    /**
     * Token of the second account, used to look this phone up as that account sees it.
     */
    private String watcher;

    @Before
    public void signIn() throws Exception {
        // Registering through WaypointApi leaves this phone signed in as that account, which gives
        // the service a session to send with.
        new WaypointApi(context()).register("Sharing Phone", email, "secret12");
        watcher = registerOnServer("Watcher", newEmail());
    }

    private static void feed(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(8);
        location.setTime(System.currentTimeMillis());
        // simulateLocation stores the fix as the last known one and notifies the GPS listeners. It
        // therefore both drives onLocationChanged and seeds getLastKnownLocation.
        shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Listener callbacks are posted to the main looper, so it is run until empty before
        // anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the other account sees this phone at the given latitude. */
    private void waitUntilSeenAt(double latitude) {
        waitFor(() -> {
            try {
                JSONObject me = userSeenBy(watcher, email);
                // Both conditions are needed because an unlocated user has a null userLocationId.
                // == compares against the exact value fed, e.g. 10.5.
                return !me.isNull("userLocationId") && me.getDouble("latitude") == latitude;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void eachNewLocationReachesTheApiUntilTheServiceStops() throws Exception {
        // create() registers the GPS listener, and startCommand(0, 1) passes flags 0 and start id
        // 1.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        feed(10.5, 20.25);
        waitUntilSeenAt(10.5);
        // Each update the API takes is removed, so an empty table means every send succeeded.
        waitFor(() -> updates.all().isEmpty());

        service.destroy();
        feed(11.5, 21.25);
        // The pause gives any send time to reach the API before the checks below, had the
        // destroyed service still been listening.
        Thread.sleep(500);
        assertEquals(0, updates.all().size());
        assertEquals(10.5, userSeenBy(watcher, email).getDouble("latitude"), 0);
    }

    @Test
    public void anUpdateMadeOfflineGoesOutWithTheNextOne() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Clearing the active network makes the send fail as offline, so the fix stays in the
        // table.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        feed(30.5, 40.25);
        Thread.sleep(500);
        assertEquals(1, updates.all().size());
        // The second account must not see a latitude yet.
        assertNull(userSeenBy(watcher, email).optString("latitude", null));

        // Back online, the next fix starts a send that walks the table oldest first. The kept 30.5
        // update goes out before 31.5, and both are removed.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        feed(31.5, 41.25);
        waitFor(() -> updates.all().isEmpty());
        waitUntilSeenAt(31.5);
    }

    @Test
    public void aRefusedTokenSignsOutLocallyAndKeepsTheUpdate() {
        TestSupport.setSession("unknown-token", DateTime.now().plusDays(1).toString());
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        feed(1.5, 2.5);
        WaypointApi api = new WaypointApi(context());
        // The refused token signs the phone out, and the update the API didn't take stays in the
        // table for a later send.
        waitFor(() -> !api.isSignedIn());
        assertEquals(1, updates.all().size());
    }

    @Test
    public void theHeartbeatSendsTheLastKnownLocation() {
        // Fed before any service exists, this fix only becomes the last known location.
        feed(50.5, 60.25);
        new HeartBeatBroadcastReceiver().onReceive(context(), new Intent(context(), HeartBeatBroadcastReceiver.class));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());

        // The service is built from the intent the receiver started, and its startCommand reads
        // the last known fix and sends it.
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
        waitUntilSeenAt(50.5);
    }
}
