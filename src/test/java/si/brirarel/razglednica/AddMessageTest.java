/*
 * Robolectric tests of the message screen, opened the way the main screen opens it. They check
 * that OK stores the text in MMSbody and goes to the next step not yet done. They also check that
 * typed text survives the screen being destroyed, that the 300th character raises the "message
 * full" toast, and that on a tablet OK sits in the confirm wrapper.
 */
package si.brirarel.razglednica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import si.brirarel.razglednica.contact.AddMessage;
import si.brirarel.razglednica.contact.AddPicture;
import si.brirarel.razglednica.widget.BriraRelEditText;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddMessageTest {

	private MMSRazglednica main;

	@Before
	public void setUp() {
		Screens.reset();
		// setup() drives the activity through create, start and resume, so its views exist for
		// clicks.
		main = Robolectric.buildActivity(MMSRazglednica.class).setup().get();
	}

	/** The main screen's "Dodaj sporočilo". */
	private ActivityController<AddMessage> open() {
		Screens.click(main, R.string.main_body);
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The screen is built from the very intent the main screen started, so any extras reach it
		// as they would in the app.
		assertEquals(AddMessage.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AddMessage.class, intent).setup();
	}

	private static EditText text(AddMessage screen) {
		return screen.findViewById(R.id.editSMSBody);
	}

	@Test
	public void okKeepsTheMessageAndGoesToTheNextMissingStep() throws Exception {
		AddMessage screen = open().get();
		text(screen).setText("Lep pozdrav z morja!");
		Screens.click(screen, R.string.button_ok);
		assertEquals("Lep pozdrav z morja!", MMSbody.getBody());
		// With no picture chosen yet, the next step after OK is the picture screen.
		assertEquals(AddPicture.class.getName(), Screens.next(screen));

		// picture and addressee chosen and stored by their screens: the card is complete
		MMSbody.setUri(Uri.fromFile(Screens.jpeg("DCIM/morje.jpg")));
		Screens.addressee();
		MMSbody.pushToStore(main);
		screen = open().get();
		// Once picture, addressee and text are all set, OK leads back to the main screen instead.
		Screens.click(screen, R.string.button_ok);
		assertEquals(MMSRazglednica.class.getName(), Screens.next(screen));
	}

	@Test
	public void typedTextIsShownAgainAfterLeaving() {
		ActivityController<AddMessage> screen = open();
		text(screen.get()).setText("Se vidimo!");
		// The first screen is destroyed before a new one is opened. The text shown by the new one
		// must therefore come from saved state, not from the old view.
		screen.pause().stop().destroy();
		assertEquals("Se vidimo!", text(open().get()).getText().toString());
	}

	@Test
	public void theMessageCountsToThreeHundred() {
		EditText field = text(open().get());
		assertTrue(field instanceof BriraRelEditText);
		// 299 characters raise no toast, and appending one more does, so the limit is reached at
		// exactly 300.
		field.setText("a".repeat(299));
		assertNull(ShadowToast.getTextOfLatestToast());
		field.append("a");
		assertEquals(main.getString(R.string.message_full), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(qualifiers = MainScreenTest.TABLET)
	public void tabletOkButtonIsUnderTheText() {
		AddMessage screen = open().get();
		text(screen).setText("Pozdrav");
		View ok = Screens.button(screen, R.string.button_ok);
		// On a tablet the OK button's parent is the confirm wrapper.
		assertSame(screen.findViewById(R.id.confirmButtonWraper), ok.getParent());
		ok.performClick();
		assertEquals("Pozdrav", MMSbody.getBody());
	}
}
