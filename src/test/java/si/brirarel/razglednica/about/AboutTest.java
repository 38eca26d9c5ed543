/*
 * Opens each of the three about screens under Robolectric and walks the screen's own content view.
 * The walk counts visible TextViews and fails on any TextView whose text is blank. Each screen
 * must show at least two texts.
 */
package si.brirarel.razglednica.about;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import si.brirarel.razglednica.Screens;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AboutTest {

	@Before
	public void setUp() {
		Screens.reset();
	}

	@Test
	public void helpInfoAndTermsShowTheirText() {
		for (Class<? extends Activity> screen : List.of(AboutHelp.class, AboutInfo.class, AboutTerms.class)) {
			// android.R.id.content holds only the screen's layout and leaves out window decor such
			// as the title.
			View root = Robolectric.buildActivity(screen).setup().get().findViewById(android.R.id.content);
			assertTrue(screen.getSimpleName(), texts(root) >= 2);
		}
	}

	/** Counts the shown TextViews, failing on an empty one. */
	private static int texts(View view) {
		if (view instanceof TextView) {
			// The blank check runs before the visibility check, so even a hidden TextView holding
			// only whitespace fails the test.
			assertFalse(((TextView) view).getText().toString().trim().isEmpty());
			return view.isShown() ? 1 : 0;
		}
		int count = 0;
		// Views that are neither TextView nor ViewGroup, such as images, add nothing to the count.
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) count += texts(((ViewGroup) view).getChildAt(i));
		return count;
	}
}
