package uk.co.obvetia.ravlib.platform.inapp;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import uk.co.obvetia.ravlib.common.debug.RavLog;
import uk.co.obvetia.ravlib.platform.network.RavError;
import uk.co.obvetia.ravlib.platform.ui.RavApplication;

public class RavInAppPurchaseManager implements BaseLicenseManager.PurchaseObserverListener {
	
	/**
	 * Provide callbacks to be notified of progress in completing a purchase request.
	 */
	public interface RavInAppPurchaseManagerListener {
		/**
		 * Called when in app purchase is successfully completed.
		 */
		public void purchaseComplete();
		
		/**
		 * Called when an in app purchase failure occurs.
		 * @param aError The error that occurred
		 */
		public void purchaseFailed(RavError aError);
		
		/**
		 * Called when in app purchase has been cancelled (by user)
		 */
		public void purchaseCancelled();
		
		/**
		 * Called when a purchase request is initiated, and progress will be notified through
		 * call backs to this interface.
		 */
		public void purchaseInProgress();
	}
	
	/** The singleton instance of this class */
	protected static RavInAppPurchaseManager mInstance = null;
	
	/**
	 * Method to retrieve the singleton instance of this class.
	 * @return The singleton instance of the designated initialiser class 
	 */
	public static RavInAppPurchaseManager getInstance() {
		if(mInstance == null)
			mInstance = new RavInAppPurchaseManager();
		return mInstance;
	};
	
	/* Lazy load LicenseManager so that it is not instantiated until we actually
	 * need to perform an operation based on it. Subclasses may provide their own
	 * license manager by overriding createLicenseManager - this will be called when
	 * the mLicenseManager field is accessed through getLicenseManager
	 */
	protected BaseLicenseManager mLicenseManager = null;
	
	/** The listener interface for the current purchase that is in progress, or null if not */
	private RavInAppPurchaseManagerListener mCurrentPurchaseListener = null;
	/** The item ID of the current request, used to check we are getting the response for the one we asked for. */
	private String mCurrentPurchaseItemId = "";
	
	/** Flag to state whether in app purchasing is supported on this instance. */
	protected boolean mBillingSupported = false;
	
	/** Flag stating whether the user has restored all their previous purchases */
	protected boolean mHasRestoredPurchases = false;
	
	/** Allow clients to control whether the license manager is closed when a purchase operation 
	 * has completed */
	protected boolean mCloseLicManOnOpCompletion = true;
	
	/**
	 * Protected constructor to enforce singleton implementation.
	 */
	protected RavInAppPurchaseManager() {
		mBillingSupported = false;
		// Runs the overridable createLicenseManager during construction, so an override runs
		// before a subclass's own field initialisers and constructor body and must not rely on
		// them. Billing support is read only here; a license manager recreated after close does
		// not refresh it.
		BaseLicenseManager lm = getLicenseManager();
		if(lm != null)
			mBillingSupported = lm.isBillingSupported();
	}
	
	private BaseLicenseManager getLicenseManager() {
		if(mLicenseManager == null) {
			mLicenseManager = createLicenseManager(); 
		}
		return mLicenseManager;
	}
	
	/*
	 * Creates the license manager used by this instance. Subtypes may override this
	 * to provide a different license manager.
	 */
	protected BaseLicenseManager createLicenseManager() {
		// Passes this manager as the observer, so the protocol handlers below receive the license
		// manager's callbacks.
		return new LicenseManager(this);
	}
	
	/**
	 * Getter method to indicate whether the purchase services are supported on the device.
	 * @return true, if supported; false, otherwise.
	 */
	public boolean isSupported() {
		return mBillingSupported;
	}
	
