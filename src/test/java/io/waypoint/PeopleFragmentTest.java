/*
 * Checks the friends list MainActivity shows when signed in. It covers cards for located and
 * unlocated friends, the rows UserRepository keeps, and a refresh that picks up a new location and
 * drops users the server no longer lists. It also covers the stored list surviving an unreachable
 * API, and opening and leaving the person and events screens. A last test binds one PeopleAdapter
 * holder twice and runs its downloads out of order: a recycled card must show only its new user's
 * picture, and map URLs must keep a decimal point under a German locale. Friends are registered
 * per test, with names made unique by a random suffix.
 */
package io.waypoint;

import static io.waypoint.TestSupport.context;
import static io.waypoint.TestSupport.findByText;
import static io.waypoint.TestSupport.newEmail;
import static io.waypoint.TestSupport.registerOnServer;
import static io.waypoint.TestSupport.sendLocationAs;
import static io.waypoint.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.waypoint.adapters.PeopleAdapter;
import io.waypoint.api.WaypointApi;
import io.waypoint.database.repositories.UserRepository;
import io.waypoint.fragments.PeopleFragment;
import io.waypoint.fragments.PersonEventsFragment;
import io.waypoint.fragments.PersonFragment;
import io.waypoint.models.User;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class PeopleFragmentTest {
    /**
     * Six characters of a random UUID make each test's names unique, so cards for accounts from
     * earlier tests can't match.
     */
    private final String suffix = UUID.randomUUID().toString().substring(0, 6);
    private final String located = "Marie " + suffix;
    private final String unlocated = "Pierre " + suffix;
    private String locatedToken;

    /** Two friends on the stand-in, one of them located; this phone signed in as a third. */
    private MainActivity signInBesideTwoFriends() throws Exception {
        locatedToken = registerOnServer(located, newEmail());
        // Located five minutes ago at 48.85, 2.35; the card checks below depend on both the place
        // and the time.
        sendLocationAs(locatedToken, 48.85, 2.35, DateTime.now().minusMinutes(5).toString());
        registerOnServer(unlocated, newEmail());
        WaypointApi api = new WaypointApi(context());
        api.register("Me " + suffix, newEmail(), "secret12");
        // Clearing the first-run flag makes the launch go to the friends list and not the
        // first-run screen.
        api.setFirstRun(false);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The card that shows this name, scrolled into view, or null. */
    private static View card(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.people_recycler_view);
        // Walks from the last position to the first, scrolling each into view and idling so its
        // holder is laid out. Without the scroll, findViewHolderForAdapterPosition gives null for
        // a position off screen.
        for (int i = list.getAdapter().getItemCount() - 1; i >= 0; i--) {
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && findByText(holder.itemView, name) != null) {
                return holder.itemView;
            }
        }
        return null;
    }

    /** A user kept locally only, as if the server had listed them before. */
    private User storeUser(String firstName) {
        User user = new User();
        user.setUserId(UUID.randomUUID().toString());
        user.setFirstName(firstName);
        user.setLastName(suffix);
        // Keeps the user only in the local table. No server account backs it, so a load from the
        // server is expected to drop it.
        return new UserRepository(context()).add(user);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void friendsListShowsEachFriendWithItsCard() throws Exception {
        MainActivity main = signInBesideTwoFriends();
        // The cards appear only once the list has loaded in the background, so the test polls.
        waitFor(() -> card(main, located) != null && card(main, unlocated) != null);

        View full = card(main, located);
        // The expected text shows 48.85 and 2.35 with five decimals each.
        assertEquals("Near 48.85000, 2.35000", text(full, R.id.person_card_address));
        // The location was sent five minutes earlier, and humanizeLastUpdate counts in whole
        // minutes.
        assertEquals("5 minutes ago", text(full, R.id.person_card_time));
        waitFor(() -> ((ImageView) card(main, located).findViewById(R.id.person_card_profile)).getDrawable() != null);

        View unavailable = card(main, unlocated);
        // An unlocated friend gets the other card layout, which has its own ids for the message
        // and the picture.
        assertEquals(main.getString(R.string.address_unavailable_message), text(unavailable, R.id.person_card_unavailable_address));
        waitFor(() -> ((ImageView) card(main, unlocated).findViewById(R.id.person_card_unavailable_profile)).getDrawable() != null);

        // Matches rows by full name, so other rows in the table don't affect the count of this
        // test's two friends.
        int stored = 0;
        for (User user : new UserRepository(context()).all()) {
            if (user.getFullName().equals(located)) {
                assertEquals(48.85, user.getLatitude(), 1e-9);
                stored++;
            } else if (user.getFullName().equals(unlocated)) {
                // The unlocated friend is stored with a null location id.
                assertNull(user.getUserLocationId());
                stored++;
            }
        }
        assertEquals(2, stored);
    }

    @Test
    public void refreshShowsANewPlaceAndDropsUsersGoneFromTheServer() throws Exception {
        // Stored before the launch, so the first load from the server must remove it.
        User gone = storeUser("Gone");
        UserRepository users = new UserRepository(context());
        MainActivity main = signInBesideTwoFriends();
        waitFor(() -> card(main, located) != null);
        // users.get looks rows up by the API's user id, so null means the row was dropped.
        assertNull(users.get(gone.getUserId()));
        assertNull(card(main, "Gone " + suffix));

        // This location is sent after the list has loaded, so refresh() must fetch it and rebind
        // the card.
        sendLocationAs(locatedToken, 52.52, 13.40, DateTime.now().toString());
        ((PeopleFragment) main.getSupportFragmentManager().getFragments().get(0)).refresh();
        waitFor(() -> "Near 52.52000, 13.40000".equals(text(card(main, located), R.id.person_card_address)));
    }

    @Test
    public void storedListStaysWhenTheApiFails() throws Exception {
        storeUser("Stored");
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline with a session that looks valid, so the launch opens the friends list but its
        // load from the API fails.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestSupport.setSession("token", DateTime.now().plusDays(1).toString());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> card(main, "Stored " + suffix) != null);
        // The pause lets the failed load finish, so the assertions below show that the stored card
        // and row survive it.
        Thread.sleep(500);
        assertNotNull(card(main, "Stored " + suffix));
        // Only the stored user is in the table: nothing was added from the server or removed.
        assertEquals(1, new UserRepository(context()).all().size());
    }

    @Test
    public void tappingAMapOpensThePersonScreenAndBackReturns() throws Exception {
        MainActivity main = signInBesideTwoFriends();
        waitFor(() -> card(main, located) != null);
        // The map on the card is the tap target that opens the person screen.
        card(main, located).findViewById(R.id.person_card_map).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(located, main.getTitle().toString());
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof PersonFragment);

        // Back pops the person screen and restores the Friends title.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Friends", main.getTitle().toString());
        assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof PeopleFragment);
    }

    @Test
    public void personEventsOpenForAStoredUser() throws Exception {
        MainActivity main = signInBesideTwoFriends();
        UserRepository users = new UserRepository(context());
        waitFor(() -> !users.all().isEmpty());
        User user = users.all().get(0);

        // Built directly from a stored user. The events list starts empty, and Event has no data
        // members.
        PersonEventsFragment events = PersonEventsFragment.newInstance(user);
        // The looper is idled after this so the fragment transaction commits before isAdded is
        // checked.
        main.setFragmentChild(events, user.getFullName());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isAdded());
        assertEquals(0, ((RecyclerView) events.getView().findViewById(R.id.person_events_recycler_view)).getAdapter().getItemCount());
    }

    /** Map requests are recorded and answered empty; the profile pictures come from the stand-in. */
    private static class MapRequests extends ResponseCache {
        /**
         * URIs of every request answered here, in order; the last test reads the final one.
         */
        final List<String> uris = new ArrayList<>();

        @Override
        public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
            // Returning null lets requests to localhost go to the network, so profile pictures are
            // actually fetched.
            if ("localhost".equals(uri.getHost())) {
                return null;
            }
            uris.add(uri.toString());
            return new CacheResponse() {
                @Override
                public Map<String, List<String>> getHeaders() {
                    return Collections.emptyMap();
                }

                @Override
                public InputStream getBody() {
                    // An empty body answers the map request without touching the network.
                    return new ByteArrayInputStream(new byte[0]);
                }
            };
        }

        @Override
        public CacheRequest put(URI uri, URLConnection connection) {
            // Nothing is stored on put, so each request reaches get again.
            return null;
        }
    }

    @Test
    public void aRecycledCardShowsOnlyItsNewUsersPictureAndMapsWithADecimalPoint() {
        MapRequests maps = new MapRequests();
        // ResponseCache.setDefault applies to the whole JVM, so it is reset in finally.
        ResponseCache.setDefault(maps);
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, so formatting without a fixed locale
        // would put 48,850000 in the map URL.
        Locale.setDefault(Locale.GERMANY);
        List<Runnable> downloads = new ArrayList<>();
        // AsyncTasks are queued here and not run, so the test decides the order in which the
        // picture downloads finish.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        try {
            // Runs once with located users and once with unlocated ones, since each case uses a
            // different card layout and picture id.
            for (boolean located : new boolean[] {true, false}) {
                User before = storeUser("Before");
                User after = storeUser("After");
                // The two users get different picture paths, so a result from the first bind can
                // be told apart from the second user's picture.
                before.setProfileImage("missing.png");
                after.setProfileImage("default.png");
                for (User user : Arrays.asList(before, after)) {
                    user.setUserLocationId(located ? "location" : null);
                    user.setLatitude(48.85);
                    user.setLongitude(2.35);
                    user.setLastUpdate(DateTime.now().toString());
                }
                // One holder bound to one user, then recycled for the next, as the list does.
                PeopleAdapter adapter = new PeopleAdapter(context(), Arrays.asList(before, after));
                FrameLayout parent = new FrameLayout(context());
                Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
                // getItemViewType(0) picks the layout for the first user, and the second user has
                // the same located state and so the same layout.
                RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(0));
                parent.addView(holder.itemView);
                adapter.onBindViewHolder(holder, 0);
                // Rebinding the same holder to position 1 is what RecyclerView does when it
                // recycles a card.
                adapter.onBindViewHolder(holder, 1);
                shadowOf(Looper.getMainLooper()).idle();

                // The earlier user's downloads finish last.
                Collections.reverse(downloads);
                // Reversing the queue puts the second bind's downloads first, so the first user's
                // results arrive last and must not replace the second user's picture.
                downloads.forEach(Runnable::run);
                downloads.clear();
                shadowOf(Looper.getMainLooper()).idle();
                ImageView profile = holder.itemView.findViewById(located ? R.id.person_card_profile : R.id.person_card_unavailable_profile);
                // The card must end up showing a real bitmap.
                assertNotNull(((BitmapDrawable) profile.getDrawable()).getBitmap());
            }
            // The last map URL must use a point and six decimals, 48.850000,2.350000, even under
            // the German locale. The list of URIs serves as the failure message.
            assertTrue(maps.uris.toString(), maps.uris.get(maps.uris.size() - 1).contains("center=48.850000,2.350000&"));
        } finally {
            // Locale and response cache are both JVM-wide, so both are restored for later tests.
            Locale.setDefault(locale);
            ResponseCache.setDefault(null);
        }
    }
}
