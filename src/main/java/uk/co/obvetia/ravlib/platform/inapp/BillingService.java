/*
 * Each request is a BillingRequest subclass that names a store method and adds its own parameters.
 * runRequest sends at once when the store binder is held; otherwise it binds and parks the request
 * in sPending until onServiceConnected drains it. A request whose immediate response carries an id
 * is kept in sSent, so the later RESPONSE_CODE broadcast relayed through onStartCommand reaches
 * the same object. An IN_APP_NOTIFY notice triggers a GET_PURCHASE_INFORMATION request, and a
 * PURCHASE_STATE_CHANGED notice is verified, passed on and confirmed with CONFIRM_NOTIFICATIONS.
 * The binder and both collections are static, so every instance shares them.
 */
package uk.co.obvetia.ravlib.platform.inapp;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The client of the store's billing service: it binds to it, sends it requests, and hands its
 * answers to ResponseHandler. Without a key to verify purchases with (Security.hasKey) billing is
 * unsupported and no request is sent.
 */
public class BillingService extends Service implements ServiceConnection {

    private static final String TAG = "BillingService";
    private static final String STORE_PACKAGE = "com.android.vending";
    private static final String STORE_BIND_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    /**
     * Written as the interface token of every transaction, so the remote side can check which
     * interface is being called.
     */
    private static final String STORE_INTERFACE = "com.android.vending.billing.IMarketBillingService";

    // The store's binder, once bound, and the requests that wait for it or for their answer.
    private static IBinder sStore;
    /**
     * Requests made before the binder arrived, kept in order; onServiceConnected sends them first
     * in, first out.
     */
    private static final LinkedList<BillingRequest> sPending = new LinkedList<BillingRequest>();
    /**
     * Requests awaiting their RESPONSE_CODE broadcast, keyed by the id the store returned; an
     * entry is removed when that broadcast arrives.
     */
    private static final HashMap<Long, BillingRequest> sSent = new HashMap<Long, BillingRequest>();

    private Context mContext;

    public BillingService() {
        super();
    }

    public void setContext(Context context) {
        mContext = context;
    }

    /**
     * Binding and the package name use the context given to setContext when there is one,
     * otherwise the service itself.
     */
    private Context context() {
        return mContext != null ? mContext : this;
    }

    /**
     * A request to the store, sent once the service is bound.
     */
    abstract class BillingRequest {
        protected long mRequestId;

        /**
         * Sends the request now or after binding; false when it can't be sent.
         */
        boolean runRequest() {
            // Without a key, billing counts as unsupported and the caller gets false.
            if (!Security.hasKey()) {
                return false;
            }
            if (sStore != null) {
                return send();
            }
            // Binding is asynchronous, so true here only means the request was queued, not that
            // the store accepted it.
            if (bindToStore()) {
                sPending.add(this);
                return true;
            }
            return false;
        }

        boolean send() {
            try {
                // Every request carries the method, API version 2 and the package name; subclasses
                // add their own keys in addParams.
                Bundle request = new Bundle();
                request.putString("BILLING_REQUEST", method());
                request.putInt("API_VERSION", 2);
                request.putString("PACKAGE_NAME", context().getPackageName());
                addParams(request);
                Bundle response = sendBillingRequest(request);
                if (response == null) {
                    return false;
                }
                // The store's id for this request, or -1 when absent; handleResponse runs before
                // the request is registered in sSent.
                mRequestId = response.getLong("REQUEST_ID", -1);
                handleResponse(response);
                // Only a request with an id can be matched to a later RESPONSE_CODE broadcast.
                if (mRequestId >= 0) {
                    sSent.put(mRequestId, this);
                }
                // The result is whether the immediate response code maps to RESULT_OK; for
                // example, code 1 maps to RESULT_USER_CANCELED and gives false, while a missing
                // code reads as 0, which is RESULT_OK.
                return BillingReceiver.ResponseCode.valueOf(response.getInt("RESPONSE_CODE")) == BillingReceiver.ResponseCode.RESULT_OK;
            } catch (Exception e) {
                LicenseManager.logE(TAG, "store request failed", e);
                // Clearing the binder makes the next runRequest bind again instead of reusing the
                // failed connection.
                sStore = null;
                return false;
            }
        }