	/**
	 * Use close to destroy the underlying service 
	 */
	public void close() {
		if(mLicenseManager != null) {
			mLicenseManager.close();
		}
		// Nulling the field makes the next getLicenseManager call create a fresh instance instead
		// of reusing a closed one.
		mLicenseManager = null;
	}
	
	
	/**
	 * Checks if a well known key (product ID) has been purchased. 
	 * @param aKey The identifier (product ID) to test if a purchase has been made for.
	 * @return True, if we have detected a purchase for the provided key; false otherwise.
	 */
	public boolean hasPurchased(String aKey) {
		boolean lOwned = false;
		// Without billing support the license manager is never touched, and every key reports as
		// not owned.
		if(mBillingSupported) {
			lOwned = ((RavInAppPurchaseManager.this).getLicenseManager().isItemOwned(aKey));
		}
		return lOwned; 
	}

	
	/**
	 * True if the user has performed an operation to restore all purchases, indicating that
	 * they had some previous purchases to restore. If false, indicates that we have not restored
	 * all previous purchases (or they had none!)
	 * 
	 * @return True if the user has completed the restore purchases operation, false otherwise.
	 */
	public boolean hasRestoredPurchases() {
		return mHasRestoredPurchases;
	}
	
	
	/**
	 * Deprecated, use #purchaseOneOffProduct or #purchaseSubscriptionProduct
	 */
	@Deprecated
	public void purchaseProduct(String aProductId, RavInAppPurchaseManagerListener aListener) {
		purchaseProduct(aProductId, "inapp", aListener);
	}
	
	
	public void purchaseOneOffProduct(String aProductId, RavInAppPurchaseManagerListener aListener) {
		purchaseProduct(aProductId, "inapp", aListener);
	}
	
	public void purchaseSubscriptionProduct(String aProductId, RavInAppPurchaseManagerListener aListener) {
		purchaseProduct(aProductId, "subs", aListener);
	}
	
	/**
	 * Method to attempt a purchase of an in-app product. If the product has already been purchased, 
	 * from a platform-specific perspective, then this is be considered a success. If purchasing is 
	 * supported, and there is no current operation in progress, then the key (aProductId) is set as
	 * the current purchase ID. Calling isItemOwned to discover if this products has previously been 
	 * purchased. If it has, then the purchase is regarded as a success, and this is indicated to 
	 * the listener by calling purchaseComplete. If the product has not already been purchased, 
	 * then the platform-specific service is queried with a request to buy the item using the supplied
	 * key/product id. This layer then responds to messages sent from the platform-specific service 
	 * in response to the buy item request to update the progress of the purchase. At any point 
	 * during the purchase, the listener that initiated it may be notified through the
	 * callbacks of e.g. in-progress, cancelled or completed.
	 * 
	 * @param aProductId The product ID to be purchase. A well known constants should be used for this.
	 * @param aItemType The type of the item ("inapp" or "subs")
	 * @param aListener The listener to be notified of progress in completing the purchase. This should
	 * not be null.
	 * @pre The in-app purchase service is supported (isSupported returns true)
	 * @pre No other purchase process is in progress
	 */
	public void purchaseProduct(String aProductId, String aItemType, RavInAppPurchaseManagerListener aListener) {
		if(mBillingSupported) {
			//currentPurchaseListener must be cleared (nulled) to call into RavInAppPurchaseManager to buy an item.
			if(mCurrentPurchaseListener == null) {
				
				mCurrentPurchaseListener = aListener;
				mCurrentPurchaseItemId = aProductId;
				// An already owned item completes synchronously, before this method returns, with
				// no purchaseInProgress and no operationCompleted call, so the license manager
				// stays open on this path.
				if((RavInAppPurchaseManager.this).getLicenseManager().isItemOwned(aProductId)) {
					//Item is already owned, tell the listener this as a success
					notifyPurchaseComplete();
				} else {
					boolean lRequestSent = false;
					boolean lExceptionCaught = false;
					
					try {
						//Kick off a purchase request for the supplied product id.
						lRequestSent = (RavInAppPurchaseManager.this).getLicenseManager().buyItem(aProductId, aItemType);
					} catch(NullPointerException e) {
						lExceptionCaught = true;
						e.printStackTrace();
					}
					
					// A sent request keeps the listener registered. Only a later purchaseComplete
					// for the same ID, or a purchaseCancelled or purchaseFailed callback from the
					// license manager, releases it.
					if(lRequestSent) {
						aListener.purchaseInProgress();
					} else {
						// A NullPointerException from buyItem is reported as -4 and a request that
						// was not sent as -3. Both clear the pending listener.
						if(lExceptionCaught) {
							notifyPurchaseFailed(-4);
						} else {
							//Could not kick off a request
							notifyPurchaseFailed(-3);
						}
					}
				}
			} else {
				//There is already a purchase in process
				notifyPurchaseFailed(-3);
			}
		} else {
			// The caller's listener hears that billing is not supported.
			mCurrentPurchaseListener = aListener;
			notifyPurchaseFailed(-5);
		}
	}
	
	
	
