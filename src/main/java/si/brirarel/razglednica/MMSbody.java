/*
 * Holds one postcard message's state in static fields shared across the whole process: the
 * recipient address, the body, the image, country or roaming info, the transaction id and a
 * receiver list. Screens fill it through the setters, and setBmp prepares a scaled, rounded
 * preview bitmap. pushToStore writes everything to the "mmsr_share" preferences and popFromStore
 * reads it back, so the state survives an activity being recreated; clearData wipes both memory
 * and the stored values. printMMSData turns the state into the outgoing text.
 */
package si.brirarel.razglednica;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.ArrayList;

import si.brirarel.MmsConfig;
import si.brirarel.razglednica.contact.AddMessage;
import si.brirarel.razglednica.data.IElementData;
import si.brirarel.razglednica.data.Receiver;
import si.brirarel.razglednica.util.ImageHelper;

public class MMSbody {
	private static Bitmap bmp;
	private static String name;
	private static String address;
	private static String postal;
	private static String country;
	private static Uri imageUri; // only image Uri (not string)
	private static Uri tempUri; // only image Uri (not string)
	private static String body;	
	private static boolean roaming;
	private static String currentISOCountry;
	private static byte[] currentTransactionId;
	private static String TAG = "MMSbody";	
	private static boolean DEBUG = false;
	/**
	 * Holds receiver entries; pushToStore casts every element to Receiver, so only Receiver
	 * objects may be stored here.
	 */
	private static ArrayList<IElementData> mReceivers = new ArrayList<IElementData>();
	
	/**
	 * Per-receiver keys append the list index to the base key, e.g. "name" + 2 gives "name2",
	 * while the single-recipient fields use the bare keys.
	 */
	private static String PREFS_RECEIVERS_COUNT = "receiversCount";	
	private static String PREFS_ID = "receiverid";
	private static String PREFS_NAME = "name";
	private static String PREFS_ADDRESS = "address";
	private static String PREFS_POSTAL = "postal";
	private static String PREFS_COUNTRY = "country";
	private static String PREFS_IMAGEURI = "imageUri";
	private static String PREFS_ROAMING = "roaming";
	private static String PREFS_CURRENT_ISO_COUNTRY = "currentISOCountry";
	private static String PREFS_CURRENT_TRANSACTION_ID = "currentTransactionId";
	private static String PREFS_FREQUENCY = "frequency";
	
	/**
	 * Writes static fields, so building any instance resets the shared message for every caller;
	 * tempUri and currentTransactionId keep their old values.
	 */
	public MMSbody(String n, String a, String p, String c, Uri i){
		name=n; address=a; postal=p; country=c; imageUri=i; body="";
		roaming=false; currentISOCountry="";
		bmp=null;
		mReceivers = new ArrayList<IElementData>();
	}


	public static Bitmap getBmp(){
		return bmp;
	}

	public static String getCurrentISOCountry() {
		return currentISOCountry;
	}

	public static boolean getRoaming() {
		return roaming;
	}

	public static String getName(){ return name;}
	public static String getAddress(){ return address;}
	public static String getPostal(){ return postal;}
	public static String getCountry(){ return country;}

	public static void clearBmp(){
		bmp = null;
	}

	/**
	 * The preview is scaled to the MmsConfig display size and then given rounded corners with
	 * radius 15. Each helper may return a new bitmap, and the previous one is recycled only in
	 * that case, so the caller's bitmap can be recycled here and must not be used afterwards.
	 */
	public static void setBmp(Bitmap newbmp){
		if(newbmp == null){
			bmp = null;
		}else{
			Bitmap tmpbmp = ImageHelper.getScaledBitmap(newbmp, MmsConfig.SHOW_IMAGE_WIDTH, MmsConfig.SHOW_IMAGE_HEIGHT);
			if(tmpbmp!=newbmp){ //clear intermediate 
				newbmp.recycle();
			}			
			bmp = ImageHelper.getRoundedCornerBitmap(tmpbmp, 15);
			if(bmp != tmpbmp){ //clear intermediate 
				tmpbmp.recycle();
			}
		}
	}

	public static Uri getUri(){
		return imageUri;
	}
	
	public static byte[] getCurrentTransactionId(){
		return currentTransactionId;
	}
	
	public static void setUri(Uri uri){
		imageUri = uri;
	}

	public static Uri getTempUri(){
		return tempUri;
	}
	
	public static void setTempUri(Uri uri){
		tempUri = uri;
	}

	public static void setNaslovnik(String n, String a, String p, String c){
		name=n; address=a; postal=p; country=c;
	}

	public static void setBody(String b){
		body = b;
	}

	/**
	 * Returns the live list rather than a copy, so changes made by the caller are what pushToStore
	 * later saves.
	 */
	public static ArrayList<IElementData> getReceivers(){
		if(DEBUG) Log.d(TAG,"Get receivers called.");	
		return mReceivers;
	}
	
	public static void addReceiver(Receiver receiver){
		if(DEBUG) Log.d(TAG,"Add receiver called.");	
		mReceivers.add(receiver);
	}
	
