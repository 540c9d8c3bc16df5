/*
 * Keeps one shared engine over a local RSS database and refreshes the stored feeds in the
 * background at most once an hour, unless a refresh is forced. getInstance builds a new engine
 * when none exists or its database is null, then calls updateFeeds, which does nothing if the last
 * refresh started within the hour. forceUpdateFeeds copies each stored feed's link and ID into two
 * arrays and hands them to a RssFeedUpdateTask, which calls back through onComplete. A request
 * made while a task runs cancels that task and is started again once onComplete arrives.
 */
package uk.co.obvetia.ravlib.platform.rss;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;

import uk.co.obvetia.ravlib.common.debug.RavLog;
import uk.co.obvetia.ravlib.platform.rss.dataobjects.RavRssFeed;
import uk.co.obvetia.ravlib.platform.rss.dataobjects.RavRssFeedItem;
import uk.co.obvetia.ravlib.platform.rss.interfaces.RssEngineListener;
import uk.co.obvetia.ravlib.platform.rss.interfaces.UpdateListener;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavTracking;
import uk.co.obvetia.ravlib.platform.ui.RavApplication;

public class RssEngine implements UpdateListener
{
	private static final String TAG = "RssEngine";
	// singleton
	private static RssEngine instance;

	// 1 hour in milliseconds for refresh timer
	private static final long ONE_HOUR_IN_MILLISECONDS = 60L * 60L * 1000L; // Minutes * Seconds * Milliseconds

	// store to local database
	private RavRssDatabase mDatabase = null;

	// date when data model last updated
	private Date mLastUpdated;

	// refresh flag
	private boolean mUpdateInProgress = false;

	/**
	 * Set by the first getAllFeeds call, so the cleanup of items for an empty feed table runs at
	 * most once per engine instance.
	 */
	private boolean mDatabaseChecked = false;

	// set when a refresh is requested while another one is in progress
	private boolean mUpdateWaiting = false;

	// Async download task to retrieve rss feed 
	private RssFeedUpdateTask mDownloadTask;

	// registered listeners
	private ArrayList<RssEngineListener> mListeners;

	public static RssEngine getInstance()
	{
		// A null database also forces a fresh instance, which drops the old listeners and the last
		// update time.
		if (instance == null || instance.mDatabase == null)
		{
			instance = new RssEngine(RavApplication.getContext());
		}

		// update feeds if expired
		instance.updateFeeds();
		return instance;
	}

	private RssEngine(Context context)
	{
		initDatabase(context);
	}

	// create the local database if not yet created
	private RavRssDatabase initDatabase(Context context)
	{
		if (mDatabase == null)
		{
			mDatabase = new RavRssDatabase(context);
		}

		return mDatabase;
	}

	private void updateFeeds()
	{
		Date now = new Date();

		// Example: if the last refresh started at 10:00, calls up to 11:00 inclusive return here,
		// and one at 11:00:00.001 refreshes. A null mLastUpdated, as on a new instance, never
		// returns early.
		if (this.mLastUpdated != null && (now.getTime() - this.mLastUpdated.getTime()) <= ONE_HOUR_IN_MILLISECONDS)
		{
			// no longer than an hour has passed
			return;
		}

		forceUpdateFeeds();
	}

