/*
 * Tests RazglednicaDBAdapter under Robolectric against the application's database. The first test
 * creates, updates, fetches and deletes addressee rows in one open, use and close sequence. The
 * second lays down a version-1 table by hand before the adapter opens it, so opening has to add
 * the frequency column. Every cursor is closed before the adapter is closed.
 */
package si.brirarel.razglednica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import si.brirarel.razglednica.data.IElementData;
import si.brirarel.razglednica.data.Receiver;

@RunWith(RobolectricTestRunner.class)
public class RazglednicaDBAdapterTest {

	@Test
	public void addresseesAreCreatedUpdatedAndDeleted() {
		RazglednicaDBAdapter db = new RazglednicaDBAdapter(RuntimeEnvironment.getApplication()).open();
		long ana = db.createNaslovnik("Ana", "Ulica 1", "1000 Ljubljana", "Slovenija");
		long bor = db.createNaslovnik("Bor", "Cesta 2", "2000 Maribor", "Slovenija");
		// the four columns are NOT NULL
		assertEquals(-1, db.createNaslovnik(null, "Cesta 3", "3000 Celje", "Slovenija"));

		Receiver receiver = new Receiver();
		receiver.setId((int) ana);
		receiver.setFirst_name("Ana Novak");
		receiver.setStreet("Ulica 5");
		receiver.setCity("1000 Ljubljana");
		receiver.setCountry("Slovenija");
		// Two increaseFreq calls give the frequency of 2 that the assertion below expects
		// updateReceivers to store along with the edited name and street.
		receiver.increaseFreq();
		receiver.increaseFreq();
		List<IElementData> receivers = new ArrayList<IElementData>();
		receivers.add(receiver);
		db.updateReceivers(receivers);

		// The cursor is read without moveToFirst, so it is expected to sit on the single matching
		// row already.
		Cursor c = db.fetchNaslovnik(ana);
		assertEquals("Ana Novak", c.getString(c.getColumnIndex(RazglednicaDBAdapter.KEY_NAME)));
		assertEquals("Ulica 5", c.getString(c.getColumnIndex(RazglednicaDBAdapter.KEY_ADDRESS)));
		assertEquals(2, c.getInt(c.getColumnIndex(RazglednicaDBAdapter.KEY_FREQUENCY)));
		c.close();

		assertTrue(db.deleteNaslovnik(bor));
		// A second delete of the same id finds no row and must report false.
		assertFalse(db.deleteNaslovnik(bor));
		// Only Ana's row is left: Bor was deleted, and the insert with a null name returned -1 and
		// added nothing.
		c = db.fetchAllNaslovniki();
		assertEquals(1, c.getCount());
		c.close();
		db.close();
	}

	@Test
	public void aVersionOneDatabaseGetsTheFrequencyColumn() {
		// The "data" file in the app's database folder is created by hand with a naslovniki table
		// that has no frequency column, and setVersion(1) marks it as the older schema the
		// adapter's open has to bring up to date.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("data"), null);
		old.execSQL("create table naslovniki (_id integer primary key autoincrement, name text not null, "
				+ "address text not null, postal text not null, country text not null);");
		old.setVersion(1);
		old.close();

		RazglednicaDBAdapter db = new RazglednicaDBAdapter(RuntimeEnvironment.getApplication()).open();
		Cursor c = db.fetchNaslovnik(db.createNaslovnik("Ana", "Ulica 1", "1000 Ljubljana", "Slovenija"));
		// getColumnIndex returns -1 for an absent column, so a value of 0 or more shows the
		// frequency column was added.
		assertTrue(c.getColumnIndex(RazglednicaDBAdapter.KEY_FREQUENCY) >= 0);
		c.close();
		db.close();
	}
}
