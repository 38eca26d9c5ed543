/*
 * Builds one view per receiver up front in the constructor and serves them by position; getView
 * ignores convertView, so views are never recycled. Each checkbox adds its receiver to MMSbody's
 * receiver list, up to 10, or removes it, then asks FastContactsGrid to update its menu. A long
 * click on the name, the address or the row opens a confirmation dialog; confirming sends
 * FASTCONTACT_DELETE with the receiver's id to the FastContactsGrid handler. internalMirror keeps
 * the ids by position so that callback can map currentPosition to an id.
 */
package si.brirarel.razglednica.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import si.brirarel.razglednica.MMSbody;
import si.brirarel.razglednica.R;
import si.brirarel.razglednica.contact.FastContactsGrid;
import si.brirarel.razglednica.data.IElementData;
import si.brirarel.razglednica.data.Receiver;

public class FastContactsAdapter extends BaseAdapter{

	private static final String TAG = "ImageAdapter";

	private Activity context;
	private int currentPosition;
	private Receiver[] receivers;
	/**
	 * internalMirror[i] always equals receivers[i].getId().
	 */
	private int[] internalMirror;
	/**
	 * Filled once in the constructor and returned unchanged by getView.
	 */
	private View[] gridElements;
	
	public FastContactsAdapter(Activity ctx, Receiver[] set){
		this.context = ctx;
		this.receivers = set;
		this.internalMirror = new int[receivers.length];
		this.gridElements = new View[set.length];
		
		for(int i = 0; i < set.length; ++i){
			internalMirror[i] = receivers[i].getId();
			
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			gridElements[i] = inflater.inflate(R.layout.fastcontact_element, null);
			
			RemoveLongClickListener removeListener = new RemoveLongClickListener(receivers[i].getId(), i); 
			
			TextView nameText = (TextView) gridElements[i].findViewById(R.id.contactNameShow);
			nameText.setText(receivers[i].getFirst_name());
			nameText.setTextColor(Color.BLACK);
			nameText.setOnLongClickListener(removeListener);
			
			TextView addressText = (TextView) gridElements[i].findViewById(R.id.contactAddressShow);
			addressText.setText(receivers[i].getCountry());
			addressText.setTextColor(Color.BLACK);
			addressText.setOnLongClickListener(removeListener);
			
			CheckBox cb = (CheckBox) gridElements[i].findViewById(R.id.fast_contact_checkbox);
			
			// The box is ticked before its listener is attached, so this initial tick does not
			// reach CheckedReceiver.
			if(containsReceiver(receivers[i].getId()))
				cb.setChecked(true);
			
			cb.setOnCheckedChangeListener(new FastContactsAdapter.CheckedReceiver(receivers[i].getId(), i));
			
			
			LinearLayout ll = (LinearLayout)gridElements[i].findViewById(R.id.fastcontact_element);
			ll.setOnLongClickListener(removeListener);
		}
	}
	
	/**
	 * Looks up the name by the stored position, since the dialog needs the name for its message
	 * and the position for the id.
	 */
	private class RemoveLongClickListener implements View.OnLongClickListener{

		private int mId;
		private int mPosition;
		
		public RemoveLongClickListener(int id, int positionInMainList){
			mId = id;
			mPosition   = positionInMainList;
		}
		
		@Override
		public boolean onLongClick(View v) {
			String toRemove = receivers[mPosition].getFirst_name();
			Dialog dlg = createAreYouSure(toRemove, mPosition);
			dlg.show();
			return true;
		}
		
	}
	
	/**
	 * Only ticks boxes. Ticking an unticked box fires CheckedReceiver, which finds the receiver
	 * already held and adds nothing.
	 */
	public void refreshCheckboxes(){
		for(int i = 0; i < receivers.length; ++i){
			CheckBox cb = (CheckBox) gridElements[i].findViewById(R.id.fast_contact_checkbox);
			
			if(containsReceiver(receivers[i].getId()))
				cb.setChecked(true);
		}
	}
	
	/**
	 * Linear scan of MMSbody's receivers, matching by id.
	 */
	private boolean containsReceiver(int id){
		
		for(IElementData element : MMSbody.getReceivers()){
			Receiver receiver = ((Receiver)element);
			if(receiver.getId() == id)
				return true;
		}
		
		return false;
	}
	
	
	private boolean itemLongClick(AdapterView<?> parent, View v,
			int position, long id) {
		
		String toRemove = receivers[position].getFirst_name();
		Dialog dlg = createAreYouSure(toRemove, position);
		dlg.show();
		
		return true;
	}

	private final Dialog createAreYouSure(String toRemove, int position){
		// Kept in a field because the confirm callback reads it when pressed; the most recently
		// created dialog sets the position used.
		this.currentPosition = position;
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setMessage(this.context.getResources().getString(R.string.fast_contact_remove_1) +
				" " + toRemove + " " + this.context.getResources().getString(R.string.fast_contact_remove_2));
		  builder.setPositiveButton(this.context.getResources().getString(R.string.fast_contact_remove_yes), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int whichButton) {
		    	  Message msg = Message.obtain();
				  msg.arg1 = FastContactsGrid.FASTCONTACT_DELETE;
				  msg.arg2 = internalMirror[FastContactsAdapter.this.currentPosition];
				  // dispatchMessage runs the handler at once on the calling thread rather than
				  // queueing the message; arg1 names the action and arg2 carries the id.
				  FastContactsGrid.getHandler().dispatchMessage(msg);
		        }
		  });
		  builder.setNegativeButton(this.context.getResources().getString(R.string.fast_contact_remove_no), new DialogInterface.OnClickListener() {
		      public void onClick(DialogInterface dialog, int whichButton) {
		    	  // Nothing to do.
		      }
		  });
		  return builder.create();		  
	}
	
	@Override
	public int getCount() {
		return this.receivers.length;
	}

	@Override
	public Object getItem(int position) {
		// The position itself, boxed, stands in for the item.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		return gridElements[position];
	}
	
	private class CheckedReceiver implements CompoundButton.OnCheckedChangeListener{
		private int  mId;
		private int mPosition;
		
		public CheckedReceiver(int id, int positionInMainList){
			mId = id;
			mPosition   = positionInMainList;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Removes the last receiver whose id matches this box's id.
			if(!isChecked){
				Receiver toRemove = null;
				for(IElementData element : MMSbody.getReceivers()){
					Receiver receiver = ((Receiver)element);
					if(receiver.getId() == mId)
						toRemove = receiver;
				}
				
				MMSbody.getReceivers().remove(toRemove);
				
			} else {
				Receiver receiver = receivers[mPosition];
				if(containsReceiver(mId)){
					// Already held, as when refreshCheckboxes ticks its box: not added again.
				}else if(MMSbody.getReceivers().size() < 10){
					MMSbody.addReceiver(receiver);
				}else{
					// At most 10 receivers; undo the check and tell the user.
					buttonView.setChecked(false);
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setMessage(R.string.fast_contact_max_receivers);
					Dialog dlg = builder.create();
					dlg.show();
				}
			}
			
			// Runs after every change, including refused ones.
			FastContactsGrid.getInstance().updateMenu();
		}
		
	}
}
