package io.waypoint;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.waypoint.network.HttpClient;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Helpers for the tests: waiting on the app's background work, following the activity it starts,
 * and talking to the API stand-in (started by stubs/api/with-api.sh) as another user would.
 */
final class TestSupport {
    static final String API = "http://localhost:8089/api";

    private TestSupport() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds; background tasks go on meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Checks that the activity started the expected one, and starts it as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** The first view under root that shows exactly this text. */
    static View findByText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findByText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void setSession(String token, String expires) {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("firstRun", false)
                .putString("apiToken", token).putString("apiTokenExpires", expires).commit();
    }

    static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Makes an account on the stand-in, as another phone would, and returns its token. */
    static String registerOnServer(String name, String email) throws Exception {
        return new JSONObject(call("/register", null, "name", name, "email", email, "password", "secret12"))
                .getString("apiKey");
    }

    static void sendLocationAs(String token, double latitude, double longitude, String timeStamp) throws Exception {
        call("/userlocation", token, "latitude", String.valueOf(latitude), "longitude", String.valueOf(longitude),
                "speed", "0", "accuracy", "5", "timeStamp", timeStamp);
    }

    /** GET /user as the token's owner; null when the stand-in refuses the token. */
    static JSONArray usersSeenBy(String token) throws Exception {
        String body = call("/user", token);
        return body == null ? null : new JSONArray(body);
    }

    static JSONObject userSeenBy(String token, String email) throws Exception {
        JSONArray users = usersSeenBy(token);
        for (int i = 0; i < users.length(); i++) {
            if (email.equals(users.getJSONObject(i).getString("email"))) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    /** A POST with the given fields, or a GET without; the body of a 2xx answer, else null. */
    private static String call(String path, String token, String... fields) throws Exception {
        Map<String, String> headers = new HashMap<>();
        if (token != null) {
            headers.put("X-Api-Token", token);
        }
        Map<String, String> parameters = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            parameters.put(fields[i], fields[i + 1]);
        }
        HttpClient client = new HttpClient();
        HttpResponse response = fields.length == 0 ? client.get(API + path, headers) : client.post(API + path, headers, parameters);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        response.getEntity().writeTo(body);
        return response.getStatusLine().getStatusCode() / 100 == 2 ? body.toString("UTF-8") : null;
    }
}
