/*
 * A LinearLayout that guesses from its offered height whether the soft keyboard is up. When it is,
 * it hides the contact grid and the reset container before measuring.
 */
package si.brirarel.razglednica.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import si.brirarel.razglednica.R;

public class SoftLinearLayout extends LinearLayout {
	 public SoftLinearLayout(Context context) {
	 super(context);
	 }

	 public SoftLinearLayout(Context context, AttributeSet attrs) {
	 super(context, attrs); 
	 }

	 protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
	     final GridView gView = (GridView) findViewById(R.id.addaddress_contact_grid);
	     // Searched from the root view, so it is found outside this layout's children too.
	     final View clearBtn = getRootView().findViewById(R.id.resetContainer);
	     

	     if (gView != null) {
            final int proposedheight = MeasureSpec.getSize(heightMeasureSpec); 
            
            // the keyboard is taken as shown when less than 80% of the screen height is offered
            final int keyboardThreshold = (int) ( getResources().getDisplayMetrics().heightPixels * 0.8);

            // On a 1000 px screen the threshold is 800, so an offered 600 px means keyboard shown
            // and 900 px means hidden.
            if (keyboardThreshold > proposedheight) {
                //Keyboard is shown
            	gView.setVisibility(View.GONE);
            	
            	if (clearBtn != null) {
            		// INVISIBLE keeps the container's space, while the grid's GONE frees it.
            		clearBtn.setVisibility(View.INVISIBLE);
            	}
            } else {
	            gView.setVisibility(View.VISIBLE);
	            
	            if (clearBtn != null) {
	            	clearBtn.setVisibility(View.VISIBLE);
            	}
            }
	     }
	     
	     // Called after the visibility changes, so this pass measures with them.
	     super.onMeasure (widthMeasureSpec, heightMeasureSpec);
	 }
}
