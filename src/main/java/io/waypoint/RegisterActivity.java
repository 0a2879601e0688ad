/*
 * Collects a name, email, password and terms acceptance, checks them locally in verifyForm, then
 * runs RegisterTask to call WaypointApi.register off the UI thread. The task wraps the boolean
 * outcome, or one of six API exceptions, in an AsyncTaskResult. onPostExecute then turns each
 * exception into a toast or a field error. verifyForm copies the views into the register* fields
 * before the task starts, and the worker thread reads only those copies. Back and the up arrow
 * both leave by finishing and starting MainActivity, which decides where to route.
 */
package io.waypoint;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.waypoint.api.AsyncTaskResult;
import io.waypoint.api.WaypointApi;
import io.waypoint.exceptions.EmailExistsException;
import io.waypoint.exceptions.InvalidApiRequestException;
import io.waypoint.exceptions.InvalidApiResponseException;
import io.waypoint.exceptions.InvalidEmailException;
import io.waypoint.exceptions.OfflineException;
import io.waypoint.exceptions.PasswordPolicyException;

/**
 * Account creation form. A successful registration clears the first-run flag and opens
 * MainActivity.
 */
public class RegisterActivity extends FragmentActivity {

    /**
     * Snapshot of the form taken by verifyForm; doInBackground reads these on a worker thread, so
     * they must be set before the task is executed.
     */
    private String registerEmail;
    private String registerPassword;
    private String registerName;
    /**
     * Checkbox state captured at submit time; while it is false the task is never started.
     */
    private boolean registerTerms;
    
    private Button registerButton;
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText passwordEditText;
    
    private CheckBox termsCheckBox;
    private TextView termsTextView;
    private TextView headlineTextView;
    
    /**
     * Created in onCreate with this activity as context; it serves both the register call and the
     * first-run flag update after success.
     */
    private WaypointApi api;
    
    // Task to be performed in the background
    private RegisterTask registerTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.api = new WaypointApi(this);
        
        // Keep the keyboard hidden by default.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Must run before the findViewById calls below, which find nothing until the layout is
        // set.
        setContentView(R.layout.activity_register);

