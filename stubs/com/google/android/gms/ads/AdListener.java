// Stand-in for the Mobile Ads listener.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdLoaded() {}
	public void onAdFailedToLoad(int aErrorCode) {}
}
