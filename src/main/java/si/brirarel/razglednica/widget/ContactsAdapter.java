/*
 * Shows receiver contacts in a list, sorted by descending frequency, with optional checkboxes that
 * add entries to or drop them from the chosen list held in mChosenObjects. createHolder wires the
 * checkbox, the name text, the address text and the row container so a click flips the box and
 * then calls addOrRemoveToChosenContacts, which acts on the box's new state. bindHolder rebuilds
 * each row's checked state from the chosen list by id, so the list, not the recycled view, decides
 * what is shown. A long click stores the contact id in mSelectedReceiver and opens a dialog whose
 * confirm button deletes that contact. ContactFilter matches names by word prefix over the full
 * list and hands the result to setDisplayData.
 */
package si.brirarel.razglednica.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import si.brirarel.razglednica.R;
import si.brirarel.razglednica.contact.FastContacts;
import si.brirarel.razglednica.data.IElementData;
import si.brirarel.razglednica.data.Receiver;

public class ContactsAdapter extends ClickableListAdapter implements Filterable{

	private static final String TAG = "ContactsAdapter";
	// We need to know the item on which long click was performed.
	private int 						mSelectedReceiver;
	// boolean defines whether a checkbox will be present or not on the row.
	private boolean 					showChkbx;
	// Since we need the list initially in the filter class (for searching) we move it here...
	private ArrayList<IElementData> 	mContactList;
	
	/**
	 * Last list published by the filter; it also seeds mContactList when that is null at filtering
	 * time.
	 */
	private ArrayList<IElementData> 	mDisplayContactList;
	private ArrayList<Receiver> 		mChosenContactList;
	/**
	 * Built on the first getFilter call and reused afterwards.
	 */
	private ContactFilter 				mFilter;

	private LayoutInflater 				mInflater;
	private Context 					mContext;
	
	/**
	 * contact_list is sorted in place and kept by reference, so the caller's list is reordered and
	 * later removals show in it; chosen_list is likewise kept as the live chosen list.
	 */
	public ContactsAdapter(Context activityContext, ArrayList<IElementData> contact_list, boolean show, ArrayList<IElementData> chosen_list){
		super(activityContext, R.layout.viewsinglecontact, R.id.fast_contact_checkbox, contact_list);
		mContext 		= 	activityContext;
		mInflater 		= 	LayoutInflater.from(activityContext);
		showChkbx 		= 	show;
		
		Comparator<IElementData> comperator= new Comparator<IElementData>() {

			@Override
			public int compare(IElementData object1, IElementData object2) {
				Receiver rec1 = (Receiver)object1;
				Receiver rec2 = (Receiver)object2;
				// Subtracting second from first gives descending order: frequencies 3 and 7 give 7
				// - 3 = 4 > 0, so the contact with 7 sorts ahead. Every element must be a Receiver
				// or the cast throws.
				return rec2.getFrequency() - rec1.getFrequency();
			}
		};
		Collections.sort(contact_list, comperator);
		

		// mContactList is the full list the filter searches; the filtered results
		// are handed to the adapter in publishResults.
		mContactList	=	contact_list;
		mChosenObjects  =   chosen_list;
	}
	
	/**
	 * Returns the live chosen list, so callers see later checks and unchecks.
	 */
	public List getChosenContacts(){
		return mChosenObjects;
	}
	
	
	@Override
	protected void bindHolder(ViewHolder holder, View row){
		MyViewHolder mvh = (MyViewHolder)holder;
		
		IElementData mo = (IElementData)mvh.data;
		
		
		// The box is cleared first, so a recycled row keeps no earlier state; the loop then
		// checks it at the first id match.
		((CheckBox) row.findViewById(this.mCheckboxrid)).setChecked(false);
		// Ids are compared, not references: with chosen ids {4, 9} and a row id of 9, the first
		// pass unchecks and the second checks and stops.
		for (IElementData mi  : mChosenObjects) {
			Receiver r = (Receiver)mi;
			Receiver s = (Receiver)mo;
			CheckBox cb = (CheckBox) row.findViewById(this.mCheckboxrid);
			
			if(r.getId()==s.getId()){
				cb.setChecked(true);
				break;
			}else{
				cb.setChecked(false);
			}
			
		}
		
		// Both texts come from getData() cast to Receiver; the second view shows the country.
		mvh.namesurname.setText(((Receiver)mo.getData()).getFirst_name());
		mvh.number.setText(((Receiver)mo.getData()).getCountry());
	}
	
