/*
 * Lists the recipients stored in the database through a ContactsAdapter and lets the user add new
 * ones through EditContact. onCreate records the static instance and restores MMSbody, onStart
 * opens the database and fills the list, and onDestroy pushes MMSbody back to the store.
 * deleteContact is static and works through that instance, so an activity must have been created
 * first. selectedItems hands the chosen contacts back to the caller as the activity result.
 */
package si.brirarel.razglednica.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import si.brirarel.razglednica.MMSbody;
import si.brirarel.razglednica.R;
import si.brirarel.razglednica.RazglednicaDBAdapter;
import si.brirarel.razglednica.data.IElementData;
import si.brirarel.razglednica.data.Receiver;
import si.brirarel.razglednica.util.LayoutHelper;
import si.brirarel.razglednica.widget.ContactsAdapter;
import si.brirarel.razglednica.widget.LeftMenu;

/**
 * Lists the receivers saved in the database. Deprecated.
 */
@Deprecated
public class FastContacts extends Activity  {
	private static final String TAG = "FastContacts";
	private static final boolean DEBUG = false;
	
	private RazglednicaDBAdapter mDbHelper;
	private Cursor mNaslovnikCursor;
	private ContactsAdapter mAdapter; 
	
	private LeftMenu leftMenu;
	
	private static final int ACTIVITY_CREATE = 0;
	
	private static final int DELETE_ID = Menu.FIRST + 1;
	
	/**
	 * Set in onCreate. The static deleteContact reaches the database helper and the adapter
	 * through it.
	 */
	private static FastContacts mInstance;
	
	public static FastContacts getInstacne(){
		return mInstance;
	}
	
	private AlertDialog.Builder alertDialog;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	mInstance = this;
    	
        MMSbody.popFromStore(this);
    	
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.fragment_fastcontact);
    	LayoutHelper.setHeader(this, R.string.fast_contacts_title);
    	
    	alertDialog = new AlertDialog.Builder(this);
    	
    	leftMenu = new LeftMenu(this,0);
    	
    }
    
    @Override
    protected void onStart(){
        leftMenu.create();
        
        // Opens a new database helper each time the activity starts; fillData needs it open.
        mDbHelper = new RazglednicaDBAdapter(this);
        mDbHelper.open();
        
        //let's search for receivers in DB
        if(fillData()){
        	
        	// We have no receivers, let's put a label on it...
        	TextView msg = (TextView) findViewById(R.id.msgEmpty);
        	// fillData returns true when the list is empty, so this shows the no-receivers
        	// message.
        	msg.setText(getResources().getString(R.string.fastconatct_no_receivers));
        	
        }
        
    	super.onStart();
    }
    
    @Override
    protected void onResume(){
    	leftMenu.update();
    	super.onResume();
    }

    
    @Override
    protected void onDestroy(){
    	MMSbody.pushToStore(this);
    	super.onDestroy();
    }
    
    
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Add fast receiver entering button
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.fast_contact_menu, menu);
		
		return true;
	}
    
    @Override
	  public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	      case R.id.fast_contact_menu_add:
	        runEditContact();
	        return true;
	      default:
	        return super.onOptionsItemSelected(item);
	    }
	  }
    private void runEditContact() {
	    Intent i = new Intent(this, EditContact.class);
	    i.putExtra("ignoreSaveFlag", true);
	    i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    // The result arrives in onActivityResult under ACTIVITY_CREATE.
	    startActivityForResult(i, ACTIVITY_CREATE);
	  }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        Bundle bundle;
        switch(requestCode) {
            case ACTIVITY_CREATE:
            	if (resultCode == RESULT_OK) {
            		bundle = data.getExtras();
            		if(bundle != null){
            			// Puts the returned fields into MMSbody and into a new database row, then
            			// rebuilds the list and hides the empty message before closing the helper.
            			mDbHelper = mDbHelper.open();
                        

                        String name = bundle.getString("name");
                        String address = bundle.getString("address");
                        String postal = bundle.getString("postal");
                        String country = bundle.getString("country");
                        MMSbody.setNaslovnik(name,address,postal,country);
                		
                        mDbHelper.createNaslovnik(name, address, postal, country);
                        
                        
                        fillData();
                        TextView noData = (TextView) findViewById(R.id.msgEmpty);
                        noData.setVisibility(View.GONE);
                        mDbHelper.close();
            		}
                    
                }
                break;
        }
    }
    
	public boolean fillData() {
		// Get all of the receivers from the database and create the item list
		mNaslovnikCursor = mDbHelper.fetchAllNaslovniki();
		// Ties the cursor's lifecycle to this activity.
		startManagingCursor(mNaslovnikCursor);
	    
	    ArrayList<IElementData> receivers = new ArrayList<IElementData>();
	    
		// On an empty cursor getCount() is 0, so the loop is skipped and the adapter ends up
		// empty.
		mNaslovnikCursor.moveToFirst();
		for(int i = 0; i < mNaslovnikCursor.getCount(); i++){
			
			Receiver rec = new Receiver();
			int lastid = mNaslovnikCursor.getInt(mNaslovnikCursor
					.getColumnIndex("_id"));
			rec.setId(lastid);
			
			rec.setFirst_name(mNaslovnikCursor.getString(mNaslovnikCursor
					.getColumnIndex("name")));
			
			rec.setStreet(mNaslovnikCursor.getString(mNaslovnikCursor
					.getColumnIndex("address")));
			
			rec.setCity(mNaslovnikCursor.getString(mNaslovnikCursor
					.getColumnIndex("postal")));
			
			rec.setCountry(mNaslovnikCursor.getString(mNaslovnikCursor
					.getColumnIndex("country")));
			
			rec.setFrequency(mNaslovnikCursor.getInt(mNaslovnikCursor
					.getColumnIndex("frequency")));
			
			receivers.add(rec);
			
			// Stops once the cursor cannot move past the last row.
			if(!mNaslovnikCursor.moveToNext()){
				break;
			}
		}
		
		// Along with the rows, the adapter gets MMSbody's current receiver list. The return value
		// is true when there are no rows.
		mAdapter = new ContactsAdapter(this,receivers,true,MMSbody.getReceivers());
		ListView lv = (ListView) findViewById(R.id.fastcontact_list);
		lv.setAdapter(mAdapter);
		return mAdapter.isEmpty();
	}
    
	public static void deleteContact(int id){
		// Deletes by database row id, then asks the adapter to redraw. mInstance must be non-null,
		// or this throws NullPointerException.
		if(mInstance.mDbHelper!=null){
			mInstance.mDbHelper.open();
			mInstance.mDbHelper.deleteNaslovnik(id);
		}else{
			Log.w(TAG,"No contact id, can't delete.");
		}
		if(mInstance.mAdapter!=null)
			mInstance.mAdapter.notifyDataSetChanged();
		else
			Log.w(TAG, "No adapter, can't refresh.");
	}

	protected void selectedItems(){
		Intent i = new Intent(this, FastContacts.class);
		
		//Set receiver
		if(MMSbody.getReceivers().size() <= 10){
			// Casting to ArrayList makes putExtra store the chosen contacts as a Serializable; the
			// intent only carries the result.
			i.putExtra("receivers",(ArrayList) mAdapter.getChosenContacts());
			
			setResult(RESULT_OK, i);
			finish();
		}else{
			alertDialog.setMessage(R.string.fast_contact_max_receivers);
			AlertDialog alert = alertDialog.create();
			alert.show();
		}
	}
	
	@Override
	public void finish() {
		super.finish();
        // Turns off the closing animation.
        overridePendingTransition(0, 0);
	}
	
}
