package uk.co.obvetia.ravlib.platform.inapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import java.lang.reflect.Method;

/**
 * Receives the results of in-app billing requests and forwards purchase
 * state changes to the handler's thread.
 */
public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";
    private final Context mContext;
    private final Handler mHandler;

    /**
     * Parameter types of startIntentSender(IntentSender, Intent, flagsMask, flagsValues,
     * extraFlags), looked up by reflection.
     */
    private static final Class<?>[] START_INTENT_SENDER_SIG = new Class[] {
        IntentSender.class, Intent.class, int.class, int.class, int.class
    };

    private Method mStartIntentSender;
    /**
     * The same array is reused by every call, so buy page starts must not overlap.
     */
    private Object[] mStartIntentSenderArgs = new Object[5];

    /**
     * This is the constructor for PurchaseObserver, which is a helper class for
     * handling the results of in-app billing requests. The handler is used to
     * run code on the UI thread.
     *
     * @param handler used to run code on the UI thread
     */
    public PurchaseObserver(Context activity, Handler handler) {
        mContext = activity;
        mHandler = handler;
        initCompatibilityLayer();
    }

    private void initCompatibilityLayer() {
        try {
            // The lookup is on the runtime class of the context. If the method is missing or
            // access is denied, the field stays null and startBuyPageActivity sends the
            // PendingIntent directly.
            mStartIntentSender = mContext.getClass().getMethod("startIntentSender",
                    START_INTENT_SENDER_SIG);
        } catch (SecurityException e) {
            mStartIntentSender = null;
        } catch (NoSuchMethodException e) {
            mStartIntentSender = null;
        }
    }

    /**
     * Starts the buy page.  If the context provides startIntentSender, it is
     * called through reflection; otherwise the pending intent is sent directly.
     *
     * @param pendingIntent the pending intent of the buy page
     * @param intent the fill-in intent
     */
    void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        if (mStartIntentSender != null) {
            try {
                // Create arguments for startIntentSender
                mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
                mStartIntentSenderArgs[1] = intent;
                // flagsMask, flagsValues and extraFlags are all 0, so the fill-in intent changes
                // no flags.
                mStartIntentSenderArgs[2] = Integer.valueOf(0);
                mStartIntentSenderArgs[3] = Integer.valueOf(0);
                mStartIntentSenderArgs[4] = Integer.valueOf(0);

                // Call startIntentSender
                mStartIntentSender.invoke(mContext, mStartIntentSenderArgs);
            } catch (Exception e) {
            	LicenseManager.logE(TAG, "error starting activity", e );
            }
        } else {
            try {
                pendingIntent.send(mContext, 0, intent);
            } catch (PendingIntent.CanceledException e) {
            	LicenseManager.logE(TAG, "error starting activity", e );
            }
        }
    }

    /**
     * Posts a change in the state of an in-app item to the handler's thread.
     * @param purchaseState the new purchase state of the item
     * @param itemId the product id of the item
     */
    void postPurchaseStateChange(final Security.PurchaseState purchaseState, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        // Runs the callback on the handler's thread rather than the caller's. The final parameters
        // carry the values into the Runnable.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }
    
    /**
     * Posts a call to inAppNotify on the handler's thread. Dispatch is virtual, so a subclass
     * override is what runs there, and an override replaces this posting unless it calls super.
     */
    void inAppNotify()
    {
    	mHandler.post(new Runnable() {
    		@Override
			public void run()
    		{
    			PurchaseObserver.this.inAppNotify();
    		}
    	});
    }

    /**
     * This is called when a response code arrives for a RequestPurchase
     * request that we made.
     * @param request the original RequestPurchase request
     * @param responseCode the response ID used to identify various classes of
     * errors (e.g. RESULT_SERVICE_UNAVAILABLE)
     */
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            BillingReceiver.ResponseCode responseCode);
    
    /**
     * This is called when the billing support check has been answered.
     * @param supported whether billing is supported
     */
    public abstract void onBillingSupported(boolean supported, String type);

    /**
     * This is called when an in-app item changes state.
     * 
     * @param purchaseState the purchase state of the item
     * @param itemId a string identifying a particular product in this
     *            application's product list
     * @param developerPayload the developer-specified string that is to
     *            accompany the product ID one the purchase is made.
     */
    public abstract void onPurchaseStateChange(Security.PurchaseState purchaseState,
            String itemId, int quantity, long purchaseTime, String developerPayload);

    /**
     * This is called when a response code arrives for a RestoreTransactions
     * request that we made.
     * @param request the original RestoreTransactions request
     * @param responseCode the response ID used to identify various classes of
     * errors (e.g. RESULT_SERVICE_UNAVAILABLE)
     */
	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			BillingReceiver.ResponseCode responseCode);
}
