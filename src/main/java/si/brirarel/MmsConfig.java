package si.brirarel;

import android.os.Environment;

/**
 * Static settings shared by the whole app: picture sizes, the temporary picture file, prices and
 * the operator's server address.
 */
public class MmsConfig {

	/**
	 * Size of the picture preview, set by the main screen from the display size.
	 */
	public static int SHOW_IMAGE_WIDTH = 0;
	public static int SHOW_IMAGE_HEIGHT = 0;

	/**
	 * Folder on external storage for the camera's and the downloaded picture, and the one file in
	 * it.
	 */
	public static String IMAGE_TMP_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/razglednica";
	public static String IMAGE_TEMPORARY_PATH = IMAGE_TMP_FOLDER + "/razglednica_tmp.jpg";

	public static boolean WIFI_ENABLED = false;
	public static double PRICE_WIFI;
	public static double PRICE_ROAM;

	/**
	 * Base address of the sign-in, billing and postcard servers; ServerCall and SenderThread build
	 * their addresses from it.
	 */
	public static String SERVER_URL = "https://postcards.example";

	private static int imageWidth = 1280;
	private static int imageHeight = 960;
	// kB
	private static int maxImageSize = 295;
	private static final int JPEG_QUALITY = 90;

	public static String getImageTemporaryPath() {
		return IMAGE_TEMPORARY_PATH;
	}

	public static int getImageWidth() {
		return imageWidth;
	}

	public static void setImageWidth(int width) {
		imageWidth = width;
	}

	public static int getImageHeight() {
		return imageHeight;
	}

	public static void setImageHeight(int height) {
		imageHeight = height;
	}

	public static int getMaxImageSize() {
		return maxImageSize;
	}

	public static void setMaxImageSize(int size) {
		maxImageSize = size;
	}

	public static int getJpegQuality() {
		return JPEG_QUALITY;
	}
}
