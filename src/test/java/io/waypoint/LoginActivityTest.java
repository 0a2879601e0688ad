/*
 * Drives LoginActivity's form through Robolectric. The tests cover field checks that put errors on
 * the fields, sign-in by the keyboard action against a freshly registered account, a wrong
 * password, an offline attempt, the options menu and the forgot-password link. Sign-in results
 * arrive asynchronously, so the tests poll with waitFor for the finish, the field error or the
 * toast before asserting. open builds a new activity for each test.
 */
package io.waypoint;

import static io.waypoint.TestSupport.context;
import static io.waypoint.TestSupport.newEmail;
import static io.waypoint.TestSupport.next;
import static io.waypoint.TestSupport.registerOnServer;
import static io.waypoint.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import io.waypoint.api.WaypointApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private LoginActivity login;
    private EditText email;
    private EditText password;

    @Before
    public void open() {
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        email = login.findViewById(R.id.login_editText_email);
        password = login.findViewById(R.id.login_editText_password);
    }

    /**
     * Sets both fields and clicks the login button with the password field focused, the state of a
     * user who has just typed the password.
     */
    private void submit(String emailText, String passwordText) {
        email.setText(emailText);
        password.setText(passwordText);
        shadowOf(login).setCurrentFocus(password);
        login.findViewById(R.id.login_button_login).performClick();
    }

    @Test
    public void formChecksShowEachErrorOnItsField() {
        // With both fields empty, the required messages appear on both at once, so the checks
        // don't stop at the first error.
        submit("", "");
        assertEquals(login.getString(R.string.login_email_required), email.getError().toString());
        assertEquals(login.getString(R.string.login_password_required), password.getError().toString());

        // Non-empty but malformed input gives the invalid messages instead. "abc" fails the
        // password check, while "secret12" elsewhere passes it.
        submit("not-an-email", "abc");
        assertEquals(login.getString(R.string.login_email_invalid), email.getError().toString());
        assertEquals(login.getString(R.string.login_password_invalid), password.getError().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void goodCredentialsByImeActionSignInAndOpenTheDrawer() throws Exception {
        String address = newEmail();
        registerOnServer("Zoë Lovelace", address);
        email.setText(address);
        password.setText("secret12");
        shadowOf(login).setCurrentFocus(password);
        // Fires the editor action with the id R.id.login instead of clicking the button, so the
        // keyboard path must sign in too.
        password.onEditorAction(R.id.login);

        waitFor(login::isFinishing);
        WaypointApi api = new WaypointApi(context());
        assertTrue(api.isSignedIn());
        assertFalse(api.isFirstRun());
        // The account's first name, "Zoë", must be saved in the default preferences on sign-in.
        // Its non-ASCII letter checks that it is kept exactly as sent.
        assertEquals("Zoë", PreferenceManager.getDefaultSharedPreferences(context()).getString("firstName", ""));
        next(login, MainActivity.class);
    }

    @Test
    public void wrongPasswordShowsOnThePasswordField() throws Exception {
        String address = newEmail();
        registerOnServer("Ada Lovelace", address);
        submit(address, "wrong-password1");

        waitFor(() -> password.getError() != null);
        assertEquals(login.getString(R.string.login_incorrect_password), password.getError().toString());
        // A failed sign-in stores no token, so getApiToken stays the empty string.
        assertEquals("", new WaypointApi(context()).getApiToken());
        assertFalse(login.isFinishing());
    }

    @Test
    public void offlineShowsAToast() {
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the attempt must end in the offline toast and not a field error.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        submit("someone@example.com", "secret12");

        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.error_offline), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuOpensCreateAccountAndRecoverAccount() {
        // Recover account opens on top of this screen, so this activity does not finish.
        shadowOf(login).clickMenuItem(R.id.action_recover_account);
        assertFalse(login.isFinishing());
        next(login, RecoverAccountActivity.class);

        shadowOf(login).clickMenuItem(R.id.action_create_account);
        // Create account replaces this screen, finishing it with the slide_in_left enter
        // animation.
        assertTrue(login.isFinishing());
        assertEquals(R.anim.slide_in_left, shadowOf(login).getPendingTransitionEnterAnimationResourceId());
        next(login, RegisterActivity.class);
    }

    @Test
    public void forgotPasswordLinkOpensRecoverAccount() {
        TextView link = login.findViewById(R.id.login_textView_forgotPassword);
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.getText().length(), URLSpan.class);
        // Clicking the first URLSpan in the link text starts a view intent, and resolveActivity
        // below shows that the package manager maps it to RecoverAccountActivity.
        spans[0].onClick(link);

        Intent view = shadowOf(login).getNextStartedActivity();
        assertEquals(RecoverAccountActivity.class.getName(),
                login.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        // The click started exactly one activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
