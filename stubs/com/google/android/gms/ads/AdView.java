// Stand-in for the Mobile Ads banner view: no ad service is reached, so every load tells the
// listener that no ad was had.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View
{
	private AdListener mListener;

	public AdView(Context aContext) { super(aContext); }

	public void setAdUnitId(String aId) {}
	public void setAdSize(AdSize aSize) {}
	public void setAdListener(AdListener aListener) { mListener = aListener; }

	public void loadAd(AdRequest aRequest)
	{
		if (mListener != null) mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
	}

	public void pause() {}
	public void resume() {}
	public void destroy() {}
}
