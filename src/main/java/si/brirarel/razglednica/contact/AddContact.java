/*
 * Lets the user build the list of postcard receivers, which is held through MMSbody's static
 * methods and restored into the activity when it is created. Its buttons pick a person from the
 * address book, type a new address in EditContact, or open a fast contacts grid. Each child
 * activity reports back through onActivityResult. A picked contact is sent on to EditContact
 * already filled in, and EditContact's OK result saves the address in the database, adds a
 * Receiver and returns to the main screen. The receiver list can drop entries on long press, and
 * the MMSbody store is written back after each result, each removal and on destroy.
 */
package si.brirarel.razglednica.contact;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import si.brirarel.razglednica.MMSbody;
import si.brirarel.razglednica.R;
import si.brirarel.razglednica.RazglednicaDBAdapter;
import si.brirarel.razglednica.data.IElementData;
import si.brirarel.razglednica.data.Receiver;
import si.brirarel.razglednica.util.LayoutHelper;
import si.brirarel.razglednica.widget.LeftMenu;

public class AddContact extends FragmentActivity {
	/**
	 * Request codes that tell onActivityResult which child activity is returning.
	 */
	private static final int ACTIVITY_CREATE = 0;
	private static final int PICK_CONTACT = 100;
	private static final int FAST_CONTACT = 200;
	private static final String TAG="AddContact";
	private static final boolean DEBUG = false;
	public static final String MYPREFS = "mySharedPreferences";
	/**
	 * Country given to every contact picked from the address book, since the picked data supplies
	 * no country here.
	 */
	private static String country = "Slovenija";
	/**
	 * Held so the anonymous listeners can reach the activity, because `this` inside them is the
	 * listener.
	 */
	private AddContact instance;
	private AlertDialog.Builder alertDialog; 
	private RazglednicaDBAdapter mDbHelper;
	private ContactWrapper contact;
	private LeftMenu leftMenu;
	private View mAddressBookButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		MMSbody.popFromStore(this);
		super.onCreate(savedInstanceState);
		instance = this;
		contact=new ContactWrapper(this);
		setContentView(R.layout.fragment_addcontact);
		LayoutHelper.setHeader(this, R.string.contact_title);
		alertDialog = new AlertDialog.Builder(this);
		leftMenu = new LeftMenu(this, 200);
	}

	@Override
	protected void onStart() {
        // The database is opened here and closed in onPause; onActivityResult also opens and
        // closes it around its own insert.
        mDbHelper = new RazglednicaDBAdapter(this);
        mDbHelper.open();
        leftMenu.create();
        	        
        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.addressButtonsWrapper);
        // Clears the phone button wrapper so each onStart call does not stack a second set of
        // buttons there.
        mainLayout.removeAllViews();
        
        //Button listener for select from addressBook
        View.OnClickListener chooseFromContacts = new View.OnClickListener() {

			public void onClick(View arg0) {
				contact.startAppropriateIntent(PICK_CONTACT);

			}
		};
		//Button listener for add address button
		View.OnClickListener addNewAddress = new View.OnClickListener()
		{
			public void onClick(View arg0) {
				ustvariNaslovnika();
			}
		};
		//Button listener for fast contacts button
		View.OnClickListener fastContacts = new View.OnClickListener()
		{
			public void onClick(View arg0) {
				hitriKontakti();
			}
		};
		//Button listener for confirm button
		View.OnClickListener confirm = new View.OnClickListener() {
		
			public void onClick(View arg0) {
		        // Up to 10 receivers go to the main screen; more show the limit message.
		        if ( MMSbody.getReceivers().size() <= 10)
		        { 
		        	LayoutHelper.goToMain(instance);
		        } else {
		        	AlertDialog.Builder builder = new AlertDialog.Builder(instance);
		            builder.setMessage(R.string.addcontact_max_receivers);
		            builder.create().show();
		        }
			}
		};
		
		// Phones get full-width buttons in the address wrapper and no OK button. Tablets put the
		// buttons in the confirm wrapper at a fifth of the screen width, for example 1280 px / 5 =
		// 256 px, and add OK.
		int buttonWidth = LinearLayout.LayoutParams.MATCH_PARENT;
		if(getResources().getBoolean(R.bool.isTablet)) {
			buttonWidth = getResources().getDisplayMetrics().widthPixels / 5;
			mainLayout = (LinearLayout)findViewById(R.id.confirmButtonWraper);
		}
			
		// The reference is kept so onResume can switch this button's label between "choose" and
		// "add" by receiver count.
		mAddressBookButton = LayoutHelper.pushButton(this, mainLayout, R.string.button_contact_choose_from_list, chooseFromContacts, LayoutHelper.BEACON_NONE, buttonWidth);
		LayoutHelper.pushButton(this, mainLayout, R.string.button_contact_add_new_address, addNewAddress, LayoutHelper.BEACON_NONE, buttonWidth);
		LayoutHelper.pushButton(this, mainLayout, R.string.button_contact_fast_contacts, fastContacts, LayoutHelper.BEACON_NONE, buttonWidth);
		if(getResources().getBoolean(R.bool.isTablet)) {
			LayoutHelper.pushButtonInvert(this, mainLayout, R.string.button_ok, confirm, LayoutHelper.BEACON_NONE, buttonWidth);
		}
		super.onStart();
	}
		
	@Override
    protected void onResume()
	{
    	super.onResume();
		ListView receiverList = (ListView)findViewById(R.id.addaddress_contact_list);
		// Both lookups return the same ListView. It is filled and shown only when the receiver
		// text is non-empty and at least one receiver exists; otherwise it is hidden.
		if (!MMSbody.printUsrNaslovnikNoCountry().equals(""))
        {
            ListView contactList = (ListView)findViewById(R.id.addaddress_contact_list);
            contactList.setAdapter(newAdapter());
            registerForContextMenu(contactList);
        	if ( MMSbody.getReceivers().size() != 0)
        	{
        		receiverList.setVisibility(View.VISIBLE);
        		Log.d(TAG, "Screen heightPixels : "+getResources().getDisplayMetrics().heightPixels);
        		// On screens 320 px high or less, the list is capped at 140 dp, which is 210 px at
        		// a density of 1.5, so the buttons below stay on screen.
        		if (getResources().getDisplayMetrics().heightPixels <= 320 )
        		{
        			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)contactList.getLayoutParams();
        			params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, getResources().getDisplayMetrics());
        			receiverList.setLayoutParams(params);
        		}
        	} else {
        		receiverList.setVisibility(View.GONE);
        	}
        
        } else {
        	receiverList.setVisibility(View.GONE);      	
        }
		
		if(MMSbody.getReceivers().size() == 0) {
			LayoutHelper.changeText(mAddressBookButton, R.string.button_contact_choose_from_list);
		} else {
			LayoutHelper.changeText(mAddressBookButton, R.string.button_contact_add_from_list);
		}		
	}
	
	/**
	 * Only the "name" and "address" keys are bound to row views; the other keys in each map are
	 * not shown.
	 */
	private SimpleAdapter newAdapter()
    {
        ArrayList<HashMap<String, String>> adapterData = buildAdapterData();
        String[] from = new String[]{"name","address"};
					
        return new SimpleAdapter(
        	this,
            adapterData,
            R.layout.viewsinglereceiver,
            from,
            new int[]{R.id.contactNameShow, R.id.contactAddressShow});
	}
	
