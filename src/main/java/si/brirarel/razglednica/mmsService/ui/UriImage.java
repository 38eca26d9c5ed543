/*
 * Holds encoded image bytes and shrinks them to fit pixel and byte limits. Static helpers resolve
 * an image URI to a file path, read or write whole files, and decode bitmaps from disk. The usual
 * path is getRealPathFromURI, then readFromFile, then the constructor, then getResizedImageData.
 * That method calls decodeBoundsInfo to fill the dimension fields first, and it replaces mData
 * with the JPEG result only on success. Both saveImage overloads write to the same fixed temporary
 * path, so each call overwrites the previous file.
 */
package si.brirarel.razglednica.mmsService.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;

import si.brirarel.MmsConfig;
import si.brirarel.razglednica.util.LayoutHelper;

public class UriImage {
    private static final String TAG = "Mms/image";
    /**
     * Base pass budget. With this value the loop's pre-increment test allows three passes, and
     * four once an OutOfMemoryError has raised the budget by one.
     */
    private static int NUMBER_OF_RESIZE_ATTEMPTS = 4;

    /**
     * Encoded image bytes. They are replaced by the compressed JPEG after a successful resize and
     * set to null by clearImageData.
     */
    private byte[] mData;
    /**
     * Width and height stay 0 until decodeBoundsInfo runs, and only getResizedImageData calls it.
     * They then hold the source dimensions, not those of the resized data.
     */
    private int mWidth;
    private int mHeight;

    /**
     * The context is not kept; only the array reference is stored. A null array makes
     * getResizedImageData throw NullPointerException when it wraps mData in a stream.
     */
    public UriImage(Context context, byte[] imageData) {
        mData = imageData;
    }

