/*
 * Drives the EditContact screen under Robolectric and checks three behaviours. Saving with empty
 * fields must show one toast per missing field and change neither MMSbody's receivers nor the
 * stored rows. The name, address and postal fields must switch between hint and cleared text as
 * focus moves across pause and resume cycles. On a tablet-sized configuration, the receivers grid
 * and its remove menu are checked, along with which wrapper each button sits in.
 */
package si.brirarel.razglednica.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import si.brirarel.razglednica.MMSbody;
import si.brirarel.razglednica.R;
import si.brirarel.razglednica.RazglednicaDBAdapter;
import si.brirarel.razglednica.Screens;
import si.brirarel.razglednica.data.Receiver;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditContactTest {

	/**
	 * Colour expected for a field that is showing its hint: 204 on each channel, compared with
	 * getCurrentTextColor as a packed int.
	 */
	private static final int GREY = Color.rgb(204, 204, 204);

	@Before
	public void setUp() {
		Screens.reset();
	}

	/**
	 * Checks that exactly these string resources were toasted. showedToast only tests presence, so
	 * order does not matter, while the count check fails on any extra toast. The toast record is
	 * then reset, so the next call counts only newer toasts.
	 */
	private static void assertToasts(Activity activity, int... messages) {
		assertEquals(messages.length, ShadowToast.shownToastCount());
		for (int message : messages) {
			assertTrue(activity.getString(message), ShadowToast.showedToast(activity.getString(message)));
		}
		ShadowToast.reset();
	}

	@Test
	public void missingFieldsAreToastedAndNothingIsAdded() {
		EditContact edit = Robolectric.buildActivity(EditContact.class).setup().get();
		Screens.click(edit, R.string.edit_address_ok);
		// All three required fields are empty, so three toasts are expected.
		assertToasts(edit, R.string.edit_missing_name, R.string.edit_missing_address, R.string.edit_missing_post);

		((EditText) edit.findViewById(R.id.editContactName)).setText("Ana");
		Screens.click(edit, R.string.edit_address_ok);
		// With the name filled in, only the address and postal toasts remain.
		assertToasts(edit, R.string.edit_missing_address, R.string.edit_missing_post);

		// Failed validation must keep the screen open and store nothing, in MMSbody or in the
		// database.
		assertFalse(edit.isFinishing());
		assertEquals(0, MMSbody.getReceivers().size());
		RazglednicaDBAdapter db = new RazglednicaDBAdapter(edit).open();
		assertEquals(0, db.fetchAllNaslovniki().getCount());
		db.close();
	}

	/**
	 * Each field's listener knows its own stored value. A field that keeps the cursor while the
	 * screen is left and comes back loses it unused when another field is tapped: empty, it then
	 * shows its hint in grey. A field tapped the first time is cleared.
	 */
	@Test
	public void fieldsShowHintOrClearOnFocus() {
		// Set before the activity is built, because the check below expects the name field to
		// start with this text.
		MMSbody.setName("Ana");
		ActivityController<EditContact> screen = Robolectric.buildActivity(EditContact.class).setup();
		EditContact edit = screen.get();
		EditText name = edit.findViewById(R.id.editContactName);
		EditText address = edit.findViewById(R.id.editContactAddress);
		EditText postal = edit.findViewById(R.id.editContactPostal);
		assertEquals("Ana", name.getText().toString());

		address.requestFocus();
		screen.pause().stop().restart().resume();
		postal.requestFocus();
		assertEquals(edit.getString(R.string.edit_default_address), address.getText().toString());
		assertEquals(GREY, address.getCurrentTextColor());

		// Same round, now with the postal field holding focus. Moving focus to the name field then
		// makes postal show its hint, and the preset name is cleared to black text.
		screen.pause().stop().restart().resume();
		name.requestFocus();
		assertEquals(edit.getString(R.string.edit_default_post), postal.getText().toString());
		assertEquals(GREY, postal.getCurrentTextColor());
		assertEquals("", name.getText().toString());
		assertEquals(Color.BLACK, name.getCurrentTextColor());
	}

	/**
	 * These qualifiers select sw600dp resources, the layout whose grid and wrappers the checks
	 * below look up.
	 */
	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp")
	public void tabletShowsReceiversButtonsAndMenu() {
		// Two receivers are placed before the screen starts. After position 0 is removed, the one
		// left first must be the second, named as Screens.receivers names it.
		Screens.receivers(2);
		EditContact edit = Robolectric.buildActivity(EditContact.class).setup().get();
		GridView grid = edit.findViewById(R.id.addaddress_contact_grid);
		assertEquals(2, grid.getAdapter().getCount());
		// Removing through the context menu must shrink both the adapter and MMSbody's list.
		Screens.contextMenu(grid, 0, R.string.addcontact_receiver_menu_remove);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Naslovnik 2", ((Receiver) MMSbody.getReceivers().get(0)).getFirst_name());

		// assertSame compares view instances: both contact-picking buttons must be children of
		// their own wrapper, and the main contact button a child of the main buttons wrapper.
		assertSame(edit.findViewById(R.id.contactsButtonWraper), Screens.button(edit, R.string.button_contact_choose_from_list).getParent());
		assertSame(edit.findViewById(R.id.contactsButtonWraper), Screens.button(edit, R.string.button_contact_fast_contacts).getParent());
		assertSame(edit.findViewById(R.id.mainButtonsWrapper), Screens.button(edit, R.string.main_contact).getParent());
	}
}
