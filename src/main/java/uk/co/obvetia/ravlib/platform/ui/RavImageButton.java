/*
 * An ImageButton that swaps its drawable by state. The two-argument constructor reads resource ids
 * for the "highlighted", "pressed" and "src" attributes. Only when a highlighted or pressed id is
 * found does it attach focus and touch listeners. Those listeners call the two update methods,
 * which each fall back to the normal image when their own id is zero or the state is off.
 */
package uk.co.obvetia.ravlib.platform.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

public class RavImageButton extends ImageButton {

	protected int mResourceIdHighlighted ;
	protected int mResourceIdPressed ;
	protected int mResourceIdNormal ;
	
	public RavImageButton(Context context) {
		super(context);
	}

	public RavImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (isInEditMode()) {
			return;
		}
		
		// Attributes are matched by bare name in any namespace. One that is absent or not a
		// resource reference leaves its id at 0.
		int size = attrs.getAttributeCount();
		for (int i = 0; i< size; i++) {
			String s = attrs.getAttributeName(i);
			if (s.equals("highlighted")) {
				mResourceIdHighlighted =  attrs.getAttributeResourceValue(i, 0);
			} else if (s.equals("pressed")) {
				mResourceIdPressed =  attrs.getAttributeResourceValue(i, 0);
			} else if (s.equals("src")) {
				mResourceIdNormal =  attrs.getAttributeResourceValue(i, 0);
			}
		}
		
		// With neither id set, no listeners are installed and the button keeps plain ImageButton
		// behaviour.
		if (mResourceIdHighlighted != 0 || mResourceIdPressed !=0) {
			setupListeners();
		}
	}

	private void setupListeners() {
		
		// Highlighted state.
		setOnFocusChangeListener(new OnFocusChangeListener() {
			
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				updateImageStateForFocus();
			}
		});
		
		// Press state
		setOnTouchListener (new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// MOVE events are ignored, and both UP and CANCEL restore the normal image.
				if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					boolean pressed = event.getAction() == MotionEvent.ACTION_DOWN;
					 updateImageStateForPressed(pressed);
				}
				
				// Returning false leaves the event unconsumed, so the button's own touch and click
				// handling still runs.
				return false;
			}
		});
		
		
	}
	
	private void updateImageStateForPressed(boolean pressed) {
		int resourceId = mResourceIdNormal;
		
		if (mResourceIdPressed != 0) {
			if (pressed) {
				resourceId = mResourceIdPressed;
			}
		}
		
		setImageResource(resourceId);
	}
	
	private void updateImageStateForFocus() {
		int resourceId = mResourceIdNormal;
		
		if (mResourceIdHighlighted != 0) {
			if (isFocused()) {
				resourceId = mResourceIdHighlighted;
			}
		}
		
		setImageResource(resourceId);
	}
}
