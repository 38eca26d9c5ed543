/*
 * Finds the launcher activity by asking the package manager which activity of this package answers
 * ACTION_MAIN with CATEGORY_LAUNCHER. It loads that class by name and sets it up with the same
 * intent. The decor view is then drawn into a bitmap the size of its layout and written as a PNG.
 * A recursive walk over the visible view tree prints each non-empty text.
 */
package si.brirarel.razglednica;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the stand-in of the operator's servers, then the manifest's launcher screen
 * under Robolectric. Saves what the screen shows to target/start-screen.png and prints the texts
 * that are visible. Run with mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	/**
	 * Before the test the rule starts PostcardServer on a free port and points
	 * MmsConfig.SERVER_URL at it, and it stops the server afterwards.
	 */
	@Rule
	public Screens.Operator operator = new Screens.Operator();

	@Test
	public void start() throws Exception {
		System.out.println("Stand-in servers at http://127.0.0.1:" + operator.server.getPort());
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// get(0) takes the first match; if no activity of the package is a launcher, the list is
		// empty and this throws IndexOutOfBoundsException.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		launch.setClassName(app, launcher.activityInfo.name);
		// The class is known only from the manifest at run time, so it is loaded by name;
		// asSubclass throws ClassCastException if it is not an Activity.
		Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch)
				.setup().get();

		View root = screen.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so this relies on setup() having laid the
		// window out.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The relative path resolves against the working directory, which under Maven is the
		// project folder, so the file lands in its target directory.
		File png = new File("target/start-screen.png");
		FileOutputStream out = new FileOutputStream(png);
		// PNG is lossless and ignores the quality value; compress still requires one.
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println(launcher.activityInfo.name + " shown in " + png.getAbsolutePath());
		printTexts(root);
	}

	private static void printTexts(View view) {
		// isShown is false when this view or any ancestor is not visible, so returning here skips
		// the whole hidden subtree.
		if (!view.isShown()) return;
		// Buttons are TextViews too, so their labels are printed; empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
