/*
 * Stores objects in the app's private internal files with Java serialization and reads them back.
 * saveToStore replaces the named file, writes one object, and logs any exception instead of
 * throwing it. loadFromStore reads one object back and returns null on any failure; callers cast
 * the result themselves.
 */
package si.brirarel.razglednica.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

public class InternalStorage {
	
	/**
	 * File names meant to be passed as fileName to both methods.
	 */
	public static final String STORE_BILLING_INFO = "billingInfo";
	public static final String STORE_BILLING_PRICE = "billingPrices";
	public static final String STORE_TEMPORARY_IMAGE_PATH = "temporaryImagePath";
	private static final String TAG = "InternalStorage";
	private static final boolean DEBUG = false;	
	
    //saving internal storage via serialized object
    public static void saveToStore(Context context, String fileName, Object objectToBeSerialized) {
    	try {
    		//open output stream
    		FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
    		OutputStream buffer = new BufferedOutputStream(fos);
    		ObjectOutput output = new ObjectOutputStream(buffer);
    		try {
    			// A null object leaves only the stream header in the file, so a later load gets
    			// null.
    			if (objectToBeSerialized != null) {
    				output.writeObject(objectToBeSerialized);
    			}
    		} finally {
    			// Closing the object stream flushes the buffered bytes and closes the wrapped
    			// streams too.
    			output.close();
    		}
    		//flush and close streams
    		buffer.close();
    		fos.close();
    	} catch (Exception e) {
    		Log.e(TAG, "Exception with loading the store.", e);
    	}
    }
    
    //loading from internal storage via deserialized object
    public static Object loadFromStore(Context context, String fileName) {
    	Object newObject = null;
    	FileInputStream fis = null;
    	try {
    		fis = context.openFileInput(fileName);
    		InputStream buffer = new BufferedInputStream(fis);
    		ObjectInput input = new ObjectInputStream(buffer);
    		try {
    			newObject = input.readObject();
    		} finally {
    			input.close();
    		}
    		buffer.close();
    		fis.close();
    	} catch(Exception e) {
    		Log.e(TAG,"Catch all exceptions.",e);
    		// Closes the file if it opened before the failure, such as a corrupt header; close
    		// errors are ignored.
    		if (fis != null) {
    			try {
    				fis.close();
    			} catch (IOException e1) {
    			}
    		}
    	}
    	return newObject;
    }

}
