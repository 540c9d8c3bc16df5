/*
 * Every answer goes to a single static observer slot guarded by the class lock, and is dropped
 * when no observer is registered. Purchase results take a longer path: a new thread writes the
 * order to the database, reads back the owned quantity, and only then calls the observer, so the
 * observer hears about it on that thread.
 */
package uk.co.obvetia.ravlib.platform.inapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the store's answers to the registered PurchaseObserver. Purchase state changes are first
 * recorded in the PurchaseDatabase, off the calling thread.
 */
public class ResponseHandler {

    /**
     * Holds at most one observer; registering replaces any earlier one.
     */
    private static PurchaseObserver sPurchaseObserver;

    public static synchronized void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    /**
     * Only the current observer can clear the slot, so an unregister call from an old observer
     * leaves a newer registration in place.
     */
    public static synchronized void unregister(PurchaseObserver observer) {
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    /**
     * The slot is read under the lock, and the callbacks then run outside it.
     */
    private static synchronized PurchaseObserver observer() {
        return sPurchaseObserver;
    }

    public static void checkBillingSupportedResponse(boolean supported, String type) {
        PurchaseObserver observer = observer();
        if (observer != null) {
            observer.onBillingSupported(supported, type);
        }
    }

    /**
     * The store's buy page, started from the observer's context.
     */
    public static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        PurchaseObserver observer = observer();
        // With no observer there is nothing to start the buy page from, so it is logged and
        // dropped.
        if (observer == null) {
            LicenseManager.logD("ResponseHandler", "no observer for the buy page");
            return;
        }
        observer.startBuyPageActivity(pendingIntent, intent);
    }

    /**
     * The store has told of a purchase in progress.
     */
    public static void inAppNotify() {
        PurchaseObserver observer = observer();
        if (observer != null) {
            observer.inAppNotify();
        }
    }

    /**
     * Records the order, then tells the observer with the product's owned quantity.
     */
    public static void purchaseResponse(final Context context, final Security.PurchaseState purchaseState,
            final String productId, final String orderId, final long purchaseTime,
            final String developerPayload, final String purchaseToken) {
        // Each purchase gets its own thread, so two orders arriving together may be written in
        // either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PurchaseDatabase db = new PurchaseDatabase(context);
                // The value updatePurchase returns is what the observer receives as the quantity.
                int quantity = db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload, purchaseToken);
                // The database is closed before the observer is called.
                db.close();
                PurchaseObserver observer = observer();
                if (observer != null) {
                    observer.postPurchaseStateChange(purchaseState, productId, quantity, purchaseTime, developerPayload);
                }
            }
        }).start();
    }

    /**
     * The overload chosen by the request's type decides which observer callback runs.
     */
    public static void responseCodeReceived(Context context, BillingService.RequestPurchase request,
            BillingReceiver.ResponseCode responseCode) {
        PurchaseObserver observer = observer();
        if (observer != null) {
            observer.onRequestPurchaseResponse(request, responseCode);
        }
    }

    public static void responseCodeReceived(Context context, BillingService.RestoreTransactions request,
            BillingReceiver.ResponseCode responseCode) {
        PurchaseObserver observer = observer();
        if (observer != null) {
            observer.onRestoreTransactionsResponse(request, responseCode);
        }
    }
}