private ArrayList<HashMap<String, String>> buildAdapterData()
{
    ArrayList<HashMap<String, String>> adapterData = new ArrayList<HashMap<String, String>>();
    // Row ids are 1-based positions: the first receiver gets "1".
    int indexDo = 0;
    ArrayList<IElementData> receiverArrayList = MMSbody.getReceivers();
    for(IElementData item : receiverArrayList)
    {
    	indexDo++;
    	// Every item must be a Receiver, or this cast throws ClassCastException.
    	Receiver receiver = (Receiver)item;
    	HashMap<String, String> singleContactData = new HashMap<String, String>();
    	// Concatenating with "" turns a null field into the text "null" rather than failing.
    	singleContactData.put("id", "" + indexDo );
    	singleContactData.put("name",  "" + receiver.getFirst_name() );
        singleContactData.put("address",  "" + receiver.getStreet() );
        singleContactData.put("postal",  "" + receiver.getCity() );
        singleContactData.put("country",  "" + receiver.getCountry() );
    	adapterData.add(singleContactData);
    }
    return adapterData;
}

// If the long click event occurs
@Override
public void onCreateContextMenu(ContextMenu menu, View v,
                                ContextMenu.ContextMenuInfo menuInfo)
{
    // If the view of the event is the receiver list
	if (v.getId() == R.id.addaddress_contact_list)
        {
		// The receiver menu is inflated only for long presses on the receiver list.
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.receiver_menu, menu);
	}
}

