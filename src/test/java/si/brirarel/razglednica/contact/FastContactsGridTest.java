/*
 * Exercises FastContactsGrid over contacts saved with RazglednicaDBAdapter. Each test seeds two
 * rows, builds the activity and inspects cells by asking the grid's adapter for views. Ticking a
 * cell's checkbox adds or drops a Receiver in MMSbody, with ten as the limit. A long press deletes
 * a row after a Yes, and the options menu hands off to EditContact, whose saved address then shows
 * ticked in the grid. A tablet configuration checks the column count and button placement.
 */
package si.brirarel.razglednica.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import si.brirarel.razglednica.MMSbody;
import si.brirarel.razglednica.R;
import si.brirarel.razglednica.RazglednicaDBAdapter;
import si.brirarel.razglednica.Screens;
import si.brirarel.razglednica.data.Receiver;
import si.brirarel.razglednica.widget.FastContactsAdapter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FastContactsGridTest {

	/**
	 * Kept as fields so tests can cycle the activity's lifecycle and reach its grid after open().
	 */
	private ActivityController<FastContactsGrid> controller;
	private FastContactsGrid screen;
	private GridView grid;

	@Before
	public void setUp() {
		Screens.reset();
	}

	/** Saves Ana and Bor as fast contacts and opens the grid. */
	private void open() {
		// Rows are written before the activity is built, so the grid sees them when it first
		// loads; the tests expect cells in insertion order.
		RazglednicaDBAdapter db = new RazglednicaDBAdapter(RuntimeEnvironment.getApplication()).open();
		db.createNaslovnik("Ana", "Ulica 1", "1000 Ljubljana", "Slovenija");
		db.createNaslovnik("Bor", "Cesta 2", "2000 Maribor", "Slovenija");
		db.close();
		controller = Robolectric.buildActivity(FastContactsGrid.class).setup();
		screen = controller.get();
		grid = screen.findViewById(R.id.fastContactsGrid);
	}

	/**
	 * Asks the adapter for a view with no recycled view passed in, so the checks read what the
	 * adapter reports now, and clicking a returned box goes through the listener the adapter
	 * attached.
	 */
	private View cell(int position) {
		return grid.getAdapter().getView(position, null, grid);
	}

	private static String name(View cell) {
		return ((TextView) cell.findViewById(R.id.contactNameShow)).getText().toString();
	}

	private CheckBox box(int position) {
		return cell(position).findViewById(R.id.fast_contact_checkbox);
	}

	/**
	 * Counts stored rows directly, apart from what the grid shows, and closes the cursor and the
	 * adapter each time.
	 */
	private int rows() {
		RazglednicaDBAdapter db = new RazglednicaDBAdapter(screen).open();
		Cursor all = db.fetchAllNaslovniki();
		int count = all.getCount();
		all.close();
		db.close();
		return count;
	}

	@Test
	public void tickingChoosesAndUntickingDropsReceiver() {
		open();
		assertEquals(2, grid.getAdapter().getCount());
		// One column on the default configuration; the tablet test expects two.
		assertEquals(1, grid.getNumColumns());
		assertEquals("Ana", name(cell(0)));
		assertEquals("Bor", name(cell(1)));

		// The first click adds a Receiver built from the second row. The second click removes it,
		// leaving the list empty.
		box(1).performClick();
		assertEquals(1, MMSbody.getReceivers().size());
		assertEquals("Bor", ((Receiver) MMSbody.getReceivers().get(0)).getFirst_name());
		box(1).performClick();
		assertEquals(0, MMSbody.getReceivers().size());
	}

	@Test
	public void refreshingTheBoxesAddsNoReceiverTwice() {
		open();
		// Ana, the first row, chosen on another screen meanwhile
		Receiver ana = new Receiver();
		// Id 1 is expected to be the first inserted row, so that the refresh matches this receiver
		// to position 0. The box turns ticked while the list still holds a single entry.
		ana.setId(1);
		ana.setFirst_name("Ana");
		MMSbody.addReceiver(ana);
		((FastContactsAdapter) grid.getAdapter()).refreshCheckboxes();
		assertTrue(box(0).isChecked());
		assertEquals(1, MMSbody.getReceivers().size());
	}

	@Test
	public void eleventhReceiverIsRefused() {
		// Ten receivers already fill MMSbody, so ticking another must be undone, leave the count
		// at ten and show the limit message in an alert dialog.
		Screens.receivers(10);
		open();
		box(0).performClick();
		assertFalse(box(0).isChecked());
		assertEquals(10, MMSbody.getReceivers().size());
		assertEquals(screen.getString(R.string.fast_contact_max_receivers),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void longPressAndYesDeletesFastContact() {
		open();
		// The long click goes to the name view inside the cell, and the confirmation message must
		// name that contact.
		cell(0).findViewById(R.id.contactNameShow).performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Ana"));
		assertEquals(screen.getString(R.string.fast_contact_remove_yes), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets work posted by the Yes handler run before the counts are
		// checked.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, rows());
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Bor", name(cell(0)));
	}

	@Test
	public void menuAddOpensEditContactWhoseAddressJoinsTheGrid() {
		open();
		// clickMenuItem returns true when the item was handled. The intent the screen started for
		// a result is then replayed into a real EditContact.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.fast_contact_menu_add));
		Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
		EditContact edit = Robolectric.buildActivity(EditContact.class, request).setup().get();
		((EditText) edit.findViewById(R.id.editContactName)).setText("Cene");
		((EditText) edit.findViewById(R.id.editContactAddress)).setText("Trg 3");
		((EditText) edit.findViewById(R.id.editContactPostal)).setText("4000 Kranj");
		// A complete address is saved, so it becomes the third row.
		Screens.click(edit, R.string.edit_address_ok);

		// back on the grid
		controller.pause().stop().restart().resume();
		// After the lifecycle round the grid has reloaded: three stored rows, three cells, and the
		// new contact ticked at position 2.
		assertEquals(3, rows());
		assertEquals(3, grid.getAdapter().getCount());
		assertEquals("Cene", name(cell(2)));
		assertTrue(box(2).isChecked());
	}

	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp")
	public void tabletShowsTwoColumnsAndTheMenu() {
		open();
		// The tablet configuration gives two columns instead of one.
		assertEquals(2, grid.getNumColumns());
		assertEquals(screen.findViewById(R.id.mainButtonsWrapper), Screens.button(screen, R.string.main_contact).getParent());
	}
}