	public void forceUpdateFeeds()
	{
		// The time is stamped before the in-progress check, so a request that is only queued still
		// restarts the hourly window.
		this.mLastUpdated = new Date();

		if (!this.mUpdateInProgress)
		{
			try
			{
				this.mUpdateInProgress = true;
				this.mUpdateWaiting = false;
				RavLog.logI(TAG, "Force Update All Xml Feeds");

				ArrayList<RavRssFeed> feeds = mDatabase.getFeedsList();

				// A new task is built for each refresh because an AsyncTask can be executed only
				// once.
				mDownloadTask = new RssFeedUpdateTask();
				mDownloadTask.setDatabase(mDatabase);
				mDownloadTask.addListener(this);

				int i = 0;
				// Both arrays are sized from the same list and filled in step, so links[i] and
				// feedIDs[i] describe the same feed; the task relies on that index pairing.
				int[] feedIDs = new int[feeds.size()];
				String[] links = new String[feeds.size()];

				for (RavRssFeed feed : feeds)
				{
					links[i] = feed.getLink();
					feedIDs[i] = feed.getID();

					i++;
				}

				mDownloadTask.setFeedID(feedIDs);
				mDownloadTask.execute(links);
			}
			catch (Exception e)
			{
				e.printStackTrace();

				// Clearing the flag lets later calls start a new update instead of only queuing
				// behind one that never began.
				this.mUpdateInProgress = false;
				checkForQueuedUpdate();
			}
		}
		else
		{
			// Only one follow-up is remembered, so several calls during one update collapse into a
			// single rerun. The cancelled task still reaches onComplete, which starts that rerun.
			this.mUpdateWaiting = true;

			if (mDownloadTask != null)
			{
				mDownloadTask.cancel(true);
			}
		}
	}

	public ArrayList<RavRssFeed> getAllFeeds()
	{
		ArrayList<RavRssFeed> feeds = mDatabase.getFeedsList();

		if (!mDatabaseChecked)
		{
			mDatabaseChecked = true;
			// When the first read finds no feeds, any leftover items are deleted; later empty
			// reads do not repeat this.
			if (feeds.size() == 0)
			{
				mDatabase.deleteAllFeedItems();
			}
		}

		return feeds;
	}

	public ArrayList<RavRssFeedItem> getAllFeedItems()
	{
		return mDatabase.getFeedItemList();
	}

	public ArrayList<RavRssFeedItem> getAllFeedsItems(int feedId)
	{
		return mDatabase.getFeedItemList(feedId);
	}

	public Cursor getAllFeedsItemsInCursor(int feedId)
	{
		return mDatabase.SelectFeedItemsByFeedID(feedId);
	}

	public void setListener(RssEngineListener aListener)
	{
		if (this.mListeners == null)
		{
			this.mListeners = new ArrayList<RssEngineListener>();
		}
		// Duplicates are not filtered, so a listener added twice is notified twice for each
		// update.
		this.mListeners.add(aListener);
	}

	public void removeListener(RssEngineListener aListener)
	{
		if (this.mListeners != null)
		{
			if (aListener != null)
			{
				this.mListeners.remove(aListener);
			}
		}

	}

	public void setGuidForFeedId(int feedId, String guid)
	{
		this.mDatabase.updateFeedGuid(feedId, guid);
	}

	public void addFeed(String title, String subtitle, String url, String id)
	{
		mDatabase.addFeed(title, subtitle, url, id);
		// Refreshes straight away instead of waiting for the hour, so the new feed's items are
		// fetched.
		forceUpdateFeeds();
	}

	public void removeFeed(String feedId)
	{
		mDatabase.removeFeed(feedId);
		// No refresh is needed here; listeners are told directly so they can reload the smaller
		// model.
		notifyListeners();
	}

	public void updateFeedUrl(String feedId, String newUrl)
	{
		// Changes only the stored link, which the next refresh reads from the database.
		mDatabase.updateFeedUrl(feedId, newUrl);
	}

	private void notifyListeners()
	{
		if (this.mListeners != null)
		{
			for (RssEngineListener listener : this.mListeners)
			{
				if (listener != null)
				{
					listener.onUpdatedModel();
				}
			}
		}
	}

	// Listener

	@Override
	public void onProgressUpdate(int percentage)
	{

	}

	@Override
	public void onParseError()
	{
		RavTracking.logE(TAG, "Parser Error caught");
	}

	@Override
	public void onComplete()
	{
		// The flag is cleared before listeners run, so a listener that asks for a refresh starts
		// one at once instead of queuing it.
		this.mUpdateInProgress = false;
		notifyListeners();

		checkForQueuedUpdate();
	}

	private void checkForQueuedUpdate()
	{
		// The flag is reset before forceUpdateFeeds so a replay that fails does not loop on the
		// same request.
		if (mUpdateWaiting)
		{
			mUpdateWaiting = false;
			forceUpdateFeeds();
		}
	}
}