@Override
public boolean onContextItemSelected(MenuItem item) {
    // The item is matched by its title text, so the menu title must equal this string resource
    // exactly.
    if (item.getTitle().equals(getResources().getString(R.string.addcontact_receiver_menu_remove))){
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      // Rows are built in the same order as getReceivers, so the clicked row position is also the
      // list index to remove. The adapter is then rebuilt and the store saved.
      MMSbody.getReceivers().remove(info.position);
      ListView contactList = (ListView)findViewById(R.id.addaddress_contact_list);
      contactList.setAdapter(newAdapter());
      contactList.refreshDrawableState();
      MMSbody.pushToStore(this);
    }

    // Returns true for every item, so no other handler sees the selection.
    return true;
}

	@Override
    protected void onPause()
    {
        mDbHelper.close();
        super.onPause();
    }
	
	@Override
    protected void onDestroy()
    {
    	MMSbody.pushToStore(this);
		super.onDestroy();
	}
	
	private void ustvariNaslovnika()
	{
		// A new address can only be typed while fewer than 10 receivers exist; at 10 the limit
		// message is shown instead.
		if (MMSbody.getReceivers().size() < 10 ) {
			Intent i = new Intent(this, EditContact.class);
			// Blanks the MMSbody name, address and postal fields and persists the store before the
			// editor starts.
			MMSbody.setName("");
			MMSbody.setAddress("");
			MMSbody.setPostal("");
			MMSbody.pushToStore(instance);
			// No open animation; finish below likewise turns off the close animation.
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivityForResult(i, ACTIVITY_CREATE);
		} else {
			alertDialog.setMessage(R.string.addcontact_max_receivers);
			AlertDialog alert = alertDialog.create();
			alert.show();
		}
	}

	private void hitriKontakti()
	{
		Intent i = new Intent(this, FastContactsGrid.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivityForResult(i, FAST_CONTACT);
	}
	
	@Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) 
	{
		super.onActivityResult(reqCode, resultCode, data);
		
        // For an address-book pick, PICK_CONTACT opens EditContact with the contact's data. Its
        // result then arrives as ACTIVITY_CREATE, which saves the address and adds the receiver.
        switch (reqCode) {
            case (ACTIVITY_CREATE) :
                if (resultCode == RESULT_OK) {
                	final Bundle extras = data.getExtras();
                	if (extras != null){
                		String name = extras.getString("name");
                		String address = extras.getString("address");
                		String postal = extras.getString("postal");
                		String country = extras.getString("country");
                		MMSbody.setNaslovnik(name, address, postal, country);
                		// Reopened because onPause closed the database while the child activity
                		// was in front.
                		mDbHelper.open();
			            // The database row id, a long, is narrowed to int and becomes the
			            // receiver's id.
			            long code =  mDbHelper.createNaslovnik(name, address, postal, country);                
                
                
			            Receiver receiver = new Receiver();
			            receiver.setId((int)code);
			            receiver.setFirst_name(name);
			            receiver.setStreet(address);
			            receiver.setCity(postal);
			            receiver.setCountry(country);
			            MMSbody.addReceiver(receiver);
			            mDbHelper.close();
                	}
                	// Returns to the main screen on OK even when no extras came back.
                	LayoutHelper.goToMain(this);
                }
                break;
            case (PICK_CONTACT) :
                if (resultCode == RESULT_OK) {
                	HashMap<String,String> addressList = contact.getContactInfo(data);
                	Intent i = new Intent(this, EditContact.class);
                	i.putExtra("name", addressList.get("name"));
        			i.putExtra("address", addressList.get("houseAddress"));
        			i.putExtra("postal", addressList.get("postalAddress"));
        			// The country is always the static default, not a value read from the contact.
        			i.putExtra("country", country);
        			MMSbody.setNaslovnik(addressList.get("name"), addressList.get("houseAddress"), addressList.get("postalAddress"), country);
        			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        			startActivityForResult(i, ACTIVITY_CREATE);
                				
                }
                break;
            case FAST_CONTACT:
            	if ( resultCode == RESULT_OK)
            	{
            		LayoutHelper.goToMain(this);
            	}
        }
        
        // Persists the store after every result, including cancelled ones.
        MMSbody.pushToStore(this);
	}
	
	public void finish(){
        super.finish();
        overridePendingTransition(0, 0);
    }
}
