package si.brirarel.razglednica.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import si.brirarel.razglednica.data.IElementData;

/**
 * List adapter whose rows keep a ViewHolder in their tag. The holder carries the row's data, so
 * click listeners made once per row always act on the element the row shows now.
 */
public abstract class ClickableListAdapter extends BaseAdapter {

	protected LayoutInflater mInflater;
	protected int mViewId;
	// id of the row's checkbox
	protected int mCheckboxrid;
	protected List<IElementData> mDataObjects;
	protected List<IElementData> mChosenObjects;

	public ClickableListAdapter(Context context, int viewid, int checkboxid, List<IElementData> objects) {
		mInflater = LayoutInflater.from(context);
		mViewId = viewid;
		mCheckboxrid = checkboxid;
		mDataObjects = objects;
	}

	/**
	 * Replaces the rows shown, e.g. with a filter's result.
	 */
	public void setDisplayData(List<IElementData> objects) {
		mDataObjects = objects;
	}

	@Override
	public int getCount() {
		return mDataObjects.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		if (row == null) {
			row = mInflater.inflate(mViewId, parent, false);
			holder = createHolder(row);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		holder.data = getItem(position);
		bindHolder(holder, row);
		return row;
	}

	/**
	 * Finds the row's views once and sets their listeners.
	 */
	protected abstract ViewHolder createHolder(View v);

	/**
	 * Shows holder.data in the row.
	 */
	protected abstract void bindHolder(ViewHolder holder, View row);

	public static class ViewHolder {
		public Object data;
	}

	public static abstract class OnClickListener implements View.OnClickListener {
		protected ViewHolder mViewHolder;

		public OnClickListener(ViewHolder holder) {
			mViewHolder = holder;
		}

		@Override
		public void onClick(View v) {
			onClick(v, mViewHolder);
		}

		public abstract void onClick(View v, ViewHolder viewHolder);
	}

	public static abstract class OnLongClickListener implements View.OnLongClickListener {
		protected ViewHolder mViewHolder;

		public OnLongClickListener(ViewHolder holder) {
			mViewHolder = holder;
		}

		@Override
		public boolean onLongClick(View v) {
			onLongClick(v, mViewHolder);
			return true;
		}

		public abstract void onLongClick(View v, ViewHolder viewHolder);
	}
}
