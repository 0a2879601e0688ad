package io.waypoint;

import android.support.v4.app.FragmentActivity;

/**
 * Opened by the "terms" link of the registration form. It defines no behaviour of its own.
 */
public class TermsActivity extends FragmentActivity {

}
