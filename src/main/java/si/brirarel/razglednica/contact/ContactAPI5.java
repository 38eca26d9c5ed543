/*
 * Reads a picked contact's display name and postal address through the ContactsContract provider
 * and returns them in a map under the CONTACT_ keys. Like ContactAPI1, it is one shared instance
 * whose activity is replaced on each getInstance call. The house and postal strings are assembled
 * from the structured postal fields, not parsed from free text.
 */
package si.brirarel.razglednica.contact;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;

import java.util.HashMap;

public class ContactAPI5 {

	private Activity mContext;

    public static final String CONTACT_NAME = "name";
	public static final String CONTACT_HOUSE_ADDRESS = "houseAddress";
	public static final String CONTACT_POSTAL_ADDRESS = "postalAddress";
    public static final String CONTACT_COUNTRY = "country";

	private ContactAPI5() {}

	/**
	 * Replaces the stored activity on every call, so queries use the last caller's activity.
	 */
	public static ContactAPI5 getInstance(Activity context) {
		SingletonHolder.INSTANCE.setContext(context);
		return SingletonHolder.INSTANCE;
	}

    private static class SingletonHolder {
        public static final ContactAPI5 INSTANCE = new ContactAPI5();
    }

    private void setContext(Activity context) {
        mContext = context;
    }

	public Intent createIntent() {
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}
	
	/**
	 * Returns an empty map if the URI yields no row; the name is stored whenever a row exists, and
	 * address keys only when a postal row exists, with later rows overwriting earlier ones.
	 */
	public HashMap<String, String> getContactInfo(Intent data) {
		HashMap<String, String> store = new HashMap<String, String>();

		Uri contactData = data.getData();
		ContentResolver cr = mContext.getContentResolver();
		Cursor c = mContext.managedQuery(contactData, null, null, null, null);

		if (c.moveToFirst()) {
			final String id =  c.getString(c.getColumnIndex(Contacts._ID));
	        final String name =  c.getString(c.getColumnIndex(Contacts.DISPLAY_NAME));
	        String poBox;
	        String street;
	        String city;
	        String postalCode;
	        
	        store.put(CONTACT_NAME, name);

	        // Matches the data rows of this contact that carry the structured postal MIME type.
	        final String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
	        final String[] whereParameters = new String[] { id, StructuredPostal.CONTENT_ITEM_TYPE};

	        final Cursor addrCur = cr.query(ContactsContract.Data.CONTENT_URI, null, where, whereParameters, null);
	        while(addrCur.moveToNext()) {
	            poBox = addrCur.getString(addrCur.getColumnIndex(StructuredPostal.POBOX));
	            street = addrCur.getString(addrCur.getColumnIndex(StructuredPostal.STREET));
	            city = addrCur.getString(addrCur.getColumnIndex(StructuredPostal.CITY));
	            postalCode = addrCur.getString(addrCur.getColumnIndex(StructuredPostal.POSTCODE));
	            
	            // Nulls become empty strings so that "null" never enters the text; a row with only
	            // the city "Ljubljana" gives house address " Ljubljana" and postal address " ".
	            if (street == null)
	                street = "";
	            if (city == null)
	                city = "";
	            if (postalCode == null)
	                postalCode = "";
	            if (poBox == null)
	                poBox = "";
	            
	            // House address is street then city, and postal address is postal code then PO
	            // box, each joined by one space.
	            String houseAddress = street + " " + city;
	            String postalAddress = postalCode + " " + poBox;
	            
	            store.put(CONTACT_HOUSE_ADDRESS, houseAddress);
	            store.put(CONTACT_POSTAL_ADDRESS, postalAddress);
	            
	        }
	        addrCur.close();
		}
		return store;
	}
	
}
