/*
 * Picks the legacy or the ContactsContract contact helper by platform SDK level and forwards
 * intent creation and contact reading to it, so callers use one API on every platform. The choice
 * is made once, in the constructor, and kept for the wrapper's lifetime.
 */
package si.brirarel.razglednica.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.util.HashMap;

public class ContactWrapper {
    private Activity mContext;
	
	private String APIVersion;

	private static final String TAG = "ContactWrapper";

	private static final String API1 = "API1";
	private static final String API5 = "API5";

	public static final String CONTACT_NAME = "name";
	public static final String CONTACT_HOUSE_ADDRESS = "houseAddress";
	public static final String CONTACT_POSTAL_ADDRESS = "postalAddress";
    public static final String CONTACT_COUNTRY = "country";

	public ContactWrapper(Activity context) {
        APIVersion = checkVersion();

        mContext = context;
	}
	
	/**
	 * Starts the contact picker for a result under intentId, without animation; the pick arrives
	 * in the activity's onActivityResult with the same code, ready for getContactInfo.
	 */
	public void startAppropriateIntent(int intentId) {
		Intent intent = null;
		
		if (APIVersion.equals(API1)) {
			intent = ContactAPI1.getInstance(mContext).createIntent();
		} else if (APIVersion.equals(API5)) {
			intent = ContactAPI5.getInstance(mContext).createIntent();
		}

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		
		mContext.startActivityForResult(intent, intentId);
	}
	
	public HashMap<String, String> getContactInfo(Intent data) {
		if (APIVersion.equals(API1)) {
			return ContactAPI1.getInstance(mContext).getContactInfo(data);
		} else if (APIVersion.equals(API5)) {
			return ContactAPI5.getInstance(mContext).getContactInfo(data);
		}
		
		return null;
	}
	
	/**
	 * SDK strings "1" to "4" select API1, and any other value selects API5; for example, "4" gives
	 * API1 and "5" gives API5.
	 */
	private String checkVersion() {
		//get current API version
		String currentAPIVersion = Build.VERSION.SDK;

		if (currentAPIVersion.equals("1"))
			return API1;
		else if (currentAPIVersion.equals("2"))
			return API1;
		else if (currentAPIVersion.equals("3"))
			return API1;
		else if (currentAPIVersion.equals("4"))
			return API1;
		else 
			return API5;
	}
	
}