		// Load the fonts for the views
        Typeface regularTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.typeface_normal));
        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), getString(R.string.typeface_bold));
		
		// getActionBar returns null when the theme has no action bar, so the up arrow is only
		// enabled when one exists.
		ActionBar actionBar = getActionBar();
		if(actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);	
		}
		
		// Get the form's UI objects
		this.headlineTextView = findViewById(R.id.register_textView_headline);
		this.emailEditText = findViewById(R.id.register_editText_email);
		this.passwordEditText = findViewById(R.id.register_editText_password);
		this.nameEditText = findViewById(R.id.register_editText_name);
		this.termsCheckBox = findViewById(R.id.register_checkbox_terms);
		this.termsTextView = findViewById(R.id.register_textView_terms);
		this.registerButton = findViewById(R.id.register_button);
		
		// Set the typeface of the views
		this.headlineTextView.setTypeface(boldTypeface);
		this.emailEditText.setTypeface(regularTypeface);
		this.passwordEditText.setTypeface(regularTypeface);
		this.nameEditText.setTypeface(regularTypeface);
		this.registerButton.setTypeface(regularTypeface);
		this.termsTextView.setTypeface(regularTypeface);
		 
		// The anchor points at a custom-scheme URI; the LinkMovementMethod set below makes the
		// link tappable inside the sentence.
		this.termsTextView.setText(Html.fromHtml("Yes, I have read and agree to the <a href='io.waypoint.TermsActivity://TERMS'>terms</a>."));
		this.termsTextView.setClickable(true);
		this.termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		// Toggle the checkbox if the TextView is clicked
		this.termsTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the sentence flips the checkbox, so the text acts as the checkbox's
				// label.
				termsCheckBox.setChecked(!termsCheckBox.isChecked());
			}
				
		});
		
		this.registerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View textView) {
				verifyForm();
			}
			
		});

	}
	
    @Override
    public void onBackPressed() {
    	// Back is overridden so it never simply pops the back stack; it always goes through
    	// MainActivity, which sends the user to FirstRunActivity while the first-run flag is still
    	// set.
    	this.returnToPreviousStep();
    }	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	// The up arrow enabled in onCreate arrives as android.R.id.home and takes the same
            	// exit as back.
            	this.returnToPreviousStep();
                break;
        }
        return super.onOptionsItemSelected(item);
    }	
	
    /**
     * Returns to the main screen
     */
    private void returnToPreviousStep() {
		// Finishing first drops this form from the back stack, so MainActivity's routing picks the
		// next screen without the form underneath.
		finish();
		startActivity(new Intent(RegisterActivity.this, MainActivity.class));
    }
    
	/**
	 * Verify the form fields and attempt to register the account
	 */
	private void verifyForm() {
        // Reset errors.
    	emailEditText.setError(null);
    	passwordEditText.setError(null);
    	nameEditText.setError(null);
        termsCheckBox.setError(null);

        // Every check below runs even after an earlier one fails, so all invalid fields show their
        // errors in one pass.
        registerEmail = emailEditText.getText().toString();
        registerPassword = passwordEditText.getText().toString();
        registerName = nameEditText.getText().toString();
        registerTerms = termsCheckBox.isChecked();

        boolean cancel = false;
        View focusView = null;

        // Check name
        if(TextUtils.isEmpty(registerName)) {
        	nameEditText.setError(getString(R.string.register_name_required));
            focusView = nameEditText;
            cancel = true;
        } else if(registerName.length() > 200) {
        	nameEditText.setError(getString(R.string.register_name_too_long));
            focusView = nameEditText;
            cancel = true;
        }
        
        // Check for a valid email address.
        if (TextUtils.isEmpty(registerEmail)) {
            emailEditText.setError(getString(R.string.register_email_required));
            focusView = emailEditText;
            cancel = true;
        } else if (!Patterns.EMAIL_ADDRESS.matcher(registerEmail).matches()) {
            emailEditText.setError(getString(R.string.register_email_invalid));
            focusView = emailEditText;
            cancel = true;
        }

        // Check for a valid password
        if (TextUtils.isEmpty(registerPassword)) {
            passwordEditText.setError(getString(R.string.register_password_required));
            focusView = passwordEditText;
            cancel = true;
        } else if (registerPassword.length() < 4) {
            passwordEditText.setError(getString(R.string.register_password_too_short));
            focusView = passwordEditText;
            cancel = true;
        }

        if(!registerTerms) {
        	termsCheckBox.setError(getString(R.string.register_terms_not_accepted));
            focusView = termsCheckBox;
            cancel = true;
        }
        
        // Worked example: an empty name and a three-character password with terms accepted set
        // focusView first to nameEditText, then to passwordEditText, so the password field gets
        // focus.
        if (cancel) {
            // If there was an error; don't attempt to register and focus the last
            // checked form field with an error.
            focusView.requestFocus();
        } else {
            //Create the user
            registerTask = new RegisterTask();
            
            // From Honeycomb on, plain execute() runs tasks one at a time on a serial executor;
            // THREAD_POOL_EXECUTOR lets this task run without waiting behind other AsyncTasks.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
            	registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else{
            	registerTask.execute();
            }
        }
    }
	
    /**
     * Represents an asynchronous task used to create the users account
     * 
     */
    private class RegisterTask extends AsyncTask<Void, Void, AsyncTaskResult> {
    	
        // Shows a spinning wheel so that the user knows something is happening
        private ProgressDialog progressDialog;
    	
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
    		// Hide the keyboard and attempt to register the account
    		final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
    		// onPreExecute runs on the UI thread before doInBackground, so the keyboard is gone
    		// and the dialog is showing before the network call begins.
    		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // Set up the loading dialog
            progressDialog = new ProgressDialog(RegisterActivity.this);
            progressDialog.setMessage(getString(R.string.dialog_creating_account));
            progressDialog.setIndeterminate(true);
            // The indeterminate dialog stays up until onPostExecute dismisses it.
            progressDialog.show();
        }

        @Override
        protected AsyncTaskResult doInBackground(Void... params) {
        	// Starts as a failure; when a caught exception is thrown, setResult is never reached
        	// and only the exception is stored.
        	AsyncTaskResult result = new AsyncTaskResult(false);
        	
			try {
				// Runs on a worker thread using the values verifyForm captured, not the live view
				// contents.
				result.setResult(api.register(registerName, registerEmail, registerPassword));
			} catch (OfflineException e) {
				result.setException(e);
			} catch (InvalidApiRequestException e) {
				result.setException(e);
			} catch (InvalidApiResponseException e) {
				result.setException(e);
			} catch (EmailExistsException e) {
				result.setException(e);
			} catch (PasswordPolicyException e) {
				result.setException(e);
			} catch (InvalidEmailException e) {
				result.setException(e);
			}
        			
        	return result;
        }

        @Override
        protected void onPostExecute(AsyncTaskResult taskResult) {
            super.onPostExecute(taskResult);
            
    		// Clearing the reference marks that no registration is in flight before the UI reacts
    		// to the outcome.
    		registerTask = null;
    		
            // Checked first so that a dialog which is not showing is left alone.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            
            // If we've successfully registered and logged in return to the main activity.
            if(taskResult.getResult()) {
            	// Reached only on success; after a failed attempt the flag stays set, so back
            	// still routes through FirstRunActivity.
            	api.setFirstRun(false);
    			finish();
        		startActivity(new Intent(RegisterActivity.this, MainActivity.class));
            }else{
            	// Check for connection and API errors
            	if(taskResult.getException() instanceof OfflineException) {
            		// Connection and request failures only show a toast; the fields keep their
            		// text so the user can retry.
            		Toast.makeText(RegisterActivity.this, getString(R.string.error_offline), Toast.LENGTH_SHORT).show();
            	} else if(taskResult.getException() instanceof InvalidApiRequestException) {
            		Toast.makeText(RegisterActivity.this, getString(R.string.error_invalid_request), Toast.LENGTH_SHORT).show();
            	}else if(taskResult.getException() instanceof InvalidApiResponseException) {
            		// A malformed response shows the same message as a bad request.
            		Toast.makeText(RegisterActivity.this, getString(R.string.error_invalid_request), Toast.LENGTH_SHORT).show();
            	// Check for server side errors
            	}else if(taskResult.getException() instanceof EmailExistsException) {
            		// Server-side rejections are shown on the field concerned and move focus
            		// there, as the local checks do; a false result with no exception shows
            		// nothing beyond closing the dialog.
            		emailEditText.setError(getString(R.string.register_email_exists));
            		emailEditText.requestFocus();
            	} else if(taskResult.getException() instanceof InvalidEmailException) {
            		emailEditText.setError(getString(R.string.error_invalid_email));
            		emailEditText.requestFocus();
            	} else if(taskResult.getException() instanceof PasswordPolicyException) {
            		passwordEditText.setError(getString(R.string.error_password_policy));
            		passwordEditText.requestFocus();
            	}
            		
            }
            
            registerTask = null;
        }

    }	
    
}
