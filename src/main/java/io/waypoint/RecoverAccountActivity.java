/*
 * Empty activity that the login menu's recover-account item opens.
 */
package io.waypoint;

import android.support.v4.app.FragmentActivity;

public class RecoverAccountActivity extends FragmentActivity {
	
}
