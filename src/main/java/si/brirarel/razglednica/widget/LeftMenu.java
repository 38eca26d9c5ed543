package si.brirarel.razglednica.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import si.brirarel.razglednica.MMSRazglednica;
import si.brirarel.razglednica.MMSbody;
import si.brirarel.razglednica.R;
import si.brirarel.razglednica.contact.AddContact;
import si.brirarel.razglednica.contact.AddMessage;
import si.brirarel.razglednica.contact.AddPicture;
import si.brirarel.razglednica.contact.ConfirmSendMMS;
import si.brirarel.razglednica.contact.EditContact;
import si.brirarel.razglednica.contact.FastContactsGrid;
import si.brirarel.razglednica.util.LayoutHelper;

/**
 * Implements left menu (including upper right buttons
 * for tablet mode).
 */
public class LeftMenu {

	/**
	 * Origin values are only compared for equality against the menu's own origin, so each needs to
	 * be distinct.
	 */
	private static String TAG = LeftMenu.class.getSimpleName();
	
	/**
	 * Constants for origin containing class
	 * denoted by which class the menu was initially
	 * created. Used to avoid loading the same
	 * activity twice.
	 */
    public final static int ORIGIN_NONE = 0;
	public final static int ORIGIN_PICTURE = 100;
	public final static int ORIGIN_ADDRESS = 200;
	public final static int ORIGIN_MESSAGE = 300;
	public final static int ORIGIN_SENDMMS = 400;
	
	// store the class that created the menu, set
	// to ORIGIN_NONE in the root constructor
	private final int origin;
	
	// keep context
	private final Activity mContext;

	// set when the menu is constructed as the root menu
	private final boolean rootmenu;
	
	// we need these for future updates
	private View buttonAddImage;
	private View buttonAddContact;
	private View buttonAddMessage;
	private View buttonSend;
	private View buttonReset;

	// Dialogs
	private AlertDialog.Builder alertDialog;
	
	/**
	 * Constructs the menu without an origin.
	 * 
	 * @param input
	 * @param rootmenu
	 */
	public LeftMenu(Activity input, boolean rootmenu) {
		this.mContext = input;
		this.rootmenu = rootmenu;
		origin = ORIGIN_NONE;
	}
	
	/**
	 * Constructs a non-root menu with the given origin.
	 * 
	 * @param input
	 * @param origin
	 */
	public LeftMenu(Activity input, int origin) {
		this.mContext = input;
		rootmenu = false;
		this.origin = origin;
	}

	/**
	 * Creates the menu.
	 */
	public boolean create() {		
		// are included only on tablets
		if (!rootmenu && !mContext.getResources().getBoolean(R.bool.isTablet))
			return true;
		
		LinearLayout mainLayout = (LinearLayout) mContext
				.findViewById(R.id.mainButtonsWrapper);
		
		// all other buttons are deleted with clear all
		mainLayout.removeAllViews();
		
 		buttonAddImage = LayoutHelper.pushFatButton(mContext, mainLayout, R.string.main_pic,
 					getMainGetPicture(), LayoutHelper.BEACON_WHITE_BOX);
 		buttonAddContact = LayoutHelper.pushFatButton(mContext, mainLayout, R.string.main_contact,
 					getMainGetContact(), LayoutHelper.BEACON_WHITE_BOX);
 		buttonAddMessage = LayoutHelper.pushFatButton(mContext, mainLayout, R.string.main_body,
 					getMainGetBody(), LayoutHelper.BEACON_WHITE_BOX);
 		
 		
 		buttonSend = LayoutHelper.pushFatButtonInvert(mContext, mainLayout, R.string.main_send,
 					getMainSendMMS(), LayoutHelper.BEACON_SEND_NOT_OK);
	
		RelativeLayout lowerLayout = (RelativeLayout) mContext
				.findViewById(R.id.resetContainer);
		
			// lower layout button remove
 			lowerLayout.removeView(buttonReset);

 			// clear button is added to the LOWER layout
 			buttonReset = LayoutHelper.pushButton(mContext, lowerLayout, R.string.button_cleanup,
 					getMainCleanup(), LayoutHelper.BEACON_WHITE_CROSS);
		
 			// set magic layout parameters
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);

