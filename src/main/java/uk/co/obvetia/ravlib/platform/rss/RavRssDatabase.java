/*
 * Stores RSS feeds, their items, item comments, folders, folder-to-feed links and name/value pairs
 * in an SQLite database run through SQLiteOpenHelper, and shares it as one lazily created
 * instance. Writes build ContentValues from the data objects, and most insert paths first query
 * for an existing row (by id, link URL, path and title, or name) and skip the insert when one is
 * found. Reads either return raw Cursors, which the caller must close, or walk a cursor into lists
 * of RavRssFeed and RavRssFeedItem. Updates load the stored row and write only the fields whose
 * text differs and that are set. Listeners are told of changes only when notifyFeedChange or
 * notifyItemChange is called; no method in this class calls them.
 */
package uk.co.obvetia.ravlib.platform.rss;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import uk.co.obvetia.ravlib.platform.rss.dataobjects.RavRssFeed;
import uk.co.obvetia.ravlib.platform.rss.dataobjects.RavRssFeedEx;
import uk.co.obvetia.ravlib.platform.rss.dataobjects.RavRssFeedItem;
import uk.co.obvetia.ravlib.platform.rss.dataobjects.RavRssFeedItemCommentEx;
import uk.co.obvetia.ravlib.platform.rss.dataobjects.RavRssFeedItemEx;
import uk.co.obvetia.ravlib.platform.rss.dataobjects.RavRssFolderEx;
import uk.co.obvetia.ravlib.platform.rss.interfaces.DatabaseFeedItemListener;
import uk.co.obvetia.ravlib.platform.rss.interfaces.DatabaseFeedListener;
import uk.co.obvetia.ravlib.platform.ui.RavApplication;

/**
 * Every table has an _id integer primary key. The four Ex tables hold nothing but that key.
 */
public class RavRssDatabase extends SQLiteOpenHelper {

    /**
     * Table and column names shared by the creation, query and update code; one column name such
     * as TITLE is reused across several tables.
     */
    private static final String FEED_TABLE = "FeedTable";
	private static final String SOCIAL_TABLE = "SocialTable";
    private static final String ID = "_id";
    private static final String TITLE = "Title";
    private static final String DESCRIPTION = "Description";
    private static final String IMAGE_URL = "ImageUrl";
    private static final String LINK_URL = "LinkUrl";
    private static final String PATH = "Path";
    private static final String REFRESH_FREQUENCY = "RefreshFrequency";
    private static final String LAST_REFRESH_TIME = "LastRefreshTime";
    private static final String NEXT_REFRESH_TIME = "NextRefreshTime";
    private static final String FEED_ITEMS_LIMIT = "FeedItemsLimit";
    /**
     * Filled with a fixed word per table by the insert methods: "Folder", "Feed", "FeedItem" or
     * "FeedItemComment".
     */
    private static final String TYPE = "Type";
    /**
     * Only FEED_TABLE has this column; the item queries join it in under the same name so
     * createFeedItemFromCursor can read it.
     */
    private static final String GUID = "GUID";

    private static final String FEED_ITEM_TABLE = "FeedItemTable";
    /**
     * Used in FEED_ITEM_TABLE and FOLDER_CONTENTS_TABLE to hold a FEED_TABLE _id; no foreign-key
     * constraint is declared, so matching rows are kept in step only by the methods that delete
     * them.
     */
    private static final String FEED_ID = "FeedID";
    private static final String PUBLISHED_TIME = "PublishedTime";
    /**
     * Stored from Boolean values, which SQLite keeps as 1 or 0; queries test these columns with =0
     * and =1, so a NULL flag matches neither.
     */
    private static final String IS_READ = "IsRead";
    private static final String IS_FAVOURITE = "IsFavourite";

    private static final String FOLDER_TABLE = "FolderTable";
    /**
     * A value of -1 marks a folder at the root, as getAllRootFolders selects on it.
     */
    private static final String PARENT_ID = "ParentID";

    private static final String FEED_ITEM_COMMENT_TABLE = "FeedItemCommentTable";
    private static final String FEED_ITEM_ID = "FeedItemID";
    private static final String COMMENT_TIME = "CommentTime";

    private static final String FOLDER_EX_TABLE = "FolderExTable";
    private static final String FEED_EX_TABLE = "FeedExTable";
    private static final String FEED_ITEM_EX_TABLE = "FeedItemExTable";
    private static final String FEED_ITEM_COMMENT_EX_TABLE = "FeedItemCommentExTable";

    /**
     * Links folders to feeds by id. A pair is kept unique only by the check in InsertImp, not by a
     * table constraint.
     */
    private static final String FOLDER_CONTENTS_TABLE = "FolderContentsTable";
    private static final String FOLDER_ID = "FolderID";

    private static final String SOCIAL_NAME = "Name";
    private static final String SOCIAL_VALUE = "Value";

    private static final String TAG = "RavRssDatabase";
    /**
     * Set on the first getInstance call and then reused.
     */
    private static RavRssDatabase instance;

    /**
     * Both lists are read and changed only inside synchronized methods, so the instance lock
     * guards them.
     */
    private List<DatabaseFeedListener> mFeedListeners = new ArrayList<DatabaseFeedListener>();
    private List<DatabaseFeedItemListener> mItemListeners = new ArrayList<DatabaseFeedItemListener>();

    public synchronized void addDatabaseFeedListener(DatabaseFeedListener l) {
        mFeedListeners.add(l);
    }

    public synchronized void removeDatabaseFeedListener(DatabaseFeedListener l) {
        mFeedListeners.remove(l);
    }

    /**
     * Calls onUpdate on each registered listener in the order they were added, holding the
     * instance lock throughout. A listener must not add or remove feed listeners from inside
     * onUpdate, because that changes the list while the iterator walks it.
     */
    public synchronized void notifyFeedChange() {
        Iterator<DatabaseFeedListener> listenersI = mFeedListeners.iterator();
        while (listenersI.hasNext()) {
            listenersI.next().onUpdate();
        }
    }

    public synchronized void addDatabaseFeedItemListener(DatabaseFeedItemListener l) {
        mItemListeners.add(l);
    }

    public synchronized void removeDatabaseFeedItemListener(DatabaseFeedItemListener l) {
        mItemListeners.remove(l);
    }

    /**
     * Same as notifyFeedChange, for the item listeners.
     */
    public synchronized void notifyItemChange() {
        Iterator<DatabaseFeedItemListener> listenersI = mItemListeners.iterator();
        while (listenersI.hasNext()) {
            listenersI.next().onUpdate();
        }
    }

    /**
     * Opens the file "RavRssDatabase" at schema version 2. Nothing is opened here:
     * SQLiteOpenHelper opens on the first getReadableDatabase or getWritableDatabase call and then
     * runs onCreate for a new file or onUpgrade when the stored version is lower.
     */
    public RavRssDatabase(Context aContext) {
        super(aContext, "RavRssDatabase", null, 2);
        Log.i(TAG, "Database Initialised");
    }

    /**
     * The context passed on the first call is the one kept; while the instance exists, later
     * context arguments are ignored.
     */
    public static RavRssDatabase getInstance(Context aContext) {

        if (instance == null)
            instance = new RavRssDatabase(aContext);

        return instance;
    }

    /**
     * Uses the context held by RavApplication, so it only works once that context is available.
     */
    public static RavRssDatabase getInstance() {
        return getInstance(RavApplication.getContext());
    }

