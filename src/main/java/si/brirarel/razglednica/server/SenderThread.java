/*
 * Runnable that uploads a postcard. It checks connectivity, shrinks the image to a byte limit
 * chosen from the connection type and country code, and reads the stored phone number. It then
 * posts the form fields and the image as a multipart request. Every outcome is reported as a
 * Message to ConfirmSendMMS's handler, with an MMSRazglednica result code in arg1, and run returns
 * right after each report. The image URI, body text and receivers come from MMSbody's static
 * getters.
 */
package si.brirarel.razglednica.server;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.util.Vector;

import si.brirarel.MmsConfig;
import si.brirarel.razglednica.MMSRazglednica;
import si.brirarel.razglednica.MMSbody;
import si.brirarel.razglednica.contact.ConfirmSendMMS;
import si.brirarel.razglednica.data.IElementData;
import si.brirarel.razglednica.data.Receiver;
import si.brirarel.razglednica.mmsService.ui.UriImage;
import si.brirarel.razglednica.util.ConnectionUtil;

public class SenderThread implements Runnable
{
	private static boolean DEBUG = false;
	private static String TAG = "SenderThread";

	private MMSbody mData;
	
    
	/**
     * The activity we belong to.
     */
    private final Activity mContext;
    
    public SenderThread(Activity context) {
        mContext = context;
    }
    
    public void setData(MMSbody data) {
    	mData = data;
    }


