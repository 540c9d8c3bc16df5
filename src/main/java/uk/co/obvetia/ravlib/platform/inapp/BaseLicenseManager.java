/*
 * Abstract base for in-app purchase managers: subclasses supply buying, billing-support checks and
 * close, while this class keeps the shared ownership state and the logging helpers. Owned item ids
 * live in a static set shared by every instance. initializeOwnedItems fills that set from the
 * purchase database, which a subclass must assign first, and then marks the manager initialised;
 * isItemOwned reads the same set. Info, warning and debug logs appear only while the static DEBUG
 * flag is set, but error logs always go to tracking, tagged with the configured app name.
 */
package uk.co.obvetia.ravlib.platform.inapp;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import java.util.HashSet;
import java.util.Set;

import uk.co.obvetia.product.RuntimeConfiguration;
import uk.co.obvetia.ravlib.common.debug.RavLog;
import uk.co.obvetia.ravlib.platform.network.RavError;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavTracking;

public abstract class BaseLicenseManager {

    /**
     * The public interface all components who utilise purchasing should
     * ultimately have to implement.
     */
    public interface PurchaseObserverListener {
        /**
         * Only the completion callback receives the item's SKU; the failure callbacks carry a
         * RavError, and the rest carry nothing.
         */
        public void purchaseComplete(String sku);
        public void purchaseRefunded();
        public void purchaseCancelled();
        public void purchaseExpired();
        public void purchaseFailed(RavError errorCode);
        public void purchaseInProgress();

        /**
         * These three report the progress, completion and failure of restoring earlier purchases.
         */
        public void restoringPurchaseTransations();
        public void restorePurchasesComplete();
        public void restorePurchaseFailed(RavError errorCode);
    }

    //------------------------------------------------------------------------
    //	MEMBERS
    //------------------------------------------------------------------------
    protected final String TAG = "LicenseManager";
    protected final String LICENSE_SETTINGS = "privSettings.dat";
    protected final static String DB_INITIALIZED = "db_initialized";

    // list of all items currently owned by the incoming database.
    protected static Set<String> mOwnedItems = new HashSet<String>();
    /**
     * Static and false by default, so logI, logW and logD stay silent until it is set.
     */
    protected static boolean DEBUG = false;
    protected static BaseLicenseManager mInstance = null;
    /**
     * Read once when the class loads; it may be null, which appName allows for.
     */
    private static InAppPurchaseConfiguration mInAppConfig = RuntimeConfiguration.getInAppPurchaseConfig();
    public Context mContext = null;
    public NotificationManager mNotificationManager;
    /**
     * A subclass must assign this before initializeOwnedItems runs, because that method
     * dereferences it.
     */
    protected PurchaseDatabase mPurchaseDatabase;

    // whether or not we are initialised
    protected boolean mInitialised = false;

    // has some form of purchase been triggered
    protected boolean mPurchaseInProgress = false;



    //------------------------------------------------------------------------
    //	ABSTRACTION (SHOULD BE IMPLEMENTED)
    //------------------------------------------------------------------------
    public abstract boolean buyItem(String aItemSKU, String confirmationId);

    public BaseLicenseManager() {}


    public abstract boolean isBillingSupported();

    public abstract boolean isSubscriptionsSupported();

    public abstract void close();




    //------------------------------------------------------------------------
    //	PUBLIC METHODS
    //------------------------------------------------------------------------
    /**
     * The configured app name, or the class name while there is no in-app configuration.
     */
    private static String appName()
    {
        return mInAppConfig != null ? mInAppConfig.getAppName() : "LicenseManager";
    }

    public static final void logI(String aTag, String aText)
    {
        if (DEBUG)
            RavLog.logI(appName(), aTag + " - " + aText);
    }
    public static final void logW(String aTag, String aText)
    {
        if (DEBUG)
            RavLog.logW(appName(), aTag + " - " + aText);
    }
    public static final void logD(String aTag, String aText)
    {
        if (DEBUG)
            RavLog.logD(appName(), aTag + " - " + aText);
    }
    public static final void logE(String aTag, String aText)
    {
        RavTracking.logE(appName(), aTag + " - " + aText);
    }
    public static final void logE(String aTag, String aText, Exception e)
    {
        // The exception's toString is appended right after the text and "exc:", with no separator
        // before it.
        RavTracking.logE(appName(), aTag + " - " + aText + "exc:" + e);
    }


    public boolean isItemOwned(String aName)
    {
        // Checks the static set, so an item loaded through any instance counts as owned for every
        // instance.
        return mOwnedItems.contains(aName);
    }


    public boolean isInitialised()
    {
        return mInitialised;
    }

    /**
     * @return whether a purchase has been triggered and is still in progress.
     */
    public boolean isPurchaseInProgress()
    {
        return mPurchaseInProgress;
    }

    protected void initializeOwnedItems() {
        logD(TAG, "doInitializeOwnedItems - querying DB");

        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        // On a null cursor the method returns early without setting mInitialised, so isInitialised
        // does not become true from this call.
        if (cursor == null) {
            // nothing to read from the database
            logD(TAG, "doInitializeOwnedItems - no data in DB");
            return;
        }

        // Ids are gathered into a local set first, so the cursor is closed in the finally block
        // before anything is merged into the shared set.
        Set<String> ownedItems = new HashSet<String>();
        try {
            // getColumnIndexOrThrow throws if the query has no "_id" column; the finally block
            // still closes the cursor in that case.
            int productIdCol = cursor.getColumnIndexOrThrow("_id");
            while (cursor.moveToNext()) {
                String productId = cursor.getString(productIdCol);
                ownedItems.add(productId);
                logD(TAG, "doInitializeOwnedItems - DB item: " + productId);
            }
        } finally  {
            cursor.close();
        }  // end try-finally


        // Convert set to an array for enumeration
        Object[] aOwned = ownedItems.toArray();

        for(int i = 0; i < aOwned.length; i++)
        {
            final String aStr = (String) aOwned[i];

            // skip null elements
            if(aStr != null)
            {
                // The merge only adds: ids already in the shared set stay even when the database
                // no longer lists them, and duplicate rows collapse into one entry.
                if(mOwnedItems.contains(aStr) == false)
                    mOwnedItems.add(aStr);
            }
        }

        // Set after any successful read, including one that returned zero rows.
        mInitialised = true;

        logD(TAG, "doInitializeOwnedItems - done");
    }

}
