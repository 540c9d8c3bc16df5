/*
 * Connects the in-app billing service to the app: purchases start through BillingService. Results
 * come back to an InAppPurchaseObserver registered with ResponseHandler, which keeps mOwnedItems
 * current and informs the listener. The mPurchaseInProgress flag ties the two sides together:
 * buyItem sets it, and each purchase state change or rejected request clears it, so only one
 * purchase is pending at a time. Once billing is reported supported, past transactions are
 * restored and a preference records the first successful restore. close releases what the
 * constructor registered, bound and opened.
 */
package uk.co.obvetia.ravlib.platform.inapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import uk.co.obvetia.ravlib.platform.network.RavError;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavTracking;
import uk.co.obvetia.ravlib.platform.ui.RavApplication;
import uk.co.obvetia.ravlib.platform.ui.RavContext;

public class LicenseManager extends BaseLicenseManager{
	/**
	 * Action of the local broadcast sent by notifyPurchaseComplete after each purchase, refund,
	 * expiry or failed request, whether or not a purchase was pending.
	 */
	public static String  	INTENT_INAPP_PURCHASED_ITEM = "com.attidomobile.inapp.itempurchased";
    /**
     * Static, so the restoring note and the restore-failure note each reach a listener at most
     * once per process, even if the manager is closed and built again.
     */
    private static boolean mShownRestoringNote = false;
    private static boolean mShownRestoreFailNote = false;
	
	private PurchaseObserverListener  mListener = null;
	private Handler                   mHandler; 
	private InAppPurchaseObserver     mInAppPurchaseObserver;
	private BillingService            mBillingService = null;

	//contructor
	public LicenseManager(PurchaseObserverListener aListener){
		super();
		mContext = RavApplication.getContext();
		mListener = aListener;
		// Bound to the constructing thread's looper, so state changes the observer posts through
		// it run on that thread.
		mHandler = new Handler();
		mBillingService = new BillingService();
		mBillingService.setContext(mContext);		
		mInAppPurchaseObserver = new InAppPurchaseObserver(mHandler, mContext);
		// Billing responses reach the observer only while it is registered; close unregisters it,
		// so each constructed manager needs a matching close.
		ResponseHandler.register(mInAppPurchaseObserver);
		mPurchaseDatabase = new PurchaseDatabase(mContext);
		initializeOwnedItems();
	}
	
	
	//--------------------------------------------------
	//
	//   Public Methods
	//
	//--------------------------------------------------
	@Override
	public boolean isBillingSupported(){
		boolean isSupported = mBillingService.checkBillingSupported("inapp");
		return isSupported;
	}
	
	@Override
	public boolean isSubscriptionsSupported(){
		boolean isSupported = mBillingService.checkBillingSupported("subs");
		return isSupported;
	}
	
	@Override
	public boolean isItemOwned(String aName){
		return mOwnedItems.contains(aName);
	}
	
	@Override
	public boolean buyItem(String aName, String type){
		boolean retval = false;
		// A second call while the flag is set returns false without contacting the service.
		if (!mPurchaseInProgress) {
			// The flag takes the service's result, so a request that fails to start leaves nothing
			// pending and a later call may try again. A started request stays pending until the
			// observer clears the flag.
			mPurchaseInProgress = mBillingService.requestPurchase(aName, type , null);
			logD("LicenseManager", " started Purchase -> Setting flag");
			retval = mPurchaseInProgress ;
		}else{
			logD("LicenseManager", "BuyItem() -> purchase already in progress");
			retval = false;
		}
		return retval;
	}
	
	@Override
	public void close(){
		// Stops responses first, then closes the database, unbinds and stops the service, and
		// finally drops the shared mInstance reference.
		ResponseHandler.unregister(mInAppPurchaseObserver);	
		mPurchaseDatabase.close();
		mBillingService.unbind();
		
		Intent aIntent = new Intent();
		aIntent.setClass(RavContext.getContext(), BillingService.class);		
		RavContext.getContext().stopService(aIntent );
		mInstance = null;
	}
	
