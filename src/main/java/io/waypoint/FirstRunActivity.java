/*
 * Shows a fullscreen welcome screen with no action bar and two buttons; each button closes this
 * screen and opens either the registration form or the login form. MainActivity routes here while
 * its first-run flag is set.
 */
package io.waypoint;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class FirstRunActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Set activity to fullscreen
		View decorView = getWindow().getDecorView();
		// SYSTEM_UI_FLAG_FULLSCREEN hides the status bar, but the system can clear this flag again
		// when the user interacts with the screen.
		int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
		decorView.setSystemUiVisibility(uiOptions);
		
		// Hide the action bar
		ActionBar actionBar = getActionBar();
		if(actionBar != null)
		{
			actionBar.hide();	
		}

        // Keep the keyboard hidden by default.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		setContentView(R.layout.activity_first_run);

		Button createAccountButton = findViewById(R.id.firstRun_button_createAccount);
		createAccountButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Finishing before starting the next screen removes this one from the back stack,
				// so back from the form does not return here.
				finish();
				startActivity(new Intent(getApplicationContext(), RegisterActivity.class));
			}
		});
		
		Button loginButton = findViewById(R.id.firstRun_button_logIn);
		loginButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				startActivity(new Intent(getApplicationContext(), LoginActivity.class));
			}
		});
	}
}
