/*
 * Reads a picked contact's name and home postal address through the legacy Contacts provider and
 * returns them in a map keyed by the CONTACT_ constants. One shared instance serves all callers.
 * Each getInstance call replaces the activity that the instance queries with. A home address is
 * split at a comma or semicolon, and the part that looks like a postal-code line goes under the
 * postal key.
 */
package si.brirarel.razglednica.contact;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.util.Log;

import java.util.HashMap;

public class ContactAPI1 {
	private static final String TAG = "ContactWrapper";

	private Activity mContext;

	private static final String API1 = "API1";
	private static final String API5 = "API5";

	public static final String CONTACT_NAME = "name";
	public static final String CONTACT_HOUSE_ADDRESS = "houseAddress";
	public static final String CONTACT_POSTAL_ADDRESS = "postalAddress";
    public static final String CONTACT_COUNTRY = "country";

	private ContactAPI1() {}

	/**
	 * Replaces the stored activity on every call, so queries run against the last caller's
	 * activity.
	 */
	public static ContactAPI1 getInstance(Activity context) {
		SingletonHolder.INSTANCE.setContext(context);
		return SingletonHolder.INSTANCE;
	}

    private static class SingletonHolder {
        public static final ContactAPI1 INSTANCE = new ContactAPI1();
    }

    private void setContext(Activity context) {
        mContext = context;
    }
	public Intent createIntent() {
		return new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
	}
	
	/**
	 * Returns an empty map when the picked URI has no row; address keys are added only for home
	 * rows, and with several home addresses the last row wins.
	 */
	public HashMap<String, String> getContactInfo(Intent data) {
		HashMap<String, String> store = new HashMap<String, String>();

		String houseAddress = "";
		String postalAddress = "";

		Uri contactData = data.getData();
		ContentResolver cr = mContext.getContentResolver();
		Cursor c = mContext.managedQuery(contactData, null, null, null, null);

		if (c.moveToFirst()) {
			try {
				
				final String name = c.getString(c.getColumnIndexOrThrow(Contacts.PeopleColumns.NAME));
		        final String id =  c.getString(c.getColumnIndexOrThrow("_id"));
		        
		        store.put(CONTACT_NAME, name);
		        
				// Selects this person's postal contact methods; the home-type filter is applied
				// inside the loop.
				final String where = "person = ? AND " + Contacts.ContactMethodsColumns.KIND + " = ?";
	            final String[] whereParameters = new String[] {id, Integer.toString(Contacts.KIND_POSTAL)};
	            
	            final Cursor cursor = cr.query(Contacts.ContactMethods.CONTENT_URI, null, where, whereParameters, null);

	            while (cursor.moveToNext()) {
	                final String address =  cursor.getString(cursor.getColumnIndex(Contacts.ContactMethodsColumns.DATA));
	                final String type =  cursor.getString(cursor.getColumnIndex(Contacts.ContactMethodsColumns.TYPE));
	                
					if (type.equals( Integer.toString(Contacts.ContactMethodsColumns.TYPE_HOME))) {
						
						// For example, "Slovenska 1, 1000 Ljubljana" splits into "Slovenska 1" and
						// " 1000 Ljubljana"; the first piece fails the postal check, so it becomes
						// the house address and the second the postal address, and any pieces
						// after the second are dropped.
						String[] splitAddress = address.split("[,;]");
						
						if (splitAddress.length > 1) {
							
							if (containsPostalNumber(splitAddress[0])) {
								postalAddress = splitAddress[0];
								houseAddress = splitAddress[1];
							} else {
								houseAddress = splitAddress[0];
								postalAddress = splitAddress[1];
							} 
							
						} else if (containsPostalNumber(splitAddress[0])) {
							postalAddress = splitAddress[0];
						} else {
							houseAddress = splitAddress[0];
						}
						
						store.put(CONTACT_HOUSE_ADDRESS, houseAddress);
						store.put(CONTACT_POSTAL_ADDRESS, postalAddress);
					}
	            }
	            cursor.close();
			} catch (Exception e) {
				// Errors are logged, and the map is returned with whatever was stored before the
				// failure.
				Log.d(TAG, "Exception with list adapter: " + e.getMessage());
				e.printStackTrace();
			}  finally {
                c.close();
			}
		}
		
		return store;
	}
	
	/**
	 * True only when splitting at each digit leaves five pieces: "1000 Ljubljana" gives four empty
	 * strings and " Ljubljana", so a leading four-digit code followed by text matches.
	 */
	private boolean containsPostalNumber(String address) {
		String[] pieces = address.split("[1-90-90-90-9]");
		if (pieces.length == 5)
			return true;
		
		return false;
			
	}
}
