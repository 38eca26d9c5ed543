/*
 * Makes an EditText show placeholder text until the user first focuses it, switching between a
 * default colour for the placeholder and a normal colour for real input.
 */
package si.brirarel.razglednica.listener;

import android.view.View;
import android.widget.EditText;

public class DefaultFocusChange implements View.OnFocusChangeListener {

	private int mColor;
	private int mDefaultColor;
	private int mDefaultTextRes;
	private String mCurrentText;
	
	private EditText mEditor;
	
	private boolean usedEdit;
	
	public DefaultFocusChange(EditText editor, int defaultTextResource, int defaultColor, String currentText, int color) {
		mEditor = editor;
		mDefaultTextRes = defaultTextResource;
		mDefaultColor = defaultColor;
		mCurrentText = currentText;
		mColor = color;
		usedEdit = false;
	}
	
	/**
	 * After this call, onFocusChange no longer changes the editor.
	 */
	public void setAlreadyUsed() {
		usedEdit = true;
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!usedEdit) {
			if (!hasFocus) {
				if (mCurrentText == null || mCurrentText.equals("")) {
					mEditor.setText(mDefaultTextRes);
					mEditor.setTextColor(mDefaultColor);
				} else {
					mEditor.setTextColor(mColor);
				}
			} else {
				usedEdit = true;
				mEditor.setText("");
				mEditor.setTextColor(mColor);
			}
		}
	}
	
	

}