	/**
	 * Controls whether the license manager is closed when a purchase operation completes.
	 * 
	 * If true and the client performs a second operation, which completes first, then the license manager
	 * will be closed while the other operation is still in progress.
	 */
	public void closeServiceOnOperationComplete(boolean aClose) {
		// Passing false leaves the license manager open until close is called explicitly.
		mCloseLicManOnOpCompletion = aClose;
	}
	
	/**
	 * Protected method to centrally handle tidying up the License Manager (close when ready)
	 */
	protected void operationCompleted() {
		// When set, every completion, failure, cancellation, restore, refund and expiry closes the
		// license manager. The next getLicenseManager call then builds a new one through
		// createLicenseManager.
		if(mCloseLicManOnOpCompletion) {
			close();
		}
	}

	/**
	 * Notifies the current purchase listener, if any, of a failure with the given error code,
	 * and clears the listener state so that a new purchase operation can be initiated.
	 */
	private void notifyPurchaseFailed(int aErrCode) {
		if(mCurrentPurchaseListener != null) {
			RavInAppPurchaseManagerListener list = mCurrentPurchaseListener;
			// State is cleared before the callback so the listener may start another purchase from
			// inside purchaseFailed; otherwise the null check on mCurrentPurchaseListener would
			// reject it.
			clearListenerState();
			list.purchaseFailed(newRavError(aErrCode));
		}
	}
	
	/**
	 * Convenience method to remove the listener and purchase ID state, allowing a new
	 * purchase operation to be initiated.
	 */
	private void clearListenerState() {
		mCurrentPurchaseListener = null;
		mCurrentPurchaseItemId = "";	
	}
	
	/**
	 * Helpful creator method to wrap an inline error number into a RavError instance
	 * @param aErrCode
	 * @return
	 */
	private static RavError newRavError(int aErrCode) {
		return new RavError(3, aErrCode);
	}
	
	/*
	 * Price cache per product -> Actual Price and Local Price string
	 */
	public double cachedPriceForProduct(String aProductId) {
		return 1.00d;
	}
	
	public String cachedLocalisedPriceForProduct(String aProductId) {
		return "\u00a31.00";
	}
	
	public void priceForProduct(String aProductId, InAppPurchasePriceListener l) {
	}
	
	// Protocol for receiving notification of price
	interface 	InAppPurchasePriceListener {
		void inAppPurchasePrice(String aProductId, double aPrice);
		void inApPPurchasePriceFailed(String aProductId, RavError aError);
	}
	

	/**
	 * Notifies the current purchase listener, and also cleans up any state.
	 */
	private void notifyPurchaseComplete() {
		RavInAppPurchaseManagerListener l = mCurrentPurchaseListener;
		// Cleared before calling back for the same reason as in notifyPurchaseFailed: the listener
		// may begin a new purchase from purchaseComplete.
		clearListenerState();
		l.purchaseComplete();
	};
	
	
	
	/* ++ Begin BaseLicenseManager protocol handlers */
	
	
	
	/**
	 * This is called when an in-app purchase was successfully completed.
	 * @param aItemId The ID of the item that was purchased.
	 */
	public void purchaseComplete(String aItemId) {
		trace("PURCHASE COMPLETE - item '" + aItemId + "'");
		// We notify listener of completion if the item is the one we are waiting for
		if ((mCurrentPurchaseListener != null)
				&& (aItemId.compareTo(mCurrentPurchaseItemId) == 0)) {
			notifyPurchaseComplete();
		}
		
		// Broadcast message that the purchase state has changed
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RavApplication.getContext());
		Intent i = new Intent(INTENT_PURCHASE_STATE_CHANGED);
		lbm.sendBroadcast(i);
		