    /**
     * getReadableDatabase may open the database just so it can be closed; close then shuts the
     * helper. Exceptions are printed and dropped. The instance field keeps this helper, and the
     * next getReadableDatabase or getWritableDatabase call opens the database again.
     */
    public void closeDatabase(){
        try {

            getReadableDatabase().close();
            close();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Must be paired with endTransaction on the same thread, since SQLite transactions here belong
     * to the calling thread.
     */
    public void beginTransaction(){
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
    }

    /**
     * Always marks the transaction successful before ending it, so everything written since
     * beginTransaction is committed; this pair offers no way to roll back.
     */
    public void endTransaction(){
        SQLiteDatabase database = getWritableDatabase();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each create method uses CREATE TABLE IF NOT EXISTS, so running onCreate again after
        // onUpgrade has dropped the tables rebuilds them all, and tables that still exist are left
        // alone.
        createFeedsTable(db);
        createFoldersTable(db);
        createFolderContentsTable(db);
        createFeedItemsTable(db);
        createFeedItemCommentsTable(db);
        createFolderExTable(db);
        createFeedExTable(db);
        createFeedItemExTable(db);
        createFeedItemCommentExTable(db);
		createSocialTable(db);
        Log.i(TAG, "Database Created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every version change drops all ten tables and recreates them empty, so all stored feeds,
        // items, folders and name/value pairs are lost on upgrade.
        Log.w(TAG, "Upgrading from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + FEED_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + FEED_ITEM_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + FEED_ITEM_COMMENT_TABLE);

        db.execSQL("DROP TABLE IF EXISTS " + FEED_EX_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + FEED_ITEM_EX_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + FEED_ITEM_COMMENT_EX_TABLE);

        db.execSQL("DROP TABLE IF EXISTS " + FOLDER_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + FOLDER_EX_TABLE);

		db.execSQL("DROP TABLE IF EXISTS " + SOCIAL_TABLE);

        db.execSQL("DROP TABLE IF EXISTS " + FOLDER_CONTENTS_TABLE);

        onCreate(db);
    }

    /** Creates a new Feeds table */
    public void createFeedsTable(SQLiteDatabase database) {
        // TITLE is NOT NULL, so inserting a feed with a null title fails and SQLiteDatabase.insert
        // returns -1. AUTOINCREMENT means ids freed by deletes are not handed out again.
        String creationString = "CREATE TABLE IF NOT EXISTS " + FEED_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TITLE + " TEXT NOT NULL, "
                + DESCRIPTION + " TEXT, " + IMAGE_URL + " TEXT, " + LINK_URL + " TEXT, " + PATH + " TEXT, " + REFRESH_FREQUENCY + " INTEGER, " + LAST_REFRESH_TIME
                + " BIGINT, " + NEXT_REFRESH_TIME + " BIGINT, " + FEED_ITEMS_LIMIT + " INTEGER, " + TYPE + " TEXT, " + GUID + " TEXT " + " );";
        database.execSQL(creationString);
    }

    /** Creates a new Social table */
    public void createSocialTable(SQLiteDatabase database) {
        // Both columns are NOT NULL, but Name carries no unique constraint; InsertSocialValue is
        // what keeps one row per name.
        String creationString = "CREATE TABLE IF NOT EXISTS " + SOCIAL_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + SOCIAL_NAME + " TEXT NOT NULL, " + SOCIAL_VALUE + " TEXT NOT NULL);";
        database.execSQL(creationString);
    }

    /** Creates a new Folders table */
    public void createFoldersTable(SQLiteDatabase database) {
        String creationString = "CREATE TABLE IF NOT EXISTS " + FOLDER_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TITLE + " TEXT NOT NULL, "
                + DESCRIPTION + " TEXT, " + IMAGE_URL + " TEXT, " + LINK_URL + " TEXT, " + PATH + " TEXT, " + PARENT_ID + " INTEGER, " + TYPE + " TEXT);";
        database.execSQL(creationString);
    }

    /** Creates a new FeedFolder Link table */
    public void createFolderContentsTable(SQLiteDatabase database) {
        String creationString = "CREATE TABLE IF NOT EXISTS " + FOLDER_CONTENTS_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + FOLDER_ID
                + " INTEGER NOT NULL, " + FEED_ID + " INTEGER NOT NULL);";
        database.execSQL(creationString);
    }

    /** Creates a new FeedItems table */
    public void createFeedItemsTable(SQLiteDatabase database) {
        // This table has no GUID column; that value comes only from FEED_TABLE through a join.
        String creationString = "CREATE TABLE IF NOT EXISTS " + FEED_ITEM_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TITLE + " TEXT NOT NULL, "
                + DESCRIPTION + " TEXT, " + IMAGE_URL + " TEXT, " + LINK_URL + " TEXT, " + FEED_ID + " INTEGER, " + PUBLISHED_TIME + " BIGINT, " + IS_READ
                + " BOOLEAN, " + IS_FAVOURITE + " BOOLEAN, " + TYPE + " TEXT);";
        database.execSQL(creationString);
    }

    /** Creates a new FeedItemComments table */
    public void createFeedItemCommentsTable(SQLiteDatabase database) {
        String creationString = "CREATE TABLE IF NOT EXISTS " + FEED_ITEM_COMMENT_TABLE + " ( " + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TITLE
                + " TEXT NOT NULL, " + DESCRIPTION + " TEXT, " + IMAGE_URL + " TEXT, " + FEED_ITEM_ID + " INTEGER, " + COMMENT_TIME + " BIGINT, " + TYPE + " TEXT);";
        database.execSQL(creationString);
    }

    /** Creates a new FeedsEx table */
    public void createFeedExTable(SQLiteDatabase database) {
        // No AUTOINCREMENT here, and the insert methods for these tables always supply the id
        // themselves.
        String creationString = "CREATE TABLE IF NOT EXISTS " + FEED_EX_TABLE + " ( " + ID + " INTEGER PRIMARY KEY);";
        database.execSQL(creationString);
    }

    /** Creates a new FoldersEx table */
    public void createFolderExTable(SQLiteDatabase database) {
        String creationString = "CREATE TABLE IF NOT EXISTS " + FOLDER_EX_TABLE + " ( " + ID + " INTEGER PRIMARY KEY);";
        database.execSQL(creationString);
    }

    /** Creates a new FeedItemsEx table */
    public void createFeedItemExTable(SQLiteDatabase database) {
        String creationString = "CREATE TABLE IF NOT EXISTS " + FEED_ITEM_EX_TABLE + " ( " + ID + " INTEGER PRIMARY KEY);";
        database.execSQL(creationString);
    }

    /** Creates a new FeedItemCommentsEx table */
    public void createFeedItemCommentExTable(SQLiteDatabase database) {
        String creationString = "CREATE TABLE IF NOT EXISTS " + FEED_ITEM_COMMENT_EX_TABLE + " ( " + ID + " INTEGER PRIMARY KEY);";
        database.execSQL(creationString);
    }

    // Insert

    public Boolean Insert(RavRssFolderEx aFolder) {
        // Returns true when no folder row had this id and InsertImp was called; InsertImp's row id
        // is discarded, so true reports the attempt, not a stored row. A null folder gives false.
        Boolean entered = false;

        if (aFolder == null) {
            entered = false;
        } else {

            // The id is written as a quoted literal; SQLite applies the column's integer affinity,
            // so '5' matches a stored 5.
            Cursor cur = getReadableDatabase().query(FOLDER_TABLE, null, ID + "='" + aFolder.getID() + "'", null, null, null, null);

            if (cur.getCount() < 1){
                entered = true;
                InsertImp(aFolder);
            }

            cur.close();
        }

        return entered;
    }

    /**
     * Feeds are treated as duplicates by link URL, not by id. Appending "" turns a null link into
     * the text "null", which matches only a feed stored with that literal text.
     */
    public Boolean Insert(RavRssFeedEx aFeed) {

        Boolean entered = false;
        if (aFeed == null) {
            entered = false;
        } else {
            Cursor cur = getReadableDatabase().query(FEED_TABLE, null, LINK_URL + "=?", new String[]{aFeed.getLink() + ""}, null, null, null);

            if (cur.getCount() < 1){
                entered = true;
                InsertImp(aFeed);
            }

            cur.close();
        }

        return entered;

    }

    /**
     * Items with a null title or the literal title "null" are never stored. Duplicates are found
     * by link URL; the link is bound directly, and query rejects a null bind argument, which is
     * why addAllFeedItems drops items without a link before calling this.
     */
    public boolean Insert(RavRssFeedItemEx aFeedItem) {

        boolean entered = false;

        if (aFeedItem == null) {
            entered = false;
        } else if (aFeedItem.getTitle() != null && aFeedItem.getTitle().compareTo("null") != 0) {
            Cursor cur = getReadableDatabase().query(FEED_ITEM_TABLE, new String[]{ID}, LINK_URL + "= ?", new String[]{aFeedItem.getLink()}, null, null, null);
            if (cur.getCount() < 1) {
                entered = true;
                InsertImp(aFeedItem);
            }
            cur.close();
        }

        return entered;

    }

    /**
     * No duplicate check: inserting the same comment twice stores two rows.
     */
    public void Insert(RavRssFeedItemCommentEx aFeedItemComment) {
        InsertImp(aFeedItemComment);
    }

    /**
     * Links a folder to a feed through the caller's database handle. Returns 0 when the pair
     * already exists, otherwise the new row id, or -1 when the insert fails.
     */
    public long InsertImp(int FolderID, int FeedID, SQLiteDatabase db){
        long rowID = 0;

        Cursor cursor = db.rawQuery("SELECT * FROM " + FOLDER_CONTENTS_TABLE + " WHERE " + FOLDER_ID + "="
                + FolderID + " AND " + FEED_ID + "=" + FeedID, null);

        if (cursor.getCount() > 0) {

            cursor.close();

        } else {
            cursor.close();

            ContentValues insertValues = new ContentValues();

            insertValues.put(FOLDER_ID, FolderID);
            insertValues.put(FEED_ID, FeedID);

            rowID = db.insert(FOLDER_CONTENTS_TABLE, null, insertValues);

        }

        return rowID;
    }

    /**
     * The first value stored for a name wins: when the name is present this returns 0 and leaves
     * the old value, so changing a value means calling DeleteSocialValue first. A null name is
     * bound as the text "null".
     */
    public long InsertSocialValue(String name, String value){
        long rowID = 0;

        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + SOCIAL_TABLE + " WHERE " + SOCIAL_NAME + "=?",
                new String[]{name + ""});

        if (cursor.getCount() > 0) {

            cursor.close();

        } else {
            cursor.close();

            ContentValues insertValues = new ContentValues();

            insertValues.put(SOCIAL_NAME, name);
            insertValues.put(SOCIAL_VALUE, value);

            rowID = getWritableDatabase().insert(SOCIAL_TABLE, null, insertValues);

        }

        return rowID;
    }

    /**
     * Same check and insert as the three-argument form, but through this helper's own connection.
     */
    public long InsertImp(int FolderID, int FeedID){
        long rowID = 0;

        Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + FOLDER_CONTENTS_TABLE + " WHERE " + FOLDER_ID + "="
                + FolderID + " AND " + FEED_ID + "=" + FeedID, null);

        if (cursor.getCount() > 0) {

            cursor.close();

        } else {
            cursor.close();

            ContentValues insertValues = new ContentValues();

            insertValues.put(FOLDER_ID, FolderID);
            insertValues.put(FEED_ID, FeedID);

            rowID = getWritableDatabase().insert(FOLDER_CONTENTS_TABLE, null, insertValues);

        }

        return rowID;
    }

    /**
     * Writes the folder's own id as _id, so an existing row with that id makes the insert fail
     * with -1. No link URL is written for folders.
     */
    public long InsertImp(RavRssFolderEx aFolder) {
        ContentValues initialValues;
        long rowID;

        if (aFolder == null)
            rowID = 0;
        else {

            initialValues = new ContentValues();

            initialValues.put(ID, aFolder.getID());
            initialValues.put(TITLE, aFolder.getTitle());
            initialValues.put(DESCRIPTION, aFolder.getDescription());
            initialValues.put(IMAGE_URL, aFolder.getImageUrl());
            initialValues.put(PATH, aFolder.getPath());
            initialValues.put(PARENT_ID, aFolder.getParentID());
            initialValues.put(TYPE, "Folder");

            rowID = getWritableDatabase().insert(FOLDER_TABLE, null, initialValues);

        }

        return rowID;
    }

    /**
     * Keeps the feed's own id as _id. GUID is not written, so a feed stored here stays NULL in
     * that column until updateFeedGuid sets it, and getFeedByGuid cannot find it before then.
     */
    public long InsertImp(RavRssFeedEx aFeed) {
        ContentValues initialValues;
        long rowID;

        if (aFeed == null)
            rowID = 0;
        else {

            initialValues = new ContentValues();

            initialValues.put(ID, aFeed.getID());
            initialValues.put(TITLE, aFeed.getTitle());
            initialValues.put(DESCRIPTION, aFeed.getDescription());
            initialValues.put(IMAGE_URL, aFeed.getImageUrl());
            initialValues.put(LINK_URL, aFeed.getLink());
            initialValues.put(PATH, aFeed.getPath());
            initialValues.put(REFRESH_FREQUENCY, aFeed.getRefreshFreq());
            initialValues.put(LAST_REFRESH_TIME, aFeed.getLastRefresh());
            initialValues.put(NEXT_REFRESH_TIME, aFeed.getNextRefresh());
            initialValues.put(FEED_ITEMS_LIMIT, aFeed.getFeedItemLimit());
            initialValues.put(TYPE, "Feed");

            rowID = getWritableDatabase().insert(FEED_TABLE, null, initialValues);
        }

        return rowID;
    }

    /**
     * No _id is put, so AUTOINCREMENT assigns one and the returned row id is the new item's id
     * rather than aFeedItem.getID().
     */
    public long InsertImp(RavRssFeedItemEx aFeedItem) {
        ContentValues initialValues;
        long rowID;

        if (aFeedItem == null) {
            rowID = 0;
        } else {
            initialValues = new ContentValues();

            initialValues.put(TITLE, aFeedItem.getTitle());
            initialValues.put(DESCRIPTION, aFeedItem.getDescription());
            initialValues.put(IMAGE_URL, aFeedItem.getImageUrl());
            initialValues.put(LINK_URL, aFeedItem.getLink());
            initialValues.put(FEED_ID, aFeedItem.getFeedID());
            initialValues.put(PUBLISHED_TIME, aFeedItem.getDate());
            initialValues.put(IS_READ, aFeedItem.getIsRead());
            initialValues.put(IS_FAVOURITE, aFeedItem.getIsFavourite());
            initialValues.put(TYPE, "FeedItem");

            rowID = getWritableDatabase().insert(FEED_ITEM_TABLE, null, initialValues);
        }

        return rowID;
    }

    /**
     * As for items, the comment's id is assigned by the table and returned.
     */
    public long InsertImp(RavRssFeedItemCommentEx aFeedItemComment) {
        ContentValues initialValues;
        long rowID;

        if (aFeedItemComment == null)
            rowID = 0;
        else {

            initialValues = new ContentValues();

            initialValues.put(TITLE, aFeedItemComment.getTitle());
            initialValues.put(DESCRIPTION, aFeedItemComment.getDescription());
            initialValues.put(IMAGE_URL, aFeedItemComment.getImageUrl());
            initialValues.put(FEED_ITEM_ID, aFeedItemComment.getFeedItemID());
            initialValues.put(COMMENT_TIME, aFeedItemComment.getTime());
            initialValues.put(TYPE, "FeedItemComment");

            rowID = getWritableDatabase().insert(FEED_ITEM_COMMENT_TABLE, null, initialValues);
        }

        return rowID;
    }

    /**
     * Records only the object's id in the matching Ex table; an id already present there makes
     * insert return -1. A null argument returns 0.
     */
    public long InsertEx(RavRssFolderEx aFolder) {
        ContentValues initialValues;
        long rowID;

        if (aFolder == null) {
            rowID = 0;
        } else {

            initialValues = new ContentValues();
            initialValues.put(ID, aFolder.getID());

            rowID = getWritableDatabase().insert(FOLDER_EX_TABLE, null, initialValues);
        }

        return rowID;
    }

    public long InsertEx(RavRssFeedEx aFeed) {
        ContentValues initialValues;
        long rowID;

        if (aFeed == null)
            rowID = 0;
        else {

            initialValues = new ContentValues();

            initialValues.put(ID, aFeed.getID());

            rowID = getWritableDatabase().insert(FEED_EX_TABLE, null, initialValues);
        }

        return rowID;
    }

    public long InsertEx(RavRssFeedItemEx aFeedItem) {
        ContentValues initialValues;
        long rowID;

        if (aFeedItem == null)
            rowID = 0;
        else {

            initialValues = new ContentValues();

            initialValues.put(ID, aFeedItem.getID());

            rowID = getWritableDatabase().insert(FEED_ITEM_EX_TABLE, null, initialValues);
        }

        return rowID;
    }

    public long InsertEx(RavRssFeedItemCommentEx aFeedItemComment) {
        ContentValues initialValues;
        long rowID;

        if (aFeedItemComment == null)
            rowID = 0;
        else {

            initialValues = new ContentValues();

            initialValues.put(ID, aFeedItemComment.getID());

            rowID = getWritableDatabase().insert(FEED_ITEM_COMMENT_EX_TABLE, null, initialValues);
        }

        return rowID;
    }

    /**
     * Returns true whenever no folder row has this id, even if InitialFolderInsert then finds a
     * folder with the same path and title and writes nothing.
     */
    public Boolean InitialInsert(RavRssFolderEx aFolder, SQLiteDatabase db) {
        Boolean inserted = false;

        if (aFolder == null) {
            inserted = false;
        } else {

            Cursor cur = getReadableDatabase().query(FOLDER_TABLE, null, ID + "=" + aFolder.getID(), null, null, null, null);

            if (cur.getCount() < 1) {
                inserted = true;
                InitialFolderInsert(aFolder, db);
            }

            cur.close();
        }

        return inserted;
    }

    /**
     * Duplicates here are judged by path and title together. The folder is inserted without its
     * id, so the stored _id is assigned by AUTOINCREMENT and can differ from aFolder.getID(); the
     * returned value is that new id, or 0 when a duplicate was found.
     */
    private static long InitialFolderInsert(RavRssFolderEx aFolder, SQLiteDatabase db){
        ContentValues insertValues;
        long rowID = 0;

        if (aFolder != null) {

            Cursor cursor = db.rawQuery("SELECT * FROM " + FOLDER_TABLE + " WHERE " + PATH + "=? AND " + TITLE + "=?",
                    new String[]{aFolder.getPath() + "", aFolder.getTitle() + ""});

            if (cursor.getCount() > 0) {

                cursor.close();

            } else {
                cursor.close();

                insertValues = new ContentValues();
                insertValues.put(TITLE, aFolder.getTitle());
                insertValues.put(DESCRIPTION, aFolder.getDescription());
                insertValues.put(IMAGE_URL, aFolder.getImageUrl());
                insertValues.put(PATH, aFolder.getPath());
                insertValues.put(PARENT_ID, aFolder.getParentID());
                insertValues.put(TYPE, "Folder");

                rowID = db.insert(FOLDER_TABLE, null, insertValues);

            }
        }

        return rowID;
    }

    /**
     * Tries to store the feed when no row has its id, or when the row with that id holds a
     * different link. The feed is stored only if its URL can be opened, which is blocking network
     * I/O, so this must not run on Android's main thread.
     */
    public Boolean InitialInsert(RavRssFeedEx aFeed, SQLiteDatabase db) {
        Boolean inserted = false;

        if (aFeed == null) {
            inserted = false;
        } else {

            Cursor cur = getReadableDatabase().query(FEED_TABLE, null, ID + "=" + aFeed.getID(), null, null, null, null);
            // When the cursor is empty, getCount() < 1 short-circuits the condition, so getString
            // is never reached on a missing row.
            cur.moveToFirst();
            if (cur.getCount() < 1 || aFeed.getLink().compareTo(cur.getString(cur.getColumnIndex(LINK_URL))) != 0) {
                try {
                    URL url;
                    url = new URL(aFeed.getLink());

                    // Only feeds whose URL can be opened are stored
                    url.openStream().close();

                    // Set before InitialFeedInsert runs, so true means the link opened and an
                    // insert was attempted, not that a row was written.
                    inserted = true;
                    InitialFeedInsert(aFeed, db);

                } catch (Exception e) {
                    // A malformed URL, an I/O failure or a null link all end here, and the feed is
                    // skipped.
                    Log.i(TAG, "Skipped unparseable feed " + aFeed.getLink());
                }
            }

            cur.close();

        }

        return inserted;
    }

    /**
     * Treats a feed as present only when both its link and its id match a row. Unlike InsertImp,
     * this path also stores the GUID.
     */
    public long InitialFeedInsert(RavRssFeedEx aFeed, SQLiteDatabase db) {
        ContentValues insertValues;
        long rowID = 0;

        if (aFeed != null) {

            Cursor cursor = db.rawQuery("SELECT * FROM " + FEED_TABLE + " WHERE " + LINK_URL + "=? AND " + ID + "=" + aFeed.getID(),
                    new String[]{aFeed.getLink() + ""});

            if (cursor.getCount() > 0) {

                cursor.close();

            } else {
                cursor.close();

                insertValues = new ContentValues();
                insertValues.put(ID, aFeed.getID());
                insertValues.put(TITLE, aFeed.getTitle());
                insertValues.put(DESCRIPTION, aFeed.getDescription());
                insertValues.put(IMAGE_URL, aFeed.getImageUrl());
                insertValues.put(LINK_URL, aFeed.getLink());
                insertValues.put(PATH, aFeed.getPath());
                insertValues.put(REFRESH_FREQUENCY, aFeed.getRefreshFreq());
                insertValues.put(LAST_REFRESH_TIME, aFeed.getLastRefresh());
                insertValues.put(NEXT_REFRESH_TIME, aFeed.getNextRefresh());
                insertValues.put(FEED_ITEMS_LIMIT, aFeed.getFeedItemLimit());
                insertValues.put(TYPE, "Feed");
                insertValues.put(GUID, aFeed.getGuid());

                rowID = db.insert(FEED_TABLE, null, insertValues);

            }

        }

        return rowID;
    }

    /**
     * Runs every insert in one transaction: an exception skips setTransactionSuccessful, so
     * finally's endTransaction rolls back the whole batch. Lookups inside Insert run on this
     * thread within the open transaction, so an earlier item in the same list is already visible
     * and a later item with the same link is skipped.
     */
    public void addAllFeedItems(ArrayList<RavRssFeedItemEx> itemsToAdd) {
        getWritableDatabase().beginTransaction();
        try {
            for (RavRssFeedItemEx item : itemsToAdd) {
                // An item without a link can't be checked for duplicates, so it is not stored.
                if (item.getLink() != null) {
                    Insert(item);
                }
            }
            getWritableDatabase().setTransactionSuccessful();
        } finally {
            getWritableDatabase().endTransaction();
        }
    }

    // Select All
    public Cursor getAllFolderEntries() {
        // Each getAll method returns null when the query throws, otherwise an open cursor the
        // caller must close.
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM " + FOLDER_TABLE, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Reads only id, title, link and GUID, so the returned feed has no description, path or
     * refresh values. The cursor must already be on a row.
     */
    private static RavRssFeed createFeedFromCursor(Cursor c) {
        return new RavRssFeed(c.getInt(c.getColumnIndex(ID)), c.getString(c.getColumnIndex(TITLE)), c.getString(c.getColumnIndex(LINK_URL)), c.getString(c.getColumnIndex(GUID)));
    }


    /**
     * Feeds come back in table order. If an exception occurs, the feeds read before it are still
     * returned.
     */
    public ArrayList<RavRssFeed> getFeedsList() {
        ArrayList<RavRssFeed> allFeeds = new ArrayList<RavRssFeed>();
        try {

            Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_TABLE, null);

            while (c.moveToNext()) {
                RavRssFeed feed = createFeedFromCursor(c);
                allFeeds.add(feed);
            }
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return allFeeds;
    }

    /**
     * Reads a GUID column, which FEED_ITEM_TABLE lacks, so only cursors from the joined queries in
     * getAllFeedItemEntries and getFeedItemList(int) work here; otherwise getColumnIndex gives -1
     * and the read throws. PUBLISHED_TIME is passed to Date(long), which reads it as milliseconds
     * since the epoch.
     */
    private static RavRssFeedItem createFeedItemFromCursor(Cursor c) {
        RavRssFeedItem feedItem = new RavRssFeedItem(c.getInt(c.getColumnIndex(ID)), c.getString(c.getColumnIndex(LINK_URL)), new Date(c.getLong(c.getColumnIndex(PUBLISHED_TIME))), null, c.getString(c.getColumnIndex(TITLE)), c.getString(c.getColumnIndex(DESCRIPTION)), c.getString(c.getColumnIndex(IMAGE_URL)));
        int feedId = c.getInt(c.getColumnIndex(FEED_ID));
        String guid = c.getString(c.getColumnIndex(GUID));
        feedItem.setFeedDetails(feedId, guid);

        return feedItem;
    }

    /**
     * Returns null, not an empty list, when anything throws, so callers must check for null.
     */
    public ArrayList<RavRssFeedItem> getFeedItemList() {
        try {
            ArrayList<RavRssFeedItem> allFeedItems = new ArrayList<RavRssFeedItem>();

            Cursor c = getAllFeedItemEntries();

            while (c.moveToNext()) {
                RavRssFeedItem feedItem = createFeedItemFromCursor(c);
                allFeedItems.add(feedItem);
            }
            c.close();
            return allFeedItems;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public Cursor getAllFeedItemEntries() {
        Cursor cursor = null;
        try {
            // An inner join: items whose FeedID matches no feed row are left out. PUBLISHED_TIME
            // needs no table prefix because only the item table has it, and DESC puts the newest
            // first.
            String sql = "SELECT "+FEED_ITEM_TABLE+".*, "+FEED_TABLE+".GUID as GUID FROM "+FEED_ITEM_TABLE+","+FEED_TABLE+" " +
                    "WHERE "+FEED_ITEM_TABLE+"."+FEED_ID+"="+FEED_TABLE+"."+ID+" " +
                    " ORDER BY " + PUBLISHED_TIME + " DESC";
            cursor = getReadableDatabase().rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * The feed id is bound as a string; the column's integer affinity makes "12" match a stored
     * 12.
     */
    public ArrayList<RavRssFeedItem> getFeedItemList(int feedId) {
        try {
            ArrayList<RavRssFeedItem> allFeedItems = new ArrayList<RavRssFeedItem>();

            // The feed's GUID is joined in, as createFeedItemFromCursor reads it.
            Cursor c = getReadableDatabase().rawQuery("SELECT " + FEED_ITEM_TABLE + ".*, " + FEED_TABLE + ".GUID as GUID FROM " + FEED_ITEM_TABLE + "," + FEED_TABLE
                    + " WHERE " + FEED_ITEM_TABLE + "." + FEED_ID + "=" + FEED_TABLE + "." + ID + " AND " + FEED_ITEM_TABLE + "." + FEED_ID + "=? ORDER BY " + PUBLISHED_TIME + " DESC", new String[]{"" + feedId});

            while (c.moveToNext()) {
                RavRssFeedItem feedItem = createFeedItemFromCursor(c);
                allFeedItems.add(feedItem);
            }
            c.close();
            return allFeedItems;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }


    public Cursor getAllFeedItemCommentEntries() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_COMMENT_TABLE, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public Cursor getAllFolderExEntries() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM " + FOLDER_EX_TABLE, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public Cursor getAllFeedExEntries() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_EX_TABLE, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public Cursor getAllFeedItemExEntries() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_EX_TABLE, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public Cursor getAllFeedItemCommentExEntries() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_COMMENT_EX_TABLE, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns the direct children only; folders further down need one call per level.
     */
    public Cursor getAllSubFolders(int ParentID) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM " + FOLDER_TABLE + " WHERE " + PARENT_ID + "=" + ParentID, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Root folders are those stored with ParentID -1.
     */
    public Cursor getAllRootFolders() {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM " + FOLDER_TABLE + " WHERE " + PARENT_ID + "=-1", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Matches the path text exactly; feeds in subfolders of that path are not included.
     */
    public Cursor getAllFeedsInFolder(String path) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_TABLE + " WHERE " + PATH + "=?", new String[]{path + ""});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * The WHERE test on FolderContentsTable's FolderID drops every feed with no link row, so
     * despite the outer join only feeds linked to FolderID come back. Each row carries the columns
     * of both tables.
     */
    public Cursor getAllFeedsInFolder(int FolderID) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT * from " + FEED_TABLE + " LEFT OUTER JOIN " + FOLDER_CONTENTS_TABLE + " ON " + FOLDER_CONTENTS_TABLE
                    + "." + FEED_ID + "=" + FEED_TABLE + "." + ID + " " + " WHERE " + FOLDER_CONTENTS_TABLE + "." + FOLDER_ID + "=" + FolderID, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public Cursor getAllRootFeeds() {
        Cursor cursor = null;
        try {
            // Root feeds are those whose path is exactly "/".
            cursor = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_TABLE + " WHERE " + PATH + "='/'", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    // Select
    public Cursor getFolder(int id) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM " + FOLDER_TABLE + " WHERE " + ID + "=" + id, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

	/**
	 * The cursor holds every row whose Name matches; InsertSocialValue keeps that to at most one.
	 */
	public Cursor getSocialValue(String name) {
        Cursor cursor = null;
        try {
            cursor = getReadableDatabase().rawQuery("SELECT * FROM " + SOCIAL_TABLE + " WHERE " + SOCIAL_NAME + "=?", new String[]{name + ""});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    // Clear
    public int clearFolderTable() {
        // Each clear method deletes every row but keeps the table. For the AUTOINCREMENT tables,
        // new ids carry on after the highest id ever used rather than starting again at 1.
        return getWritableDatabase().delete(FOLDER_TABLE, null, null);
    }

    public int clearFeedTable() {
        return getWritableDatabase().delete(FEED_TABLE, null, null);
    }

    public int clearFeedItemTable() {
        return getWritableDatabase().delete(FEED_ITEM_TABLE, null, null);
    }

    public int clearFeedItemCommentTable() {
        return getWritableDatabase().delete(FEED_ITEM_COMMENT_TABLE, null, null);
    }

    public int clearFolderExTable() {
        return getWritableDatabase().delete(FOLDER_EX_TABLE, null, null);
    }

    public int clearFeedExTable() {
        return getWritableDatabase().delete(FEED_EX_TABLE, null, null);
    }

    public int clearFeedItemExTable() {
        return getWritableDatabase().delete(FEED_ITEM_EX_TABLE, null, null);
    }

    public int clearFeedItemCommentExTable() {
        return getWritableDatabase().delete(FEED_ITEM_COMMENT_EX_TABLE, null, null);
    }

    public int clearSocialTable() {
        return getWritableDatabase().delete(SOCIAL_TABLE, null, null);
    }

    // Update
    public int updateFeedGuid(int feedId, String guid) {
        ContentValues updateValues = new ContentValues();

        updateValues.put(GUID, guid);

        // Returns 1 when a feed with that id exists and 0 when none does.
        return getWritableDatabase().update(FEED_TABLE, updateValues, ID + "=?", new String[]{feedId + ""});
    }
    
    /**
     * A null url returns 0 without touching the database. Every feed sharing the GUID gets the new
     * link.
     */
    public int updateFeedUrl(String feedGuid, String url){
        int rowsUpdated=0;

        if (url != null){
            ContentValues updateValues = new ContentValues();

            updateValues.put(LINK_URL, url);

            rowsUpdated = getWritableDatabase().update(FEED_TABLE, updateValues, GUID + "=?", new String[]{feedGuid});
        }
        
        return rowsUpdated;
    }

    /**
     * The folder must already be stored: if no row has its id, the cursor is empty and the first
     * comparison against a set field throws. Only fields that are set and differ are written.
     */
    public int update(RavRssFolderEx aFolder) {
        ContentValues updateValues;
        int rowsUpdated;

        if (aFolder == null)
            rowsUpdated = 0;
        else {

            Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM " + FOLDER_TABLE + " WHERE " + ID + "=" + aFolder.getID(), null);

            cur.moveToFirst();

            updateValues = new ContentValues();

            if (differs(cur, TITLE, aFolder.getTitle()) && aFolder.getTitle() != null)
                updateValues.put(TITLE, aFolder.getTitle());

            if (differs(cur, DESCRIPTION, aFolder.getDescription()) && aFolder.getDescription() != null)
                updateValues.put(DESCRIPTION, aFolder.getDescription());

            if (differs(cur, IMAGE_URL, aFolder.getImageUrl()) && aFolder.getImageUrl() != null)
                updateValues.put(IMAGE_URL, aFolder.getImageUrl());

            if (differs(cur, PATH, aFolder.getPath()) && aFolder.getPath() != null)
                updateValues.put(PATH, aFolder.getPath());

            // ParentID is compared as text: a stored 3 reads back as "3" and matches "" + 3, so it
            // is not rewritten.
            if (differs(cur, PARENT_ID, "" + aFolder.getParentID()))
                updateValues.put(PARENT_ID, aFolder.getParentID());

            cur.close();

            // update rejects empty ContentValues, so nothing is written when no field changed
            rowsUpdated = updateValues.size() > 0 ? getWritableDatabase().update(FOLDER_TABLE, updateValues, ID + "=" + aFolder.getID(), null) : 0;
        }

        return rowsUpdated;
    }

    /**
     * The feed must already be stored, for the same reason as in the folder update. Empty strings
     * and numbers of zero or less count as not set and never overwrite the stored value, so this
     * method cannot clear a text field or set a refresh value to 0.
     */
    public int update(RavRssFeed aFeed) {
        ContentValues updateValues;
        int rowsUpdated = 0;

        if (aFeed == null)
            rowsUpdated = 0;
        else {

            Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_TABLE + " WHERE " + ID + "=" + aFeed.getID(), null);

            cur.moveToFirst();


            updateValues = new ContentValues();

            if (aFeed.getTitle() != null && aFeed.getTitle().length() > 0) {
                if (differs(cur, TITLE, aFeed.getTitle())) {
                    updateValues.put(TITLE, aFeed.getTitle());
                }
            }

            if (aFeed.getDescription() != null && aFeed.getDescription().length() > 0) {
                if (differs(cur, DESCRIPTION, aFeed.getDescription())) {
                    updateValues.put(DESCRIPTION, aFeed.getDescription());
                }
            }

            if (aFeed.getImageUrl() != null && aFeed.getImageUrl().length() > 0) {
                if (differs(cur, IMAGE_URL, aFeed.getImageUrl())) {
                    updateValues.put(IMAGE_URL, aFeed.getImageUrl());
                }
            }

            if (aFeed.getLink() != null && aFeed.getLink().length() > 0) {
                if (differs(cur, LINK_URL, aFeed.getLink())) {
                    updateValues.put(LINK_URL, aFeed.getLink());
                }
            }

            if (aFeed.getPath() != null && aFeed.getPath().length() > 0) {
                if (differs(cur, PATH, aFeed.getPath())) {
                    updateValues.put(PATH, aFeed.getPath());
                }
            }

            if (aFeed.getRefreshFreq() > 0) {
                // Numbers are compared by text: a stored 30 reads back as "30", so a refresh
                // frequency of 30 is not written again.
                if (differs(cur, REFRESH_FREQUENCY, "" + aFeed.getRefreshFreq())) {
                    updateValues.put(REFRESH_FREQUENCY, aFeed.getRefreshFreq());
                }
            }

            if (aFeed.getLastRefresh() > 0) {
                if (differs(cur, LAST_REFRESH_TIME, "" + aFeed.getLastRefresh())) {
                    updateValues.put(LAST_REFRESH_TIME, aFeed.getLastRefresh());
                }
            }

            if (aFeed.getNextRefresh() > 0) {
                if (differs(cur, NEXT_REFRESH_TIME, "" + aFeed.getNextRefresh())) {
                    updateValues.put(NEXT_REFRESH_TIME, aFeed.getNextRefresh());
                }
            }

            if (aFeed.getFeedItemLimit() > 0) {
                if (differs(cur, FEED_ITEMS_LIMIT, "" + aFeed.getFeedItemLimit())) {
                    updateValues.put(FEED_ITEMS_LIMIT, aFeed.getFeedItemLimit());
                }
            }

            cur.close();

            if (updateValues.size() > 0) {
                rowsUpdated = getWritableDatabase().update(FEED_TABLE, updateValues, ID + "=?", new String[]{aFeed.getID() + ""});
            }
        }

        return rowsUpdated;
    }

    /**
     * Needs a stored row with the item's id. A FeedID or date of 0 counts as not set and is
     * skipped.
     */
    public int update(RavRssFeedItemEx aFeedItem) {
        ContentValues updateValues;
        int rowsUpdated;

        if (aFeedItem == null)
            rowsUpdated = 0;
        else {

            Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_TABLE + " WHERE " + ID + "=" + aFeedItem.getID(), null);

            cur.moveToFirst();

            updateValues = new ContentValues();

            if (differs(cur, DESCRIPTION, aFeedItem.getDescription()) && aFeedItem.getDescription() != null)
                updateValues.put(DESCRIPTION, aFeedItem.getDescription());

            if (differs(cur, TITLE, aFeedItem.getTitle()) && aFeedItem.getTitle() != null)
                updateValues.put(TITLE, aFeedItem.getTitle());

            if (differs(cur, IMAGE_URL, aFeedItem.getImageUrl()) && aFeedItem.getImageUrl() != null)
                updateValues.put(IMAGE_URL, aFeedItem.getImageUrl());

            if (differs(cur, LINK_URL, aFeedItem.getLink()) && aFeedItem.getLink() != null)
                updateValues.put(LINK_URL, aFeedItem.getLink());

            if (differs(cur, FEED_ID, "" + aFeedItem.getFeedID()) && aFeedItem.getFeedID() != 0)
                updateValues.put(FEED_ID, aFeedItem.getFeedID());

            if (differs(cur, PUBLISHED_TIME, "" + aFeedItem.getDate()) && aFeedItem.getDate() != 0)
                updateValues.put(PUBLISHED_TIME, aFeedItem.getDate());

            // The flag's text is "true" or "false" while the stored value reads back as "1" or
            // "0", so the two never match and any non-null flag is written; when unchanged, the
            // stored value stays the same.
            if (differs(cur, IS_READ, "" + aFeedItem.getIsRead()) && aFeedItem.getIsRead() != null)
                updateValues.put(IS_READ, aFeedItem.getIsRead());

            if (differs(cur, IS_FAVOURITE, "" + aFeedItem.getIsFavourite()) && aFeedItem.getIsFavourite() != null)
                updateValues.put(IS_FAVOURITE, aFeedItem.getIsFavourite());

            cur.close();

            // Returns the rows changed, or 0 when nothing differed and no update was run.
            rowsUpdated = updateValues.size() > 0 ? getWritableDatabase().update(FEED_ITEM_TABLE, updateValues, ID + "=" + aFeedItem.getID(), null) : 0;

        }

        return rowsUpdated;
    }

    /**
     * Same pattern as the item update: the comment must be stored, and a FeedItemID or time of 0
     * counts as not set.
     */
    public int updated(RavRssFeedItemCommentEx aFeedItemComment) {
        ContentValues updateValues;
        int rowsUpdated;

        if (aFeedItemComment == null)
            rowsUpdated = 0;
        else {

            Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_COMMENT_TABLE + " WHERE " + ID + "=" + aFeedItemComment.getID(), null);

            cur.moveToFirst();


            updateValues = new ContentValues();

            if (differs(cur, TITLE, aFeedItemComment.getTitle()) && aFeedItemComment.getTitle() != null)
                updateValues.put(TITLE, aFeedItemComment.getTitle());

            if (differs(cur, DESCRIPTION, aFeedItemComment.getDescription()) && aFeedItemComment.getDescription() != null)
                updateValues.put(DESCRIPTION, aFeedItemComment.getDescription());

            if (differs(cur, IMAGE_URL, aFeedItemComment.getImageUrl()) && aFeedItemComment.getImageUrl() != null)
                updateValues.put(IMAGE_URL, aFeedItemComment.getImageUrl());

            if (differs(cur, FEED_ITEM_ID, "" + aFeedItemComment.getFeedItemID()) && aFeedItemComment.getFeedItemID() != 0)
                updateValues.put(FEED_ITEM_ID, aFeedItemComment.getFeedItemID());

            if (differs(cur, COMMENT_TIME, "" + aFeedItemComment.getTime()) && aFeedItemComment.getTime() != 0)
                updateValues.put(COMMENT_TIME, aFeedItemComment.getTime());

            cur.close();

            rowsUpdated = updateValues.size() > 0 ? getWritableDatabase().update(FEED_ITEM_COMMENT_TABLE, updateValues, ID + "=" + aFeedItemComment.getID(), null) : 0;

        }

        return rowsUpdated;
    }

    /**
     * Writes the object's id into _id of the row that already has that id, so no column changes;
     * the count is 1 when such a row exists and 0 when not. The same holds for the three updateEx
     * variants below.
     */
    public int updateEx(RavRssFolderEx aFolder) {
        ContentValues updateValues;
        int rowsUpdated;

        if (aFolder == null)
            rowsUpdated = 0;
        else {

            updateValues = new ContentValues();

            updateValues.put(ID, aFolder.getID());

            rowsUpdated = getWritableDatabase().update(FOLDER_TABLE, updateValues, ID + "=" + aFolder.getID(), null);
        }

        return rowsUpdated;

    }

    public int updateEx(RavRssFeedEx aFeed) {
        ContentValues updateValues;
        int rowsUpdated;

        if (aFeed == null)
            rowsUpdated = 0;
        else {

            updateValues = new ContentValues();

            updateValues.put(ID, aFeed.getID());

            rowsUpdated = getWritableDatabase().update(FEED_TABLE, updateValues, ID + "=" + aFeed.getID(), null);
        }

        return rowsUpdated;

    }

    public int updateEx(RavRssFeedItemEx aFeedItem) {
        ContentValues updateValues;
        int rowsUpdated;

        if (aFeedItem == null)
            rowsUpdated = 0;
        else {

            updateValues = new ContentValues();

            updateValues.put(ID, aFeedItem.getID());

            rowsUpdated = getWritableDatabase().update(FEED_ITEM_TABLE, updateValues, ID + "=" + aFeedItem.getID(), null);
        }

        return rowsUpdated;

    }

    public int updatedEx(RavRssFeedItemCommentEx aFeedItemComment) {
        ContentValues updateValues;
        int rowsUpdated;

        if (aFeedItemComment == null)
            rowsUpdated = 0;
        else {

            updateValues = new ContentValues();

            updateValues.put(ID, aFeedItemComment.getID());

            rowsUpdated = getWritableDatabase().update(FEED_ITEM_COMMENT_TABLE, updateValues, ID + "=" + aFeedItemComment.getID(), null);
        }

        return rowsUpdated;

    }

    // Delete
    public int Delete(RavRssFeed feed) {
        int rowsDeleted;
        if (feed == null)
            rowsDeleted = 0;
        else {

            DeleteEx(feed);

            rowsDeleted = getWritableDatabase().delete(FEED_TABLE, ID + "=" + feed.getID(), null);
        }

        return rowsDeleted;
    }

    public int Delete(RavRssFeedEx aFeed) {
        int rowsDeleted;

        if (aFeed == null)
            rowsDeleted = 0;
        else {
            DeleteEx(aFeed);

            rowsDeleted = getWritableDatabase().delete(FEED_TABLE, ID + "=" + aFeed.getID(), null);
        }

        return rowsDeleted;
    }

    public int Delete(RavRssFeedItemEx aFeedItem) {
        int rowsDeleted;

        if (aFeedItem == null)
            rowsDeleted = 0;
        else {
            DeleteEx(aFeedItem);

            rowsDeleted = getWritableDatabase().delete(FEED_ITEM_TABLE, ID + "=" + aFeedItem.getID(), null);
        }

        return rowsDeleted;
    }

    public int Delete(RavRssFeedItemCommentEx aFeedItemComment) {
        int rowsDeleted;

        if (aFeedItemComment == null)
            rowsDeleted = 0;
        else {
            DeleteEx(aFeedItemComment);

            rowsDeleted = getWritableDatabase().delete(FEED_ITEM_COMMENT_TABLE, ID + "=" + aFeedItemComment.getID(), null);
        }

        return rowsDeleted;
    }

    /**
     * Each DeleteEx removes only the Ex-table row with the object's id and returns the number
     * deleted; null gives 0.
     */
    public int DeleteEx(RavRssFeed feed) {
        if (feed == null)
            return 0;

        return getWritableDatabase().delete(FEED_EX_TABLE, ID + "=" + feed.getID(), null);
    }

    public int DeleteEx(RavRssFeedEx aFeedEx) {
        if (aFeedEx == null)
            return 0;

        return getWritableDatabase().delete(FEED_EX_TABLE, ID + "=" + aFeedEx.getID(), null);
    }

    public int DeleteEx(RavRssFeedItemEx aFeedItemEx) {
        if (aFeedItemEx == null)
            return 0;

        return getWritableDatabase().delete(FEED_ITEM_EX_TABLE, ID + "=" + aFeedItemEx.getID(), null);
    }

    public int DeleteEx(RavRssFeedItemCommentEx aFeedItemCommentEx) {
        if (aFeedItemCommentEx == null)
            return 0;

        return getWritableDatabase().delete(FEED_ITEM_COMMENT_EX_TABLE, ID + "=" + aFeedItemCommentEx.getID(), null);
    }

	/**
	 * The argument is matched against the Name column, not the stored value.
	 */
	public int DeleteSocialValue(String value) {
        return getWritableDatabase().delete(SOCIAL_TABLE, SOCIAL_NAME + "=?", new String[]{value + ""});
    }

	/**
	 * True when a row with this name exists, matching on the Name column as DeleteSocialValue
	 * does.
	 */
	public boolean isSocialValue(String value) {
		Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + SOCIAL_TABLE + " WHERE " + SOCIAL_NAME + "=?",
                new String[]{value + ""});

        if (c.getCount() > 0) {

            c.close();
            return true;

        } else {
            c.close();
            return false;
        }
    }


    // Select
    public int GetFeedIdForLinkUrl(String aLinkUrl) {

        Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_TABLE + " WHERE " + LINK_URL + "=?", new String[]{aLinkUrl + ""});

        cur.moveToFirst();

        int _id = cur.getInt(cur.getColumnIndex(ID));

        cur.close();

        return _id;
    }

    /**
     * Uses only the first feed found at this path, so when several feeds share a path only that
     * one's items come back. A path with no feed makes the id read throw.
     */
    public Cursor SelectFeedItems(String aPath) throws ParseException {

        Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_TABLE + " WHERE " + PATH + "=?", new String[]{aPath + ""});

        cur.moveToFirst();

        int id = cur.getInt(cur.getColumnIndex(ID));

        cur.close();

        return getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_TABLE + " WHERE " + FEED_ID + "=" + id, null);
    }

    /**
     * Unread means IsRead = 0; items whose flag is NULL are not included.
     */
    public Cursor SelectFeedItemsUnread(int FeedID) throws ParseException {

        return getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_TABLE + " WHERE " + FEED_ID + "=" + FeedID + " AND " + IS_READ + "=0", null);
    }

    /**
     * Returns the first feed with this GUID, or null when none has it. The GUID is bound directly,
     * and rawQuery rejects a null bind argument.
     */
    public RavRssFeed getFeedByGuid(String feedGUID){
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM "+FEED_TABLE+" WHERE GUID=?", new String[]{feedGUID});
        RavRssFeed feed;
        if (c.getCount()>0){
            c.moveToFirst();
            feed = createFeedFromCursor(c);
            c.close();
        } else {
            feed = null;
            c.close();
        }

        return feed;
    }

    /**
     * Looks the feed up by _id and returns null when no row has it.
     */
    public RavRssFeed getFeedId(int feedID){
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM "+FEED_TABLE+" WHERE _id=?", new String[]{feedID+""});
        RavRssFeed feed;
        if (c.getCount()>0){
            c.moveToFirst();
            feed = createFeedFromCursor(c);
            c.close();
        } else {
            feed = null;
            c.close();
        }

        return feed;
    }

    /**
     * Runs the same query as SelectFeedItem(int); the caller owns and closes the cursor.
     */
    public Cursor getFeedItem(int FeedItemID) {

        return getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_TABLE + " WHERE " + ID + "=" + FeedItemID, null);
    }

    public Cursor getFeedItemComment(int FeedItemCommentID) {

        return getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_COMMENT_TABLE + " WHERE " + ID + "=" + FeedItemCommentID, null);
    }

    public Cursor SelectFeedItem(int FeedItemID) {

        return getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_TABLE + " WHERE " + ID + "=" + FeedItemID, null);
    }

    public Cursor SelectFeedItem(String Link) {

        return getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_TABLE + " WHERE " + LINK_URL + "=?", new String[]{Link + ""});

    }

