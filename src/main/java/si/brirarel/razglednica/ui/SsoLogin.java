/*
 * Runs the login screen, where either a button click or an automatic login at start shows a
 * progress dialog and starts a login ServerCall. Results come back as Messages to mHandler, which
 * switches on msg.arg1. LOGIN_OK starts a check call, and IS_BRIRAREL opens MMSRazglednica,
 * finishes this activity and fetches the billing texts and prices. Failures show an alert and
 * close the dialog, and some of them also clear the username that the click listener wrote to the
 * shared "mmsr_share" preferences. The static progress field is shared by the listener, the
 * automatic login and every handler branch that calls stopProgress.
 */
package si.brirarel.razglednica.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import si.brirarel.MmsConfig;
import si.brirarel.razglednica.MMSRazglednica;
import si.brirarel.razglednica.R;
import si.brirarel.razglednica.data.BillingPrices;
import si.brirarel.razglednica.server.ServerCall;
import si.brirarel.razglednica.util.InternalStorage;
import si.brirarel.razglednica.util.LayoutHelper;
import si.brirarel.razglednica.widget.BriraRelEditText;

public class SsoLogin extends Activity {
	private static final String TAG = "SsoLogin";

	/**
	 * One builder is reused for every alert, and each branch sets its message just before
	 * create().
	 */
	private AlertDialog.Builder alertDialog;

	/**
	 * Result codes matched against msg.arg1 in mHandler: values in the 100s are steps of the login
	 * flow, values in the 200s are errors.
	 */
	public static final int LOGIN_OK = 100;
	public static final int IS_BRIRAREL = 101;
	public static final int LOGIN_NOT_OK = 102;
	public static final int NOT_BRIRAREL = 103;
	public static final int BILLING_TEXTS = 104;
	public static final int BILLING_PRICE = 105;
	
	public static final int ERROR_NOT_BRIRAREL = 200;
	public static final int ERROR_STANDARD = 201;
	public static final int ERROR_SERVER_CONNECTION = 202;
	public static final int ERROR_DECODE = 203;
	public static final int ERROR_IMAGE_URL_MALFORMED = 204;

	private BriraRelEditText mUsernameEditText;
	private BriraRelEditText mPasswordEditText;

	/**
	 * Credentials of the current attempt; the LOGIN_OK branch reuses them for the check call, so
	 * they must be set before a login call starts.
	 */
	private String mUser, mPass;
	
	/**
	 * Set first thing in onCreate, because the anonymous handler and listener need the activity
	 * and cannot use "this" for it.
	 */
	private SsoLogin mInstance;
	
	/**
	 * Static, so only the latest dialog is tracked: each login start replaces it and stopProgress
	 * closes whichever is current.
	 */
	private static ProgressDialog progress;
	
	
	 /**
	  * The remember-me flag decides auto-login in onCreate, and the stored username and password
	  * are read only when it is true.
	  */
	 private static final String LOGIN_PREFS = "LoginPrefs";
	 private static final String PREFS_REMEMBER_ME = "rememberMe";
	 private static final String PREFS_USERNAME = "username";
	 private static final String PREFS_PASSWORD = "password";
	 
	/**
	 * Overwrites globalUsername with an empty string, undoing what the click listener saved;
	 * called on rejected credentials and on a server connection error.
	 */
	private void clearUsername() {
		//clear global username
		SharedPreferences globalStore = getSharedPreferences ("mmsr_share", 0);
		SharedPreferences.Editor globalEdit = globalStore.edit();
		globalEdit.putString("globalUsername", "");
    	globalEdit.commit();
		
	}
	
    /**
     * handles results of server calls
     */
    private final Handler mHandler = new Handler() {
        // Because the handler is created as an activity field with the default constructor, it is
        // bound to the main thread's Looper, so every branch may touch views and dialogs.
        @Override
        public void handleMessage(Message msg) {
        	ServerCall serverCall;
            switch (msg.arg1) {
            case LOGIN_OK:
            	// The progress dialog stays open here; the check call reports back through this
            	// same handler.
            	serverCall = new ServerCall(ServerCall.TYPE_CHECK, mHandler, mUser, mPass);
                serverCall.call();
            	break;
            case IS_BRIRAREL:
            	// The main screen is started and this activity finished before the billing calls,
            	// whose results still arrive here because they were given mHandler.
            	Intent i = new Intent (mInstance, MMSRazglednica.class);
				startActivity(i);
				stopProgress();
				mInstance.finish();
				serverCall = new ServerCall(ServerCall.TYPE_BILLING_TEXTS, mHandler, null, null);
				serverCall.call();
				serverCall = new ServerCall(ServerCall.TYPE_BILLING_PRICE, mHandler, null, null);
				serverCall.call();
            	break;
            case LOGIN_NOT_OK: //login not ok
            	// msg.obj must be a String holding the rejection text, or the cast throws.
            	clearUsername();
            	alertDialog.setMessage((String) msg.obj);
            	AlertDialog alert = alertDialog.create();
            	alert.show();
            	stopProgress();
            	break;
            case NOT_BRIRAREL:
            	alertDialog.setMessage(R.string.ssologin_not_brirarel);
            	alert = alertDialog.create();
            	alert.show();
            	stopProgress();
            	break;
            case BILLING_TEXTS:
            	// msg.obj is stored as given; for BILLING_PRICE it must be a BillingPrices, whose
            	// wifi and roaming prices are also copied into the static MmsConfig fields.
            	InternalStorage.saveToStore(mInstance, InternalStorage.STORE_BILLING_INFO, msg.obj);
            	break;
            case BILLING_PRICE:
            	InternalStorage.saveToStore(mInstance, InternalStorage.STORE_BILLING_PRICE, msg.obj);
            	BillingPrices bp = (BillingPrices) msg.obj;
            	MmsConfig.PRICE_WIFI = bp.getWifiPrice();
            	MmsConfig.PRICE_ROAM = bp.getRoamPrice();
            	break;
            case ERROR_NOT_BRIRAREL:
            	alertDialog.setMessage(R.string.ssologin_check_error);
            	alert = alertDialog.create();
            	alert.show();
            	stopProgress();
            	break;
            case ERROR_STANDARD:
            	// Shows the same message as ERROR_NOT_BRIRAREL.
            	alertDialog.setMessage(R.string.ssologin_check_error);
            	alert = alertDialog.create();
            	alert.show();
            	stopProgress();
            	break;
            case ERROR_SERVER_CONNECTION:
            	// Like LOGIN_NOT_OK and unlike the other errors, this clears the saved global
            	// username.
            	clearUsername();
            	alertDialog.setMessage(R.string.ssologin_no_server_connection);
            	alert = alertDialog.create();
            	alert.show();
            	stopProgress();
            	break;
            case ERROR_DECODE:
            	alertDialog.setMessage(R.string.ssologin_decode_error);
            	alert = alertDialog.create();
            	alert.show();
            	stopProgress();
            	break;
            }
            super.handleMessage(msg);
        }
    };
    
