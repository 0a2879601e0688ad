package io.waypoint;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;

import io.waypoint.api.WaypointApi;
import io.waypoint.exceptions.OfflineException;
import io.waypoint.fragments.PeopleFragment;
import io.waypoint.services.HeartBeatBroadcastReceiver;
import io.waypoint.services.LocationService;

import it.neokree.materialnavigationdrawer.MaterialNavigationDrawer;

/**
 * Launch hub. It redirects to the first-run or login screen when needed, otherwise it builds the
 * drawer and starts the location services.
 */
public class MainActivity extends MaterialNavigationDrawer {
	private WaypointApi _api;
	private SignOutTask _signOutTask;
	
	/**
	 * Setup Nav Drawer
	 */
	@Override
	public void init(Bundle savedInstanceState) {	
		_api = new WaypointApi(this);
		
		// The first-run check takes precedence over the sign-in check.
		// overridePendingTransition(0,0) removes the animation, so the redirect looks like a
		// direct launch.
		if(_api.isFirstRun()){
			finish();
			startActivity(new Intent(this, FirstRunActivity.class));
			overridePendingTransition(0,0);
		}else if(!_api.isSignedIn()){
			finish();
			startActivity(new Intent(this, LoginActivity.class));
			overridePendingTransition(0,0);
		}else{
			// Set up custom logic to run when an uncaught exception occurs; any other exception goes
			// on to the handler that was set before, so it still crashes and is reported.
			final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {										
			    @Override
			    public void uncaughtException(Thread thread, Throwable ex) {
			    	if(ex instanceof OfflineException){
			    		_api.logout();
			    	}else if(previousHandler != null){
			    		previousHandler.uncaughtException(thread, ex);
			    	}
			    }

			});
			
			// User is signed in and active session so start nav drawer and related services.
			setupNavigationDrawer();
			startLocationService();
			startHeartBeatLocationService();
		}
	}
	
    @Override
	public void onStart() {
		super.onStart();
		// Set on every start rather than once in init.
		setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
	}
    
	/**
	 * Sets up the navigation drawer
	 */
	private void setupNavigationDrawer() {
		disableLearningPattern();
		allowArrowAnimation();
		
		// Create the main fragment
		PeopleFragment mainFragment = new PeopleFragment();
		
		// Set the main fragment to the default view
		addSection(newSection("Friends", mainFragment));
		
		// Add the settings menu item
		addBottomSection(newSection("Settings",R.drawable.ic_settings_black_24dp, new Intent(this, SettingsActivity.class)));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_sign_out:
				signOut();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void signOut() {
		// The confirmation dialog appears only while no sign-out task exists.
		if(_signOutTask == null) {
			// Display a dialog that asks if the user is sure they want to sign out
			new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage("Are you sure you want to sign out?")
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int whichButton) {
					// Stop the location service
			    	stopLocationService();
			    	stopHeartBeatLocationService();

					_signOutTask = new SignOutTask();
					_signOutTask.execute();
			    }
			}).setNegativeButton(android.R.string.no, null).show();
		}
	}

	private void startLocationService() {
        Intent intent = new Intent(this, LocationService.class);
        startService(intent);     		
	}
	
	private void stopLocationService() {
		this.stopService(new Intent(MainActivity.this, LocationService.class));
	}
	
	private void startHeartBeatLocationService(){
		AlarmManager am =(AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(this, HeartBeatBroadcastReceiver.class);
        // stopHeartBeatLocationService must build an identical PendingIntent (same receiver,
        // request code 0, flags 0) or cancel will not match this alarm.
        PendingIntent pi = PendingIntent.getBroadcast(this, 0, intent, 0);
		// ELAPSED_REALTIME does not wake the device. It fires at once, then every 30 minutes.
		am.setRepeating(AlarmManager.ELAPSED_REALTIME, 
			    SystemClock.elapsedRealtime(),
			    AlarmManager.INTERVAL_HALF_HOUR, pi);
        
	}
	
	private void stopHeartBeatLocationService() {
		Intent intent = new Intent(MainActivity.this, HeartBeatBroadcastReceiver.class);
		// Must match startHeartBeatLocationService exactly, or the alarm keeps repeating.
		PendingIntent sender = PendingIntent.getBroadcast(MainActivity.this, 0, intent, 0);
		
		AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
		alarmManager.cancel(sender);
	}
	
	/**
     * Represents an asynchronous task used to sign out the user
     * 
     */
	private class SignOutTask extends AsyncTask<Void, Void, Boolean> {
		
	    // Shows a spinning wheel so that the user knows something is happening
	    private ProgressDialog progressDialog;
		
		@Override
		public void onPreExecute(){
			super.onPreExecute();

            // Set up the loading dialog
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getString(R.string.dialog_signing_out));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(Void... args) {
			return _api.logout();
		}

	    @Override
	    protected void onPostExecute(Boolean result) {
	        super.onPostExecute(result);
	        
	        // LocationService was already stopped in the dialog. A second stopService call on a
	        // stopped service has no effect.
	        stopService(new Intent(MainActivity.this, LocationService.class));
	        
            if (progressDialog != null && progressDialog.isShowing()) {
            	progressDialog.dismiss();
            }
            
            // Cleared before leaving. The login screen is opened whatever logout returned.
            _signOutTask = null;
            
            finish();
			startActivity(new Intent(MainActivity.this, LoginActivity.class));
	    }
	}
}
