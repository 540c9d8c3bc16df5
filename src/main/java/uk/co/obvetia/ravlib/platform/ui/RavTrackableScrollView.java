/*
 * A ScrollView that reports every scroll-position change to one optional listener, passing the new
 * and old offsets in the same order as onScrollChanged.
 */
package uk.co.obvetia.ravlib.platform.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class RavTrackableScrollView extends ScrollView {
	
	public interface OnScrollListener {
		public abstract void onScrolled(int x, int y, int oldx, int oldy);
	}
	
	private OnScrollListener mListener;

	public RavTrackableScrollView(Context context) {
		super(context);
	}

	public RavTrackableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RavTrackableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Only one listener is held; passing null stops the reports.
	 */
	public void setOnScrollListener(OnScrollListener aListener) {
		mListener = aListener;
	}
	
	@Override
	protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
		
		// The superclass runs first, so the view's own scroll handling is finished before the
		// listener hears of the change.
		super.onScrollChanged(newX, newY, oldX, oldY);
		
		if (mListener != null) {
			mListener.onScrolled(newX, newY, oldX, oldY);
		}
		
	}

}