   //--------------------------------------------------
   //
   //   Private Inner Class
   //
   //--------------------------------------------------
	
	private class InAppPurchaseObserver extends PurchaseObserver{
		private static final int PURCHASE_STATE_ID = 1;

		public InAppPurchaseObserver(Handler handler, Context activity) {
			super(activity, handler);
		}
		
		@Override
		public void onBillingSupported(boolean supported, String type) {
			logI("LicenseManager", "supported: " + supported);
			if (supported) {
				restoreDatabase();
			}
		}

		@Override
		public void onPurchaseStateChange(Security.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
			logI("LicenseManager", "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

			if (developerPayload == null) {
				logD("LicenseManager", itemId + " " + purchaseState.toString());
			} else {
				logD("LicenseManager", itemId + " " + purchaseState + "\n\t" + developerPayload);
			}

			// PURCHASED adds the item at most once; REFUNDED and SUBSCRIPTION_EXPIRED remove it
			// and report a non-purchase. Any other state leaves the set and listener untouched.
			if(purchaseState == Security.PurchaseState.PURCHASED) {
					// Save the item as having been purchased.
					if (!mOwnedItems.contains(itemId)) {
						mOwnedItems.add(itemId);
					}
					
					//post the purchased item with the common manager.
					notifyPurchaseComplete(true, true );
					
					if (mListener != null) {
						//inform the purchase listener of the successful purchase
						mListener.purchaseComplete(itemId);
					}
			  }else if (purchaseState == Security.PurchaseState.REFUNDED) {
					mOwnedItems.remove(itemId);
					notifyPurchaseComplete(true, false );
					if (mListener != null) {
						mListener.purchaseRefunded();
					}
			 }else if (purchaseState == Security.PurchaseState.SUBSCRIPTION_EXPIRED) {
					mOwnedItems.remove(itemId);
					notifyPurchaseComplete(true, false );
					if (mListener != null) {
						mListener.purchaseExpired();
					}
			 }
			
			logD("LicenseManager", " Purchase completed - clearing PURCHASE FLAG **");
			// Cleared for every state, and only after notifyPurchaseComplete has run, so that call
			// still sees the purchase as pending and logs its tracking event.
			mPurchaseInProgress = false;
		}
		
	    @Override
	    void inAppNotify()
	    {
	    	//show a message to the user pointing out a purchase is still in progress
	    	if (mPurchaseInProgress) {
	    		if( mListener != null)
	    			mListener.purchaseInProgress();
	    	}
	    }
		
		/**
		 * A restore is requested each time billing is reported supported. The listener hears
		 * restoringPurchaseTransations only while db_initialized is unset, and at most once per
		 * process.
		 */
		private void restoreDatabase(){
			SharedPreferences prefs = mContext.getSharedPreferences("privSettings.dat", 0);
			boolean initialized = prefs.getBoolean("db_initialized", false);
			mBillingService.restoreTransactions();
			logD("LicenseManager", "DEBUG: Starting DB restore");
			if (!initialized) {
				if (!mShownRestoringNote) {
					if ( mListener != null )
						mListener.restoringPurchaseTransations();
					mShownRestoringNote = true;
				}
			}
		}
	   
		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request, BillingReceiver.ResponseCode responseCode) {
			logD("LicenseManager", request.mProductId + ": " + responseCode);
			RavTracking.logEvent("LicenseManager", "onRequestPurchaseResponse", "" + responseCode);
			// RESULT_OK only means the request was accepted; the flag stays set until
			// onPurchaseStateChange arrives.
			if (responseCode == BillingReceiver.ResponseCode.RESULT_OK) {
				// request accepted, nothing to do here
			} else if (responseCode == BillingReceiver.ResponseCode.RESULT_USER_CANCELED) {
				logI("LicenseManager", "user canceled purchase");
				logD("LicenseManager", request.mProductId + " clearing PURCHASE FLAG");
				
				// A cancel clears the flag and any purchase notification but sends no broadcast,
				// unlike the failure branch below.
				mPurchaseInProgress = false;
				
				notifyClear();
				if(mListener != null)
					mListener.purchaseCancelled();
			} else {
				
				logI("LicenseManager", "purchase failed");
				logD("LicenseManager", request.mProductId + " request purchase returned " + responseCode);
				logD("LicenseManager", request.mProductId + " clearing PURCHASE FLAG");
				// Runs while the flag is still set, so the failure is tracked before the flag is
				// cleared.
				notifyPurchaseComplete(false, false );
				mPurchaseInProgress = false;
				if(mListener != null)
					mListener.purchaseFailed(billingResponseCodeToRavError(responseCode));
			}
		}
	    