    /**
     * Any exception is swallowed, so this can be called when no dialog was ever shown (progress
     * still null) or when it is already closed.
     */
    private void stopProgress() {
        try {
            progress.cancel();
            progress.dismiss();
        }catch(Exception e) {
            //Don't care
        }
    }
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        mInstance = this;
        
        setContentView(R.layout.ssologin);
        LayoutHelper.setHeader(this,R.string.ssologin_title);
        LayoutHelper.changeHeaderFont(this);
        
        mUsernameEditText = (BriraRelEditText) findViewById(R.id.ssologin_username);
        mPasswordEditText = (BriraRelEditText) findViewById(R.id.ssologin_password);
        mUsernameEditText.setCounter(false);
    	mPasswordEditText.setCounter(false);
    	
    	TextView linkTV = (TextView) findViewById(R.id.ssologin_password_desc);

        // getText() must return a Spannable here, or the cast throws and onCreate stops.
        LayoutHelper.removeUnderlines((Spannable) linkTV.getText());
        
        alertDialog = new AlertDialog.Builder(this);

        View.OnClickListener loginListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
                // The fields are read at click time, so edits made after an auto-login are used on
                // the next attempt.
                mUser = mUsernameEditText.getText().toString();
                mPass = mPasswordEditText.getText().toString();
                
                CheckBox rememberMeCb = (CheckBox) findViewById(R.id.ssologin_checkbox_rmbme);
                
                // Values are written only when the box is checked; unchecking it removes neither
                // the saved credentials nor the flag.
                if(rememberMeCb.isChecked()) {
                    SharedPreferences settings = getSharedPreferences(LOGIN_PREFS, MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString(PREFS_USERNAME, mUser);
                    editor.putString(PREFS_PASSWORD, mPass);
                    editor.putBoolean(PREFS_REMEMBER_ME, true);
                    editor.commit();
                }
            	
                //save username to shared
        		SharedPreferences globalStore = getSharedPreferences ("mmsr_share", 0);
        		// Saved before the outcome is known; clearUsername removes it again on rejection
        		// or on a connection error.
        		SharedPreferences.Editor globalEdit = globalStore.edit();
        		globalEdit.putString("globalUsername", mUser);
            	globalEdit.commit();
            	
            	// The dialog is cancelable, but cancelling only hides it: the call continues and
            	// its result still reaches mHandler.
            	progress = ProgressDialog.show(mInstance, "", getResources().getString(R.string.ssologin_progress), true, true);
            	
            	// ServerCall receives mHandler so it can report its result as one of the codes
            	// above.
            	ServerCall login = new ServerCall(ServerCall.TYPE_LOGIN, mHandler, mUser, mPass);
                login.call();
            }
        };
        
	    LinearLayout mainLayout = (LinearLayout) findViewById(R.id.ssologin_portraitBackground);
		LayoutHelper.pushButton(this, mainLayout, R.string.ssologin_login, loginListener, LayoutHelper.BEACON_NONE);
		
		mainLayout.requestFocus();
		
	     // When the flag is set, the saved values fill the fields and the same login call runs
	     // without a click; unlike the listener, this path does not write globalUsername.
	     SharedPreferences settings = getSharedPreferences(LOGIN_PREFS, MODE_PRIVATE);
	     boolean remeberMe = settings.getBoolean(PREFS_REMEMBER_ME, false);
	     
	     if(remeberMe) {
	    	 CheckBox rememberMeCb = (CheckBox) findViewById(R.id.ssologin_checkbox_rmbme);
	    	 rememberMeCb.setChecked(true);
	    	 
	    	 mUser = settings.getString(PREFS_USERNAME, "");
	    	 mPass = settings.getString(PREFS_PASSWORD, "");
	    	 
	    	 mUsernameEditText.setText(mUser);
	    	 mPasswordEditText.setText(mPass);
	    	 
     		progress = ProgressDialog.show(mInstance, "",getResources().getString(R.string.ssologin_progress), true, true);
	    	 
	         ServerCall login = new ServerCall(ServerCall.TYPE_LOGIN, mHandler, mUser, mPass);
	         login.call();
	     }
    }
}
