/*
 * Tests of the main screen. They check that the agreement dialog comes back on the start after a
 * back press until it is opted out, and that the card shows the addressee on the right and the
 * message on the left. They also check text sizes, the card halves as shortcuts, the send button's
 * beacon and the dialog for a missing picture, and the tablet layout.
 */
package si.brirarel.razglednica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import si.brirarel.razglednica.contact.AddContact;
import si.brirarel.razglednica.contact.AddMessage;
import si.brirarel.razglednica.contact.EditContact;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

	static final String TABLET = "sw600dp-w1024dp-h768dp";

	@Before
	public void setUp() {
		Screens.reset();
	}

	private static MMSRazglednica start() {
		return Robolectric.buildActivity(MMSRazglednica.class).setup().get();
	}

	private static void back(MMSRazglednica main) {
		// onKeyDown is called directly with a back key press.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void agreementShowsAfterBackUntilOptedOut() {
		back(start());
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		start();
		AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog after the second start must be a new one and showing, not the one left from
		// the first start.
		assertNotSame(before, agreement);
		assertTrue(agreement.isShowing());

		((CheckBox) agreement.findViewById(R.id.checkboxAgreement)).setChecked(true);
		agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(agreement.isShowing());

		back(start());
		start();
		// After opting out, no new dialog is made, so the latest is still the old one.
		assertSame(agreement, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void cardShowsAddresseeOnTheRightAndMessageOnTheLeft() {
		ActivityController<MMSRazglednica> main = Robolectric.buildActivity(MMSRazglednica.class).setup();
		Bitmap blank = card(main.get());
		// A blank card is 708 x 480 pixels, with no pixel off the background colour.
		assertEquals(708, blank.getWidth());
		assertEquals(480, blank.getHeight());
		assertEquals(0, ink(blank, 0, 708));

		Screens.addressee();
		MMSbody.setBody("Lep pozdrav z morja!");
		// Pausing and resuming makes the screen redraw the card from MMSbody.
		main.pause().resume();
		Bitmap drawn = card(main.get());
		// The address starts at 54 percent of the width: 0.54 x 708 = 382.32, so columns 382 to
		// 707 are checked. The message is checked in the left half, columns 0 to 353.
		assertTrue(ink(drawn, (int) (0.54 * 708), 708) > 0);
		assertTrue(ink(drawn, 0, 708 / 2) > 0);
	}

	private static Bitmap card(MMSRazglednica main) {
		return ((BitmapDrawable) ((ImageView) main.findViewById(R.id.currentCard)).getDrawable()).getBitmap();
	}

	/** Pixels between the columns that differ from the blank card's #FFF8E7. */
	private static int ink(Bitmap card, int fromX, int toX) {
		int count = 0;
		for (int x = fromX; x < toX; x++)
			for (int y = 0; y < card.getHeight(); y++)
				if (card.getPixel(x, y) != 0xFFFFF8E7) count++;
		return count;
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void headerAndButtonTextsAreScaledOnce() {
		MMSRazglednica main = start();
		// LayoutHelper's sizes, 12 sp for the header and 10 sp for a button
		float sp = main.getResources().getDisplayMetrics().scaledDensity;
		assertEquals(sp * 12, ((TextView) main.findViewById(R.id.header_title)).getTextSize(), 0.01f);
		TextView label = Screens.button(main, R.string.main_send).findViewById(R.id.text);
		assertEquals(sp * 10, label.getTextSize(), 0.01f);
	}

	@Test
	public void cardHalvesOpenMessageAndAddressOnAPhone() {
		MMSRazglednica main = start();
		// On a phone the two halves of the card open the message screen and the addressee list.
		main.findViewById(R.id.main_shortcutMessage).performClick();
		assertEquals(AddMessage.class.getName(), Screens.next(main));
		main.findViewById(R.id.main_shortcutAddress).performClick();
		assertEquals(AddContact.class.getName(), Screens.next(main));
	}

	@Test
	public void sendBeaconAndMissingPartsDialog() {
		ActivityController<MMSRazglednica> controller = Robolectric.buildActivity(MMSRazglednica.class).setup();
		MMSRazglednica main = controller.get();
		// While parts of the card are missing, the beacon is the black box.
		assertEquals(R.drawable.beacon_black_box, sendBeacon(main));

		Screens.addressee();
		MMSbody.setBody("Pozdrav");
		controller.pause().resume();
		Screens.click(main, R.string.main_send);
		// Addressee and text are set but no picture, so send shows the picture alert.
		assertEquals(main.getString(R.string.alert_slika),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The uri is only parsed and no file needs to exist there. Setting it is enough for the
		// beacon to turn to "all data ok".
		MMSbody.setUri(Uri.parse("file:///sdcard/DCIM/a.jpg"));
		controller.pause().resume();
		assertEquals(R.drawable.beacon_all_data_ok, sendBeacon(main));
	}

	private static int sendBeacon(MMSRazglednica main) {
		ImageView beacon = Screens.button(main, R.string.main_send).findViewById(R.id.beacon_sign);
		// getCreatedFromResId gives the resource id the beacon's drawable was made from.
		return shadowOf(beacon.getDrawable()).getCreatedFromResId();
	}

	@Test
	@Config(qualifiers = TABLET)
	public void tabletPutsMenuBesideCardAndEditsTheAddress() {
		MMSRazglednica main = start();
		View menu = main.findViewById(R.id.mainButtonsWrapper);
		View card = main.findViewById(R.id.currentCard);
		int[] m = new int[2], c = new int[2];
		menu.getLocationInWindow(m);
		card.getLocationInWindow(c);
		// The menu's right edge is at or left of the card's left edge, and the menu's top is above
		// the card's bottom, so the two sit side by side.
		assertTrue(m[0] + menu.getWidth() <= c[0]);
		assertTrue(m[1] < c[1] + card.getHeight());

		// On a tablet the address half opens EditContact, where the phone opens the addressee
		// list.
		main.findViewById(R.id.main_shortcutAddress).performClick();
		assertEquals(EditContact.class.getName(), Screens.next(main));
	}
}
