/*
 * Lets the user type one card recipient (name, address, postal) or fetch one from the phone
 * contacts or the fast-contact screen. Field values are shared through the static MMSbody store.
 * onCreate pops it, onPause writes the fields back and pushes it, and onResume copies it into the
 * fields. Because onResume runs after onStart, non-null stored values override any intent extras
 * applied there. Submitting checks the fields, saves the recipient to the database and to
 * MMSbody's receiver list, then returns to the main screen. On tablets a grid of current receivers
 * is shown, and a long press removes one.
 */
package si.brirarel.razglednica.contact;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import si.brirarel.razglednica.MMSbody;
import si.brirarel.razglednica.R;
import si.brirarel.razglednica.RazglednicaDBAdapter;
import si.brirarel.razglednica.data.IElementData;
import si.brirarel.razglednica.data.Receiver;
import si.brirarel.razglednica.listener.DefaultFocusChange;
import si.brirarel.razglednica.util.LayoutHelper;
import si.brirarel.razglednica.widget.LeftMenu;
import si.brirarel.razglednica.widget.BriraRelEditText;

/**
 * Display this to enter the recipient that should receive the card.
 * Also allows access to other methods for entering the recipient, such as contact list
 * and fast contacts.
 */
public class EditContact extends FragmentActivity {
	private static final String TAG = "EditContact";
	
	private static final int ACTIVITY_CREATE = 0;
	/**
	 * Request code passed to ContactWrapper.startAppropriateIntent and matched in
	 * onActivityResult, which reads the picked address-book contact.
	 */
	private static final int PICK_CONTACT = 100;
	/**
	 * Request code for the FastContactsGrid screen that fastContacts() starts, matched again in
	 * onActivityResult.
	 */
	private static final int FAST_CONTACT = 200;
	/**
	 * Single channel value for the hint color: Color.rgb(204, 204, 204) is a light grey.
	 */
	private static final int LIGHT_GREY = 204;

	
	/**
	 * Country used for every recipient the submit button saves. A country passed in the extras
	 * only changes what mCountryText shows, not this value.
	 */
	private final String country="Slovenija";
	private BriraRelEditText mNameText;
	private BriraRelEditText mAddressText;
	private BriraRelEditText mPostalText;
	private EditText mCountryText;
	
	private ContactWrapper contact;
	private LeftMenu leftMenu;
	
	/**
	 * Set in onCreate to the last created activity. The anonymous listeners and checkMissingFields
	 * use it as the Context for the database adapter, dialogs and toasts.
	 */
	private static EditContact instance;
	private DefaultFocusChange nameChange;
	private DefaultFocusChange addressChange;
	private DefaultFocusChange postalChange;
	
	private View.OnClickListener submitContactListener;
	
	private View fastContactButton;
	private View contactListButton;
	private View submitButton;
	