	public static void setCurrentISOCountry(String ISOCode){
		currentISOCountry = ISOCode;
	}
	
	/**
	 * Get Body - not null !
	 */
	public static String getBody(){
		// Body becomes null after clearData, or after popFromStore when no body was stored, so
		// callers get "" instead.
		return (body==null) ? "" : body;		
	}

	public static void setName(String n){
		name = n;		
	}

	public static void setAddress(String a){
		address = a;		
	}

	public static void setPostal(String p){
		postal = p;		
	}

	public static void setCountry(String c){
		country = c;		
	}
	
	public static void setRoaming(boolean roam){
		roaming = roam;
	}
	
	public static void setCurrentTransactionId(byte[] transId){
		currentTransactionId = transId;
	}
	
	/**
	 * Print out Naslovnik with IsoCountry (or roaming marker)
	 */
	public static String printNaslovnik(){
		// Builds semicolon-terminated fields and skips null parts; with name "A", postal "P",
		// address and country null and ISO code "si", the result is "A;P;si;". The roaming or "sl"
		// tag is used only when the ISO code is null, as after clearData; after the constructor it
		// is "", which adds just ";".
		String naslov = "";
		if(name != null) naslov+= name+";";		
		if(address != null) naslov+= address+";";
		if(postal != null) naslov+= postal+";";
		if(country != null) naslov+= country+";";
		if(currentISOCountry != null){ naslov+= currentISOCountry+";"; } 
		else if(roaming) naslov+= "roam;"; else naslov+= "sl;";
		return naslov;
	}
	

	public static String printMMSData() {
		
		WebView wv = new WebView(MMSRazglednica.getInstance());
		WebSettings ws = wv.getSettings();
		ws.getUserAgentString();
		
		// Outgoing text is the fixed marker, then the recipient fields, then the body, with no
		// separator before the body.
		return "&ANDPC&;" + printNaslovnik() + getBody();
	}
		
	/**
	 * Prettyprint Naslovnik data only (no roaming info!)
	 */
	public static String printUsrNaslovnikNoCountry(){
		String naslov = "";
		// Needs name, address and postal all set; otherwise it returns a placeholder when
		// receivers exist, or "" when there are none. Country is never printed.
		if(name != null && address != null && postal != null) {
			naslov+= name+"\n"; naslov+= address+"\n"; naslov+= postal+"\n";
		} else if(mReceivers.size()!=0){ naslov+= "ReceiverListExists"; };
		
		return naslov;
	}
	
	/**
	 * Prettyprint Naslovnik data only (no roaming info!)
	 */
	public static String printUsrNaslovnik(){
		String naslov = "";
		if(name != null) naslov+= name+"\n"; 
		if(address != null) naslov+= address+"\n";
		if(postal != null) naslov+= postal+"\n";
		if(country != null) naslov+= country+"\n";
		return naslov;
	}
	