        abstract String method();

        /**
         * The hooks do nothing by default, so a subclass overrides only the steps it needs.
         */
        void addParams(Bundle request) {
        }

        void handleResponse(Bundle response) {
        }

        /**
         * Called from onStartCommand when the store's asynchronous response code for this request
         * arrives.
         */
        void responseCodeReceived(BillingReceiver.ResponseCode responseCode) {
        }
    }

    /**
     * Asks whether billing works for an item type and answers the observer straight from the
     * immediate response.
     */
    class CheckBillingSupported extends BillingRequest {
        private final String mItemType;

        CheckBillingSupported(String itemType) {
            mItemType = itemType;
        }

        String method() {
            return "CHECK_BILLING_SUPPORTED";
        }

        void addParams(Bundle request) {
            request.putString("ITEM_TYPE", mItemType);
        }

        /**
         * Support is judged from the immediate response, so this subclass needs no later
         * response-code handling.
         */
        void handleResponse(Bundle response) {
            boolean supported = BillingReceiver.ResponseCode.valueOf(response.getInt("RESPONSE_CODE")) == BillingReceiver.ResponseCode.RESULT_OK;
            ResponseHandler.checkBillingSupportedResponse(supported, mItemType);
        }
    }

    /**
     * The fields are public so the observer can tell which product and payload a response code is
     * about.
     */
    public class RequestPurchase extends BillingRequest {
        public final String mProductId;
        public final String mItemType;
        public final String mDeveloperPayload;

        RequestPurchase(String productId, String itemType, String developerPayload) {
            mProductId = productId;
            mItemType = itemType;
            mDeveloperPayload = developerPayload;
        }

        String method() {
            return "REQUEST_PURCHASE";
        }

        void addParams(Bundle request) {
            request.putString("ITEM_ID", mProductId);
            request.putString("ITEM_TYPE", mItemType);
            if (mDeveloperPayload != null) {
                request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
            }
        }

        void handleResponse(Bundle response) {
            // The store's response carries the buy page as a PendingIntent, which the observer
            // starts.
            PendingIntent buyPage = response.getParcelable("PURCHASE_INTENT");
            if (buyPage != null) {
                ResponseHandler.buyPageIntentResponse(buyPage, new Intent());
            }
        }

        void responseCodeReceived(BillingReceiver.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(context(), this, responseCode);
        }
    }

    /**
     * The nonce added here must come back in the signed data for Security to accept it.
     */
    public class RestoreTransactions extends BillingRequest {
        RestoreTransactions() {
        }

        String method() {
            return "RESTORE_TRANSACTIONS";
        }

        void addParams(Bundle request) {
            request.putLong("NONCE", Security.generateNonce());
        }

        void responseCodeReceived(BillingReceiver.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(context(), this, responseCode);
        }
    }

    /**
     * Used here for two methods: GET_PURCHASE_INFORMATION, which also needs a nonce for later
     * verification, and CONFIRM_NOTIFICATIONS.
     */
    class NotificationRequest extends BillingRequest {
        private final String mMethod;
        private final String[] mNotifyIds;

        NotificationRequest(String method, String[] notifyIds) {
            mMethod = method;
            mNotifyIds = notifyIds;
        }

        String method() {
            return mMethod;
        }

        void addParams(Bundle request) {
            if (mMethod.equals("GET_PURCHASE_INFORMATION")) {
                request.putLong("NONCE", Security.generateNonce());
            }
            request.putStringArray("NOTIFY_IDS", mNotifyIds);
        }
    }

    /**
     * Each public entry point builds a fresh request and returns the answer from runRequest.
     */
    public boolean checkBillingSupported(String itemType) {
        return new CheckBillingSupported(itemType).runRequest();
    }

    public boolean requestPurchase(String productId, String itemType, String developerPayload) {
        return new RequestPurchase(productId, itemType, developerPayload).runRequest();
    }

    public boolean restoreTransactions() {
        return new RestoreTransactions().runRequest();
    }

