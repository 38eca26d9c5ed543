package si.brirarel.razglednica;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import si.brirarel.MmsConfig;
import si.brirarel.razglednica.contact.ConfirmSendMMS;
import si.brirarel.razglednica.data.Receiver;
import si.brirarel.razglednica.ui.SsoLogin;
import stub.PostcardServer;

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
	 * Types the number and password on the sign-in screen and presses the sign-in button.
	 */
	public static SsoLogin startSignIn(String number, String password, boolean rememberMe) {
		SsoLogin login = Robolectric.buildActivity(SsoLogin.class).setup().get();
		((EditText) login.findViewById(R.id.ssologin_username)).setText(number);
		((EditText) login.findViewById(R.id.ssologin_password)).setText(password);
		((CheckBox) login.findViewById(R.id.ssologin_checkbox_rmbme)).setChecked(rememberMe);
		click(login, R.string.ssologin_login);
		return login;
	}

	/**
	 * Signs in and waits until the sign-in screen makes way for the main screen.
	 */
	public static SsoLogin signIn(String number, String password) {
		SsoLogin login = startSignIn(number, password, false);
		idleUntil(login::isFinishing);
		return login;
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
	 * Adds one addressee to the draft in memory, as AddContact does.
	 */
	public static void addressee() {
		Receiver ana = new Receiver();
		ana.setFirst_name("Ana Novak");
		ana.setStreet("Ulica 1");
		ana.setCity("1000 Ljubljana");
		ana.setCountry("Slovenija");
		MMSbody.addReceiver(ana);
	}

	/**
	 * The class name of the screen the activity started, as getNextStartedActivity gives it.
	 */
	public static String next(Activity activity) {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertNotNull("no screen started", started);
		return started.getComponent().getClassName();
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

	/**
	 * Puts receivers "Naslovnik 1".."Naslovnik n" (ids 101, 102, ...) into the draft and its store,
	 * where the screens read it from when they start.
	 */
	public static void receivers(int count) {
		for (int i = 1; i <= count; i++) {
			Receiver receiver = new Receiver();
			receiver.setId(100 + i);
			receiver.setFirst_name("Naslovnik " + i);
			receiver.setStreet("Ulica " + i);
			receiver.setCity("1000 Ljubljana");
			receiver.setCountry("Slovenija");
			MMSbody.addReceiver(receiver);
		}
		MMSbody.pushToStore(Robolectric.buildActivity(Activity.class).get());
	}

	/**
	 * Long-presses the shown item at the position and picks the context menu entry with the label.
	 */
	public static void contextMenu(AbsListView list, int position, int label) {
		list.showContextMenuForChild(list.getChildAt(position));
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		String wanted = list.getContext().getString(label);
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (wanted.equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(items.getChildAt(i), i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no menu entry " + wanted);
	}

	/**
	 * The stand-in of the operator's servers on a free port, with the app pointed at it.
	 */
	public static class Operator extends ExternalResource {
		public PostcardServer server;

		@Override
		protected void before() throws IOException {
			server = PostcardServer.start(0, new File("stubs/data"), Files.createTempDirectory("cards").toFile());
			MmsConfig.SERVER_URL = "http://127.0.0.1:" + server.getPort();
		}

		@Override
		protected void after() {
			server.stop();
		}
	}
}
