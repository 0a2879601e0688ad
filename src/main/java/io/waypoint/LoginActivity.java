package io.waypoint;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.waypoint.api.AsyncTaskResult;
import io.waypoint.api.WaypointApi;
import io.waypoint.exceptions.InvalidApiRequestException;
import io.waypoint.exceptions.InvalidApiResponseException;
import io.waypoint.exceptions.OfflineException;

/**
 * Login form. A successful login clears the first-run flag and replaces this screen with
 * MainActivity.
 */
public class LoginActivity extends FragmentActivity {
    
    private TextView forgotPasswordTextView;
    private EditText emailEditText;
    private EditText passwordEditText;
    
    private String loginEmail;
    private String loginPassword;
    
    private WaypointApi api;
    
    // Task to be performed in the background
    private LoginTask loginTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.api = new WaypointApi(this);
        
        // Keep the keyboard hidden by default.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_login);

		// Load the fonts for the views
        Typeface logoTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.typeface_logo));
        Typeface mediumTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.typeface_light));
        
        // Initialize the UI objects
        TextView titleTextView = findViewById(R.id.login_textView_title);
        Button loginButton = findViewById(R.id.login_button_login);
        this.emailEditText = findViewById(R.id.login_editText_email);
        this.passwordEditText = findViewById(R.id.login_editText_password);
        this.forgotPasswordTextView = findViewById(R.id.login_textView_forgotPassword);
        
        // Set the typeface for all the views
        titleTextView.setTypeface(logoTypeface);
        emailEditText.setTypeface(mediumTypeface);
        passwordEditText.setTypeface(mediumTypeface);
        loginButton.setTypeface(mediumTypeface);
        forgotPasswordTextView.setTypeface(mediumTypeface);
        
        // Enable the clickable url for the recover account link
        this.forgotPasswordTextView.setMovementMethod(LinkMovementMethod.getInstance());
        
        this.passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// Handles both the custom R.id.login IME action and IME_NULL, which arrives for
				// Enter on a hardware keyboard. Returning true consumes the event so the editor
				// does not act on it too.
				if(id == R.id.login || id == EditorInfo.IME_NULL){
					attemptLogin();
					return true;
				}
				return false;
			}
        	
        });
        
        // Initialize the login button's onClick method
        loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				attemptLogin();
			}
        	
        });
        
	}
	
    /*****************************************************************
     * Activity Menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
    }    
    
    /**
     * Calls when each menu item is tapped
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		// Switch to the create account screen
    		case R.id.action_create_account:
    			// Finishing first means Back from the register screen does not return to this
    			// form.
    			this.finish();
    			this.startActivity(new Intent(this, RegisterActivity.class));
    			this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    			break;
    			
    		// Display the recover account screen
    		case R.id.action_recover_account:
    			// Opened on top without finishing, so Back returns to the login form.
    			this.startActivity(new Intent(this, RecoverAccountActivity.class));
    			break;
    			
    	}
        
    	// Every item still reaches the superclass, including the ones handled above.
    	return super.onOptionsItemSelected(item);
    }
    
	/**
	 * Verifies the form and attempts to log the user in.
	 */
	private void attemptLogin() {
		// Make sure there isn't currently a task running
		if(this.loginTask == null) {
            this.emailEditText.setError(null);
            this.passwordEditText.setError(null);

            this.loginEmail = this.emailEditText.getText().toString();
            this.loginPassword = this.passwordEditText.getText().toString();

            boolean cancel = false;
            View focusView = null;

            // Check for a valid password
            if (TextUtils.isEmpty(this.loginPassword)) {
                this.passwordEditText.setError(getString(R.string.login_password_required));
                focusView = this.passwordEditText;
                cancel = true;
            } else if (this.loginPassword.length() < 4) {
                this.passwordEditText.setError(getString(R.string.login_password_invalid));
                focusView = this.passwordEditText;
                cancel = true;
            }

            // Check for a valid email address.
            if (TextUtils.isEmpty(this.loginEmail)) {
                this.emailEditText.setError(getString(R.string.login_email_required));
                focusView = this.emailEditText;
                cancel = true;
            } else if (!Patterns.EMAIL_ADDRESS.matcher(this.loginEmail).matches()) {
                this.emailEditText.setError(getString(R.string.login_email_invalid));
                focusView = this.emailEditText;
                cancel = true;
            }

            if (cancel) {
                // If there was an error; don't attempt to login and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
            	// Hide the keyboard and attempt to login
        		final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
        		// The keyboard is hidden here and again in LoginTask.onPreExecute.
        		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
        				InputMethodManager.HIDE_NOT_ALWAYS);
                this.loginTask = new LoginTask();
                
                // From Honeycomb on, execute() runs tasks one at a time on a shared thread. The
                // thread pool lets this login run alongside any other AsyncTask.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
                	this.loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }else{
                	this.loginTask.execute();
                }
                
            }
		}
			
	}
	
    /**
     * Represents an asynchronous task used to login the user
     * 
     */
    private class LoginTask extends AsyncTask<Void, Void, AsyncTaskResult> {
    	
        // Shows a spinning wheel so that the user knows something is happening
        private ProgressDialog progressDialog;
    	
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
    		// Hide the keyboard
    		final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
    		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // Set up the loading dialog
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setMessage(getString(R.string.dialog_signing_in));
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected AsyncTaskResult doInBackground(Void... params) {
        	// Starts as false, so any caught exception leaves a failed result.
        	AsyncTaskResult result = new AsyncTaskResult(false);
        	
			try {
				// Reads the fields captured on the UI thread in attemptLogin before the task
				// started.
				result.setResult(api.login(loginEmail, loginPassword));
			} catch (OfflineException e) {
				result.setException(e);
			} catch (InvalidApiRequestException e) {
				result.setException(e);
			} catch (InvalidApiResponseException e) {
				result.setException(e);
			}
        	
        	return result;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult taskResult) {
            super.onPostExecute(taskResult);
            
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            
            // If we've successfully signed in then return to the main activity.
            if(taskResult.getResult()) {
            	// Clearing the flag sends MainActivity.init straight to its sign-in check on later
            	// launches.
            	if(api.isFirstRun()) {
                	api.setFirstRun(false);
            	}
            	
    			// Finishing first means Back from MainActivity does not return to the login form.
    			finish();
    			startActivity(new Intent(LoginActivity.this, MainActivity.class));
            }else{
            	
            	// No exception together with a false result is treated as a wrong password.
            	if(taskResult.getException() == null) {
            		// No exceptions occurred but result was false, password must be incorrect
                    passwordEditText.setError(getString(R.string.login_incorrect_password));
                    passwordEditText.requestFocus();
            	}else if(taskResult.getException() instanceof OfflineException) {
            		Toast.makeText(LoginActivity.this, getString(R.string.error_offline), Toast.LENGTH_SHORT).show();
            	}else if(taskResult.getException() instanceof InvalidApiRequestException) {
            		Toast.makeText(LoginActivity.this, getString(R.string.error_invalid_request), Toast.LENGTH_SHORT).show();
            		
            	}else if(taskResult.getException() instanceof InvalidApiResponseException) {
            		Toast.makeText(LoginActivity.this, getString(R.string.error_invalid_request), Toast.LENGTH_SHORT).show();
            		
            	}
            }
            
            // Reset on every path, so another attempt is possible only after this outcome is
            // handled.
            loginTask = null;
        }

    }	
	
}
