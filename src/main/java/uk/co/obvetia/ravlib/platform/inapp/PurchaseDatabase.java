/*
 * Keeps a local SQLite record of billing transactions in two tables: history holds one row per
 * order id, and purchased holds a count per product id derived from history. updatePurchase is the
 * write path: it upserts the order, recounts that product's PURCHASED and REFUNDED orders and
 * stores the count, deleting the row at zero. Reads go through queryAllPurchasedItems. Outside the
 * constructor, SQLite errors are logged and swallowed, so callers get 0 or null instead of an
 * exception.
 */
package uk.co.obvetia.ravlib.platform.inapp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavTracking;

public class PurchaseDatabase {
	
    private static final String TAG                    = "PurchaseDatabase";
    private static final String PURCHASE_HISTORY_TABLE_NAME = "history";
    private static final String PURCHASED_ITEMS_TABLE_NAME = "purchased";
    /**
     * Version 2 has the purchaseToken column in history; both onUpgrade and the retry in
     * updatePurchase depend on this number.
     */
    private static final int    DATABASE_VERSION       = 2;
    private static final String DATABASE_NAME          = "purchase.db";
    static final         String HISTORY_DEVELOPER_PAYLOAD_COL = "developerPayload";
    /**
     * Both tables key on _id: history on the order id, purchased on the product id.
     */
    static final         String HISTORY_ORDER_ID_COL   = "_id";
    static final         String HISTORY_PRODUCT_ID_COL = "productId";
    static final         String HISTORY_PURCHASE_TIME_COL = "purchaseTime";
    static final         String HISTORY_PURCHASE_TOKEN = "purchaseToken";
    static final         String HISTORY_STATE_COL       = "state";
    /**
     * Order matters: updatePurchase reads the state by index 2, which is HISTORY_STATE_COL here.
     */
    private static final String[] HISTORY_COLUMNS =  { HISTORY_ORDER_ID_COL, HISTORY_PRODUCT_ID_COL, HISTORY_STATE_COL, HISTORY_PURCHASE_TIME_COL, HISTORY_DEVELOPER_PAYLOAD_COL, HISTORY_PURCHASE_TOKEN };
    public static final String  PURCHASED_PRODUCT_ID_COL = "_id";
    static final String  PURCHASED_QUANTITY_COL   = "quantity";
    private static final String[]       PURCHASED_COLUMNS = { PURCHASED_PRODUCT_ID_COL, PURCHASED_QUANTITY_COL };

    private DatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDb;

    public PurchaseDatabase(Context context) {
        mDatabaseHelper = new DatabaseHelper(context);
        // The database is opened writable at construction; a failure here is not caught and
        // reaches the caller.
        mDb = mDatabaseHelper.getWritableDatabase();
    }

    public void close() {
    	try
    	{
    		// Closing the helper also closes mDb; errors are logged, not thrown.
    		this.mDatabaseHelper.close();
    	}catch(SQLiteException ex)
    	{
    		ex.printStackTrace();
    		RavTracking.logE(TAG, ex.toString());
    		RavTracking.logError("SQLite", ex.toString(), TAG);
    	}
    }

    /**
     * Inserts a transaction record into the database.  If a record already exists with the
     * same order id, then the old record is overwritten.
     */
    private void insertOrder(String orderId, String productId, Security.PurchaseState purchaseState, long purchaseTime, String developerPayload, String purchaseToken) {
    	try
    	{
    		LicenseManager.logD(TAG, "orderId[" + orderId + "] productId[" + productId + "] purchaseState[" + purchaseState+ "] purchaseTime[" + purchaseTime+ "] purchaseToken[" + purchaseToken + "]");
	        ContentValues values = new ContentValues();
	        values.put(HISTORY_ORDER_ID_COL, orderId);
	        values.put(HISTORY_PRODUCT_ID_COL, productId);
	        values.put(HISTORY_STATE_COL, purchaseState.ordinal());
	        values.put(HISTORY_PURCHASE_TIME_COL, purchaseTime);
	        values.put(HISTORY_DEVELOPER_PAYLOAD_COL,developerPayload);
	        values.put(HISTORY_PURCHASE_TOKEN,purchaseToken);

	        // replace overwrites a row with the same order id, so a repeated notification updates
	        // that order instead of adding one. A failure, such as a missing purchaseToken column,
	        // is only logged.
	        mDb.replace(PURCHASE_HISTORY_TABLE_NAME, null, values);
    	}catch(SQLiteException ex)
    	{
    		ex.printStackTrace();
    		RavTracking.logE(TAG, ex.toString());
    		RavTracking.logError("SQLite", ex.toString(), TAG);
    	}
    }

    /**
     * Sets the quantity of a product in the purchased products table.
     * If the quantity is 0, the product is removed from the table.
     */
    private void updatePurchasedItem(String productId, int quantity) {
    	try
    	{
        // A zero count removes the product's row, so queryAllPurchasedItems lists only products
        // with a positive count.
        if (quantity == 0) {
            mDb.delete(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_PRODUCT_ID_COL + "=?", new String[] {productId});
        } else {
            ContentValues values = new ContentValues();
            values.put(PURCHASED_PRODUCT_ID_COL, productId);
            values.put(PURCHASED_QUANTITY_COL, quantity);
            mDb.replace(PURCHASED_ITEMS_TABLE_NAME, null, values);
        }
    	}catch(SQLiteException ex)
    	{
    		ex.printStackTrace();
    		RavTracking.logE(TAG, ex.toString());
    		RavTracking.logError("SQLite", ex.toString(), TAG);
    	}
    }

