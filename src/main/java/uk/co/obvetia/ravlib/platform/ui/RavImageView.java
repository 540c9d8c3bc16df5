/*
 * An ImageView that loads its picture from a URL. setImageUrl shows a placeholder, cancels this
 * view's earlier downloads and hands a new request to the shared download manager, with the view
 * itself as listener. When the request finishes, the response bytes are decoded into a bitmap and
 * shown. A null decode or a failed request shows the failure image instead, if one was given. An
 * optional progress view is hidden after a finished download, and an optional listener learns
 * whether decoding worked.
 */
package uk.co.obvetia.ravlib.platform.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import uk.co.obvetia.ravlib.common.network.RavDownloadManager;
import uk.co.obvetia.ravlib.common.network.RavHttpRequest;
import uk.co.obvetia.ravlib.common.network.interfaces.RavHttpRequestListener;

public class RavImageView extends ImageView implements RavHttpRequestListener {
	
	private View mLoadingProgressView = null;
	private int mFailureImageResourceId ;
	private RavImageViewListener mListener = null;
	
	public static interface RavImageViewListener {
		public void imageLoaded(boolean success) ;
	}
	
	public RavImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setListener(RavImageViewListener listener) {
		mListener = listener;
	}
	
	public void setImageUrl(String url, final int placeholderImageResourceId, final int failureImageResourceId, final View loadingProgressView) {
		
		setImageResource(placeholderImageResourceId);
		mLoadingProgressView = loadingProgressView;
		// loadingProgressView must not be null here; the overload below sets the placeholder again
		// when its id is non-zero.
		mLoadingProgressView.setVisibility(VISIBLE);
		
		setImageUrl(url, placeholderImageResourceId, failureImageResourceId);
	}
	
	public void setImageUrl(String url, final int placeholderImageResourceId, final int failureImageResourceId) {
		
		if (placeholderImageResourceId != 0 ) {
			setImageResource(placeholderImageResourceId);
		}
		
		// Kept in a field because the failure image is applied later, from a download callback.
		mFailureImageResourceId = failureImageResourceId;
		
		RavDownloadManager mgr = RavDownloadManager.getInstance();
		
		// Cancel any requests that are currently downloading images into this ImageView.
		mgr.cancelAllRequestsForObserver(this);
		
		RavHttpRequest req = new RavHttpRequest(url, this);
		mgr.downloadWithRequest(req);
	}
	

	public void setImageFailToLoad() {
		if (mFailureImageResourceId != 0) {
			setImageResource(mFailureImageResourceId);
		}
	}
	
	@Override
	public void httpRequestFinished(RavHttpRequest aRequest) {
		
		Bitmap bm = BitmapFactory.decodeByteArray(aRequest.getReponseData(), 0 ,aRequest.getReponseData().length);

		if (mLoadingProgressView != null) {
			mLoadingProgressView.setVisibility(INVISIBLE);
		}
		
		if (bm != null) {
			setImageBitmap(bm);
		} else {
			setImageFailToLoad();
		}
		
		// Set after either outcome, so the failure image is also drawn centre-inside.
		setScaleType(ScaleType.CENTER_INSIDE);
		
		if (mListener != null) {
			if (bm != null) {
				mListener.imageLoaded(true);
			} else {
				mListener.imageLoaded(false);
			}
		}
		
	}

	/**
	 * Unlike a finished request, a failure neither hides the progress view nor notifies the
	 * listener.
	 */
	@Override
	public void httpRequestFailed(RavHttpRequest aRequest) {
		
		setImageFailToLoad();
	}

}
