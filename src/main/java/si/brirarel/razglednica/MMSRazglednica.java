/*
 * Main postcard screen. MMSbody is restored from storage in onCreate and saved back in onDestroy.
 * onStart sizes the card preview and its two shortcut buttons from the screen width, and may show
 * the agreement dialog. onResume takes in an image shared through EXTRA_STREAM, then redraws the
 * postcard and the left menu. The static instance field lets click handlers and other classes
 * reach the most recently created activity. leftMenu is built in onCreate, must exist before
 * onStart calls create(), and is then updated on each resume.
 */
package si.brirarel.razglednica;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import si.brirarel.MmsConfig;
import si.brirarel.razglednica.contact.AddContact;
import si.brirarel.razglednica.contact.AddMessage;
import si.brirarel.razglednica.contact.EditContact;
import si.brirarel.razglednica.mmsService.ui.UriImage;
import si.brirarel.razglednica.util.LayoutHelper;
import si.brirarel.razglednica.widget.LeftMenu;

public class MMSRazglednica extends FragmentActivity {

	private LeftMenu leftMenu;
	private AlertDialog.Builder agreementDialog;
	
	public static final String PREFS_NAME = "MyPrefsFile";
	public static final int MMS_RESPONSE_OK = 0;
	public static final int MMS_RESPONSE_NOT_OK = 1;
	public static final int MMS_RESPONSE_INFO = 2;
	public static final int MMS_RESPONSE_NOT_OK_MISSING_FILE = 3;
	public static final int MMS_RESPONSE_NOT_OK_NO_CONNECTION = 4;
	public static final int MMS_RESPONSE_NOT_OK_LOGIN = 5;
	public static final int MMS_RESPONSE_NOT_OK_BAD_CONNECTION = 6;
	private static final String TAG = "MMSRazglednica";

	public static int pictureExceptionCode = -1;
	
	private static boolean reshowAgreement = false;
	/**
	 * Set in onCreate and read by the shortcut listeners and getInstance(); it is not cleared here
	 * when the activity is destroyed.
	 */
	private static MMSRazglednica instance = null;
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
	   // Flags that the agreement should be offered again on the next onStart; the key still goes
	   // to super, so the normal back handling happens.
	   if (keyCode == KeyEvent.KEYCODE_BACK) {
		   exitApp = true;
	   }

	  return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		instance = this;
		
		// restore MMSbody
		MMSbody.popFromStore(this);
	
		setContentView(R.layout.fragment_main);
		
		LayoutHelper.setHeader(this, R.string.main_title);
		LayoutHelper.changeHeaderFont(this);
		
