/*
 * Shows the fast-contacts grid as a fragment by inflating the fastcontactsgrid layout into the
 * supplied container, with no other setup or state.
 */
package si.brirarel.razglednica.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import si.brirarel.razglednica.R;

public class FastContactFragment extends Fragment{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		return inflater.inflate(R.layout.fastcontactsgrid, container);
	}
}
