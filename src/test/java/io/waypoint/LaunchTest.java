/*
 * Launches MainActivity through Robolectric under different stored sessions and checks where it
 * routes. A fresh install goes to the first-run screen, and an empty or expired session goes to
 * sign-in. A valid session opens the friends drawer and starts the location service and the
 * 30-minute heartbeat alarm. The tests also cover the crash handler MainActivity installs and the
 * first-run screen's two buttons. Routing happens during setup, so each session is set before its
 * launch.
 */
package io.waypoint;

import static io.waypoint.TestSupport.context;
import static io.waypoint.TestSupport.findByText;
import static io.waypoint.TestSupport.next;
import static io.waypoint.TestSupport.setSession;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.waypoint.api.WaypointApi;
import io.waypoint.exceptions.OfflineException;
import io.waypoint.fragments.PeopleFragment;
import io.waypoint.services.HeartBeatBroadcastReceiver;
import io.waypoint.services.LocationService;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * setup() drives create, start and resume, so any redirect made in those callbacks has already
     * happened when the activity is returned.
     */
    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void firstRunOpensTheFirstRunScreen() {
        // No session is set here, so the launch counts as a first run.
        MainActivity main = launch();
        assertTrue(main.isFinishing());
        next(main, FirstRunActivity.class);
    }

    @Test
    public void signedOutOrExpiredOpensSignIn() {
        // An empty token and an empty expiry give the signed-out case.
        setSession("", "");
        MainActivity main = launch();
        assertTrue(main.isFinishing());
        next(main, LoginActivity.class);

        // An expiry one minute in the past must also route to sign-in, so the expiry is compared
        // with the current time and not just checked for presence.
        setSession("token", DateTime.now().minusMinutes(1).toString());
        next(launch(), LoginActivity.class);
    }

    @Test
    public void signedInShowsTheFriendsDrawerAndStartsSharing() {
        setSession("token", DateTime.now().plusDays(1).toString());
        MainActivity main = launch();

        assertFalse(main.isFinishing());
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof PeopleFragment);
        assertEquals("Friends", main.getTitle().toString());
        // getNextStartedService takes the oldest started intent not yet read, so the service start
        // must be the first start MainActivity makes.
        assertEquals(LocationService.class.getName(),
                shadowOf(main).getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // 30 * 60 * 1000 = 1,800,000 ms is the heartbeat's repeat interval.
        assertEquals(30 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(HeartBeatBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // The drawer's bottom entry opens the settings.
        findByText(main.getWindow().getDecorView(), "Settings").performClick();
        next(main, SettingsActivity.class);
    }

    @Test
    public void signedInPassesCrashesOnToThePreviousHandlerButSignsOutWhenOffline() {
        List<Throwable> reported = new ArrayList<>();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // The handler is swapped before launch so that MainActivity records this lambda as the
        // previous handler it passes crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> reported.add(ex));
        try {
            setSession("token", DateTime.now().plusDays(1).toString());
            launch();
            RuntimeException crash = new RuntimeException("background task failed");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Arrays.asList(crash), reported);

            // An OfflineException must not be passed on, so reported stays at one entry. It must
            // also leave the user signed out.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new OfflineException());
            assertEquals(1, reported.size());
            assertFalse(new WaypointApi(context()).isSignedIn());
        } finally {
            // Restored in finally so that later tests in the same JVM don't keep the wrapping
            // handler.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void firstRunButtonsOpenTheFormsAndClose() {
        FirstRunActivity firstRun = Robolectric.buildActivity(FirstRunActivity.class).setup().get();
        // The action bar on the first-run screen is either absent or hidden.
        assertFalse(firstRun.getActionBar() != null && firstRun.getActionBar().isShowing());
        firstRun.findViewById(R.id.firstRun_button_createAccount).performClick();
        assertTrue(firstRun.isFinishing());
        next(firstRun, RegisterActivity.class);

        // A fresh activity is built because the first one is already finishing.
        firstRun = Robolectric.buildActivity(FirstRunActivity.class).setup().get();
        firstRun.findViewById(R.id.firstRun_button_logIn).performClick();
        assertTrue(firstRun.isFinishing());
        next(firstRun, LoginActivity.class);
    }
}