	@Override
	protected ViewHolder createHolder(View v){
		LinearLayout container  = (LinearLayout)v.findViewById(R.id.contact_element_texts_container);
		
		TextView nstext 		= (TextView)v.findViewById(R.id.contactNameShow);
		TextView numbertext 	= (TextView)v.findViewById(R.id.contactAddressShow);
		
		CheckBox checkbox = null;
		
		// With showChkbx false the holder gets a null box, no checkbox listener is set, and the
		// text and container handlers return at once.
		if(showChkbx)
			checkbox = (CheckBox)v.findViewById(R.id.fast_contact_checkbox);
		
		ViewHolder mvh 			= new MyViewHolder(checkbox, nstext, numbertext);
		
		
		if(checkbox != null){
			// A click on the box itself has already flipped it, so the handler reads the new state
			// without toggling.
			checkbox.setOnClickListener(new OnClickListener(mvh) {
				@Override
				public void onClick(View v, ViewHolder viewHolder){
						MyViewHolder mvh = (MyViewHolder)viewHolder;
						IElementData mo = (IElementData)mvh.data;
						addOrRemoveToChosenContacts(v, mo);
					}
			});
		}
		
		nstext.setOnClickListener(new OnClickListener(mvh){
			@Override
			public void onClick(View v, ViewHolder viewHolder){
				// Without a checkbox a row cannot be chosen.
				if(((MyViewHolder)viewHolder).cbox == null) return;
				((MyViewHolder)viewHolder).cbox.toggle();
				MyViewHolder mvh = (MyViewHolder)viewHolder;
				IElementData mo = (IElementData)mvh.data;
				addOrRemoveToChosenContacts(((MyViewHolder)viewHolder).cbox, mo);
				Log.d(TAG, "onClick() listener directly on the name text");
			}
		});
		
		numbertext.setOnClickListener(new OnClickListener(mvh){
			@Override
			public void onClick(View v, ViewHolder viewHolder){
				// Same handling as the name text: toggle first so addOrRemoveToChosenContacts sees
				// the new state.
				if(((MyViewHolder)viewHolder).cbox == null) return;
				((MyViewHolder)viewHolder).cbox.toggle();
				MyViewHolder mvh = (MyViewHolder)viewHolder;
				IElementData mo = (IElementData)mvh.data;
				addOrRemoveToChosenContacts(((MyViewHolder)viewHolder).cbox, mo);
				Log.d(TAG, "onClick() listener directly on the name text");
			}
		});
		
		container.setOnClickListener(new OnClickListener(mvh){
			@Override
			public void onClick(View v, ViewHolder viewHolder){
				// Clicks on the row container follow the same toggle-then-update steps.
				if(((MyViewHolder)viewHolder).cbox == null) return;
				((MyViewHolder)viewHolder).cbox.toggle();
				MyViewHolder mvh = (MyViewHolder)viewHolder;
				IElementData mo = (IElementData)mvh.data;
				addOrRemoveToChosenContacts(((MyViewHolder)viewHolder).cbox, mo);
				Log.d(TAG, "onClick() listener directly on the name text");
			}
		});
		
		// Only the name and address texts take long clicks. The id goes into a field because the
		// dialog's confirm callback reads it later; a second long click before confirming replaces
		// it.
		nstext.setOnLongClickListener(new OnLongClickListener(mvh){
			@Override
			public void onLongClick(View v, ViewHolder viewHolder){
				// Ask if the user really wants to erase the contact.
				
				MyViewHolder mvh = (MyViewHolder)viewHolder;
				IElementData mo = (IElementData)mvh.data;
				mSelectedReceiver = ((Receiver)mo).getId();
				Dialog alertDlg = createAreYouSure();
				alertDlg.show();
				
			}
		});
		
		numbertext.setOnLongClickListener(new OnLongClickListener(mvh){
			@Override
			public void onLongClick(View v, ViewHolder viewHolder){
				// Ask if the user really wants to erase the contact.
				
				MyViewHolder mvh = (MyViewHolder)viewHolder;
				IElementData mo = (IElementData)mvh.data;
				mSelectedReceiver = ((Receiver)mo).getId();
				Dialog alertDlg = createAreYouSure();
				alertDlg.show();
			}
		});
		
		return mvh;
	}
	
