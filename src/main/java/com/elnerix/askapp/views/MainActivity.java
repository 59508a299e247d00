/*
 * Acts as the entry screen. When the "is_registered" preference is true it forwards straight on,
 * to PostDetailsActivity if the intent carries a non-zero "thread_id" and to HomeActivity
 * otherwise. If not, it shows a login form: device accounts from ContactsProvider fill a spinner,
 * and the chosen email is tracked in mUserEmail. A login with a non-empty name stores "email" and
 * "displayname" in the default shared preferences and starts GCM registration. Registration then
 * either asks GCM to register, opens home directly when the server already knows the id, or calls
 * GCMUtils.register in the background and opens home only on success.
 */
package com.elnerix.askapp.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gcm.GCMRegistrar;
import com.elnerix.askapp.R;
import com.elnerix.askapp.dataprovider.ContactsProvider;
import com.elnerix.askapp.utils.GCMUtils;

import java.util.List;

/*
 * This activity is a login screen
 * user selects his / her email address and enters his / her full name
 */
public class MainActivity extends SherlockActivity implements 
									View.OnClickListener,
									AdapterView.OnItemSelectedListener{

	private Button mLoginButton;
	private Spinner mSpinner;
	private TextView txtUserName;
	
	private boolean mIsAlreadyRegistered;
	private Context mContext;
	/**
	 * Backs the spinner adapter, so spinner positions index straight into this list. It is null
	 * when reading the accounts failed.
	 */
	List<String> listAccounts = null;;
	AsyncTask<Void, Void, String> mRegisterTask;
	ArrayAdapter<String> spinnerAdapter;
	
	/**
	 * Starts as the first account and follows the spinner selection. startHomeActivity passes it
	 * on as "email".
	 */
	public String mUserEmail ;
	public String mUserName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mContext = getApplicationContext();
		// Must run after mContext is set and before the check below, because it fills
		// mIsAlreadyRegistered.
		isAlreadyRegistered();
		if(mIsAlreadyRegistered){
			if(getIntent().hasExtra("thread_id")){
				long thread_id = getIntent().getLongExtra("thread_id", 0);
				String post_title = getIntent().getStringExtra("post_title");
				// A thread id of 0 counts as absent, since 0 is also getLongExtra's default, so
				// such an intent falls through to HomeActivity.
				if(thread_id != 0){
					startPostDetailsActivity(thread_id,post_title);
					// Returning here keeps startHomeActivity from also running, so only one screen
					// is started.
					return;
				}
			}
			startHomeActivity();
		}else{
		    try {
					// Any failure here leaves the list null, and then, as with no account, the login
					// button gets no listener.
					listAccounts = ContactsProvider.readAccounts(mContext);
				} catch (Exception e) {
					e.printStackTrace();
					listAccounts = null;
				}
		    
		    initUiReferences();
		}
	}
	
	private void setTitle() {
		
		getSherlock().getActionBar().setTitle(R.string.title_login);
		
	}

	private void initUiReferences(){
		 mSpinner = (Spinner) findViewById(R.id.spinnerEmail);
		 
	     txtUserName = (TextView)findViewById(R.id.editName);
	     
	     mLoginButton = (Button)findViewById(R.id.btnLogin);
	     
	     setTitle();
	     // The adapter and both listeners are set up only for a non-empty list. With no accounts
	     // the spinner stays empty and the login button does nothing.
	     if(listAccounts != null && !listAccounts.isEmpty()){
	         mUserEmail = listAccounts.get(0);
	    	 spinnerAdapter = new ArrayAdapter<String>(mContext, R.layout.spinner_style, listAccounts);
		     mSpinner.setAdapter(spinnerAdapter);
		     
		     mSpinner.setOnItemSelectedListener(this);
		     mLoginButton.setOnClickListener(this);
	     }

	}
	
	/*
	 * To check whether user already registered
	 * Read value from SharePrefernce with key "is_registered"
	 */
	private void isAlreadyRegistered() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		mIsAlreadyRegistered = settings.getBoolean("is_registered", false); 
	}
	

	/*
	 * Checks whether textfields are filled or not
	 */
	private boolean validateForm(String userName) {
		// A true result means the name is invalid: "" returns true and "Ann" returns false.
		if (userName.length() <= 0) {
            return true;
        }
		return false;
	}
	/*
	 * onClick event of login button
	 * Validate UserName
	 * Saving the user detail into sharedPreference
	 * Initiates the GCM Registration
	 */
	@Override
	public void onClick(View v) {
		if(v == mLoginButton){
			mUserName = txtUserName.getText().toString();
			if(validateForm(mUserName)){
				Toast.makeText(getApplicationContext(), R.string.login_name_err_msg, Toast.LENGTH_SHORT).show();
				return;
			}
			if(!mIsAlreadyRegistered){
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
				SharedPreferences.Editor editor = settings.edit();
	        	editor.putString("email", mUserEmail);
	        	editor.putString("displayname", mUserName);
	            // The name and email are written synchronously with commit before registration
	            // starts.
	            editor.commit(); 
	        	initGCMRegistration(); 
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
		// Reads the spinner's own selected position rather than the callback argument; both index
		// into listAccounts. It also refreshes mUserName from the text field.
		mUserEmail = listAccounts.get(mSpinner.getSelectedItemPosition());
		mUserName = txtUserName.getText().toString();	
	}

	@Override
	public void onNothingSelected(android.widget.AdapterView<?> parent) {
		mUserEmail = listAccounts.get(0);
	}
		
	 @Override
	    protected void onStart() {
	        super.onStart();
	        EasyTracker.getInstance(this).activityStart(this);
	    }

	    @Override
	    protected void onStop() {
	        super.onStop();
	        EasyTracker.getInstance(this).activityStop(this);

	    }
	    
	
	/*
	 * Register the device to GCM Server
	 */
	private void initGCMRegistration() {
		 // Both checks run before the receiver is registered and before any registration request
		 // is made.
		 GCMRegistrar.checkDevice(this);

        // Make sure the manifest was properly set
        GCMRegistrar.checkManifest(this);

        // The receiver is registered only on this path, so onDestroy may try to unregister a
        // receiver that was never registered; its try/catch absorbs the resulting exception.
        registerReceiver(mHandleMessageReceiver, new IntentFilter("com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));
        final String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
        if (regId.equals("")) { 
            // Registers the application with GCM.
        	Log.w("PHOTO", "Register");
        	GCMRegistrar.register(getApplicationContext(), "YOUR_GCM_SENDER_ID");
        } else {
        	// When the server already holds this registration, the background step is skipped and
        	// home opens at once.
        	if (GCMRegistrar.isRegisteredOnServer(getApplicationContext())) {
                // Skips registration.
            	startHomeActivity();
            } else {
                final Context context = getApplicationContext();
                // Returns "SUCCESS" only when GCMUtils.register reports true. On failure it
                // unregisters from GCM and returns null, so onPostExecute leaves the user on the
                // login screen.
                mRegisterTask = new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... params) {
                    	String returnString = null;
                        boolean registered =
                                GCMUtils.register(context, regId);
                        if (!registered) {
                            GCMRegistrar.unregister(context); 
                        }else{
                        	returnString = "SUCCESS"; //May be any string
                        }
                        return returnString;
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        // Clearing the field keeps onDestroy from cancelling a task that has
                        // already finished.
                        mRegisterTask = null;
                        if(result != null){
                        	startHomeActivity();
                        }
                    }

                };
                // execute AsyncTask.
                mRegisterTask.execute(null, null, null);
            }
        } 
	}
	
	private void startHomeActivity() {
		Intent homeIntent = new Intent(this, HomeActivity.class);
		homeIntent.putExtra("email", mUserEmail);
		startActivity(homeIntent);
	}
	
	private void startPostDetailsActivity(long thread_id, String post_title) {
		Intent homeIntent = new Intent(this, PostDetailsActivity.class);
		homeIntent.putExtra("threadid", thread_id);
		homeIntent.putExtra("post_title", post_title);
		startActivity(homeIntent);
	}
	
	@Override
	protected void onDestroy() {
		if (mRegisterTask != null) {
			// cancel(true) allows the running background registration to be interrupted.
			mRegisterTask.cancel(true);
		}
		if (mHandleMessageReceiver != null) {
            // Unregister receiver 
            try {
				unregisterReceiver(mHandleMessageReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Lets the GCM library release its own state before the activity is destroyed.
		GCMRegistrar.onDestroy(getApplicationContext());
		super.onDestroy();
	}

	/*
	 * Broadcast receiver to handle the incomming message
	 */
	private final BroadcastReceiver mHandleMessageReceiver =
	     new BroadcastReceiver() {
		 @Override
	     public void onReceive(Context context, Intent intent) {
			 // Reads the "message" extra from the broadcast and only logs it.
			 String newMessage = intent.getExtras().getString("message");
			 Log.w("BROADCASTRECEIVER", newMessage);
	     }
	};
}
