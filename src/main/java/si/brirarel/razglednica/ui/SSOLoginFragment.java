/*
 * Shows the login form as a fragment by inflating the ssologin layout into the given container.
 * The returned view is then forced to fill its parent in both directions.
 */
package si.brirarel.razglednica.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import si.brirarel.razglednica.R;

public class SSOLoginFragment extends Fragment {
	
	@SuppressWarnings("unused")
	private static String TAG = "SSOLoginFragment";

@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
	View menu = inflater.inflate(R.layout.ssologin, container);
	// Replaces whatever layout params the inflated view had, so it fills the parent's width and
	// height.
	menu.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
    		ViewGroup.LayoutParams.MATCH_PARENT));
	
	return menu;
}

@Override
public void onStart() {
	super.onStart();
}
}