		 /**
		  * Builds a RavError with first argument 3 and a code: OK and cancel give 0, unavailable
		  * service or billing -1, unavailable item -2, developer or generic error -10, and any
		  * other code keeps 0. For example, RESULT_ITEM_UNAVAILABLE gives RavError(3, -2).
		  */
		 private RavError billingResponseCodeToRavError(BillingReceiver.ResponseCode aCode)
		    {
		        int errInt = 0;
		    	
		        switch(aCode)
		    	{ 
				    case RESULT_OK:                   errInt = 0;     break;
				    case RESULT_USER_CANCELED:        errInt = 0;     break;
				    case RESULT_SERVICE_UNAVAILABLE:  errInt = -1;    break;
				    case RESULT_BILLING_UNAVAILABLE:  errInt = -1;    break;
				    case RESULT_ITEM_UNAVAILABLE:     errInt = -2;    break;
				    case RESULT_DEVELOPER_ERROR:      errInt = -10;   break;
				    case RESULT_ERROR:                errInt = -10;   break;
				    default:                                          break;
		    	}
		    
		    	RavError   ravErr= new RavError(3, errInt);    
				return ravErr;
		    }
		
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, BillingReceiver.ResponseCode responseCode) {
			RavTracking.logEvent("LicenseManager", "onRestoreTransactionsResponse", "" + responseCode);
			// Only success sets db_initialized, so after a failed restore the restoring note can
			// be offered again in a later process; failures reach the listener at most once per
			// process.
			if (responseCode == BillingReceiver.ResponseCode.RESULT_OK) {
				logD("LicenseManager", "completed RestoreTransactions request");
				SharedPreferences prefs = mContext.getSharedPreferences("privSettings.dat", 0);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("db_initialized", true);
				edit.commit();
				if (mListener != null)
					mListener.restorePurchasesComplete();
			} else {
				logD("LicenseManager", "RestoreTransactions error: " + responseCode);
	            if (!mShownRestoreFailNote)
	            {
	            	if (mListener != null)
	            		mListener.restorePurchaseFailed(billingResponseCodeToRavError(responseCode));
	            	mShownRestoreFailNote = true;
	            }
			}
		}
		
		private void notifyPurchaseComplete(boolean aOperationSucceeded, boolean aWasPurchase) {
			Intent aIntent = new Intent(LicenseManager.INTENT_INAPP_PURCHASED_ITEM);
			LocalBroadcastManager.getInstance(mContext).sendBroadcast(aIntent);
			
			// The broadcast above is unconditional; tracking happens only while a purchase is
			// pending, so state changes arriving without one are broadcast but not tracked.
			if ( !mPurchaseInProgress ) {
				logD("LicenseManager", "notifyPurchaseComplete - purchase not in progress. Dont show notify" );
				return;
			}

			RavTracking.logEvent("LicenseManager", "notifyPurchaseComplete", "aOperationSucceeded=" + (aOperationSucceeded ? "true" : "false") + ", aWasPurchase=" + (aWasPurchase ? "true" : "false"));
		}
		
		private void notifyClear() {
            // Cancels the notification with PURCHASE_STATE_ID, if a notification manager is set.
            if (mNotificationManager != null)
            	mNotificationManager.cancel(PURCHASE_STATE_ID);
        }		
	}
}