			// Dip values are converted to pixels and then truncated by the int casts below. For
			// example, 18dp at density 1.5 gives 27px, and 16dp at density 2.0 gives 32px.
			float margin_left_dp = LayoutHelper.LEFT_BUTTON_MARGIN, margin_right_dp = LayoutHelper.RIGHT_BUTTON_MARGIN, margin_bottom_dp = LayoutHelper.BOTTOM_BUTTON_MARGIN;
			margin_left_dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
		            margin_left_dp , mContext.getResources().getDisplayMetrics());
			margin_right_dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
		            margin_right_dp , mContext.getResources().getDisplayMetrics());
			// add some spacing
			margin_bottom_dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
		            margin_bottom_dp , mContext.getResources().getDisplayMetrics());
  		
			params.setMargins((int) margin_left_dp, 0, (int) margin_right_dp, (int) margin_bottom_dp);
			
 			// Places the reset button under the view with id currentCard inside resetContainer.
 			params.addRule(RelativeLayout.BELOW, R.id.currentCard);
			buttonReset.setLayoutParams(params);
    	
    	return true;
	}

	/**
	 * Updates the menu: update the button texts and beacons
	 */
	public boolean update() {
		// are included only on tablets
		if (!rootmenu && !mContext.getResources().getBoolean(R.bool.isTablet))
			return true;
		
		// clearMMSRazglednicaData sets this flag to true, so after a clear the buttons go back to
		// their initial "add" and "send" labels.
		if (!ConfirmSendMMS.getMmsFail()) {
	        LayoutHelper.changeText(buttonAddImage, R.string.main_change_pic);
	        LayoutHelper.changeText(buttonAddContact, R.string.main_change_contact);
	        LayoutHelper.changeText(buttonAddMessage, R.string.main_change_body);
	        LayoutHelper.changeText(buttonSend, R.string.main_resend);
		} else {
			LayoutHelper.changeText(buttonAddImage, R.string.main_pic);
	        LayoutHelper.changeText(buttonAddContact, R.string.main_contact);
	        LayoutHelper.changeText(buttonAddMessage, R.string.main_body);
	        LayoutHelper.changeText(buttonSend, R.string.main_send);
		}

		// update the numer of images
		if (MMSbody.getUri() != null)
			LayoutHelper.changeBeacon(buttonAddImage, LayoutHelper.BEACON_WHITE_TICK);
		else {
			LayoutHelper.changeBeacon(buttonAddImage, LayoutHelper.BEACON_WHITE_BOX);
			
			// make sure the image thumbnail is gone
			ImageView thumbnail = (ImageView) mContext.findViewById(R.id.thumbnail);
			
			if (thumbnail != null) {
    		    thumbnail.setImageBitmap(null);
    		    thumbnail.setVisibility(View.GONE);
    		    
    		    // Assumes image_text_chosen exists wherever the thumbnail view exists.
    		    TextView tv = (TextView) mContext.findViewById(R.id.image_text_chosen);
                tv.setVisibility(View.GONE);
			}
		}

		// update the numer of recievers
		if (MMSbody.getReceivers().size() != 0)
			LayoutHelper.changeBeacon(buttonAddContact, LayoutHelper.BEACON_WHITE_TICK);
		else
			LayoutHelper.changeBeacon(buttonAddContact, LayoutHelper.BEACON_WHITE_BOX);

		// update the has text indicator
		if (!MMSbody.getBody().equals(""))
			LayoutHelper.changeBeacon(buttonAddMessage, LayoutHelper.BEACON_WHITE_TICK);
		else
			LayoutHelper.changeBeacon(buttonAddMessage, LayoutHelper.BEACON_WHITE_BOX);

		// AlertDialog for user hints
		alertDialog = new AlertDialog.Builder(mContext);

		
		// is anything set
		if (MMSbody.printUsrNaslovnikNoCountry().equals("")
				&& MMSbody.getUri() == null && MMSbody.getBody().equals(""))
			LayoutHelper.changeBeacon(buttonReset, LayoutHelper.BEACON_WHITE_BOX);
		else
			LayoutHelper.changeBeacon(buttonReset, LayoutHelper.BEACON_WHITE_CROSS);

		// do we have everything to send
		if (!MMSbody.printUsrNaslovnikNoCountry().equals("")
				&& MMSbody.getUri() != null && !MMSbody.getBody().equals(""))
			LayoutHelper.changeBeacon(buttonSend, LayoutHelper.BEACON_SEND_OK);
		else
			LayoutHelper.changeBeacon(buttonSend, LayoutHelper.BEACON_SEND_NOT_OK);
		
		return true;
	}

	private View.OnClickListener getMainGetPicture() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addPicture();
			}
		};
	}

	private View.OnClickListener getMainGetContact() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addAddress();
			}
		};
	}

	private View.OnClickListener getMainGetBody() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addMessage();
			}
		};
	}

	private View.OnClickListener getMainCleanup() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog dlg = createAreYouSure();
				dlg.show();
			}
		};
	}

	private View.OnClickListener getMainSendMMS() {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// do we have everything to send
				if (MMSbody.getReceivers().size() == 0
						|| MMSbody.getUri() == null
						|| MMSbody.getBody().equals("")) {

					// create validation errors for UI hints
					String desc = "";

					// Adds one line per missing part. trim() then drops the trailing newline
					// before the message is shown.
					if (MMSbody.getReceivers().size() == 0)
						desc = desc + mContext.getString(R.string.alert_naslovnik)
								+ "\n";
					if (MMSbody.getUri() == null)
						desc += mContext.getString(R.string.alert_slika) + "\n";

					if (MMSbody.getBody().equals(""))
						desc += mContext.getString(R.string.alert_sporocilo) + "\n";

					alertDialog.setMessage(desc.trim());
					AlertDialog alert = alertDialog.create();

					alert.show();

				} else
					// open the send confirmation
					confirmSend();
			}
		};
	}
   
    /**
     * Change current view to AddPicture.class
     */
	private void addPicture() {
		// The origin check keeps the menu from reopening the screen it belongs to.
		if (ORIGIN_PICTURE != origin) {
			// A non-root menu closes its own activity first, with no exit animation. The root
			// menu's activity is left open underneath.
			if (!rootmenu) {
				// finish current activity
				mContext.finish();
				mContext.overridePendingTransition(0,0);
			}
			
		    Intent i = new Intent(mContext, AddPicture.class);
	        // Together with overridePendingTransition(0,0), this makes the switch between screens
	        // show no animation.
	        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			mContext.startActivity(i);

		}
	 }
     
     
     /**
      * Change current view to EditContact.class (tablet) or AddContact.class
      */
	private void addAddress() {
		if (ORIGIN_ADDRESS != origin) {
			if (!rootmenu) {
				// finish current activity
				mContext.finish();
				mContext.overridePendingTransition(0,0);
			}
			
			Intent i;
			
			// Tablets get EditContact and phones get AddContact.
			if (mContext.getResources().getBoolean(R.bool.isTablet))
				i = new Intent(mContext, EditContact.class);
			else
				i = new Intent(mContext, AddContact.class);

			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			mContext.startActivity(i);
		}
	}

     
     /**
      * Change current view to AddMessage.class
      */
	private void addMessage() {
		if (ORIGIN_MESSAGE != origin) {
			if (!rootmenu) {
				// finish current activity
				mContext.finish();
				mContext.overridePendingTransition(0,0);
			}
			
			Intent i = new Intent(mContext, AddMessage.class);
	 	    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			mContext.startActivity(i);

		}
	 }
     
     /**
      * Change current view to ConfirmSendMMS.class
      */
	private void confirmSend() {
		// The current activity is not finished here, so leaving the confirmation returns to the
		// screen that opened it.
		if (ORIGIN_SENDMMS != origin) {
			Intent i = new Intent(mContext, ConfirmSendMMS.class);
	  	    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			mContext.startActivity(i);

		}
	 }
     

	/**
	 * Clears the stored data, then calls update() so the current screen's labels and beacons match
	 * the empty state before any activity is finished.
	 */
	private void clearMMSRazglednicaData() {
		MMSbody.clearData(mContext);
		
		// if user has currently failed state resend, this
		// resets it but keeps it there!
		ConfirmSendMMS.setMmsFail(true);

		update();
	}


	private final Dialog createAreYouSure() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        
		builder.setMessage(mContext.getResources().getString(
				R.string.main_clear_dialog));

		builder.setPositiveButton(mContext.getResources().getString(
				R.string.main_clear_yes),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						clearMMSRazglednicaData();
						// set the flag to stop getting the address from bundle
						AddMessage.finishingFromClear = true;
						// if not returned to itself and not from main
						if (!(mContext instanceof MMSRazglednica)) {
							
							// When this is FastContactsGrid, the EditContact instance is also
							// finished if one exists, as it only does on tablets.
							if (mContext instanceof FastContactsGrid) {
								// return to main for mobile, to EditContact for tablet
								mContext.finish();
								
								// are we in a tablet
								if (EditContact.getInstance() != null) {
									EditContact.getInstance().finish();
								}
								
							} else {
								mContext.finish();
							}
						}
					}
				});

		builder.setNegativeButton(mContext.getResources().getString(
				R.string.main_clear_no),
				new DialogInterface.OnClickListener() {

					// Empty handler: the dialog just dismisses.
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		return builder.create();
	}	

	
}
