/*
 * Empty activity opened by the navigation drawer's Settings section.
 */
package io.waypoint;

import android.app.Activity;

public class SettingsActivity extends Activity {

	
	
}