	public static void clearUri(Activity context){
		imageUri = null;
		try{
			SharedPreferences myPrefs = context.getSharedPreferences("mmsr_share", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			// Writing a null string removes the key in SharedPreferences, so a later popFromStore
			// leaves imageUri unset.
			prefsEditor.putString(PREFS_IMAGEURI, null);
			prefsEditor.commit();
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Clears across freezes (uses preferences instead of Bundle) 
	 */
	public static void clearData(Activity context){
		// roaming and currentTransactionId are not reset in memory; only their stored values are
		// cleared below.
		name=null; address=null; postal=null; country=null; body=null; imageUri=null; 
		tempUri = null; currentISOCountry = null; mReceivers = new ArrayList<IElementData>();
		try{
			SharedPreferences myPrefs = context.getSharedPreferences("mmsr_share", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = myPrefs.edit(); 
			
			prefsEditor.putString(AddMessage.MMS_BODY, "");

			prefsEditor.putString(PREFS_NAME, null);
			prefsEditor.putString(PREFS_ADDRESS, null);
			prefsEditor.putString(PREFS_POSTAL, null);
			prefsEditor.putString(PREFS_COUNTRY, null);
			prefsEditor.putBoolean(PREFS_ROAMING, false);
			prefsEditor.putString(PREFS_CURRENT_ISO_COUNTRY, null);
			prefsEditor.putString(PREFS_CURRENT_TRANSACTION_ID, null);
			
			// The old count must be read before it is overwritten with 0, because the loop uses it
			// to blank every indexed receiver entry.
			int receiversCount = myPrefs.getInt(PREFS_RECEIVERS_COUNT, 0);
			prefsEditor.putString(PREFS_IMAGEURI, null);
			prefsEditor.putInt(PREFS_RECEIVERS_COUNT, 0);
			
			for (int index = 0; index < receiversCount; index++) {
				prefsEditor.putInt(PREFS_ID+index, 0);
				prefsEditor.putString(PREFS_NAME+index, null);
				prefsEditor.putString(PREFS_ADDRESS+index, null);
				prefsEditor.putString(PREFS_POSTAL+index, null);
				prefsEditor.putString(PREFS_COUNTRY+index, null);
				prefsEditor.putInt(PREFS_FREQUENCY+index, 0);
				
			}
			prefsEditor.commit();
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public static void popFromStore(Activity context){
		if(DEBUG)Log.d(TAG,"popFromStore");
		try{
			SharedPreferences myPrefs = context.getSharedPreferences("mmsr_share", Context.MODE_PRIVATE);
			
			// Body is always replaced by the stored value, but the address fields and ISO code are
			// filled only when empty, so values set in memory before restoring take precedence.
			body = myPrefs.getString(AddMessage.MMS_BODY, null);			
			if(name == null || name.equals("")){ name=myPrefs.getString(PREFS_NAME, null); }			
			if(address == null || address.equals("")){ address=myPrefs.getString(PREFS_ADDRESS, null); }
			if(postal == null || postal.equals("")){ postal=myPrefs.getString(PREFS_POSTAL, null); }
			if(country == null || country.equals("")){ country=myPrefs.getString(PREFS_COUNTRY, null); }
			roaming=myPrefs. getBoolean(PREFS_ROAMING, false);
			if(currentISOCountry == null || currentISOCountry.equals("")){ currentISOCountry=myPrefs.getString(PREFS_CURRENT_ISO_COUNTRY, null); }
			
			String transId = "";
			// Stored id is read only when none is held in memory; it goes back to bytes with the
			// platform default charset, which mirrors how pushToStore turned it into a String.
			if(currentTransactionId == null) transId = myPrefs.getString(PREFS_CURRENT_TRANSACTION_ID, "");
			if(!transId.equals("")) currentTransactionId = transId.getBytes();
			
			String imgUri=myPrefs.getString(PREFS_IMAGEURI, null);
			if(imgUri!=null && imageUri==null){ imageUri=Uri.parse(imgUri);};
			
			int receiversCount = myPrefs.getInt(PREFS_RECEIVERS_COUNT, 0);
			
			// Receivers are rebuilt from the indexed keys 0 to count-1; with no stored count the
			// list simply ends up empty.
			mReceivers.clear();
			for(int index=0; index < receiversCount; index++){
				Receiver receiver = new Receiver();
				receiver.setId(myPrefs.getInt(PREFS_ID+index, 0));
				receiver.setFirst_name(myPrefs.getString(PREFS_NAME+index, null));
				receiver.setStreet(myPrefs.getString(PREFS_ADDRESS+index, null));
				receiver.setCity(myPrefs.getString(PREFS_POSTAL+index, null));
				receiver.setCountry(myPrefs.getString(PREFS_COUNTRY+index, null));
				receiver.setFrequency(myPrefs.getInt(PREFS_FREQUENCY+index, 0));
				mReceivers.add(receiver);
			}
		}catch(NullPointerException npe){
			// Any failure stops the restore partway, so fields read before the exception keep
			// their new values and the rest keep their old ones; other exceptions are swallowed
			// without logging.
			Log.d(TAG,"Image Uri null pointer.");
		}catch(Exception ex){ }
	}	
	
	public static void pushToStore(Activity context){
		if(DEBUG)Log.d(TAG,"pushToStore");
		try{
			SharedPreferences myPrefs = context.getSharedPreferences("mmsr_share", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			prefsEditor.putString(AddMessage.MMS_BODY, body);
			prefsEditor.putString(PREFS_NAME, name);
			prefsEditor.putString(PREFS_ADDRESS, address);
			prefsEditor.putString(PREFS_POSTAL, postal);
			prefsEditor.putString(PREFS_COUNTRY, country);
			prefsEditor.putBoolean(PREFS_ROAMING, roaming);
			prefsEditor.putString(PREFS_CURRENT_ISO_COUNTRY, currentISOCountry);
			
			// When the id or image URI is null nothing is written, so the value stored earlier
			// stays in place.
			if(currentTransactionId!=null) prefsEditor.putString(PREFS_CURRENT_TRANSACTION_ID, new String(currentTransactionId));
			
			if(imageUri!=null){ prefsEditor.putString(PREFS_IMAGEURI, imageUri.toString()); }
			
			// Count and indexed entries are written together so that popFromStore and clearData
			// loop over exactly the same indices.
			prefsEditor.putInt(PREFS_RECEIVERS_COUNT,mReceivers.size());
			
			int index = 0;
			for(IElementData dataelem : mReceivers){
				// A non-Receiver element throws here; the catch below then skips commit, so none
				// of this call's edits are saved.
				Receiver receiver = (Receiver) dataelem;
				prefsEditor.putInt(PREFS_ID+index, receiver.getId());
				prefsEditor.putString(PREFS_NAME+index, receiver.getFirst_name());
				prefsEditor.putString(PREFS_ADDRESS+index, receiver.getStreet());
				prefsEditor.putString(PREFS_POSTAL+index, receiver.getCity());
				prefsEditor.putString(PREFS_COUNTRY+index, receiver.getCountry());	
				prefsEditor.putInt(PREFS_FREQUENCY+index, receiver.getFrequency());
				index++;
			}
			prefsEditor.commit();
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}	

}
