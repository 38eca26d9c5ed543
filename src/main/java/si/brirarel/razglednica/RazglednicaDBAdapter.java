package si.brirarel.razglednica;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.List;

import si.brirarel.razglednica.data.IElementData;
import si.brirarel.razglednica.data.Receiver;

public class RazglednicaDBAdapter
{

	public static final String KEY_NAME = "name";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_ADDRESS = "address";
	public static final String KEY_POSTAL = "postal";
	public static final String KEY_COUNTRY = "country";
	public static final String KEY_RECEIVERS = "receivers";
	public static final String KEY_FREQUENCY = "frequency";

	private static final String TAG = "RazglednicaDBAdapter";
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDb;

	/** Database creation sql statement */
	private static final String DATABASE_CREATE = "create table naslovniki "
			+ "(_id integer primary key autoincrement, name text not null, address text not null, "
			+ "postal text not null, country text not null);";

	private static final String DATABASE_NAME = "data";

	private static final String DATABASE_ALTER_ADD_FREQUENCY = "ALTER TABLE naslovniki " + "ADD frequency NUMERIC";

	private static final String DATABASE_TABLE = "naslovniki";

	// ce to povecamo loh dodamo se v upgrade
	private static final int DATABASE_VERSION = 3;

	private final Context mCtx;

	private static class DatabaseHelper extends SQLiteOpenHelper
	{

		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL(DATABASE_CREATE);
			// The new column is added after the create statement, so a fresh install ends with the
			// same schema as a version 2 database upgraded to 3.
			db.execSQL(DATABASE_ALTER_ADD_FREQUENCY);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{

			// Versions 1 and 2 lack the frequency column that version 3 adds; any other pair of
			// versions leaves the table as it is.
			switch (oldVersion)
			{
				case 1: // version 1 lacks the frequency column too
				case 2: // update version 2:
					switch (newVersion)
					{

						case 3: // update to version 3
							Log.v(TAG, "Altering DB from version 2 to 3.");
							db.execSQL(RazglednicaDBAdapter.DATABASE_ALTER_ADD_FREQUENCY);
							break;

						default:
							break;
					}
					break;

				default:
					break;
			}

		}
	}

	private boolean closed;

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx
	 *          the Context within which to work
	 */
	public RazglednicaDBAdapter(Context ctx)
	{

		this.mCtx = ctx;
		closed = true;
	}

	/**
	 * Open the database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException
	 *           if the database could be neither opened or created
	 */
	public RazglednicaDBAdapter open() throws SQLException
	{
		// Closes the helper from an earlier open() before making a new one, so calling open()
		// twice does not leave the first helper open.
		if (mDbHelper != null)
		{
			mDbHelper.close();
		}
		closed = false;
		mDbHelper = new DatabaseHelper(mCtx);
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		closed = true;
		// Call only after open(), which is where mDbHelper is set.
		mDbHelper.close();

	}

	public boolean isClosed()
	{
		return closed;
	}

	/**
	 * Create a new naslovnik using the name, address, postal and country provided.
	 * If the naslovnik is successfully created return the new rowId for it,
	 * otherwise return a -1 to indicate failure.
	 * 
	 * @return rowId or -1 if failed
	 */
	public long createNaslovnik(String name, String address, String postal, String country)
	{
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_ADDRESS, address);
		initialValues.put(KEY_POSTAL, postal);
		initialValues.put(KEY_COUNTRY, country);
		// Frequency is not set here, so it stays NULL until updateNaslovnik writes it. The four
		// columns are NOT NULL, so a null argument makes the insert return -1.
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}

	/**
	 * Delete the naslovnik with the given rowId
	 * 
	 * @param rowId
	 *          id of naslovnik to delete
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteNaslovnik(long rowId)
	{
		// For rowId 7 the condition is "_id=7". Returns true when at least one row was removed.
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}

	/**
	 * Return a Cursor over the list of all naslovniki in the database
	 * 
	 * @return Cursor over all naslovniki
	 */
	public Cursor fetchAllNaslovniki()
	{
 
		return mDb.query(DATABASE_TABLE, new String[] { KEY_ROWID, KEY_NAME,
				KEY_ADDRESS, KEY_POSTAL, KEY_COUNTRY, KEY_FREQUENCY }, null, null, null, null, null); 
	}

	/**
	 * Return a Cursor positioned at the naslovnik that matches the given rowId
	 * 
	 * @param rowId
	 *          id of naslovnik to retrieve
	 * @return Cursor positioned to matching naslovnik, if found
	 * @throws SQLException
	 *           if naslovnik could not be found/retrieved
	 */
	public Cursor fetchNaslovnik(long rowId) throws SQLException
	{
 
		Cursor mCursor = mDb.query(true, DATABASE_TABLE, new String[] { KEY_ROWID,
				KEY_NAME, KEY_ADDRESS, KEY_POSTAL, KEY_COUNTRY, KEY_FREQUENCY }, KEY_ROWID + "="
				+ rowId, null, null, null, null, null);
		if (mCursor != null)
		{
			// When no row matches, the cursor is empty and moveToFirst leaves it off any row.
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	public boolean updateReceivers(List<IElementData> receivers){
		Receiver naslovnik;
		// Every element must be a Receiver or the cast throws. The street goes into the address
		// column and the city into the postal column. The result is true even when some rows are
		// not updated, and an empty list writes nothing.
		for(IElementData elem : receivers){
			naslovnik = (Receiver)elem;
			updateNaslovnik(naslovnik.getId(), naslovnik.getFirst_name(), naslovnik.getStreet(), naslovnik.getCity(), naslovnik.getCountry(), naslovnik.getFrequency());
		}
		return true;
	}

	public boolean updateNaslovnik(long rowId, String name, String address, String postal,
			String country, int frequency)
	{
		ContentValues args = new ContentValues();
		args.put(KEY_NAME, name);
		args.put(KEY_ADDRESS, address);
		args.put(KEY_POSTAL, postal);
		args.put(KEY_COUNTRY, country);
		args.put(KEY_FREQUENCY, frequency);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + " = " + rowId, null) > 0;
	}
}
