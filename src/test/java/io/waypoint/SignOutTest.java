package io.waypoint;

import static io.waypoint.TestSupport.context;
import static io.waypoint.TestSupport.newEmail;
import static io.waypoint.TestSupport.next;
import static io.waypoint.TestSupport.registerOnServer;
import static io.waypoint.TestSupport.usersSeenBy;
import static io.waypoint.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;

import io.waypoint.api.WaypointApi;
import io.waypoint.database.repositories.UserRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest {

    @Test
    public void signOutFromTheMenuClearsTheSessionAndOpensSignIn() throws Exception {
        registerOnServer("Friend", newEmail());
        WaypointApi api = new WaypointApi(context());
        String email = newEmail();
        assertTrue(api.register("Me Myself", email, "secret12"));
        api.setFirstRun(false);
        String token = api.getApiToken();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserRepository users = new UserRepository(context());
        waitFor(() -> !users.all().isEmpty());
        AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());

        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_sign_out));
        shadowOf(main).clickMenuItem(R.id.action_sign_out);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(main::isFinishing);
        next(main, LoginActivity.class);
        assertFalse(api.isSignedIn());
        assertEquals("", api.getApiToken());
        assertTrue(users.all().isEmpty());
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertNull(usersSeenBy(token));
    }
}
