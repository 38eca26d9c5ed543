/*
 * An EditText that draws a "current/maximum" character counter near its lower right corner. It
 * also shows a short toast on each edit once the length reaches the limit. The setters override
 * the defaults from init, and onTextChanged and onDraw read them.
 */
package si.brirarel.razglednica.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Toast;

import si.brirarel.razglednica.MMSRazglednica;
import si.brirarel.razglednica.R;

public class BriraRelEditText extends EditText {
	
	private static String TAG = BriraRelEditText.class.getSimpleName(); 
	
	public static int COUNTER_VERTICAL_MOVE = 0;
	public static int COUNTER_HORIZONTAL_MOVE = 1; 
	
	private int maxLength;
	private int textMaxMessage;
	private boolean drawCounter;
	private int counterOrientation = COUNTER_VERTICAL_MOVE;
	
	public BriraRelEditText(Context context) {
		super(context);
		init();
	}
	
	public BriraRelEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	/**
	 * Defaults are a 300-character limit, the counter drawn, and message_full as the toast text.
	 */
	private void init() {
		textMaxMessage = R.string.message_full;
		maxLength = 300;
		drawCounter = true;
	}
	
	public void setMaxTextLength(int max) {
		maxLength = max;
	}
	
	public void setCounter(boolean counter) {
		drawCounter = counter;
	}
	
	// 0 disables the message shown when the text is full
	public void setTextMaxMessage(int msgResId) {
		textMaxMessage = msgResId;
	}
	
	public void setCounterOrientationMove(int orientation) {
		counterOrientation = orientation;
	}
	
	protected void onTextChanged(CharSequence s, int start, int before, int count) {
		super.onTextChanged(s, start, before, count);
		
		// Fires on every change at or over the limit, deletions included: with a limit of 300,
		// each edit leaving 300 characters shows the toast.
		if (maxLength <= getText().toString().length() && textMaxMessage != 0) {
			Toast.makeText(MMSRazglednica.getInstance(), textMaxMessage, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (drawCounter) {
			
			int currentLength = length();
			String text = currentLength + "/" + maxLength;
			int textPixelLength = (int) getPaint().measureText(text);
			
			// Whole lines fitting the height, by integer division: 100 px over 20 px lines gives
			// 5.
			int oneBox = getHeight() / getLineHeight();
			int linePaddings = 0;
			
			// When the lines fill the box, the value turns negative and pushes the counter down: 5
			// lines in a box of 5 at 20 px gives (5-5-1)*20+3 = -17, so the baseline sits at
			// height - 12 + 17.
			if (getLineCount() >= oneBox) {
				linePaddings =  (oneBox - getLineCount() - 1) * getLineHeight() + 3;
			}
			
			getPaint().setColor(Color.BLACK);
			
			canvas.drawText(text, getWidth() - textPixelLength - 6 , getHeight() - 12  - linePaddings, getPaint());
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		return super.onKeyPreIme(keyCode, event);
	}

}