		operationCompleted();

	}
	
	/** Intent action broadcast when the purchase state has changed */
	public static String INTENT_PURCHASE_STATE_CHANGED = "RavInAppPurchaseStateChanged";
	
	/** Intent action broadcast when purchases have been restored */
	public static String INTENT_PURCHASE_STATE_RESTORED = "RavInAppPurchaseStateRestored";
	
	/**
	 * Called when a purchase request is sent, and the billing service is processing the payment
	 * transaction. This is for update only - it can also be inferred that the request was
	 * successful i.e. it means that the previous request be sent was successful, rather than 
	 * there being an error or something.
	 */
	public void purchaseInProgress() {
		trace("PURCHASE IN PROGRESS");
		// Progress is forwarded only while a purchase started through purchaseProduct is pending.
		if (mCurrentPurchaseListener != null) {
			mCurrentPurchaseListener.purchaseInProgress();
		}
	}
	/**
	 * Called when a restore purchase request is sent, and the billing service is processing the payment
	 * transaction.
	 */
	public void restoringPurchaseTransations() {
		trace("RESTORE IN PROGRESS");
	}
	

	/**
	 * Called when an in-app purchase attempt to restore completed transactions failed. The error
	 * that occurred, and the reason for the request failure are detailed in supplied RavError instance.
	 * @param aError The error that occurred during a request to restore completed transactions.
	 */
	public void restorePurchaseFailed(RavError aError) {
		trace("RESTORE FAILED");
		operationCompleted();
	}
	
	
	/**
	 * Called when in app purchase has successfully restored old purchases.
	 */
	public void restorePurchasesComplete() {
		trace("RESTORE COMPLETE");
		// Set only on success and never reset, so it stays true for the life of this instance.
		mHasRestoredPurchases = true; //Record fact user has performed restore purchase operation.
		
		// Broadcast message that the restore purchase state has changed
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RavApplication.getContext());
		Intent i = new Intent(INTENT_PURCHASE_STATE_RESTORED);
		lbm.sendBroadcast(i);
		
		operationCompleted();
	}
	
	/**
	 * Called when a purchase of an item is successfully refunded.
	 */
	public void purchaseRefunded() {
		trace("REFUND COMPLETE");
		// Refunds and expiries leave any pending purchase listener untouched and only trigger the
		// close-on-completion rule.
		operationCompleted();
	}
	
	
	/**
	 * Called when a pending in-app purchase completion has been cancelled.
	 */
	public void purchaseCancelled() {
		trace("PURCHASE CANCELLED");
		//Notify the listener of cancellation.
		if(mCurrentPurchaseListener != null) {
			RavInAppPurchaseManagerListener l = mCurrentPurchaseListener;
			clearListenerState();
			l.purchaseCancelled();
		}
		operationCompleted();
	}
	
	/**
	 * Called when an in-app purchase completion fails. The error that occurred, and the reason for the
	 * request failure are detailed in supplied RavError instance.
	 */
	public void purchaseFailed(RavError aError) {
		trace("PURCHASE FAILED");
		//Notify the listener of failure.
		if (mCurrentPurchaseListener != null) {
			RavInAppPurchaseManagerListener l = mCurrentPurchaseListener;
			// With no pending listener, only the close-on-completion rule applies.
			clearListenerState();
			l.purchaseFailed(aError);
		}
		operationCompleted();
	}
	
	/**
	 * Called when a purchase has expired.
	 */
	public void purchaseExpired() {
		trace("PURCHASE EXPIRED");
		operationCompleted();
	}
	
	/* -- End BaseLicenseManager protocol handlers */
	
	
	
	/**
	 * Log tag for purchase trace messages
	 */
	private static final String TAG = "PurchaseActivity";

	private static void trace(String aMessage){
		RavLog.logD(TAG, TAG + " - " +aMessage);

	}


}