	@Override
	public void run() {
		
		// check connection
		
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        
        boolean isWifi = ConnectionUtil.isWifiConnected(mContext);
		boolean isMobileData = ConnectionUtil.isDataConnected(mContext);
		boolean roaming = tm.isNetworkRoaming();
        
        String cc = tm.getNetworkCountryIso();
        
        // Roaming replaces the country code with roam and on its own counts as connected, so run
        // continues even without wifi or mobile data.
        if (roaming) {
        	cc = "roam";
        }
        
        if (!(isWifi || isMobileData || roaming)){
            Message msg = Message.obtain();
            // connection required
            msg.arg1 = MMSRazglednica.MMS_RESPONSE_NOT_OK_NO_CONNECTION;
            ConfirmSendMMS.getHandler().sendMessage(msg);
            return;
        }
        
        byte[] data = null;
        
        try {
        	
        	// Wifi takes precedence over mobile data. When only roaming is true, neither branch
        	// runs and data stays null for the upload.
        	if (isWifi) {
        		cc = "wifi";
        		if (DEBUG) {
        			Log.d(TAG, "Image limit 506880");
        		}
                data = createImagePart(MMSbody.getUri(), 506880);
        	} else if (isMobileData) {
        		String ccc = cc.toLowerCase();
        		
        		// Mobile data gets the middle limit only when the country code starts with one of
        		// these prefixes; otherwise it gets the smallest limit.
        		if (ccc.startsWith("si") || ccc.startsWith("sl") || ccc.startsWith("svn")) {
                    Log.d(TAG, "Image limit 302080");
        			data = createImagePart(MMSbody.getUri(), 302080);
        		} else {
                    Log.d(TAG, "Image limit 97280");
        			data = createImagePart(MMSbody.getUri(), 97280);
        		}
        		
        	}
        	
        } catch (IOException e) {
			// createImagePart throws IOException when resizing fails. That, and a
			// NullPointerException from an unresolved path or an unreadable file, both report a
			// missing file; any other exception reports a generic failure.
			Log.e(TAG, "Network detection, image load.", e);
            stopProgress(MMSRazglednica.MMS_RESPONSE_NOT_OK_MISSING_FILE);
            return;
		} catch (NullPointerException e) {
			Log.e(TAG, "Network detection, image load.", e);
            stopProgress(MMSRazglednica.MMS_RESPONSE_NOT_OK_MISSING_FILE);
            return;
        } catch (Exception e) {
        	Log.e(TAG, "Network detection, image load.", e);
            stopProgress(MMSRazglednica.MMS_RESPONSE_NOT_OK);
            return;
		}

			
		
		// SEND REQUEST
		
		Vector<KeyValuePair> formTextData = new Vector<KeyValuePair>();
		
		SharedPreferences settings = mContext.getSharedPreferences("mmsr_share", 0);
		String msisdn = settings.getString("globalUsername", "");
		
		Log.d(TAG, "MSISDN: " + msisdn);
		
		// An empty or blank stored number means the user is not logged in.
		if (msisdn.trim().equals("")) {
			stopProgress(MMSRazglednica.MMS_RESPONSE_NOT_OK_LOGIN);
			return;
		}
		
        
        // Unless 386 is already present, the first character is replaced with 386, so 0123 becomes
        // 386123.
        if (msisdn.length() > 1 && !msisdn.startsWith("386")) {
        	msisdn = "386" + msisdn.substring(1);
        }

        
        String text = MMSbody.getBody();
        
        String usrAgt = "Android-Mms/2.0";
		
		if (DEBUG) {
			Log.d(TAG, "Filling hashtable.");
		}
        
        
        // The name and address fields get null values, and country carries the network country
        // code, wifi or roam.
        formTextData.addElement(new KeyValuePair("MSIDN", msisdn));
        formTextData.addElement(new KeyValuePair("MSISDN", msisdn));
        formTextData.addElement(new KeyValuePair("body", text));
        formTextData.addElement(new KeyValuePair("first_name", null));
        formTextData.addElement(new KeyValuePair("last_name", null));
        formTextData.addElement(new KeyValuePair("street", null));
        formTextData.addElement(new KeyValuePair("city", null));
        formTextData.addElement(new KeyValuePair("country", cc));
        formTextData.addElement(new KeyValuePair("UA", usrAgt));
        formTextData.addElement(new KeyValuePair("platform", "ANDPC"));
        
        String receiversData = "";
        
        for (IElementData elementData : MMSbody.getReceivers()) {
        	
        	Receiver rec = (Receiver) elementData;
        	
        	// Receivers are joined as ::first|last|street|city|country, which leaves a leading ::
        	// that the substring below drops.
        	receiversData += "::" + rec.getFirst_name() + "|" + rec.getLast_name() + "|" + rec.getStreet() + "|" + rec.getCity() + "|" + rec.getCountry();
		}
        
        // Requires at least one receiver. On an empty list, substring(2) of an empty string throws
        // StringIndexOutOfBoundsException, and this line is outside any try.
        formTextData.addElement(new KeyValuePair("receivers", receiversData.substring(2))); // substring(2) removes first ::
        

        
        try {
        	
    		String host = MmsConfig.SERVER_URL + "/ServerMMS/PostServlet";
    		
    		if (DEBUG) {
    			Log.d(TAG, "Host string is " + host);
    		}
    		
    		

    		// The image goes as a part named file, with filename postcard.jpg and type image/jpeg,
    		// alongside the form fields.
    		HttpMultipartRequest multiRequest = new HttpMultipartRequest(host, formTextData, "file", "postcard.jpg", "image/jpeg", data);

    		String response = multiRequest.send();
    		int statusCode = multiRequest.getLastResponseCode(); 

    		if (DEBUG) {
    			Log.d(TAG, "Response string: " + response);
    			Log.d(TAG, "Status code: " + statusCode);
    		}

    		// Only HTTP 200 counts as success; 500 and every other code report the same generic
    		// failure.
    		if (statusCode == HttpURLConnection.HTTP_OK) {
    			if (DEBUG) {
    				Log.d(TAG, "Status code ok.");
    			}
    			stopProgress(MMSRazglednica.MMS_RESPONSE_OK);
    			return;
    		} else if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
    			Log.d(TAG, "Status code: " + statusCode);
    			stopProgress(MMSRazglednica.MMS_RESPONSE_NOT_OK);
    			return;
    		} else {
    			Log.d(TAG, "Status code: " + statusCode);
    			stopProgress(MMSRazglednica.MMS_RESPONSE_NOT_OK);
    			return;
    		}

    		
        } catch (SocketException e) {
        	// Socket errors are reported as a bad connection. Other exceptions during sending give
        	// the generic failure.
        	Log.d(TAG, "SocketException: " + e.getMessage());
            stopProgress(MMSRazglednica.MMS_RESPONSE_NOT_OK_BAD_CONNECTION);
            return;
		} catch (IOException e) {
			Log.d(TAG, "IOException: " + e.getMessage());
            stopProgress(MMSRazglednica.MMS_RESPONSE_NOT_OK);
            return;
		} catch (Exception e) {
			Log.d(TAG, "IOException: " + e.getMessage());
            stopProgress(MMSRazglednica.MMS_RESPONSE_NOT_OK);
            return;
		}
		
	}
	
    /**
     * Send the specified result code to the confirm screen's handler.
     */
    private void stopProgress(int msgId){
        
        // Message.obtain reuses a pooled message; only arg1 carries the result code.
        Message msg = Message.obtain();
        msg.arg1 = msgId;
        ConfirmSendMMS.getHandler().sendMessage(msg);
    }
    
    /**
     * Read image from image uri, create a UriImage and resize it.
     *
     * @param imagePath the image uri.
     * @param byteLimit the limit for bytes allowed.
     * @return the resized image data.
     */
    public byte[] createImagePart(Uri imagePath, int byteLimit) throws IOException {
        // A null path or a null byte array surfaces as NullPointerException rather than
        // IOException.
        UriImage image = new UriImage(mContext, UriImage.readFromFile(UriImage.getRealPathFromURI(mContext, imagePath)));
        
        if (image.getResizedImageData(1280, 960, byteLimit)) {
            return image.getImageData();
        }

        throw new IOException("Failed to resize image.");

    }
}
