/*
 * Edits the message text of the postcard, which is kept both in MMSbody and in the "mmsr_share"
 * preferences under MMS_BODY. Because onStart runs before onResume, the text onStart loads from
 * MMSbody is replaced by the saved preference value. onPause saves the field back to both places
 * unless finishingFromClear is set. The OK button copies the text into MMSbody and returns to the
 * main screen.
 */
package si.brirarel.razglednica.contact;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import si.brirarel.razglednica.MMSbody;
import si.brirarel.razglednica.R;
import si.brirarel.razglednica.util.LayoutHelper;
import si.brirarel.razglednica.widget.LeftMenu;

public class AddMessage extends FragmentActivity {
	private static String TAG="AddMessage";
	private AddMessage instance;
	@SuppressWarnings("unused")
	private int currentLength = 0;
	
	private EditText mBodyText;
	private String bodyText;
	private LeftMenu leftMenu;
	
	private View okButton;
	
	public static String MMS_BODY = "mms_body";
	/**
	 * When true at pause, onPause neither saves nor copies the text; onResume resets it to false.
	 */
	public static boolean finishingFromClear = false;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MMSbody.popFromStore(this);
		super.onCreate(savedInstanceState);
		instance = this;
        setContentView(R.layout.fragment_addmessage); 
        LayoutHelper.setHeader(this, R.string.message_title);
        leftMenu = new LeftMenu(this, 300);
	}
	
	@Override
	protected void onStart() {
		leftMenu.create();
		
		mBodyText = (EditText) findViewById(R.id.editSMSBody);
    	mBodyText.setText(MMSbody.getBody());
        mBodyText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			// Returning false lets the editor's default action still run.
			public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
				currentLength = mBodyText.getText().toString().length();
				return false;
			}
		});

        mBodyText.setOnTouchListener(new View.OnTouchListener() {
			
			// Returning false lets the touch still reach the EditText.
			public boolean onTouch(View arg0, MotionEvent arg1) {
				currentLength = mBodyText.getText().toString().length();
				return false;
			}
		});
        
		View.OnClickListener clickListener = new View.OnClickListener()
		{
			public void onClick(View view) {
				bodyText = mBodyText.getText().toString();
				MMSbody.setBody(bodyText);
				LayoutHelper.goToMain(instance);
			}
		};
		    
		int buttonWidth = LinearLayout.LayoutParams.MATCH_PARENT;
				
		// Tablets get a fifth of the screen width in the confirm wrapper; phones get a full-width
		// button in the body layout.
		if(getResources().getBoolean(R.bool.isTablet)) {
			buttonWidth = getResources().getDisplayMetrics().widthPixels / 5;				
			LinearLayout mainLayout = (LinearLayout)findViewById(R.id.confirmButtonWraper);
		
			// onStart runs again each time the activity comes back, so the previous OK button is
			// removed before a new one is added.
			if ( okButton != null) {
				mainLayout.removeView(okButton);
			}
			okButton = LayoutHelper.pushButtonInvert(this, mainLayout, R.string.button_ok, clickListener, LayoutHelper.BEACON_NONE, buttonWidth);	
		} else {
            LinearLayout mainLayout = (LinearLayout)findViewById(R.id.body_button_layout);
            if(okButton != null) {
                mainLayout.removeView(okButton);
            }
            okButton = LayoutHelper.pushButton(this, mainLayout, R.string.button_ok, clickListener, LayoutHelper.BEACON_NONE, buttonWidth);	
		}
		super.onStart();
	}

	@Override
    protected void onDestroy()
    {
    	MMSbody.pushToStore(this);
		super.onDestroy();
	}
	
	@Override
    protected void onResume()
	{
    	super.onResume();
    	// If reading the preferences throws, the field is set to an empty string.
    	String tmp = "";
    	AddMessage.finishingFromClear = false;
    	leftMenu.update();
    	
        try {
        	//restore the message text saved in onPause
            SharedPreferences myPrefs = getSharedPreferences("mmsr_share",
                   MODE_PRIVATE);
            tmp = myPrefs.getString(MMS_BODY, "");
            currentLength = tmp.length();
		} catch (Exception e) {
			Log.d(TAG, "SharedPreferences takeout failed.");
			e.printStackTrace();
		}
        
        mBodyText.setText(tmp);
        InputMethodManager imm = (InputMethodManager) this.getSystemService(
        INPUT_METHOD_SERVICE);
        // Hides the keyboard and moves focus from the text field to the OK button, so the screen
        // opens without typing active.
        imm.hideSoftInputFromWindow(mBodyText.getWindowToken(),0);
        
        getWindow().setSoftInputMode(
        	      WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        okButton.requestFocus();
        okButton.requestFocusFromTouch();
	}
	
	@Override
    protected void onPause()
    {
        
        super.onPause();
        
        // The keyboard is hidden before the text is saved.
        if (!(AddMessage.finishingFromClear ) )
        {
	        InputMethodManager imm = (InputMethodManager) this.getSystemService(
	        INPUT_METHOD_SERVICE);
	       	imm.hideSoftInputFromWindow(mBodyText.getWindowToken(),0);
	       
			try {
	        	//put edit text to sharedPrefs
				SharedPreferences myPrefs =
		            getSharedPreferences("mmsr_share", MODE_PRIVATE);
		        SharedPreferences.Editor prefsEditor = myPrefs.edit();
		        prefsEditor.putString(MMS_BODY, mBodyText.getText().toString());
		        // commit writes synchronously, so the text is stored before the pause ends.
		        prefsEditor.commit();
			} catch (Exception e) {
			    Log.d(TAG, "SharedPreferences commit failed.");
				e.printStackTrace();
			}
			// The text is also copied into MMSbody, so the main flow sees it without pressing OK.
			MMSbody.setBody(mBodyText.getText().toString());
        }       
    }
		
	public void finish(){
        super.finish();
        overridePendingTransition(0, 0);
    }
}
