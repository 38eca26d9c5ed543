/*
 * Drives AddContact and EditContact through Robolectric: typing a new addressee, filling one from
 * the contacts provider, removing one by long press, and the ten-addressee limit on phone and
 * tablet layouts. Screens started for a result are only recorded, so each test reads the recorded
 * intent, builds the next activity from it and passes results back with receiveResult. The static
 * draft in MMSbody, reset before each test, carries receivers between screens.
 * RazglednicaDBAdapter is opened to check the rows written.
 */
package si.brirarel.razglednica.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import si.brirarel.razglednica.MMSbody;
import si.brirarel.razglednica.R;
import si.brirarel.razglednica.RazglednicaDBAdapter;
import si.brirarel.razglednica.Screens;
import si.brirarel.razglednica.data.Receiver;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddContactTest {

	/** The system's contacts provider with one contact, Ana Novak (id 7), and her postal address. */
	public static class ContactsProvider extends ContentProvider {
		/**
		 * getLookupUri builds the contacts URI for id 7 with lookup key "ana"; the test returns
		 * exactly this URI as the picked contact, so query can match it with equals.
		 */
		static final Uri ANA = Contacts.getLookupUri(7, "ana");

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The picked-contact URI gets a row with the id and display name; every other URI
			// falls through to the postal-data cursor.
			if (uri.equals(ANA)) {
				MatrixCursor contact = new MatrixCursor(new String[] {Contacts._ID, Contacts.DISPLAY_NAME});
				contact.addRow(new Object[] {7, "Ana Novak"});
				return contact;
			}
			MatrixCursor data = new MatrixCursor(new String[] {StructuredPostal.STREET, StructuredPostal.CITY,
					StructuredPostal.POSTCODE, StructuredPostal.POBOX});
			// Only a Data query whose selection arguments are exactly "7" followed by the postal
			// item type gets Ana's row; List.equals compares position by position, so the order
			// matters. Any other query gets the same columns with no rows.
			if (uri.equals(ContactsContract.Data.CONTENT_URI)
					&& Arrays.asList("7", StructuredPostal.CONTENT_ITEM_TYPE).equals(Arrays.asList(args))) {
				data.addRow(new Object[] {"Ulica 1", "Ljubljana", "1000", null});
			}
			return data;
		}

		/**
		 * onCreate returns true to report the provider as loaded; the write methods do nothing
		 * because only query is exercised.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Before
	public void setUp() {
		Screens.reset();
	}

	/**
	 * Fails unless the next activity started for a result is the given class; its intent is what
	 * receiveResult later uses to find the request code.
	 */
	private static IntentForResult next(Activity activity, Class<?> screen) {
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void newAddressIsTypedInEditContactAndKept() {
		// The picture is set first so that once the addressee is added, the picture is not the
		// next missing step.
		MMSbody.setUri(Uri.parse("file:///sdcard/razglednica.jpg"));
		AddContact add = Robolectric.buildActivity(AddContact.class).setup().get();
		Screens.click(add, R.string.button_contact_add_new_address);
		IntentForResult request = next(add, EditContact.class);

		// EditContact is built from the recorded request intent, since Robolectric does not launch
		// the started activity by itself.
		EditContact edit = Robolectric.buildActivity(EditContact.class, request.intent).setup().get();
		((EditText) edit.findViewById(R.id.editContactName)).setText("Ana Novak");
		((EditText) edit.findViewById(R.id.editContactAddress)).setText("Ulica 1");
		((EditText) edit.findViewById(R.id.editContactPostal)).setText("1000 Ljubljana");
		Screens.click(edit, R.string.edit_address_ok);
		// Pressing OK finishes EditContact, which leaves its result code and intent on the shadow
		// for AddContact to receive.
		assertTrue(edit.isFinishing());
		// the addressee is set, so the next missing step is the message
		assertEquals(AddMessage.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

		// EditContact's result reaches AddContact; the addressee stays one receiver and one row
		shadowOf(add).receiveResult(request.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals(1, MMSbody.getReceivers().size());
		Receiver receiver = (Receiver) MMSbody.getReceivers().get(0);
		assertEquals("Ana Novak", receiver.getFirst_name());
		assertEquals("1000 Ljubljana", receiver.getCity());
		RazglednicaDBAdapter db = new RazglednicaDBAdapter(add).open();
		Cursor rows = db.fetchAllNaslovniki();
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		// The draft receiver's id must equal the row's _id, which ties the addressee in memory to
		// its stored row.
		assertEquals(receiver.getId(), rows.getInt(rows.getColumnIndex(RazglednicaDBAdapter.KEY_ROWID)));
		assertEquals("Ulica 1", rows.getString(rows.getColumnIndex(RazglednicaDBAdapter.KEY_ADDRESS)));
		rows.close();
		db.close();
	}

	@Test
	public void addressBookContactIsFilledIntoEditContact() {
		// Registers ContactsProvider under the contacts authority, so AddContact's queries through
		// the content resolver reach it.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		AddContact add = Robolectric.buildActivity(AddContact.class).setup().get();
		Screens.click(add, R.string.button_contact_choose_from_list);
		IntentForResult pick = shadowOf(add).getNextStartedActivityForResult();
		// Choosing from the list must start a pick on the contacts directory, which the test
		// answers itself below.
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(Contacts.CONTENT_URI, pick.intent.getData());

		// Returns RESULT_OK with Ana's lookup URI as the picked contact; AddContact then queries
		// the provider and starts EditContact for a result with the fields as extras.
		shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(ContactsProvider.ANA));
		Intent edit = next(add, EditContact.class).intent;
		assertEquals("Ana Novak", edit.getStringExtra("name"));
		// Street and city come back joined by a space as the address, and the postal field is the
		// postcode followed by a space; POBOX was null in the provider row.
		assertEquals("Ulica 1 Ljubljana", edit.getStringExtra("address"));
		assertEquals("1000 ", edit.getStringExtra("postal"));

		EditContact screen = Robolectric.buildActivity(EditContact.class, edit).setup().get();
		assertEquals("Ana Novak", text(screen, R.id.editContactName));
		assertEquals("Ulica 1 Ljubljana", text(screen, R.id.editContactAddress));
		assertEquals("1000 ", text(screen, R.id.editContactPostal));
	}

	@Test
	public void longPressRemovesReceiverFromListAndStore() {
		// Naslovnik 1 and 2 (ids 101 and 102) are put in the draft and pushed to the store that
		// AddContact reads when it starts.
		Screens.receivers(2);
		AddContact add = Robolectric.buildActivity(AddContact.class).setup().get();
		// Only asserts that the add-from-list button exists; it is not clicked.
		Screens.button(add, R.string.button_contact_add_from_list);
		ListView list = add.findViewById(R.id.addaddress_contact_list);
		assertEquals(2, list.getAdapter().getCount());

		Screens.contextMenu(list, 0, R.string.addcontact_receiver_menu_remove);
		assertEquals(1, list.getAdapter().getCount());
		// Reading the draft back with popFromStore and finding only Naslovnik 2 shows the removal
		// reached the store, not just the list.
		MMSbody.popFromStore(add);
		assertEquals(1, MMSbody.getReceivers().size());
		assertEquals("Naslovnik 2", ((Receiver) MMSbody.getReceivers().get(0)).getFirst_name());
	}

	@Test
	public void tenReceiversAreTheLimit() {
		Screens.receivers(10);
		AddContact add = Robolectric.buildActivity(AddContact.class).setup().get();
		// With ten receivers, adding a new address shows the limit dialog; a null from
		// getNextStartedActivityForResult means EditContact was not started.
		Screens.click(add, R.string.button_contact_add_new_address);
		assertEquals(add.getString(R.string.addcontact_max_receivers),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(add).getNextStartedActivityForResult());
	}

	/**
	 * On a tablet the buttons and an OK button sit in confirmButtonWraper; OK goes on with up to
	 * ten addressees.
	 */
	@Test
	@Config(qualifiers = "sw600dp-w1024dp-h768dp")
	public void tabletOkGoesOnWithUpToTenReceivers() {
		Screens.receivers(10);
		AddContact add = Robolectric.buildActivity(AddContact.class).setup().get();
		View wrapper = add.findViewById(R.id.confirmButtonWraper);
		// assertSame checks that the add-new-address button sits directly inside
		// confirmButtonWraper on this layout.
		assertSame(wrapper, Screens.button(add, R.string.button_contact_add_new_address).getParent());
		Screens.click(add, R.string.button_ok);
		// Exactly ten receivers still passes: OK moves on to AddPicture.
		assertEquals(AddPicture.class.getName(), Screens.next(add));

		// The draft is not reset, so this adds an eleventh receiver, and OK now shows the limit
		// message and starts nothing.
		Screens.receivers(1);
		add = Robolectric.buildActivity(AddContact.class).setup().get();
		Screens.click(add, R.string.button_ok);
		assertEquals(add.getString(R.string.addcontact_max_receivers),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(add).getNextStartedActivity());
	}
}
