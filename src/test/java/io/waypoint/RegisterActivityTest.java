package io.waypoint;

import static io.waypoint.TestSupport.context;
import static io.waypoint.TestSupport.newEmail;
import static io.waypoint.TestSupport.next;
import static io.waypoint.TestSupport.registerOnServer;
import static io.waypoint.TestSupport.userSeenBy;
import static io.waypoint.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import io.waypoint.api.WaypointApi;
import io.waypoint.fragments.PeopleFragment;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    private static void fill(RegisterActivity register, String name, String email, String password, boolean terms) {
        ((EditText) register.findViewById(R.id.register_editText_name)).setText(name);
        ((EditText) register.findViewById(R.id.register_editText_email)).setText(email);
        ((EditText) register.findViewById(R.id.register_editText_password)).setText(password);
        ((CheckBox) register.findViewById(R.id.register_checkbox_terms)).setChecked(terms);
        shadowOf(register).setCurrentFocus(register.findViewById(R.id.register_editText_password));
        register.findViewById(R.id.register_button).performClick();
    }

    private static String error(RegisterActivity register, int id) {
        CharSequence error = ((TextView) register.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void formChecksShowEachErrorOnItsField() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(register, "", "", "", false);
        assertEquals(register.getString(R.string.register_name_required), error(register, R.id.register_editText_name));
        assertEquals(register.getString(R.string.register_email_required), error(register, R.id.register_editText_email));
        assertEquals(register.getString(R.string.register_password_required), error(register, R.id.register_editText_password));
        assertEquals(register.getString(R.string.register_terms_not_accepted), error(register, R.id.register_checkbox_terms));

        char[] longName = new char[201];
        Arrays.fill(longName, 'a');
        fill(register, new String(longName), "not-an-email", "abc", true);
        assertEquals(register.getString(R.string.register_name_too_long), error(register, R.id.register_editText_name));
        assertEquals(register.getString(R.string.register_email_invalid), error(register, R.id.register_editText_email));
        assertEquals(register.getString(R.string.register_password_too_short), error(register, R.id.register_editText_password));
        assertEquals(null, error(register, R.id.register_checkbox_terms));
        assertFalse(register.isFinishing());
    }

    @Test
    public void termsTextTogglesTheBoxAndItsLinkOpensTheTerms() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TextView terms = register.findViewById(R.id.register_textView_terms);
        CheckBox box = register.findViewById(R.id.register_checkbox_terms);
        terms.performClick();
        assertTrue(box.isChecked());
        terms.performClick();
        assertFalse(box.isChecked());

        ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), URLSpan.class)[0].onClick(terms);
        Intent view = shadowOf(register).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), register.getPackageManager().resolveActivity(view, 0).activityInfo.name);
    }

    @Test
    public void backAndUpReturnToMain() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        register.onBackPressed();
        assertTrue(register.isFinishing());
        next(register, MainActivity.class);

        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        shadowOf(register).clickMenuItem(android.R.id.home);
        assertTrue(register.isFinishing());
        next(register, MainActivity.class);
    }

    @Test
    public void newUserFromTheFirstRunScreenReachesTheFriendsList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FirstRunActivity firstRun = next(main, FirstRunActivity.class);
        firstRun.findViewById(R.id.firstRun_button_createAccount).performClick();
        RegisterActivity register = next(firstRun, RegisterActivity.class);
        String email = newEmail();
        fill(register, "Grace Hopper", email, "secret12", true);

        waitFor(register::isFinishing);
        assertTrue(new WaypointApi(context()).isSignedIn());
        assertNotNull(userSeenBy(registerOnServer("Watcher", newEmail()), email));

        main = next(register, MainActivity.class);
        assertFalse(main.isFinishing());
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof PeopleFragment);
        assertEquals("Friends", main.getTitle().toString());
    }

    @Test
    public void serverRefusalsShowOnTheirFields() throws Exception {
        String taken = newEmail();
        registerOnServer("Taken", taken);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        fill(register, "Someone", taken, "secret12", true);
        waitFor(() -> error(register, R.id.register_editText_email) != null);
        assertEquals(register.getString(R.string.register_email_exists), error(register, R.id.register_editText_email));

        fill(register, "Someone", newEmail(), "lettersonly", true);
        waitFor(() -> error(register, R.id.register_editText_password) != null);
        assertEquals(register.getString(R.string.error_password_policy), error(register, R.id.register_editText_password));
        assertFalse(register.isFinishing());
        assertFalse(new WaypointApi(context()).isSignedIn());
    }
}
