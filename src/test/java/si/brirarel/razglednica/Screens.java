package si.brirarel.razglednica;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import si.brirarel.MmsConfig;
import si.brirarel.razglednica.contact.ConfirmSendMMS;

/**
 * What the screen tests share: a fresh draft, the host's answers and a person's clicks.
 */
public class Screens {

	/**
	 * The draft and the send state live in statics that outlast one test; the external storage
	 * folder is new for each test.
	 */
	public static void reset() {
		new MMSbody(null, null, null, null, null);
		MMSbody.setTempUri(null);
		ConfirmSendMMS.setMmsFail(true);
		MmsConfig.IMAGE_TMP_FOLDER = Environment.getExternalStorageDirectory().getPath() + "/razglednica";
		MmsConfig.IMAGE_TEMPORARY_PATH = MmsConfig.IMAGE_TMP_FOLDER + "/razglednica_tmp.jpg";
	}

	/**
	 * Runs the main looper until the condition holds, for work that other threads post to it.
	 */
	public static void idleUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/**
	 * Writes a real JPEG of one colour, as a camera or the gallery would leave it.
	 */
	public static File jpeg(File file, int width, int height, int color) throws IOException {
		file.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	public static File jpeg(String name) throws IOException {
		return jpeg(new File(Environment.getExternalStorageDirectory(), name), 640, 480, Color.BLUE);
	}

	/**
	 * The pushed button (a layout with a label) whose label is the given string.
	 */
	public static View button(Activity activity, int label) {
		View found = find(activity.getWindow().getDecorView(), activity.getString(label));
		assertNotNull("no button " + activity.getString(label), found);
		return found;
	}

	public static void click(Activity activity, int label) {
		button(activity, label).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View find(View view, String label) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			View text = view.findViewById(R.id.text);
			if (view.isClickable() && text instanceof TextView && ((TextView) text).getText().toString().equals(label)
					&& text.getParent() == view) {
				return view;
			}
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), label);
				if (found != null) return found;
			}
		}
		return null;
	}
}
