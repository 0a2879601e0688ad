package io.waypoint.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;

import io.waypoint.database.repositories.LocationUpdateRepository;
import io.waypoint.database.repositories.UserLocationRepository;
import io.waypoint.database.repositories.UserRepository;
import io.waypoint.models.LocationUpdate;
import io.waypoint.models.User;
import io.waypoint.models.UserLocation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static User user(String userId, String firstName) {
        User user = new User();
        user.setUserId(userId);
        user.setFirstName(firstName);
        user.setLastName("Doe");
        return user;
    }

    @Test
    public void helperCreatesTheFourTables() {
        Cursor cursor = new DatabaseHelper(context).getReadableDatabase()
                .rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        List<String> tables = new ArrayList<>();
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        assertTrue(tables.containsAll(Arrays.asList("LocationUpdates", "Users", "UserLocations", "Places")));
    }

    @Test
    public void usersRoundTripAndSynchronize() {
        UserRepository users = new UserRepository(context);
        User a = users.add(user("a", "Ann"));
        User b = users.add(user("b", "Bob"));
        b.setUserLocationId("loc");
        b.setLatitude(12.5);
        b.setMetric(true);
        assertTrue(users.update(b.getId(), b));
        User stored = users.get("b");
        assertEquals(b.getId(), stored.getId());
        assertEquals(12.5, stored.getLatitude(), 0);
        // Latitudes compare as numbers, not as text ("12.5" < "9").
        assertEquals(1, users.where("latitude > 9").size());
        assertTrue(stored.isMetric());
        assertEquals("Ann", users.get(a.getId()).getFirstName());
        assertEquals(1, users.where("firstName = 'Bob'").size());
        assertFalse(users.update(999, b));

        // Local {a, b}, server {b', c}: a goes, b is rewritten, c comes; the list holds the server copies.
        User newB = user("b", "Bobby");
        List<User> synched = users.synchronize(Arrays.asList(newB, user("c", "Cy")));
        assertEquals(2, synched.size());
        assertEquals("Bobby", synched.get(0).getFirstName());
        assertEquals(b.getId(), synched.get(0).getId());
        assertNull(users.get("a"));
        assertEquals("Bobby", users.get("b").getFirstName());
        assertEquals("Cy", users.get("c").getFirstName());

        assertTrue(users.remove(b.getId()));
        assertFalse(users.remove(b.getId()));
        assertEquals(1, users.all().size());
    }

    @Test
    public void userLocationsRoundTrip() {
        UserLocationRepository locations = new UserLocationRepository(context);
        UserLocation location = new UserLocation();
        location.setUserLocationId("l1");
        location.setUserId("u1");
        location.setAddress("Somewhere");
        location.setDateSent("2026-01-01T00:00:00Z");
        locations.add(location);
        location.setAddress("Elsewhere");
        assertTrue(locations.update(location.getId(), location));
        assertEquals("Elsewhere", locations.get("l1").getAddress());
        assertEquals("u1", locations.get(location.getId()).getUserId());
        assertEquals(1, locations.where("userId = 'u1'").size());
        assertTrue(locations.remove(location.getId()));
        assertTrue(locations.all().isEmpty());
    }

    @Test
    public void locationUpdatesRoundTripAndRefuseWhatTheyCannotDo() {
        LocationUpdateRepository updates = new LocationUpdateRepository(context);
        LocationUpdate update = new LocationUpdate();
        update.setLatitude(2.5);
        update.setSpeed(3);
        update.setTimeStamp("2026-01-01T00:00:00.000Z");
        updates.add(update);
        assertEquals(2.5, updates.get(update.getId()).getLatitude(), 0);
        assertEquals("2026-01-01T00:00:00.000Z", updates.all().get(0).getTimeStamp());
        assertEquals(1, updates.where("speed > 2.5").size());
        for (Runnable refused : new Runnable[] {
                () -> updates.update(update.getId(), update),
                () -> updates.synchronize(new ArrayList<LocationUpdate>()),
                () -> updates.get("1")}) {
            try {
                refused.run();
                fail();
            } catch (UnsupportedOperationException expected) {
                // refused
            }
        }
        assertTrue(updates.remove(update.getId()));
        assertNull(updates.get(update.getId()));
    }
}