		leftMenu = new LeftMenu(this, true);
	}
	
	/**
	 * Both flags are static, so they last for the whole process rather than one activity instance;
	 * first stays true only until the dialog has been shown once.
	 */
	private static boolean exitApp = false;
	private static boolean first = true;

	@Override
	protected void onStart() {
		super.onStart();
		
		leftMenu.create();

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		// True only after the user ticked the box in the agreement dialog; it defaults to false,
		// so a fresh install sees the dialog.
		reshowAgreement = settings.getBoolean("reshow", false);

		ImageView card = (ImageView)findViewById(R.id.currentCard);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)card.getLayoutParams();
		final DisplayMetrics dm = getResources().getDisplayMetrics();
		if (getResources().getBoolean(R.bool.isTablet)) {
			// Worked example with a width of 1000 px: a tablet gets 714 - 200 = 514, a phone gets
			// 1000 - 200 = 800. Height then follows the fixed ratio, e.g. 800 / 1.4746 gives 542.
			params.width = (int)(dm.widthPixels / 1.4f) - dm.widthPixels / 5;
		} else {
			params.width = dm.widthPixels - dm.widthPixels / 5;
		}
		params.height = (int)(params.width/1.4746f);
		card.setLayoutParams(params);

		ImageButton shortcutMessage = (ImageButton)findViewById(R.id.main_shortcutMessage);
		// The null check allows layouts that lack this button; each shortcut takes half the card
		// width at full card height, so two side by side cover the card.
		if (shortcutMessage != null) {
			LinearLayout.LayoutParams halfCard = new LinearLayout.LayoutParams(params.width / 2, params.height);
			shortcutMessage.setLayoutParams(halfCard);
			shortcutMessage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(instance, AddMessage.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					instance.startActivity(i);
				}
			});
		}

		ImageButton shortcutAddress = (ImageButton)findViewById(R.id.main_shortcutAddress);
		if (shortcutAddress != null) {
			LinearLayout.LayoutParams halfCard = new LinearLayout.LayoutParams(params.width / 2, params.height);
			shortcutAddress.setLayoutParams(halfCard);
			shortcutAddress.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i;
					// Tablets open EditContact and phones open AddContact for the same shortcut.
					if (getResources().getBoolean(R.bool.isTablet)) {
						i = new Intent(instance, EditContact.class);
					} else {
						i = new Intent(instance, AddContact.class);
					}
					i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					instance.startActivity(i);
				}
			});
		}
		
		// setup image size
		MmsConfig.SHOW_IMAGE_WIDTH = (int)(dm.widthPixels / 3.3);
		// Preview limits are a fraction of the screen, e.g. 1080 x 1920 gives 327 x 685.
		MmsConfig.SHOW_IMAGE_HEIGHT = (int)(dm.heightPixels / 2.8);
		
		// Shown only if the user has not opted out, and either on the first start in this process
		// or after a back press.
		if (!reshowAgreement && (first || exitApp)) {
			// show agreement
			agreementDialog = new AlertDialog.Builder(this);
			
			LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.agreement,
			  (ViewGroup)findViewById(R.id.layout_root));
			
			TextView text = (TextView) layout.findViewById(R.id.agreement_text);
			text.setText(getString(R.string.agreement_body));
			
			final CheckBox  checkBoxShow = (CheckBox) layout.findViewById(R.id.checkboxAgreement);
			
			// showing Alert Message
			agreementDialog.setCancelable(false);
			agreementDialog.setPositiveButton(getString(R.string.agreement_submit),
	        new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,int id) {

					SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
					SharedPreferences.Editor editor = settings.edit();
					// The opt-out is saved only when the box is ticked; otherwise the dialog
					// returns on the next process start or after back.
					if (checkBoxShow.isChecked()) {
						editor.putBoolean("reshow", true);
						editor.commit();
					}
					dialog.cancel();
				}
			});
			agreementDialog.setView(layout);
			AlertDialog alert = agreementDialog.create();
			alert.show();
			// Clearing both flags keeps the dialog from reappearing on later onStart calls, such
			// as returning from another screen.
			first = false;
			exitApp = false;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		if (getIntent() != null) {
			Uri imageUri = null;
			if (getIntent().getExtras()!=null){
				// A shared image arrives as EXTRA_STREAM; it is turned into a file Uri and the
				// stored bitmap is reset. The extra is taken once, so a later choice stays.
				imageUri = (Uri)getIntent().getExtras().get(Intent.EXTRA_STREAM);
			}
			if (imageUri != null) {
				// The content Uri is resolved to a file path and rebuilt as a file Uri; clearing
				// the bitmap makes the postcard use the new image.
				MMSbody.setUri(Uri.parse("file://" + UriImage.getRealPathFromURI(MMSRazglednica.this, imageUri)));
				MMSbody.setBmp(null);
				getIntent().removeExtra(Intent.EXTRA_STREAM);
			}
		}
		
		refreshLayout();
	}

	@Override
	protected void onDestroy() {
		// save MMSbody
		MMSbody.pushToStore(this);		
		// MMSbody is saved before super.onDestroy() runs.
		super.onDestroy();
	}
	
	private void refreshLayout() {
		try {
			// Android 1.5 hides the card instead of drawing it; any exception while drawing is
			// only printed, so leftMenu.update() still runs.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.CUPCAKE) { // el cheapo version for old phones
				ImageView card = (ImageView)findViewById(R.id.currentCard);
				card.setVisibility(View.GONE);
			} else {
				LayoutHelper.drawOnPostcard(this);
			}

		} catch (Exception e) {e.printStackTrace();}
		
		leftMenu.update();
	}
	
	/**
	 * Returns null until the first onCreate has run.
	 */
	public static MMSRazglednica getInstance() {
		return instance;
	}
}