    /**
     * Unbinding when not bound throws IllegalArgumentException, which is ignored; the shared
     * binder is cleared either way.
     */
    public void unbind() {
        try {
            context().unbindService(this);
        } catch (IllegalArgumentException e) {
            // Not bound.
        }
        sStore = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Nothing binds to this service; it is started with commands instead.
        return null;
    }

    /**
     * The receiver's notifications arrive here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no notification, so it is ignored.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        if (BillingReceiver.ACTION_IN_APP_NOTIFY.equals(action)) {
            ResponseHandler.inAppNotify();
            // The notification id is sent back to the store to fetch the signed purchase details.
            new NotificationRequest("GET_PURCHASE_INFORMATION",
                    new String[] { intent.getStringExtra(BillingReceiver.EXTRA_NOTIFICATION_ID) }).runRequest();
        } else if (BillingReceiver.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(intent.getStringExtra(BillingReceiver.EXTRA_SIGNED_DATA),
                    intent.getStringExtra(BillingReceiver.EXTRA_SIGNATURE));
        } else if (BillingReceiver.ACTION_RESPONSE_CODE.equals(action)) {
            // The entry is looked up and removed in one step, so a duplicate broadcast for the
            // same id finds nothing, and -1 never matches because only ids of zero or more are
            // stored.
            BillingRequest request = sSent.remove(intent.getLongExtra(BillingReceiver.EXTRA_REQUEST_ID, -1));
            if (request != null) {
                // A missing response code is treated as RESULT_ERROR.
                request.responseCodeReceived(BillingReceiver.ResponseCode.valueOf(
                        intent.getIntExtra(BillingReceiver.EXTRA_RESPONSE_CODE, BillingReceiver.ResponseCode.RESULT_ERROR.ordinal())));
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Verified orders are recorded and told to the observer, then confirmed to the store.
     */
    private void purchaseStateChanged(String signedData, String signature) {
        // Null means the signature, nonce or data failed to check, so nothing is recorded or
        // confirmed.
        ArrayList<Security.VerifiedPurchase> purchases = Security.verifyPurchase(signedData, signature);
        if (purchases == null) {
            return;
        }
        ArrayList<String> notifyIds = new ArrayList<String>();
        for (Security.VerifiedPurchase purchase : purchases) {
            // Only orders with a notification id are confirmed, but every verified order is still
            // passed on.
            if (purchase.notificationId != null) {
                notifyIds.add(purchase.notificationId);
            }
            ResponseHandler.purchaseResponse(context(), purchase.purchaseState, purchase.productId, purchase.orderId,
                    purchase.purchaseTime, purchase.developerPayload, purchase.purchaseToken);
        }
        if (!notifyIds.isEmpty()) {
            // One confirmation request covers all the ids gathered.
            new NotificationRequest("CONFIRM_NOTIFICATIONS", notifyIds.toArray(new String[0])).runRequest();
        }
    }

    private boolean bindToStore() {
        try {
            Intent intent = new Intent(STORE_BIND_ACTION).setPackage(STORE_PACKAGE);
            // True means the bind has started; the binder arrives later in onServiceConnected.
            return context().bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            LicenseManager.logE(TAG, "could not bind to the store", e);
            return false;
        }
    }

    /**
     * One call of the store's interface: the request bundle in, the response bundle out.
     */
    private static Bundle sendBillingRequest(Bundle request) throws Exception {
        // Both parcels come from the pool and are recycled in finally, even when transact throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(STORE_INTERFACE);
            // The 1 flags a non-null Bundle, matching the way the reply is read as a flag followed
            // by a Bundle.
            data.writeInt(1);
            request.writeToParcel(data, 0);
            sStore.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // A remote exception is rethrown here, and the catch in send then drops the binder.
            reply.readException();
            // A zero flag means the store returned no Bundle, and send then reports false.
            return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        sStore = service;
        // Queued requests go out in order; if a send fails it clears sStore, which stops the loop
        // and leaves the rest queued.
        while (sStore != null && !sPending.isEmpty()) {
            sPending.removeFirst().send();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // With sStore null, the next request binds again.
        sStore = null;
    }
}