	private final Dialog createAreYouSure(){
		// The dialog is built on the FastContacts instance, not on mContext, and takes its texts
		// from that instance's resources.
		AlertDialog.Builder builder = new AlertDialog.Builder(FastContacts.getInstacne());
		builder.setMessage(FastContacts.getInstacne().getResources().getString(R.string.fast_contact_delete_dialog));
		  builder.setPositiveButton(FastContacts.getInstacne().getResources().getString(R.string.fast_contact_delete_yes), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int whichButton) {
		    	  IElementData toRemove = null;
		    	  // The loop keeps the last element with a matching id and removes it after the
		    	  // loop, because removing during a for-each over the same list throws
		    	  // ConcurrentModificationException.
		    	  for(IElementData element : mContactList){
		    		  int id = ((Receiver)element).getId();
		    		  if(id == mSelectedReceiver){
		    			  toRemove = element;
		    		  }
		    	  }
		    	  if(toRemove != null)
		    		  mContactList.remove(toRemove);
		    	  
		    	  // Runs whether or not a match was found in mContactList.
		    	  FastContacts.deleteContact(mSelectedReceiver);
		        }
		  });
		  builder.setNegativeButton(FastContacts.getInstacne().getResources().getString(R.string.fast_contact_delete_no), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int whichButton) {}
		  });
		  return builder.create();
	}
	
	
	// Interfaces
	
	@Override
	public Filter getFilter() {
	    if (mFilter == null) {
	        mFilter = new ContactFilter();
	    }
	    return mFilter;
	}
	
	/**
	 * view must be a CheckBox already showing its new state. Unchecked removes a matching chosen
	 * entry; checked adds mo unless contains reports it present.
	 */
	private void addOrRemoveToChosenContacts(View view, IElementData mo){
		CheckBox cb = (CheckBox)view;
		Log.d(TAG, "Checkbox click.");
		if(!cb.isChecked()){
			// Chosen entries are matched by name and address rather than by reference.
			IElementData toRemove = null;
			
			for (IElementData mi : mChosenObjects) {
				Receiver r = (Receiver)mi;
				Receiver s = (Receiver)mo;
				
				// Example: a chosen entry and a row that share first name, street and city match
				// even if they are different objects; if several match, the last one is removed.
				if(r.getFirst_name().equals(s.getFirst_name()) 	&&
					r.getStreet().equals(s.getStreet())			&&
					r.getCity().equals(s.getCity())){
						toRemove = mi;
				}
			}
		
			if(toRemove != null)
				mChosenObjects.remove(toRemove);	
			return;
		}

		
		Log.d(TAG, "Fixme, establish somekinda saving.");
		
		// contains uses the elements' equals, so duplicates are kept out only as far as that
		// method tells them apart.
		if(!mChosenObjects.contains(mo))
			mChosenObjects.add(mo);
	}
	
	
	//Inner classes
	
	private class ContactFilter extends Filter {

	    @Override
	    protected FilterResults performFiltering(CharSequence prefix) {
	        FilterResults results = new FilterResults();
	        if (mContactList == null) {
	        	// Fill the search list from the currently displayed list.
	        	mContactList = new ArrayList<IElementData>(mDisplayContactList);
	        }
	 
	        // An empty or null prefix returns a copy of the whole list, so later edits to the
	        // result do not touch mContactList.
	        if (prefix == null || prefix.length() == 0) {
	            ArrayList<IElementData> list = new ArrayList<IElementData>(mContactList);
	        	
	            results.values = list;
	            results.count = list.size();
	        } else {
	            // Lower-casing both sides makes the match case-insensitive.
	            String prefixString = prefix.toString().toLowerCase();
	 
	            ArrayList<IElementData> values = mContactList;
	            int count = values.size();
	 
	            final ArrayList<IElementData> newValues = new ArrayList<IElementData>(count);
	 
	            for (int i = 0; i < count; i++) {
	            	IElementData value = values.get(i);
	            	// Example: name "Ana Maria Novak" and prefix "ma": the whole name does not
	            	// start with "ma", so it splits into "ana", "maria", "novak"; "maria" matches,
	            	// and the break adds the contact only once.
	            	String valueText = ((Receiver)value.getData()).getFirst_name().toLowerCase();
	            	
	                // Find match from the start of the word
	                if (valueText.startsWith(prefixString)) {
	                    newValues.add(value);
	                } else {
	                    final String[] words = valueText.split(" ");
	                    final int wordCount = words.length;
	 
	                    // Start at index 0, in case valueText starts with space(s)
	                    for (int k = 0; k < wordCount; k++) {
	                        if (words[k].startsWith(prefixString)) {
	                            newValues.add(value);
	                            break;
	                        }
	                    }
	                }
	            }
	 
	            results.values = newValues;
	            results.count = newValues.size();
	        }
	 
	        return results;
	    }

	    @Override
	    protected void publishResults(CharSequence constraint, FilterResults results) {
	    	// results.values holds the list built in performFiltering.
	    	mDisplayContactList = (ArrayList<IElementData>) results.values;

	    	ContactsAdapter.this.setDisplayData(mDisplayContactList);
	        // An empty result invalidates the data set; any other result just notifies a change.
	        if (results.count > 0) {
	        	ContactsAdapter.this.notifyDataSetChanged();
	        } else {
	        	ContactsAdapter.this.notifyDataSetInvalidated();
	        }
	    }
	}
	
	/**
	 * cbox is null when the adapter was built without checkboxes.
	 */
	static class MyViewHolder extends ViewHolder{
	    CheckBox cbox;
	    TextView namesurname;
	    TextView number;
	    
	    public MyViewHolder(CheckBox chkbx, TextView nameSurnameText, TextView numberText){
	    	this.cbox 			= 	chkbx;
	    	this.namesurname 	= 	nameSurnameText;
	    	this.number 		= 	numberText;
	    }
	}
	
}