	public static EditContact getInstance(){
		return instance;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Restores the shared MMSbody state first, so the stored recipient and receiver list are
		// in place before any view is built from them.
		MMSbody.popFromStore(this);
		
		super.onCreate(savedInstanceState);
		instance = this;
		this.contact = new ContactWrapper(this);
		setContentView(R.layout.fragment_editcontact);
		LayoutHelper.setHeader(this, R.string.edit_contact_title);
		
		leftMenu = new LeftMenu(this,0);
	}
	
	
	/**
	 * Basically initialize all the UI
	 */
	@Override
	protected void onStart(){
		// Create left menu (roller)
		leftMenu.create();
		
		// Onclick define for contact (android Addressbook)
		View.OnClickListener chooseFromContacts = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Get contact
				contact.startAppropriateIntent(PICK_CONTACT);
			}
		};
		
		View.OnClickListener fastContacts = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				fastContacts();
			}
		};
		
		
		// Get all the recipient data
		mNameText = (BriraRelEditText) findViewById(R.id.editContactName);
		mAddressText = (BriraRelEditText) findViewById(R.id.editContactAddress);
		mPostalText = (BriraRelEditText) findViewById(R.id.editContactPostal);
		
		// Country defaults to Slovenia
		mCountryText = (EditText) findViewById(R.id.editContactCountry);
		mCountryText.setText(country);
		
		// Set maximum limit to input fields
		mNameText.setMaxTextLength(24);
		mAddressText.setMaxTextLength(24);
		mPostalText.setMaxTextLength(24);
		
		// Set message for reaching the maximum size of the field
		mNameText.setTextMaxMessage(R.string.edit_reached_max);
		mAddressText.setTextMaxMessage(R.string.edit_reached_max);
		mPostalText.setTextMaxMessage(R.string.edit_reached_max);
		
		// Disable the typed characters counter
		mNameText.setCounter(false);
		mAddressText.setCounter(false);
		mPostalText.setCounter(false);
		
		// Default hint handling for the fields
		nameChange = new DefaultFocusChange(mNameText,R.string.edit_default_name, Color.rgb(LIGHT_GREY, LIGHT_GREY, LIGHT_GREY), MMSbody.getName(), Color.BLACK);
		// Built like nameChange: the field, a hint string resource, light grey, the value MMSbody
		// holds at this moment, and black.
		addressChange = new DefaultFocusChange(mAddressText,R.string.edit_default_address, Color.rgb(LIGHT_GREY, LIGHT_GREY, LIGHT_GREY), MMSbody.getAddress(), Color.BLACK);
		postalChange = new DefaultFocusChange(mPostalText,R.string.edit_default_post, Color.rgb(LIGHT_GREY, LIGHT_GREY, LIGHT_GREY), MMSbody.getPostal(), Color.BLACK);
		mNameText.setOnFocusChangeListener(nameChange);
		mAddressText.setOnFocusChangeListener(addressChange);
		mPostalText.setOnFocusChangeListener(postalChange);

		// States
		Bundle extras = getIntent().getExtras();
		// Extras come from the launching intent. A missing key leaves its field untouched, so the
		// country stays at the default.
		if(extras != null){
			String name = extras.getString("name");			
			String address = extras.getString("address");
			String postal = extras.getString("postal");	
			String country = extras.getString("country");	
	
			if(name != null){
				mNameText.setText(name);	
			}
			if(address != null){
				mAddressText.setText(address);
			}
			if(postal != null){
				mPostalText.setText(postal);		
			}
			if(country != null){
				mCountryText.setText(country);		
			}
		}
		
		
		// Submit listener is just checking for missing fields and adding data... 

		submitContactListener = new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				// Check for missing fields!
				if( ! checkMissingFields(null, false)){
					// Caps the list at ten receivers. With nine present the tenth is added; with
					// ten, the dialog below is shown instead.
					if(MMSbody.getReceivers().size() < 10){
						String name = mNameText.getText().toString();
						String address = mAddressText.getText().toString();
						String postal = mPostalText.getText().toString();

						// country here is the constant field, not the text in mCountryText.
						MMSbody.setNaslovnik(name,address,postal,country);

						RazglednicaDBAdapter mDbHelper = new RazglednicaDBAdapter(instance);
						mDbHelper.open();
						// Stores the recipient as a new row. The long row id is narrowed to int
						// for the Receiver.
						long rowid = mDbHelper.createNaslovnik(name,address,postal,country);
						mDbHelper.close();
						
						Receiver r = new Receiver();
						r.setId((int)rowid);
						r.setFirst_name(name);
						r.setStreet(address);
						r.setCity(postal);
						r.setCountry(country);
						
						MMSbody.addReceiver(r);
						
						// checkMissingFields has just stored three non-empty fields in MMSbody, so
						// finish() normally keeps them, unless a field holds only spaces, which
						// finish() trims to empty.
						finish();
						LayoutHelper.goToMain(instance);
						
					}else{			
						AlertDialog.Builder builder = new AlertDialog.Builder(instance);
						builder.setMessage(R.string.addcontact_max_receivers);
						builder.create().show();
					}	
										
				}
			}	
		};
		
		// Both fill the parent on phones. On tablets they are a fifth and a quarter of the screen
		// width, e.g. 1280 px gives 256 and 320.
		int buttonSizeMini = ViewGroup.LayoutParams.MATCH_PARENT;
		int buttonSizeSmall = ViewGroup.LayoutParams.MATCH_PARENT;
		
		// Tablet layouts carry the receiver grid, which loadGridData sizes and fills.
		if(getResources().getBoolean(R.bool.isTablet)){
			loadGridData();
			
			buttonSizeMini = getResources().getDisplayMetrics().widthPixels / 5;
			buttonSizeSmall = getResources().getDisplayMetrics().widthPixels / 4;
			
		}
		
		//let's add some buttons here dynamically
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.confirmButtonWraper);
		// If the layout has no button wrapper, no buttons are built. super.onStart must still run
		// before returning, because Activity requires the super call.
		if(mainLayout == null){
			super.onStart();
			return;
		}
		mainLayout.setId(1);
		if(getResources().getBoolean(R.bool.isTablet)){
			submitButton = LayoutHelper.pushButtonInvert(this, mainLayout, R.string.edit_address_add, submitContactListener, LayoutHelper.BEACON_NONE, buttonSizeSmall);
		}else{
			submitButton = LayoutHelper.pushButton(this, mainLayout, R.string.edit_address_ok, submitContactListener, LayoutHelper.BEACON_NONE, buttonSizeSmall);
		}
		
		contactListButton = LayoutHelper.pushButton(this, mainLayout, R.string.button_contact_choose_from_list, chooseFromContacts, LayoutHelper.BEACON_NONE, buttonSizeMini);
		fastContactButton = LayoutHelper.pushButton(this, mainLayout, R.string.button_contact_fast_contacts, fastContacts, LayoutHelper.BEACON_NONE, buttonSizeMini);
		// Fixed ids let the RelativeLayout rules below refer to the buttons; for example,
		// contactListButton aligns right to fastContactButton's id 4.
		submitButton.setId(2);
		contactListButton.setId(3);
		fastContactButton.setId(4);
		// A view that still has a parent cannot be added to another ViewGroup, so all three
		// buttons are detached first. Only submitButton goes back into mainLayout; on phones the
		// two contact buttons are not added anywhere.
		mainLayout.removeView(submitButton);
		mainLayout.removeView(contactListButton);
		mainLayout.removeView(fastContactButton);
		mainLayout.addView(submitButton);
		
		if(getResources().getBoolean(R.bool.isTablet)){
			
			// Move the contact buttons to their own wrapper
			
			RelativeLayout btnLayout = (RelativeLayout) findViewById(R.id.contactsButtonWraper);
			btnLayout.removeView(contactListButton);
			btnLayout.removeView(fastContactButton);
			
			// Centers fastContactButton at the bottom of the contacts wrapper; contactListButton
			// is then aligned to it and to the right edge.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonSizeMini,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			fastContactButton.setLayoutParams(params);
			
			params = new RelativeLayout.LayoutParams(buttonSizeMini,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_RIGHT, fastContactButton.getId());
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			contactListButton.setLayoutParams(params);
			
			
			// Submit button in top left corner
			 params = new RelativeLayout.LayoutParams(buttonSizeMini,
						ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			submitButton.setLayoutParams(params);
			
			btnLayout.addView(contactListButton);
			btnLayout.addView(fastContactButton);
		}else{
			
			// Submit button below the country field
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(buttonSizeMini,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.BELOW,R.id.ssologin_descriptionCountryText);
			submitButton.setLayoutParams(params);
		}
		
		// Gives focus to the wrapper, so no text field starts out focused.
		mainLayout.requestFocus();

		super.onStart();
	}
	
	private void loadGridData(){
		GridView receiverList = (GridView) findViewById(R.id.addaddress_contact_grid);
		// Makes two columns of half the screen width each. For example, 1280 px gives 640 px
		// columns, and 1280 / 640 = 2.
		int columnWidth = getResources().getDisplayMetrics().widthPixels / 2;
		receiverList.setColumnWidth(columnWidth);
		receiverList.setNumColumns(getResources().getDisplayMetrics().widthPixels / columnWidth);
		
		
		ViewGroup.LayoutParams params = receiverList.getLayoutParams();
		// Edits the grid's existing LayoutParams object in place to a quarter of the screen
		// height; for example, 800 px gives 200.
		params.height = getResources().getDisplayMetrics().heightPixels / 4;
		
		// Registering for the context menu is what enables long-press removal in
		// onContextItemSelected. With no receivers, the grid takes no space at all.
		if (MMSbody.getReceivers().size() != 0) {
			receiverList.setAdapter(newAdapter());
			registerForContextMenu(receiverList);
			receiverList.setVisibility(View.VISIBLE);
		}else{
			receiverList.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Keeps the soft keyboard closed when the screen comes back.
		getWindow().setSoftInputMode(
			    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		leftMenu.update();
		// Just update the contents of the fields
		updateFields();
		
	}
	
	private SimpleAdapter newAdapter() {
		ArrayList<HashMap<String, String>> data = buildAdapterData();
		// Only name and address are bound to views; the other map keys are not used by this
		// adapter.
		String[] from = { "name", "address" };
		int[] to = { R.id.contactNameShow, R.id.contactAddressShow };
		SimpleAdapter adapter = new SimpleAdapter(this, data,
				R.layout.viewsinglereceiver, from, to);
		return adapter;
	}
	
	/**
	 * Builds one map per receiver in list order, so a grid position equals the index in
	 * MMSbody.getReceivers(). Each element must be a Receiver, or the cast throws
	 * ClassCastException.
	 */
	private ArrayList<HashMap<String, String>> buildAdapterData() {
		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

		int indexDo = 0;
		ArrayList<IElementData> receiverArrayList = MMSbody.getReceivers();
		
		for (IElementData singleReceiver : receiverArrayList) {
			indexDo++;
			Receiver rc = (Receiver) singleReceiver;
			HashMap<String, String> map = new HashMap<String, String>();
			// "id" is the 1-based position in the list, not the database row id.
			map.put("id", "" + indexDo);
			// String concatenation turns a null getter result into the text "null".
			map.put("name", "" + rc.getFirst_name());
			map.put("address", "" + rc.getStreet());
			map.put("postal", "" + rc.getCity());
			map.put("country", "" + rc.getCountry());

			data.add(map);
		}
		return data;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		int id = v.getId();
		// Only the receiver grid gets a menu; any other view gets an empty one.
		if (id == R.id.addaddress_contact_grid) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.receiver_menu, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String title = getResources().getString(
				R.string.addcontact_receiver_menu_remove);

		// Recognizes the remove item by its localized title, not by its item id.
		if (item.getTitle().equals(title)) {

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			
			// The position is valid as an index because buildAdapterData keeps MMSbody's order.
			MMSbody.getReceivers().remove(info.position);
			
			GridView contactList = (GridView) findViewById(R.id.addaddress_contact_grid);
			// Builds a fresh adapter from the shortened list; pushToStore below persists the
			// removal.
			contactList.setAdapter(newAdapter());
			contactList.refreshDrawableState();
			MMSbody.pushToStore(this);
		}
		// Returns true for every item, so no selection reaches the superclass.
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onPause() {
		// Store the entered fields to the MMS body
		MMSbody.setName(mNameText.getText().toString());
		MMSbody.setAddress(mAddressText.getText().toString());
		MMSbody.setPostal(mPostalText.getText().toString());
		
		// Hides the keyboard for each field's window before leaving.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(mNameText.getWindowToken(), 0);
	    imm.hideSoftInputFromWindow(mAddressText.getWindowToken(), 0);
	    imm.hideSoftInputFromWindow(mPostalText.getWindowToken(), 0);
		
		MMSbody.pushToStore(this);
		super.onPause();
	}
	
	@Override
	public void finish() {
		
		
		// A null getter throws NullPointerException and is counted as missing too. Values are
		// trimmed, so a field of only spaces also counts as missing.
		boolean dataMissing = false;
		try{
			
			// Our simple checks....
			if(MMSbody.getName().trim().equals("")){
				dataMissing = true;
			}
			if(MMSbody.getAddress().trim().equals("")){
				dataMissing = true;
			}
			if(MMSbody.getPostal().trim().equals("")){
				dataMissing = true;
			}
		}catch(NullPointerException e){
			dataMissing = true;
		}
		
		// Clears all four values together, so a half-entered recipient does not stay in MMSbody.
		if(dataMissing){
			
			// Empty data if we do not have all fields
			MMSbody.setName("");
			MMSbody.setAddress("");
			MMSbody.setPostal("");
			MMSbody.setCountry("");
		}
		
		super.finish();
        // Turns off the closing animation.
        overridePendingTransition(0, 0);
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	
	
	/*
	 * Update text fields from global store
	 */
	private void updateFields(){
		// A null store value leaves the field's current text as it is.
		if (MMSbody.getName() != null) {
			mNameText.setText(MMSbody.getName());
		}
		if (MMSbody.getAddress() != null) {
			mAddressText.setText(MMSbody.getAddress());
		}
		if (MMSbody.getPostal() != null) {
			mPostalText.setText(MMSbody.getPostal());
		}
	}
	
	/*
	 * Stores the fields to the MMS body (and optionally to the bundle)
	 * and reports whether any of them is missing
	 */
	private boolean checkMissingFields(Bundle savedInstanceState, boolean saveState){
		// Writes each field to MMSbody before checking it, so typed text survives a failed submit.
		// Each empty field shows its own toast, so up to three can appear. With saveState false
		// the bundle is never touched, which is why the submit listener can pass null.
		boolean dataMissing = false;
			
		String name = mNameText.getText().toString();
		MMSbody.setName(name);
		if(saveState){
			if(name.length()!=0){
				savedInstanceState.putString("name",name);
			}
		}
		
		// Only zero length counts as missing here: a field of spaces passes, although finish()
		// trims.
		if( name != null && name.length() == 0){
			Toast.makeText(instance, R.string.edit_missing_name, Toast.LENGTH_SHORT).show();
			dataMissing = true;
		}
		
		String address = mAddressText.getText().toString();
		MMSbody.setAddress(address);
		
		if(saveState){
			if(address.length()!=0){
				savedInstanceState.putString("address",address);
			}
		}
		
		if(address != null && address.length() == 0){
			Toast.makeText(instance, R.string.edit_missing_address, Toast.LENGTH_SHORT).show();
			dataMissing = true;
		}
		
		String postal = mPostalText.getText().toString();
		MMSbody.setPostal(postal);
		
		if(saveState){
			if(postal.length()!=0){
				savedInstanceState.putString("postal",postal);
			}
		}
		
		if(postal != null && postal.length() == 0){
			Toast.makeText(instance, R.string.edit_missing_post, Toast.LENGTH_SHORT).show();
			dataMissing = true;
		}
		
		if(saveState){
			String country = this.country;
			if(country.length()!=0){
				savedInstanceState.putString("country",country);
			}
		}
		
		
		// true means at least one field is empty.
		return dataMissing;
		
	}
	
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        Bundle bundle;
        switch (reqCode) {
            case (PICK_CONTACT):
            	if (resultCode == RESULT_OK) {
                    // ContactWrapper turns the result intent into a map. Contacts from the address
                    // book always get the country "Slovenija".
                    HashMap<String,String> contactData = contact.getContactInfo(data);
                    String name = contactData.get("name");
                    String houseAddress = contactData.get("houseAddress");
                    String postalAddress = contactData.get("postalAddress");
                    String country = "Slovenija";
                    
                    MMSbody.setNaslovnik(name,houseAddress,postalAddress,country);
                    
                }
                break;
            case(FAST_CONTACT):
            	if (resultCode == RESULT_OK) {
                    bundle = data.getExtras();
                    
                    Long id = bundle.getLong("_id");
                    
                    
                    if(id != null){
                    	
                    	String name = bundle.getString("name");
                    	String address = bundle.getString("address");
                    	String postal = bundle.getString("postal");
                    	String country = bundle.getString("country");
                    	
                    	MMSbody.setNaslovnik(name,address,postal,country);
                		
                    	
                    }
                    
                    // After the fast contact's fields are stored, goes straight to the main
                    // screen.
                    LayoutHelper.goToMain(this);
                    
            	}
            	break;
        }

    }

    // Fast contacts handling
    private void fastContacts() {
        // The result comes back in onActivityResult under FAST_CONTACT; FLAG_ACTIVITY_NO_ANIMATION
        // suppresses the opening transition.
        Intent i = new Intent(this, FastContactsGrid.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(i, FAST_CONTACT);
    }

}