    private void decodeBoundsInfo() {
        InputStream input = new ByteArrayInputStream(mData);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight from the header without allocating
        // pixel memory.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(input, null, opt);

        mWidth = opt.outWidth;
        mHeight = opt.outHeight;

        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException caught while closing stream", e);
            }
        }
    }

    /**
     * This is api for outside to get image's width
     */
    public int getWidth() {
        return mWidth;
    }

    /**
     * This is api for outside to get image's height
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * This is api for outside to get image data
     */
    public byte[] getImageData() {
        return mData;
    }
    
    public void clearImageData() {
    	mData = null;
    }

    /**
     * This is api for outside to get the resized image bytes
     *
     * @param widthLimit         the width limit,if width or height is over width of height limit,it will be resized
     * @param heightLimit        the height limit,if width or height is over width of height limit,it will be resized
     * @param byteLimit          the size limit,if the image is over size limit,it will be compressed
     * @return boolean           it tells outside that whether resized successully
     */
    @SuppressWarnings("deprecation")
	public boolean getResizedImageData(int widthLimit, int heightLimit, int byteLimit) {
        // This must come first, because the scale factor below is derived from mWidth and mHeight.
        decodeBoundsInfo();
        float widthAjust = mWidth;
        float heightAjust = mHeight;
        boolean exceptionHappen = false;
        ByteArrayOutputStream os = null;
        InputStream input = null;
        int quality = 100;
        long heapSize = Runtime.getRuntime().totalMemory();
        int iterations = 1;
        int attempts = NUMBER_OF_RESIZE_ATTEMPTS;
        float wtarget = widthAjust / widthLimit;
        float htarget = heightAjust / heightLimit;
        // The larger ratio wins so that both sides fit. Example: 2560x1920 with limits 1280x960
        // gives ratios 2.0 and 2.0, so 2.0. A 4000x1000 image gives 3.125 and about 1.04, so
        // 3.125.
        float scaleFactor = wtarget > htarget ? wtarget : htarget;
        do {

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            options.inScaled = true;
            // Each pass needs a fresh stream over mData, since the previous one was consumed and
            // closed.
            input = new ByteArrayInputStream(mData);
            
            quality = MmsConfig.getJpegQuality();
            try {

                // Decoding subsamples by the rounded factor to save memory; a factor of 2.0
                // decodes 2560x1920 at 1280x960. The scaled-bitmap step below then sets the exact
                // size.
                options.inSampleSize = Math.round(scaleFactor);
                Bitmap b = BitmapFactory.decodeStream(input, null, options);
                input.close();
                if (b == null) {
                    return false;
                }
                
                // The target size comes from the original dimensions, not the subsampled bitmap.
                // 2560/2.0 gives 1280, and after one 1.25 step 2560/2.5 gives 1024. A source
                // smaller than the limits has a factor below 1 and is enlarged here.
                int newWidth = (int) (widthAjust / scaleFactor);
                int newHeight = (int) (heightAjust / scaleFactor);
                Bitmap oldBitmap = b;
                b = Bitmap.createScaledBitmap(b, newWidth, newHeight, false);
                // createScaledBitmap can return the same object when the size already matches.
                // Recycling only a distinct source keeps b usable.
                if (b != oldBitmap) {
                    oldBitmap.recycle();
                }
	              
                Runtime.getRuntime().freeMemory();
	              Runtime.getRuntime().gc();
                if (b == null) {
                    return false;
                }

	            System.gc();
                // Compress the image into a jpg at the configured quality.
                os = new ByteArrayOutputStream(byteLimit);
	              System.gc();
                // The first compression uses the configured quality. Its size decides whether the
                // quality re-estimate below is needed.
                b.compress(Bitmap.CompressFormat.JPEG, quality, os);
	              int jpgFileSize = os.size();
	              System.gc();
	              
                // Example: quality 90, limit 300000 and a 450000-byte result give 90*300000/450000
                // = 60. The pass at 60 is discarded and 65 is tried. If that is still over the
                // limit, the stream is reset and 61 is written.
                if (jpgFileSize > byteLimit) {
                    // Use size to estimate better quality setting (to get quality closer to 
                    // minimum resolution so the reduction in resolution is less drastic)
                    quality = quality * byteLimit / jpgFileSize;
                    os.flush();
                    os.close();
	                  System.gc();
                    os = new ByteArrayOutputStream(byteLimit);
	                  System.gc();
                    b.compress(Bitmap.CompressFormat.JPEG, quality, os);
                    quality += 5;
                    os.flush();
                    os.close();
	                  System.gc();
                    os = new ByteArrayOutputStream(byteLimit);
                    b.compress(Bitmap.CompressFormat.JPEG, quality, os);
                    if (byteLimit < os.size()) {
                      os.reset();
                      b.compress(Bitmap.CompressFormat.JPEG, quality -= 4, os);
                    }
                    System.gc();
                }
                // The bitmap is freed on every pass; the next pass decodes again from mData.
                b.recycle();
            } catch (OutOfMemoryError e) {
                Log.d(TAG, "Exception should try with smaller scale factor.");
                Log.d(TAG, "Heap Size: " + heapSize);
                Log.e(TAG, e.getMessage(), e);

                System.gc();

                try {
                    Thread.sleep(3000);
                } catch (Exception ex) {
                    Log.d(TAG, "Interrupted.");
                    ex.printStackTrace();
                }

                // Only the first OutOfMemoryError extends the budget by one pass; later ones do
                // not.
                if (!exceptionHappen) {
                  attempts++;
                }

                exceptionHappen = true;
                // A null stream makes the loop condition true, so another pass runs at the next
                // larger factor if the budget allows.
                os = null;
            } catch (IOException e) {
                Log.d(TAG, "Cannot close outpust stream.");
                e.printStackTrace();
            }
            // a further pass makes the picture smaller
            scaleFactor *= 1.25f;
        } while ((os == null || os.size() > byteLimit)
                && ++iterations < attempts);
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        // Success needs a stream within byteLimit. Otherwise mData is left untouched and false is
        // returned.
        if (os == null || os.size() > byteLimit) {
            return false;
        }

        mData = os.toByteArray();
        try {
            os.flush();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }
    
    
    /**
     * Reads the whole file into one array sized by file.length(). Any exception inside the try
     * yields null. A null path throws NullPointerException from the File constructor, which sits
     * outside the try.
     */
    public static byte[] readFromFile(String path) {
    	File file = new File(path);
    	
    	byte[] retVal = null;
    	
    	try {
			
    		FileInputStream fin = new FileInputStream(file);
    		retVal = new byte[(int) file.length()];
    		fin.read(retVal);
    		
    		fin.close();
		
    	} catch (Exception e) {
			retVal = null;
		}
    	
    	return retVal;
    }
    
    /**
     * Any exception returns null instead of the path. The bytes overwrite whatever was at the
     * temporary path.
     */
    public static String saveImage(byte[] image) {
        File file = new File(MmsConfig.IMAGE_TEMPORARY_PATH);
        
        try {
        	
        	FileOutputStream fos = new FileOutputStream(file);
        	fos.write(image);
        	fos.flush();
        	fos.close();
        	
        } catch (Exception e) {
        	return null;
        }
        
        return MmsConfig.IMAGE_TEMPORARY_PATH;
    }

    /**
     * Copies the stream in 1024-byte chunks. The output file closes automatically, but the input
     * stream is left for the caller to close.
     */
    public static String saveImage(InputStream imageStream) {
        File file = new File(MmsConfig.IMAGE_TEMPORARY_PATH);
        
        try (FileOutputStream fos = new FileOutputStream(file)) {
        	
        	byte[] buffer = new byte[1024];
        	
        	int len;
    		while ((len = imageStream.read(buffer)) != -1) {
    		    fos.write(buffer, 0, len);
    		}    		
        	
        	fos.flush();
                	
        } catch (Exception e) {
        	return null;
        }
        
        return MmsConfig.IMAGE_TEMPORARY_PATH;
    }    
    
    
    public static String getRealPathFromURI(Activity activity,Uri contentUri) {
    	
    	String retval = null;
    	
    	// Reduces the storage path to its first segment, so /storage/emulated/0 becomes /storage.
    	// A URI that is already a plain path under that root is returned unchanged.
    	String storage = Environment.getExternalStorageDirectory().getPath();
    	if (storage != null && storage.length() > 1) {
    		int index = storage.indexOf('/', 1);
    		if (index != -1) {
    			storage = storage.substring(0,index);
    		}
    		
    		if (contentUri.toString().startsWith(storage)) {
    			return contentUri.toString();
    		}
    	}
    	
    	// File URIs lose the scheme and are URL-decoded, so %20 becomes a space.
    	if (contentUri.toString().startsWith("file://")) {
    	
        	retval = cleanup(contentUri.toString().substring("file://".length()));
        	
    	} else {
    	    String[] proj = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
    	    // managedQuery ties the cursor to the activity's lifecycle. The projection asks for
    	    // both the file path and the display name.
    	    Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
    	    String newContentUri = contentUri.toString();
    	    if (cursor != null) {
		    	activity.startManagingCursor(cursor);
		    	
		    	// For most providers the DATA column of the first row is the path. URIs with this
		    	// gallery prefix are instead copied through the content resolver into the
		    	// temporary file, and that file's path is returned.
		    	if (!newContentUri.startsWith("content://com.google.android.gallery3d")) {
		    	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    	    if (cursor.moveToFirst()) {
		    	    	retval = cursor.getString(column_index);
		    	    }
		    	} else if (cursor.moveToFirst()) {

		    	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
		    	    String destinationName = cleanup(cursor.getString(column_index));
		    	    try {
		    	    	InputStream is = activity.getContentResolver().openInputStream(contentUri);
		    	    	retval = saveImage(is);
		    	    	is.close();
		    	    } catch (IOException e) {
		    	    	
		    	    }
				}
	    	} else {
    	    	
    	    	// With no cursor, only http URIs are passed back unchanged; anything else yields
    	    	// null.
    	    	if (newContentUri.startsWith("http")) {
    	    		retval = newContentUri;
    	    	}
    	    	
    	    	
    	    }
    	    
    	    
    	}
 	    
 	    return retval;    	
    }

    private static String cleanup(String src) {
    	if (src != null) {
    		// The one-argument decode uses the platform default charset and also turns + into a
    		// space.
    		return URLDecoder.decode(src);
    	}
    	
    	return null;
	}    
    
    public static Bitmap loadScaledBitmap(String filePath) {

    	Bitmap b = null;
    	
    	if (filePath != null) {

	        BitmapFactory.Options options = new BitmapFactory.Options();
	        // Decodes at half the width and height to reduce memory.
	        options.inSampleSize = 2; 
	        
	        FileInputStream fis = null;
	        
			try {
				fis = new FileInputStream(new File(filePath));
		        b = BitmapFactory.decodeStream(fis, null, options);			
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				b = null;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				
				Log.v(TAG, "OutOfMemory will recycle postcard bitmap.");
				
				// On OutOfMemoryError, LayoutHelper.recyclePostcard is called, the stream is
				// reopened, and decoding retries at a quarter of each dimension. A missing file
				// returns null.
				LayoutHelper.recyclePostcard();
				options.inSampleSize = 4;
				try {
					fis.close();
					fis = new FileInputStream(new File(filePath));
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				b = BitmapFactory.decodeStream(fis, null, options);
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
    	}
		
		return b;
    	
    }    
    
    
}