    /**
     * Updates the database with the given purchase information.
     * @return The number of purchased or refunded orders for the product.
     */
    public synchronized int updatePurchase(String orderId, String productId, Security.PurchaseState purchaseState, long purchaseTime, String developerPayload, String purchaseToken) {
        // The lock covers the private overload, including its single retry.
        return updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload, purchaseToken, true);
    }
    
    private int updatePurchase(String orderId, String productId, Security.PurchaseState purchaseState, long purchaseTime, String developerPayload, String purchaseToken, boolean first) {
    	int count = 0;
    	try
    	{
	        // Update the database with the order information.
	        insertOrder(orderId, productId, purchaseState, purchaseTime, developerPayload, purchaseToken);
	
	        // Recount the purchased or refunded orders of this product.
	        Cursor c = null;
	        try{
	        	c = mDb.query(PURCHASE_HISTORY_TABLE_NAME, HISTORY_COLUMNS, HISTORY_PRODUCT_ID_COL + "=?",
	                new String[] { productId }, null, null, null, null);
	        }catch (SQLiteException e)
            {   
            	// A database without the purchase token column gets upgraded and the update retried once
            	if (e.toString().toLowerCase().contains(HISTORY_PURCHASE_TOKEN.toLowerCase()) )
            	{
            		// A query error naming purchaseToken means the history table lacks that
            		// column. The column is added directly, and the whole update, including the
            		// insertOrder whose failure was only logged, runs once more with first false.
            		// A second such error gives up with 0. Other errors are rethrown to the outer
            		// catch, which also yields 0.
            		this.mDatabaseHelper.onUpgrade(mDb, 1, 2);
            		if ( first )
            			return updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload, purchaseToken, false);
            		else{
    					RavTracking.logE(TAG,"Update of database repeatedly failed");
    					RavTracking.logError("SQLite", "Update of database repeatedly failed", TAG);
    					return 0;
            		}
            	} else
            		throw e;
            }
	        
	        if (c == null) {
	            return count;
	        }
	        
	        try{
	            while (c.moveToNext()) {
	                // Column 2 of HISTORY_COLUMNS is the state, which insertOrder stored as the
	                // enum's ordinal.
	                final int stateCol = c.getInt(2);
	                final Security.PurchaseState state = Security.PurchaseState.valueOf(stateCol);
	                // Example: orders A PURCHASED, B REFUNDED and C in another state for the same
	                // product give a count of 2.
	                if (state == Security.PurchaseState.PURCHASED || state == Security.PurchaseState.REFUNDED) {
	                    count++;
	                }
	            }
	            // The count is written back even when zero, so after each successful update the
	            // purchased row follows history.
	            updatePurchasedItem(productId, count);
	        }
	        finally { 
				// Always release the cursor
				if (c != null)
					c.close();
			}
    	}catch(SQLiteException ex)
    	{
    		ex.printStackTrace();
    		RavTracking.logE(TAG, ex.toString());
    		RavTracking.logError("SQLite", ex.toString(), TAG);
    		count = 0;
    	}
        return count;
    }

    /**
     * Returns a cursor to all of the purchases in the database.
     */
    public Cursor queryAllPurchasedItems() {
    	// Returns null if the query fails; otherwise the caller owns the cursor and must close it.
    	Cursor c = null;
    	try
    	{
    		c = mDb.query(PURCHASED_ITEMS_TABLE_NAME, PURCHASED_COLUMNS, null, null, null, null, null);
    	}catch(SQLiteException ex)
    	{
    		ex.printStackTrace();
    		RavTracking.logE(TAG, ex.toString());
    		RavTracking.logError("SQLite", ex.toString(), TAG);
    	}
        return c;
    }

    private class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context) {
            // Opening with DATABASE_VERSION makes SQLiteOpenHelper call onCreate for a new file
            // and onUpgrade for an older version.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createPurchaseTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Ignores any target but version 2; coming from version 1 it only adds the token
            // column, which onCreate already includes.
            if (newVersion != DATABASE_VERSION) {
            	return;
            }
            
            LicenseManager.logW(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
            
            if (oldVersion < 2) {
            	db.execSQL("ALTER TABLE " + PURCHASE_HISTORY_TABLE_NAME + " ADD " + HISTORY_PURCHASE_TOKEN + " TEXT");
            }
        }

        private void createPurchaseTable(SQLiteDatabase db) {
            // Creates history with the token column already present, and purchased keyed by
            // product id.
            db.execSQL("CREATE TABLE " + PURCHASE_HISTORY_TABLE_NAME + "(" +
                    HISTORY_ORDER_ID_COL + " TEXT PRIMARY KEY, " +
                    HISTORY_STATE_COL + " INTEGER, " +
                    HISTORY_PRODUCT_ID_COL + " TEXT, " +
                    HISTORY_DEVELOPER_PAYLOAD_COL + " TEXT, " +
                    HISTORY_PURCHASE_TIME_COL + " INTEGER, " +
                    HISTORY_PURCHASE_TOKEN + " TEXT" + ")");
            db.execSQL("CREATE TABLE " + PURCHASED_ITEMS_TABLE_NAME + "(" +
                    PURCHASED_PRODUCT_ID_COL + " TEXT PRIMARY KEY, " +
                    PURCHASED_QUANTITY_COL + " INTEGER)");
        }
    }
}