    /**
     * Only rows whose flag is exactly 1 count as favourites.
     */
    public Cursor SelectAllFavourites() {

        return getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_TABLE + " WHERE " + IS_FAVOURITE + "=1", null);

    }

    /**
     * Items of one feed, newest published first.
     */
    public Cursor SelectFeedItemsByFeedID(int FeedID) {

        return getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_TABLE + " WHERE " + FEED_ID + "=" + FeedID + " ORDER BY " + PUBLISHED_TIME + " DESC", null);
    }

    /**
     * Comments of one item, newest first.
     */
    public Cursor SelectFeedItemComments(int FeedItemID) {
        return getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_COMMENT_TABLE + " WHERE " + FEED_ITEM_ID + "=" + FeedItemID + " ORDER BY " + COMMENT_TIME + " DESC", null);
    }

    /**
     * Counts by stepping through every row. On an empty table moveToFirst leaves the cursor past
     * the end, so the loop never runs and 0 is returned; each Count method below works the same
     * way.
     */
    public int CountFolders() {

        Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM " + FOLDER_TABLE, null);

        cur.moveToFirst();

        int count = 0;

        while (!cur.isAfterLast()) {
            count++;
            cur.moveToNext();
        }

        cur.close();

        return count;

    }

    public int CountFeedItems() {

        Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_TABLE, null);

        cur.moveToFirst();

        int count = 0;

        while (!cur.isAfterLast()) {
            count++;
            cur.moveToNext();
        }

        cur.close();

        return count;
    }

    public int CountFeeds() {

        Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_TABLE, null);

        cur.moveToFirst();

        int count = 0;

        while (!cur.isAfterLast()) {
            count++;
            cur.moveToNext();
        }

        cur.close();

        return count;
    }

    public int CountFeedItemComments(int aFeedItemID) {

        Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_COMMENT_TABLE + " WHERE " + FEED_ITEM_ID + "=" + aFeedItemID, null);

        cur.moveToFirst();

        int count = 0;

        while (!cur.isAfterLast()) {
            count++;
            cur.moveToNext();
        }

        cur.close();

        return count;

    }

    /**
     * Rows whose IsRead is NULL are not counted as unread.
     */
    public int CountFeedItemsUnread() {

        Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_TABLE + " WHERE " + IS_READ + " =0", null);

        cur.moveToFirst();

        int count = 0;

        while (!cur.isAfterLast()) {
            count++;
            cur.moveToNext();
        }

        cur.close();

        return count;
    }

    public int CountFeedItems(int aFeedID) {

        Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_TABLE + " WHERE " + FEED_ID + "=" + aFeedID, null);

        cur.moveToFirst();

        int count = 0;

        while (!cur.isAfterLast()) {
            count++;
            cur.moveToNext();
        }

        cur.close();

        return count;
    }

    public int CountFeedItemsUnread(int aFeedID) {

        Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_TABLE + " WHERE " + FEED_ID + "=" + aFeedID + " AND " + IS_READ + "=0", null);

        cur.moveToFirst();

        int count = 0;

        while (!cur.isAfterLast()) {
            count++;
            cur.moveToNext();
        }

        cur.close();

        return count;

    }

    /**
     * A null isRead is stored as NULL, which then drops the item out of the IsRead = 0 unread
     * queries. Returns 1 when the item exists, else 0.
     */
    public int MarkFeedItemAsRead(RavRssFeedItemEx aFeedItem, Boolean isRead) {
        ContentValues updateValues;
        int rowsUpdated;

        if (aFeedItem == null)
            rowsUpdated = 0;
        else {

            updateValues = new ContentValues();

            updateValues.put(IS_READ, isRead);

            rowsUpdated = getWritableDatabase().update(FEED_ITEM_TABLE, updateValues, ID + "=" + aFeedItem.getID(), null);

        }

        return rowsUpdated;
    }

    public int MarkFeedItemAsRead(int id, Boolean isRead) {

        ContentValues updateValues = new ContentValues();

        updateValues.put(IS_READ, isRead);

        return getWritableDatabase().update(FEED_ITEM_TABLE, updateValues, ID + "=" + id, null);
    }

    /**
     * Returns the update count widened to long.
     */
    public long MarkFeedItemAsFavourite(int id, Boolean isFavourite) {

        ContentValues updateValues = new ContentValues();

        updateValues.put(IS_FAVOURITE, isFavourite);

        return getWritableDatabase().update(FEED_ITEM_TABLE, updateValues, ID + "=" + id, null);
    }

    /**
     * Marks every item of the feed read and returns how many rows were updated.
     */
    public int MarkAllFeedItemsAsRead(int aFeedID) {

        ContentValues updateValues = new ContentValues();

        updateValues.put(IS_READ, true);

        return getWritableDatabase().update(FEED_ITEM_TABLE, updateValues, FEED_ID + "=" + aFeedID, null);
    }

    /**
     * Clears the favourite flag on every item in every feed and returns how many were cleared.
     */
    public int RemoveAllFavourites() {

        ContentValues updateValues = new ContentValues();

        updateValues.put(IS_FAVOURITE, false);

        return getWritableDatabase().update(FEED_ITEM_TABLE, updateValues, IS_FAVOURITE + "=1", null);
    }

    /**
     * The feed must not be null; its id is passed on unchecked.
     */
    public int DeleteAllFeedItems(RavRssFeed feed) {
        return DeleteAllFeedItems(feed.getID());
    }

    /**
     * A negative id returns 0 without touching the database.
     */
    public int DeleteAllFeedItems(int feedId) {

        if (feedId < 0)
            return 0;

        return getWritableDatabase().delete(FEED_ITEM_TABLE, FEED_ID + "=" + feedId, null);
    }

    /**
     * Deletes the items of every feed.
     */
    public void deleteAllFeedItems() {

        getWritableDatabase().delete(FEED_ITEM_TABLE, null, null);
    }

    /**
     * Changes the caller's list: an entry is removed when its link equals the link of a stored
     * non-favourite item of this feed. The links of the entries left are then deleted from
     * FEED_ITEM_TABLE in any feed, favourites excepted. An empty or null list does nothing.
     */
    public void DeleteOldFeedItems(List<RavRssFeedItemEx> feedList, int feedID) {

        if (feedList == null || feedList.size() == 0)
            return;

        Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_TABLE + " WHERE " + FEED_ID + "=" + feedID, null);

        while (cur.moveToNext()) {
            if (cur.getInt(cur.getColumnIndex(IS_FAVOURITE)) == 0) {

                for (int i = 0; i < feedList.size(); i++) {

                    if (cur.getString(cur.getColumnIndex(LINK_URL)).compareTo(feedList.get(i).getLink()) == 0) {
                        feedList.remove(i);
                    }
                }
            }
        }

        cur.close();

        if (feedList.size() > 0) {

            for (int i = 0; i < feedList.size(); i++) {
                try {
                    getWritableDatabase().delete(FEED_ITEM_TABLE, LINK_URL + "=? AND " + IS_FAVOURITE + "=0", new String[]{feedList.get(i).getLink() + ""});
                } catch (Exception ex) {
                    // Logs which thread holds the database lock, then goes on to the next link.
                    Log.e(TAG, "Database Locked, by this: " + getWritableDatabase().isDbLockedByCurrentThread() + ", by other: " + getWritableDatabase().isDbLockedByOtherThreads());
                    ex.printStackTrace();
                }
            }

        }
    }

    /**
     * Keeps the 50 newest items of the feed. Rows at position 50 and after are deleted unless
     * marked favourite: with 53 items and one favourite among the last three, 51 remain.
     */
    public void DeleteOldFeedItems(int feedID) {

        Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_TABLE + " WHERE " + FEED_ID + "="
                + feedID + " ORDER BY " + PUBLISHED_TIME + " DESC", null);

        cur.moveToFirst();

        int limit = 50;

        if (cur.getCount() > limit) {
            // Jumps to the first row beyond the limit; rows 0 to 49 are never touched.
            cur.moveToPosition(limit);

            while (!cur.isAfterLast()) {
                try {

                    getWritableDatabase().delete(FEED_ITEM_TABLE, ID + "=" + cur.getInt(cur.getColumnIndex(ID)) + " AND " + IS_FAVOURITE + "=0", null);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                cur.moveToNext();
            }
        }

        cur.close();

    }

    /**
     * Keeps limit items of the feed in all, newest first by published time. Rows at position limit
     * and later are deleted, and favourites are never deleted: each favourite met there takes one
     * of the limit places, so the oldest non-favourite still kept before the limit is deleted in
     * its stead.
     */
    public void DeleteOldFeedItems(int feedID, int limit) {

        Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_TABLE + " WHERE " + FEED_ID + "="
                + feedID + " ORDER BY " + PUBLISHED_TIME + " DESC", null);

        cur.moveToFirst();

        if (cur.getCount() > limit) {

            // Rows before this position are kept unless a favourite further down takes one of
            // their places.
            cur.moveToPosition(limit);

            // Counts how many favourites past the limit have so far each claimed one kept place,
            // so the next favourite looks one row further up.
            int found = 0;

            while (!cur.isAfterLast()) {
                try {

                    int position = cur.getPosition();
                    int favourite = cur.getInt(cur.getColumnIndex(IS_FAVOURITE));

                    // Example with limit 3 and rows 0 to 4, newest first, where row 3 is a
                    // favourite: at row 3, found becomes 1 and the cursor moves to row 2, which is
                    // not a favourite, so row 2 is deleted; at row 4 the cursor stays put and row
                    // 4 is deleted. Rows 0, 1 and 3 remain.
                    if (favourite != 0) {
                        do {
                            found++;
                        } while (cur.moveToPosition(limit - found) && cur.getInt(cur.getColumnIndex(IS_FAVOURITE)) != 0);
                    }
                    // Being before the first row means every place down to position 0 holds a
                    // favourite, so nothing is deleted. Example: limit 1 with rows 0 and 1 both
                    // favourites moves the cursor to -1.
                    if (!cur.isBeforeFirst()) {
                        getWritableDatabase().delete(FEED_ITEM_TABLE, ID + "=" + cur.getInt(cur.getColumnIndex(ID)) + " AND " + IS_FAVOURITE + "=0", null);
                    }
                    // Returns to the row being examined, so the outer moveToNext carries on from
                    // there.
                    cur.moveToPosition(position);

                } catch (Exception e) {
                    e.printStackTrace();
                }

                cur.moveToNext();
            }

        }

        cur.close();

    }

    /**
     * Changes the caller's list: entries whose link matches any stored feed's link are removed.
     * For each entry left, feeds with that link are deleted and so are the items of that entry's
     * own id. A null list does nothing.
     */
    public void DeleteOldFeeds(List<RavRssFeedEx> feedList) {

        if (feedList == null)
            return;

        Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_TABLE, null);

        while (cur.moveToNext()) {

            for (int i = 0; i < feedList.size(); i++) {

                if (cur.getString(cur.getColumnIndex(LINK_URL)).compareTo(feedList.get(i).getLink()) == 0) {
                    feedList.remove(i);
                }
            }
        }

        cur.close();

        if (feedList.size() > 0) {

            for (int i = 0; i < feedList.size(); i++) {
                try {
                    getWritableDatabase().delete(FEED_TABLE, LINK_URL + "=?", new String[]{feedList.get(i).getLink() + ""});
                } catch (Exception ex) {
                    Log.e(TAG, "Database Locked, by this: " + getWritableDatabase().isDbLockedByCurrentThread() + ", by other: " + getWritableDatabase().isDbLockedByOtherThreads());
                    ex.printStackTrace();
                }

                // Passes a RavRssFeedEx where DeleteAllFeedItems takes a RavRssFeed, so items are
                // found by the list entry's id, not by the deleted row's id.
                DeleteAllFeedItems(feedList.get(i));
            }

        }

    }

    /**
     * Changes the caller's list: an entry is removed when some stored folder's image URL, link and
     * title, all three non-null in the row, equal the entry's. Folders stored with the links of
     * the entries left are then deleted. A null list does nothing.
     */
    public void DeleteOldFolders(List<RavRssFolderEx> folderList) {
        String imageUrl;
        String linkUrl;
        String title;

        if (folderList == null)
            return;

        Cursor cur = getReadableDatabase().rawQuery("SELECT * FROM " + FOLDER_TABLE, null);

        while (cur.moveToNext()) {

            for (int i = 0; !folderList.isEmpty() && i < folderList.size(); i++) {

                imageUrl = cur.getString(cur.getColumnIndex(IMAGE_URL));
                linkUrl = cur.getString(cur.getColumnIndex(LINK_URL));
                title = cur.getString(cur.getColumnIndex(TITLE));

                if (imageUrl != null && linkUrl != null && title != null)
                    if (imageUrl.compareTo(folderList.get(i).getImageUrl()) == 0)
                        if (linkUrl.compareTo(folderList.get(i).getLink()) == 0)
                            if (title.compareTo(folderList.get(i).getTitle()) == 0)
                                folderList.remove(i);

            }
        }

        cur.close();

        if (folderList.size() > 0) {

            for (int i = 0; i < folderList.size(); i++) {
                try {
                    getWritableDatabase().delete(FOLDER_TABLE, LINK_URL + "=?", new String[]{folderList.get(i).getLink() + ""});
                } catch (Exception ex) {
                    Log.e(TAG, "Database Locked, by this: " + getWritableDatabase().isDbLockedByCurrentThread() + ", by other: " + getWritableDatabase().isDbLockedByOtherThreads());
                    ex.printStackTrace();
                }
            }

        }

    }

    /**
     * True when the value is set and the stored column, which may be NULL, holds something else.
     */
    private static boolean differs(Cursor cur, String column, Object value) {
        // Compares text forms: a stored integer 5 reads back as "5" and equals the value 5. A
        // stored NULL never equals a set value, so any set value differs.
        return value != null && !value.toString().equals(cur.getString(cur.getColumnIndex(column)));
    }

    /**
     * Checks by id only; an item with the same link but another id is not found.
     */
    public Boolean Find(RavRssFeedItemEx aFeedItem) {
        Boolean found;

        if (aFeedItem == null)
            found = false;
        else {

            Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + FEED_ITEM_TABLE + " WHERE " + ID + "=" + aFeedItem.getID(), null);

            if (c.getCount() == 0) {
                c.close();
                found = false;
            } else {
                c.close();
                found = true;
            }
        }
        return found;
    }

    /**
     * Derives the GUID from the title's hash: the title "a" hashes to 97, giving "GUID97", so two
     * titles with the same hash share a GUID. A null title stores nothing.
     */
    public void addFeed(String title, String subtitle, String url) {
        if (title != null)
            addFeed(title, subtitle, url, "GUID" + title.hashCode());
    }

    /**
     * No duplicate check. Path, refresh and limit columns are left NULL. Returns the new row id,
     * -1 when the insert fails, or 0 for a null title.
     */
    public long addFeed(String title, String subtitle, String url, String guid) {
        ContentValues initialValues;

        long rowID;

        if (title == null) {
            rowID = 0;
        } else {

            initialValues = new ContentValues();

            initialValues.put(TITLE, title);
            initialValues.put(DESCRIPTION, subtitle);
            initialValues.put(LINK_URL, url);
            initialValues.put(TYPE, "Feed");
            initialValues.put(GUID, guid);

            rowID = getWritableDatabase().insert(FEED_TABLE, null, initialValues);
        }
        return rowID;
    }

    /**
     * Finds the feed by GUID, deletes its items, then the feed row; its Ex row and folder links
     * are not touched. Returns 0 when no feed has that GUID.
     */
    public int removeFeed(String feedGuid) {
        int rowsDeleted = 0;

        RavRssFeed feed = getFeedByGuid(feedGuid);

        if (feed != null) {
            DeleteAllFeedItems(feed.getID());

            rowsDeleted = getWritableDatabase().delete(FEED_TABLE, ID + "=" + feed.getID(), null);
        }

        return rowsDeleted;
    }
}
