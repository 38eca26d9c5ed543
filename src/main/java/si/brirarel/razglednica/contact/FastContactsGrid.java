/*
 * Shows the stored contacts (receivers) from the database in a grid, with an options-menu entry
 * that opens EditContact to add one and a static handler through which other code can delete one
 * by row id. Each onStart creates a new DB adapter and rebuilds the grid from a fresh cursor, and
 * every add or delete rebuilds it the same way through appendNewAdapter. The static instance is
 * set in onCreate so the static handler can reach the live activity. MMSbody.popFromStore runs in
 * onCreate and MMSbody.pushToStore runs in onPause.
 */
package si.brirarel.razglednica.contact;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;

import si.brirarel.razglednica.MMSbody;
import si.brirarel.razglednica.R;
import si.brirarel.razglednica.RazglednicaDBAdapter;
import si.brirarel.razglednica.data.Receiver;
import si.brirarel.razglednica.util.LayoutHelper;
import si.brirarel.razglednica.widget.FastContactsAdapter;
import si.brirarel.razglednica.widget.LeftMenu;

public class FastContactsGrid extends FragmentActivity {
	/**
	 * Value of msg.arg1 that makes the handler delete a contact; msg.arg2 must carry the row id to
	 * delete.
	 */
	public static final int FASTCONTACT_DELETE = 200; 

	private static final String TAG = "FastContactsGrid";
	private static final int DELETE_ID = 2;
	private static final int ACTIVITY_CREATE = 0;

	/**
	 * Set in onCreate and read by the handler, so delete messages must arrive only after an
	 * instance has been created; it stays pointing at the last created activity.
	 */
	private static FastContactsGrid instance = null;
	private RazglednicaDBAdapter mDbHelper;
	private Cursor mNaslovnikCursor;
	/**
	 * Dispatches on arg1 and acts only on FASTCONTACT_DELETE, ignoring any other value; created
	 * without a Looper argument, it is bound to the looper of the thread that loads this class.
	 */
	private static Handler mHandler = new Handler() {
	    public void handleMessage(Message msg) {
	        switch(msg.arg1) {
	        case FASTCONTACT_DELETE:
	        	getInstance().deleteFastContact(msg.arg2);
	            break;
	        }
	    }
	};
	private LeftMenu leftMenu;

	public static Handler getHandler() {
		return mHandler;
	}

	public static FastContactsGrid getInstance() {
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		MMSbody.popFromStore(this);

		super.onCreate(savedInstanceState);
		instance = this;

		setContentView(R.layout.fragment_fastcontact);
		
		LayoutHelper.setHeader(this, R.string.fast_contacts_title);
		leftMenu = new LeftMenu(this, 0);
	}
	
