/*
 * Downloads and parses a batch of feeds off the main thread and writes all their items to the
 * local database in one call. Callers set the database, the feed IDs that match each URL by index,
 * and the listeners before execute. doInBackground looks up each ID, parses its URL with
 * RssXmlParser, and tags every item with that feed's ID and guid. Whether the task finishes or is
 * cancelled, each listener gets one onComplete call, and the list is then emptied.
 */
package uk.co.obvetia.ravlib.platform.rss;

import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import uk.co.obvetia.ravlib.common.debug.RavLog;
import uk.co.obvetia.ravlib.platform.rss.dataobjects.RavRssFeed;
import uk.co.obvetia.ravlib.platform.rss.dataobjects.RavRssFeedItemEx;
import uk.co.obvetia.ravlib.platform.rss.interfaces.UpdateListener;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavTracking;

public class RssFeedUpdateTask extends AsyncTask<String, Integer, Integer>
{
	private static final String TAG = "RssFeedUpdateTask";

	List<UpdateListener> listeners = new ArrayList<UpdateListener>();

	public synchronized void addListener(UpdateListener l)
	{
		listeners.add(l);
	}

	public synchronized void removeListener(UpdateListener l)
	{
		listeners.remove(l);
	}

	private RavRssDatabase mDatabase;

	public void setDatabase(RavRssDatabase aDb)
	{
		this.mDatabase = aDb;
	}

	private int[] mFeedIDs;

	/**
	 * The array must be at least as long as the URL array given to execute, since doInBackground
	 * reads mFeedIDs[i] for each URL index.
	 */
	public void setFeedID(int[] ID)
	{
		this.mFeedIDs = ID;
	}

	@Override
	protected Integer doInBackground(String... urls)
	{
		String lastUsedUrl = null;
		try
		{
			ArrayList<RavRssFeedItemEx> itemsToAdd = new ArrayList<RavRssFeedItemEx>();

			for (int i = 0; i < urls.length; i++)
			{
				// After cancellation the remaining feeds are skipped, but items already gathered
				// are still written below.
				if (isCancelled() == false)
				{
					int feedId = mFeedIDs[i];
					lastUsedUrl = urls[i]; // for error reporting

					// A feed deleted since the arrays were built comes back null here and is
					// skipped.
					RavRssFeed feed = mDatabase.getFeedId(feedId);

					if (feed != null)
					{
						List<RavRssFeedItemEx> feedList = parseFeed(urls[i]);
						// A null list means the download or parse failed; an empty list adds
						// nothing.
						if (feedList != null && feedList.size() > 0)
						{
							if (feedId != 0) // make sure feed has an ID.
							{
								for (int j = 0; j < feedList.size(); j++)
								{
									RavRssFeedItemEx item = feedList.get(j);
									item.setFeedDetails(feed.getID(), feed.getGuid()); // add feed id to each item
									itemsToAdd.add(item);
								}
							}
						}
					}
				}
			}

			// Items are written only here, so an exception earlier in the loop leaves every feed
			// in the batch unstored.
			mDatabase.addAllFeedItems(itemsToAdd); // add all to db in one go.
		}
		catch (Exception e)
		{
			RavTracking.logE(TAG, "doInBackground " +  e);
			RavTracking.logError("RssErrors", "doInBackground " + e, TAG + lastUsedUrl);
		}

		// The result is a constant, and onPostExecute ignores it.
		return 0;
	}

	@Override
	protected void onProgressUpdate(Integer... progress)
	{

		int progressValue = progress[0];

		if (listeners.size() > 0)
		{
			Iterator<UpdateListener> listenersI = listeners.iterator();
			while (listenersI.hasNext())
			{
				listenersI.next().onProgressUpdate(progressValue);
			}
		}
	}

	@Override
	protected void onPostExecute(Integer feedList)
	{
		RavLog.logI(TAG, "onPostExecute");
		notifyListeners();
	}

	@Override
	protected void onCancelled()
	{
		RavLog.logI(TAG, "onCancelled");
		// Cancellation reports completion too, so the engine's in-progress flag is cleared on both
		// paths.
		notifyListeners();
	}

	private void notifyListeners()
	{
		if (listeners.size() > 0)
		{
			// notify all listeners
			for (UpdateListener listener : listeners)
			{
				listener.onComplete();
			}

		}

		// remove everyone now
		listeners.clear();

	}

	/**
	 * Returns null for a null or empty URL or on any error, and otherwise the items the handler
	 * collected, which may be none.
	 */
	private static List<RavRssFeedItemEx> parseFeed(String urlToRssFeed)
	{

		List<RavRssFeedItemEx> rssFeedlist = null;

		if (urlToRssFeed != null && urlToRssFeed.length() != 0)
		{
			try
			{
				// setup the url
				URL url = new URL(urlToRssFeed);

				// create the factory
				SAXParserFactory factory = SAXParserFactory.newInstance();

				// With namespace processing off, element names arrive as prefixed qNames such as
				// media:thumbnail, and RssXmlParser matches on those names.
				factory.setFeature("http://xml.org/sax/features/namespaces", false);
				factory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);

				// create a parser
				SAXParser parser = factory.newSAXParser();

				// create the reader (scanner)
				XMLReader xmlreader = parser.getXMLReader();

				// never resolve external entities
				xmlreader.setEntityResolver(new EntityResolver()
				{
					@Override
					public InputSource resolveEntity(String publicId, String systemId)
					{
						// Giving every external entity empty input stops the parser from fetching
						// DTDs or other referenced resources.
						return new InputSource(new StringReader(""));
					}
				});

				// instantiate our handler
				RssXmlParser theRssHandler = new RssXmlParser();
				// assign our handler
				xmlreader.setContentHandler(theRssHandler);
				// get our data via the url class
				InputStream stream = url.openStream();
				try {
					// perform the synchronous parse
					xmlreader.parse(new InputSource(stream));
				} finally {
					// Closing in finally releases the stream even when parsing throws; the
					// exception still reaches the outer catch.
					stream.close();
				}
				// get the results - the list of parsed feed items
				rssFeedlist = theRssHandler.getFeedItemList();
			}
			catch (Exception e)
			{
				// if we have a problem, simply return null
				Log.e(TAG, "Error in XML parse whilst downloading " + urlToRssFeed);
				RavTracking.logError("RssErrors", "parseFeed " + e, TAG + urlToRssFeed);
				e.printStackTrace();
			}
		}
		return rssFeedlist;
	}
}
