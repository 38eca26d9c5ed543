/*
 * Tests the main screen's clear-all question. The negative answer keeps the draft's picture,
 * addressee and text. The positive answer empties them, and the stored copy as well, so a fresh
 * MMSbody filled by popFromStore also comes back empty.
 */
package si.brirarel.razglednica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClearAllTest {

	@Before
	public void setUp() {
		Screens.reset();
	}

	/** Clicks "Počisti vse" and answers the question with the button of the given label. */
	private static void cleanUp(MMSRazglednica main, int which, int label) {
		Screens.click(main, R.string.button_cleanup);
		// The click has just shown this dialog, so it is the latest one.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.main_clear_dialog), shadowOf(ask).getMessage().toString());
		Button answer = ask.getButton(which);
		// The label check ties each button index to the answer it stands for before it is clicked.
		assertEquals(main.getString(label), answer.getText().toString());
		answer.performClick();
		// Idling the main looper runs whatever the click posted before the draft is checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void noKeepsTheDraftAndYesClearsItAlsoFromStore() throws Exception {
		MMSRazglednica main = Robolectric.buildActivity(MMSRazglednica.class).setup().get();
		MMSbody.setUri(Uri.fromFile(Screens.jpeg("DCIM/morje.jpg")));
		Screens.addressee();
		MMSbody.setBody("Pozdrav");
		MMSbody.pushToStore(main);

		cleanUp(main, DialogInterface.BUTTON_NEGATIVE, R.string.main_clear_no);
		assertNotNull(MMSbody.getUri());
		assertEquals(1, MMSbody.getReceivers().size());
		assertEquals("Pozdrav", MMSbody.getBody());

		cleanUp(main, DialogInterface.BUTTON_POSITIVE, R.string.main_clear_yes);
		assertNull(MMSbody.getUri());
		assertTrue(MMSbody.getReceivers().isEmpty());
		assertEquals("", MMSbody.getBody());

		new MMSbody(null, null, null, null, null);
		// The stored draft is read back after the positive answer, and it holds no picture, no
		// addressee and no text.
		MMSbody.popFromStore(main);
		assertNull(MMSbody.getUri());
		assertTrue(MMSbody.getReceivers().isEmpty());
		assertEquals("", MMSbody.getBody());
	}
}
