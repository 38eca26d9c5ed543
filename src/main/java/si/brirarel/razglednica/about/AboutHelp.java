/*
 * Opens the help screen by showing the mms_help layout when the activity is created.
 */
package si.brirarel.razglednica.about;

import android.app.Activity;
import android.os.Bundle;

import si.brirarel.razglednica.R;

public class AboutHelp extends Activity {
	private String bodyText; 
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mms_help);
    }
}