	@Override
	protected void onStart() {
		leftMenu.create();
		
		// A new adapter on every start; appendNewAdapter opens and closes it around each read.
		mDbHelper = new RazglednicaDBAdapter(this);

		appendNewAdapter();
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		leftMenu.update();
		
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		MMSbody.pushToStore(this);
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Copies every row of fetchAllNaslovniki into a Receiver array, sizes the grid columns and
	 * installs a new adapter. On any exception the error is only logged and the grid keeps its
	 * previous adapter, while the finally block still closes the DB and the cursor.
	 */
	private void appendNewAdapter() {
		try {
			mDbHelper.open();
			mNaslovnikCursor = mDbHelper.fetchAllNaslovniki();

			Receiver[] bindData=new Receiver[mNaslovnikCursor.getCount()]; 
			int index=0;			

			mNaslovnikCursor.moveToFirst();
			// The guard only stops the empty-cursor case; otherwise the loop ends when moveToNext
			// returns false, so index never passes getCount and the array is filled exactly.
			while(mNaslovnikCursor.getCount()!=0){
				Receiver rec=new Receiver();
				rec.setId(mNaslovnikCursor.getInt(mNaslovnikCursor.getColumnIndex("_id")));
				rec.setFirst_name(mNaslovnikCursor.getString(mNaslovnikCursor.getColumnIndex("name")));
				rec.setStreet(mNaslovnikCursor.getString(mNaslovnikCursor.getColumnIndex("address")));
				// The postal column is stored in the Receiver's city field.
				rec.setCity(mNaslovnikCursor.getString(mNaslovnikCursor.getColumnIndex("postal")));
				rec.setCountry(mNaslovnikCursor.getString(mNaslovnikCursor.getColumnIndex("country")));
				rec.setFrequency(mNaslovnikCursor.getInt(mNaslovnikCursor.getColumnIndex("frequency")));
				bindData[index++]=rec;
				if(!mNaslovnikCursor.moveToNext()) break;
			}
			GridView gv = (GridView)findViewById(R.id.fastContactsGrid);
			// Tablets get columns half the screen wide, so numColumns is width / (width / 2), e.g.
			// 1280 / 640 = 2; phones get one full-width column, so width / width = 1.
			if(getResources().getBoolean(R.bool.isTablet)){
				int viewWidth = getResources().getDisplayMetrics().widthPixels / 2;
				gv.setColumnWidth(viewWidth);
				gv.setNumColumns(getResources().getDisplayMetrics().widthPixels / viewWidth);
			}else{
				int viewWidth = getResources().getDisplayMetrics().widthPixels;
				gv.setColumnWidth(viewWidth);
				gv.setNumColumns(getResources().getDisplayMetrics().widthPixels / viewWidth);
			}
			FastContactsAdapter fca = new FastContactsAdapter(this, bindData);
			gv.setAdapter(fca);
		} catch (Exception e) {
			Log.d(TAG, "Failed with relisting of fast contacts.");
			e.printStackTrace();
		} finally {
			// Closing sits in its own try so that a failing close, or a null cursor after a failed
			// open, does not escape the method.
			try {
				mDbHelper.close();
				mNaslovnikCursor.close();
			} catch (Exception e) { }
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.fast_contact_menu, menu);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.fast_contact_menu_add:
			runEditContact();
			return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Adds a single delete entry, identified by DELETE_ID, to each context menu.
		menu.add(0, DELETE_ID, 0, R.string.context_delete);
	}
	
	private void runEditContact() {
		Intent i = new Intent(this, EditContact.class);
		i.putExtra("ignoreSaveFlag", true);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The result returns to onActivityResult under ACTIVITY_CREATE.
        startActivityForResult(i, ACTIVITY_CREATE);
	} 
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
        case ACTIVITY_CREATE:
        	// Only RESULT_OK with non-null extras stores the contact: it becomes the MMSbody
        	// recipient, is inserted as a new row, the grid is rebuilt and the empty-list message
        	// is hidden.
        	if (resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                	// The adapter must be reopened because appendNewAdapter closed it at the end
                	// of its last run.
                	mDbHelper = mDbHelper.open();
                	String name = extras.getString("name");
                	String address = extras.getString("address");
                	String postal = extras.getString("postal");
                	String country = extras.getString("country");
                	MMSbody.setNaslovnik(name, address, postal, country);
                    mDbHelper.createNaslovnik(name, address, postal, country);
                    appendNewAdapter();                    
                    findViewById(R.id.msgEmpty).setVisibility(View.GONE);
                    
                    mDbHelper.close();
                }

            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.v(TAG, "No address picked.");
        	}
            break;
        }
	}
	
	/**
	 * A DB failure is only logged; the grid is rebuilt either way, so it always reflects what the
	 * database now holds.
	 */
	public void deleteFastContact(int rowId) {
		try {
			mDbHelper.open();
			mDbHelper.deleteNaslovnik(rowId);
			mDbHelper.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "Can't delete fast contact, an error with DB.");
		}
		appendNewAdapter();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Zero animation resources suppress the exit transition, matching the
		// FLAG_ACTIVITY_NO_ANIMATION used when EditContact is started.
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Lets outside code refresh the left menu without going through onResume.
	 */
	public void updateMenu() {
		leftMenu.update();
	}
}
