package uk.co.obvetia.ravlib.platform.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import uk.co.obvetia.product.RuntimeConfiguration;
import uk.co.obvetia.ravlib.platform.ui.RavImageView;

/**
 * Place-holder for whatever adverts are being displayed.
 *
 * Shows a default image advert (which opens a given intent when clicked)
 * until an AdMob banner has loaded, then swaps the banner in. If the banner
 * fails to load, the default image advert is shown again.
 */

public class AdvertHolderView extends FrameLayout implements View.OnClickListener
{

	private final static int ADMOB_AD	= 0; // an AdMob banner is shown
	private final static int OWN_AD 	= 1; // the default image advert is shown
	private final static int NO_AD 		= 2; // nothing is shown

	private int mCurrentAd 	= NO_AD;

	private int mImageRes;

	protected AdView mAdView;
	private Context mContext;
	private Intent mClickIntent;

	public AdvertHolderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// keep the context around for the startActivity() call later
		mContext = context;
	}

	/**
	 * Shows the default image advert in place of whatever is shown. It does nothing if the image
	 * advert is already up, so repeated load failures don't rebuild it.
	 */
	public void configureGivenAd()
	{
		// we don't want to update if the image advert is already shown,
		// otherwise replace the current content with the image advert
		if(mCurrentAd != OWN_AD)
		{
			// create the image and add it to the viewset
			RavImageView imageView = new RavImageView(mContext, null);

			imageView.setImageResource(mImageRes);
			imageView.setAdjustViewBounds(true);
			imageView.setOnClickListener(this);

			FrameLayout.LayoutParams params = 
				new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, 
					FrameLayout.LayoutParams.WRAP_CONTENT);

			// Clearing first keeps at most one advert in the holder at a time.
			removeAllViews();
			addView(imageView, params);

			mCurrentAd = OWN_AD;
		}
	}

	public void onPause() { if(mAdView != null) mAdView.pause(); }
	public void onResume() { if(mAdView != null) mAdView.resume(); }
	/**
	 * Only acts if a banner exists. The banner is destroyed and dropped, so the next onStart
	 * builds a new one.
	 */
	public void onStop() { 
		if(mAdView != null) { 
			mCurrentAd 	= NO_AD;
			removeAllViews();
			mAdView.destroy();
			mAdView = null;
		}
	}

	public void onStart(	Activity activity, 
							boolean showAds,
							int defaultAdvertImageResource,
							String defaultUrlLink) {
		// The URL is wrapped in an ACTION_VIEW intent, so a click opens it in whichever app
		// handles that link.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(defaultUrlLink));
		onStart(activity, showAds, defaultAdvertImageResource, browserIntent);
	}

	public void onStart(	Activity activity, 
							boolean showAds,
							int defaultAdvertImageResource, 
							Intent defaultClickIntent) {
		
		if(showAds) {
			mImageRes = defaultAdvertImageResource;
			setVisibility(View.VISIBLE);
			mClickIntent = defaultClickIntent;

			// The image advert goes up first so something is visible while the banner loads.
			configureGivenAd();

			// An existing banner is reused; only the listener and a fresh request are applied
			// again.
			if (mAdView == null) {
				mAdView = new AdView(activity);
				mAdView.setAdUnitId(RuntimeConfiguration.getAdMobKey());
				mAdView.setAdSize(AdSize.SMART_BANNER);
			}

			// Set the AdListener.
			mAdView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					// The guard stops later banner refreshes from tearing down and re-adding the
					// view each time.
					if(mCurrentAd != ADMOB_AD) {
						removeAllViews();

						// create params
						FrameLayout.LayoutParams params =
								new FrameLayout.LayoutParams(
										FrameLayout.LayoutParams.MATCH_PARENT,
										FrameLayout.LayoutParams.WRAP_CONTENT
								);
						AdvertHolderView.this.addView(mAdView, params);
						mCurrentAd = ADMOB_AD;
					}
				}

				@Override
				public void onAdFailedToLoad(int errorcode) {
					// On failure the image advert comes back; if it is already shown, nothing
					// changes.
					configureGivenAd();
				}

			});

			// Create an ad request.
			AdRequest.Builder adBuilder = new AdRequest.Builder();

			AdRequest adRequest = adBuilder.build();

			// Start loading the ad in the background.
			mAdView.loadAd(adRequest);
		}
		else {

			// Hiding the holder also tears down any banner through onStop.
			setVisibility(View.GONE);
			this.onStop();
		}
	}

	@Override
	public void onClick(View v) {

		if (mContext != null && mClickIntent != null) {
			/* start the new activity */
			try {
				// Any failure here, such as no app handling the intent, is printed and swallowed
				// so a click never crashes.
				mContext.startActivity(mClickIntent);
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}
}
