/*
 * Talks to the server's REST endpoints and keeps the signed-in session in the default
 * SharedPreferences. register and login post credentials and store the returned user fields and
 * token with its expiry; isSignedIn reads these back, and logout removes them, deletes all locally
 * stored users and then tells the server. The network calls first check connectivity, treat a null
 * response from HttpClient as offline, and map HTTP status codes to the app's exceptions or to a
 * boolean. getUsers parses the user list and merges it with the local database through
 * UserRepository.
 */
package io.waypoint.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import io.waypoint.R;
import io.waypoint.database.repositories.UserRepository;
import io.waypoint.exceptions.EmailExistsException;
import io.waypoint.exceptions.InvalidApiRequestException;
import io.waypoint.exceptions.InvalidApiResponseException;
import io.waypoint.exceptions.InvalidEmailException;
import io.waypoint.exceptions.OfflineException;
import io.waypoint.exceptions.PasswordPolicyException;
import io.waypoint.models.LocationUpdate;
import io.waypoint.models.User;
import io.waypoint.network.HttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WaypointApi {
    /**
     * Used for the connectivity service, the preferences, string resources and each UserRepository
     * created here.
     */
    private Context _context;

    public WaypointApi(Context context) {
        _context = context;
    }

    /**
     * Check if there is Internet connection
     * @return boolean
     */
    public boolean isInternetAvailable() {
        ConnectivityManager conMgr = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // When no network is active the call gives null; a network that exists but is not
        // connected also counts as offline.
        if (netInfo == null || !netInfo.isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * Check if this is the first run of the app
     * @return boolean
     */
    public boolean isFirstRun() {
        // Defaults to true when the key was never written, so a fresh install reports a first run
        // until setFirstRun(false) is called.
        return PreferenceManager.getDefaultSharedPreferences(_context).getBoolean("firstRun", true);
    }

    /**
     * Set if this is the first run of the app
     * @param isFirstRun
     */
    public void setFirstRun(boolean isFirstRun) {
        // commit() writes synchronously, so an isFirstRun call right after this sees the new
        // value.
        PreferenceManager.getDefaultSharedPreferences(_context).edit()
                .putBoolean("firstRun", isFirstRun).commit();
    }

    /**
     * Check if User is signed in
     * @return boolean
     */
    public boolean isSignedIn() {
        boolean signedIn = false;

        // Being signed in needs three things: a non-empty token, a non-empty expiry string and an
        // expiry later than now. An empty value for either key returns false without any parsing.
        if (!"".equals(PreferenceManager.getDefaultSharedPreferences(_context).getString("apiToken", ""))) {
            String apiTokenExpires = PreferenceManager.getDefaultSharedPreferences(_context)
                    .getString("apiTokenExpires", "");

            if (!"".equals(apiTokenExpires)) {
                // check expiry date
                DateTime now = DateTime.now(DateTimeZone.UTC);
                // Joda parses ISO 8601 text here; a stored value it cannot parse throws
                // IllegalArgumentException out of this method.
                DateTime dateExpires = DateTime.parse(apiTokenExpires);
                dateExpires = dateExpires.withZone(DateTimeZone.UTC);
                // isBefore is strict, so at the exact expiry instant, or any time after it, the
                // user counts as signed out.
                signedIn = now.isBefore(dateExpires);
            }
        }

        return signedIn;
    }

    /**
     * Get userId
     * @return String
     */
    public String getUserId() {
        // Empty string when nothing is stored, such as after logout.
        return PreferenceManager.getDefaultSharedPreferences(_context).getString("userId", "");
    }

    /**
     * Get API token
     * @return String
     */
    public String getApiToken() {
        // Sent as the token header by sendLocationUpdate and getUsers. It is empty after logout,
        // and logout itself reads it before clearing.
        return PreferenceManager.getDefaultSharedPreferences(_context).getString("apiToken", "");
    }

    /**
     * Register
     * @param name
     * @param email
     * @param password
     * @return boolean
     * @throws OfflineException
     * @throws InvalidApiRequestException
     * @throws EmailExistsException
     * @throws InvalidEmailException
     * @throws PasswordPolicyException
     * @throws InvalidApiResponseException
     */
    public boolean register(String name, String email, String password) throws OfflineException, InvalidApiRequestException, EmailExistsException, InvalidEmailException, PasswordPolicyException, InvalidApiResponseException{
        // Checked before any request. HttpClient can still return null later, and that is also
        // reported as offline.
        if (!isInternetAvailable()) {
            throw new OfflineException();
        }

        // set headers and parameters
        String url = _context.getString(R.string.api_base_url) + "/register";
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("name", name);
        parameters.put("email", email);
        parameters.put("password", password);

        // make the request
        HttpClient httpClient = new HttpClient();
        HttpResponse httpResponse = null;
        try {
            // No headers are sent, because registering needs no token. post is declared to throw
            // JSONException, which is reported as an invalid request.
            httpResponse = httpClient.post(url, null, parameters);
        } catch (JSONException e) {
            // invalid request
            throw new InvalidApiRequestException();
        }

        // no response means we are offline
        if (httpResponse == null) {
            throw new OfflineException();
        }

        int statusCode = httpResponse.getStatusLine().getStatusCode();

        // 201 means the account was created, and the body is then a JSON user object.
        if (statusCode == 201) {
            try (InputStream is = httpResponse.getEntity().getContent()) {
                // The body is read line by line with a newline after each line, then parsed as a
                // whole.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                JSONObject jsonUser = new JSONObject(sb.toString());
                // The new account's key is stored under the keys login writes, so isSignedIn
                // reads it and registering signs in. Each getString throws before commit(), so a
                // missing field stores nothing.
                PreferenceManager.getDefaultSharedPreferences(_context).edit()
                        .putString("userId", jsonUser.getString("userId"))
                        .putString("email", jsonUser.getString("email"))
                        .putString("name", jsonUser.getString("name"))
                        .putString("apiToken", jsonUser.getString("apiKey"))
                        .putString("apiTokenExpires", jsonUser.getString("apiKeyExpires"))
                        .commit();
            } catch (IOException e) {
                // Both an unreadable body and malformed or incomplete JSON surface as
                // InvalidApiRequestException.
                throw new InvalidApiRequestException();
            } catch (JSONException e) {
                throw new InvalidApiRequestException();
            }

            // Reached only after the body was parsed and the session keys were committed.
            return true;
        } else if (statusCode == 409) {
            // email exists
            throw new EmailExistsException();
        } else if (statusCode == 400){
            // invalid email provided
            throw new InvalidEmailException();
        } else if (statusCode == 406) {
            // invalid password
            throw new PasswordPolicyException();
        }

        // Any other status, such as 500 or 401, ends here.
        throw new InvalidApiResponseException();
    }

    /**
     * Login
     * @param email
     * @param password
     * @return boolean
     * @throws OfflineException
     * @throws InvalidApiRequestException
     * @throws InvalidApiResponseException
     */
    public boolean login(String email, String password) throws OfflineException, InvalidApiRequestException, InvalidApiResponseException {
        if (!isInternetAvailable()) {
            throw new OfflineException();
        }

        // set headers and parameters
        String url = _context.getString(R.string.api_base_url) + "/login";
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("email", email);
        parameters.put("password", password);

        // make the request
        HttpClient httpClient = new HttpClient();
        HttpResponse httpResponse = null;
        try {
            // Login also sends no headers; the credentials travel only as parameters.
            httpResponse = httpClient.post(url, null, parameters);
        } catch (JSONException e) {
            // invalid request
            throw new InvalidApiRequestException();
        }

        // no response means we are offline
        if (httpResponse == null) {
            throw new OfflineException();
        }

        int statusCode = httpResponse.getStatusLine().getStatusCode();

        // On 200 the body must hold an apiToken object with token and dateExpires, and a user
        // object with id, email, firstName, lastName, phoneNumber and profileImage.
        if (statusCode == 200) {
            try (InputStream is = httpResponse.getEntity().getContent()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                JSONObject jsonReturn = new JSONObject(sb.toString());
                JSONObject jsonToken = jsonReturn.getJSONObject("apiToken");
                JSONObject jsonUser = jsonReturn.getJSONObject("user");

                // These keys, plus signedIn, are exactly the ones logout removes.
                PreferenceManager.getDefaultSharedPreferences(_context).edit()
                        .putString("userId", jsonUser.getString("id"))
                        .putString("email", jsonUser.getString("email"))
                        .putString("firstName", jsonUser.getString("firstName"))
                        .putString("lastName", jsonUser.getString("lastName"))
                        .putString("phoneNumber", jsonUser.getString("phoneNumber"))
                        .putString("profileImage", jsonUser.getString("profileImage"))
                        .putString("apiToken", jsonToken.getString("token"))
                        .putString("apiTokenExpires", jsonToken.getString("dateExpires"))
                        .putBoolean("signedIn", true)
                        .commit();
            } catch (IOException e) {
                // Read failures and parse failures both become InvalidApiResponseException.
                throw new InvalidApiResponseException();
            } catch (JSONException e) {
                throw new InvalidApiResponseException();
            }

            return true;
        } else if (statusCode == 401){
            // invalid credentials
            logout();
        } else if (statusCode == 400){
            // 400 means the request itself was rejected, and it is the only status here that
            // throws.
            throw new InvalidApiRequestException();
        }

        // Reached after a 401, which has already cleared the session through logout, and for any
        // status other than 200 and 400, such as 500. None of these throw.
        return false;
    }

    /**
     * Logout
     * @return boolean
     */
    public boolean logout() {
        // preserve API token
        String apiToken = getApiToken();

        // delete user details
        PreferenceManager.getDefaultSharedPreferences(_context).edit()
                .remove("userId")
                .remove("email")
                .remove("firstName")
                .remove("lastName")
                .remove("phoneNumber")
                .remove("profileImage")
                .remove("apiToken")
                .remove("apiTokenExpires")
                .remove("signedIn")
                .commit();

        // delete all stored users
        UserRepository userRepository = new UserRepository(_context);
        // Every locally cached user is removed one by one by id, so the next account starts with
        // an empty store.
        List<User> users = userRepository.all();
        for (User user : users) {
            userRepository.remove(user.getId());
        }

        // make the request if we are online
        if (isInternetAvailable()) {
            // The server call comes last and only when online; the local sign-out above happens
            // even without a network.
            String url = _context.getString(R.string.api_base_url) + "/logout";
            Map<String, String> headers = new HashMap<String, String>();
            // apiToken was read before the preferences were cleared, so the server still receives
            // the token being ended.
            headers.put(_context.getString(R.string.api_token_header), apiToken);

            HttpClient httpClient = new HttpClient();
            try {
                // The response is not inspected, and any exception from the call is swallowed.
                httpClient.get(url, headers);
            } catch (Exception ex) {
                // local sign out has already happened
            }
        }

        // Always true, whatever the server replied.
        return true;
    }

    /**
     * Send location information
     * @param locationUpdate (LocationUpdate)
     * @return boolean
     * @throws OfflineException
     * @throws InvalidApiRequestException
     */
    public boolean sendLocationUpdate(LocationUpdate locationUpdate) throws OfflineException, InvalidApiRequestException {
        if (!isInternetAvailable()) {
            throw new OfflineException();
        }

        // set headers, url and parameters
        String url = _context.getString(R.string.api_base_url) + "/userlocation";
        Map<String, String> headers = new HashMap<String, String>();
        // Uses the stored token, which is an empty string after logout.
        headers.put(_context.getString(R.string.api_token_header), getApiToken());

        Map<String, String> parameters = new HashMap<String, String>();
        // String.valueOf on a number uses a dot regardless of locale, so 51.5 is sent as "51.5".
        parameters.put("latitude", String.valueOf(locationUpdate.getLatitude()));
        parameters.put("longitude", String.valueOf(locationUpdate.getLongitude()));
        parameters.put("speed", String.valueOf(locationUpdate.getSpeed()));
        parameters.put("accuracy", String.valueOf(locationUpdate.getAccuracy()));
        // The time stamp is sent unchanged, as the string the update already holds.
        parameters.put("timeStamp", locationUpdate.getTimeStamp());

        // make the request
        boolean result = false;
        HttpClient httpClient = new HttpClient();
        HttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.post(url, headers, parameters);
        } catch (JSONException e) {
            // invalid request
            throw new InvalidApiRequestException();
        }

        // no response means we are offline
        if (httpResponse == null) {
            throw new OfflineException();
        }

        int statusCode = httpResponse.getStatusLine().getStatusCode();

        // Only 201 counts as success.
        if (statusCode == 201) {
            result = true;
        } else if (statusCode == 401){
            // invalid credentials
            logout();
        } else if (statusCode == 400){
            // 400 throws, while a 401 has instead cleared the session through logout and returns
            // false.
            throw new InvalidApiRequestException();
        }

        // false after a 401 or after any unhandled status such as 500.
        return result;
    }

    /**
     * Get users and their latest location
     * @return List<User>
     * @throws OfflineException
     * @throws InvalidApiRequestException
     * @throws InvalidApiResponseException
     */
    public List<User> getUsers() throws OfflineException, InvalidApiRequestException, InvalidApiResponseException {
        if (!isInternetAvailable()) {
            throw new OfflineException();
        }

        // set headers and parameters
        String url = _context.getString(R.string.api_base_url) + "/user";
        Map<String, String> headers = new HashMap<String, String>();
        // The stored token authorises the request.
        headers.put(_context.getString(R.string.api_token_header), getApiToken());

        // make the request
        HttpClient httpClient = new HttpClient();
        HttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.get(url, headers);
        } catch (JSONException e) {
            // invalid request
            throw new InvalidApiRequestException();
        }

        // no response means we are offline
        if (httpResponse == null) {
            throw new OfflineException();
        }

        int statusCode = httpResponse.getStatusLine().getStatusCode();

        // Every status other than 200, 401 included, is reported as an invalid request, and no
        // logout happens here.
        if (statusCode != 200) {
            throw new InvalidApiRequestException();
        }

        try {
            // A body that could not be read is a response error, like one that is not JSON.
            String body = readHttpResponse(httpResponse);
            if (body == null) {
                // Thrown inside the try but not a JSONException, so it leaves the method
                // unchanged.
                throw new InvalidApiResponseException();
            }
            // The body must be a JSON array of user objects, each turned into a User; an element
            // that is not an object throws JSONException.
            JSONArray jsonLocations = new JSONArray(body);

            // Sized to the array length. An empty array gives an empty list that is still
            // synchronized.
            List<User> remoteUsers = new ArrayList<User>(jsonLocations.length());
            for (int i = 0; i < jsonLocations.length(); ++i) {
                remoteUsers.add(new User(jsonLocations.getJSONObject(i)));
            }

            // synchronize with local database
            UserRepository userRepository = new UserRepository(_context);
            // The returned list is what synchronize yields, not remoteUsers itself.
            return userRepository.synchronize(remoteUsers);
        } catch (JSONException e) {
            // Any JSONException inside the try becomes InvalidApiResponseException.
            throw new InvalidApiResponseException();
        }
    }

    /**
     * Read HttpResponse and convert to string
     * @param httpResponse
     * @return String
     */
    private String readHttpResponse(HttpResponse httpResponse) {
        // Stays null if the stream cannot be read, which getUsers turns into
        // InvalidApiResponseException.
        String result = null;
        try (InputStream is = httpResponse.getEntity().getContent()) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Each line gets a newline, so a body of the two lines "[" and "]" comes back as
                // "[", newline, "]", newline.
                sb.append(line + "\n");
            }
            result = sb.toString();
        } catch (IOException e) {
            // return null on read failure
        }

        return result;

    }
}
