/*
 * Tests the RSS layer under Robolectric in three ways: RssEngine fetches RSS and Atom documents
 * from a local LoopbackServer into its store, RavRssDatabase is driven directly for flags, counts,
 * updates, pruning and key-value rows, and RssXmlParser is run on one document after another. The
 * engine test calls Loopers.waitFor until the listener count and the item totals reach the
 * expected values, and only then asserts. The database tests build their own RavRssDatabase on the
 * Robolectric application and close it at the end.
 */
package uk.co.obvetia.ravlib.platform.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.obvetia.ravlib.Loopers;
import uk.co.obvetia.ravlib.LoopbackServer;
import uk.co.obvetia.ravlib.platform.rss.dataobjects.RavRssFeed;
import uk.co.obvetia.ravlib.platform.rss.dataobjects.RavRssFeedItem;
import uk.co.obvetia.ravlib.platform.rss.dataobjects.RavRssFeedItemEx;
import uk.co.obvetia.ravlib.platform.rss.dataobjects.RavRssFolder;
import uk.co.obvetia.ravlib.platform.rss.dataobjects.RavRssFolderEx;

@RunWith(RobolectricTestRunner.class)
public class RssTest
{
	/**
	 * JUnit makes a new instance for each test method, so every test gets its own server, which
	 * stop() shuts down afterwards.
	 */
	private final LoopbackServer mServer;

	public RssTest() throws Exception
	{
		mServer = new LoopbackServer();
	}

	@After
	public void stop()
	{
		mServer.stop();
	}

	private static String rss(String... aItems)
	{
		StringBuilder b = new StringBuilder("<rss version=\"2.0\" xmlns:media=\"http://search.yahoo.com/mrss/\"><channel><title>News</title>"
				+ "<link>http://news.test/</link><media:content url=\"http://news.test/logo.png\"/>");
		for (int i = 0; i < aItems.length; i += 2)
		{
			b.append("<item><title>").append(aItems[i]).append("</title><link>http://news.test/").append(aItems[i])
					.append("</link><guid isPermaLink=\"false\">id-").append(aItems[i]).append("</guid><pubDate>").append(aItems[i + 1])
					.append("</pubDate><media:content url=\"http://news.test/").append(aItems[i]).append(".jpg\"/></item>");
		}
		return b.append("</channel></rss>").toString();
	}

	/**
	 * Only the first entry carries a media:thumbnail, so the engine test expects a null image for
	 * the second.
	 */
	private static final String ATOM = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\"><title>Blog</title>"
			+ "<entry><title>First</title><link href=\"http://blog.test/1\"/><summary>one</summary><media:thumbnail url=\"http://blog.test/1.png\"/></entry>"
			+ "<entry><title>Second</title><link href=\"http://blog.test/2\"/><summary>two</summary></entry></feed>";

	/**
	 * Keeps the list order, so assertions on the result also check how items are sorted.
	 */
	private static List<String> links(List<RavRssFeedItem> aItems)
	{
		List<String> links = new ArrayList<String>();
		for (RavRssFeedItem item : aItems) links.add(item.getLink());
		return links;
	}

	@Test
	public void feedsFetchedIntoTheDatabaseAndReadBack()
	{
		mServer.serve("/rss", rss("a", "Mon, 02 Jan 2017 10:00:00 GMT", "b", "Tue, 03 Jan 2017 10:00:00 GMT"));
		mServer.serve("/atom", ATOM);
		// A one-element array lets the lambda change the count, since a captured local must be
		// effectively final.
		final int[] updates = { 0 };
		RssEngine engine = RssEngine.getInstance();
		engine.setListener(() -> updates[0]++);
		engine.addFeed("News", "", mServer.url("/rss"), "news");
		engine.addFeed("Blog", "", mServer.url("/atom"), "blog");
		// The total of 4 is the two RSS items plus the two Atom entries.
		Loopers.waitFor(() -> engine.getAllFeedItems().size() == 4 && updates[0] >= 2);

		List<RavRssFeed> feeds = engine.getAllFeeds();
		assertEquals(2, feeds.size());
		// Assumes getAllFeeds returns News, added first, at index 0.
		int news = feeds.get(0).getID();
		List<RavRssFeedItem> items = engine.getAllFeedsItems(news);
		// Newest first: b (3 Jan) comes ahead of a (2 Jan).
		assertEquals(Arrays.asList("http://news.test/b", "http://news.test/a"), links(items));
		// 2017-01-03 00:00 GMT is 1483401600 s, and adding 10 h (36000 s) gives 1483437600 s,
		// which is 1483437600000 ms.
		assertEquals(1483437600000L, items.get(0).getDate());
		assertEquals("http://news.test/b.jpg", items.get(0).getImageUrl());
		// This is the fourth argument given to addFeed.
		assertEquals("news", items.get(0).getFeedGuid());
		List<RavRssFeedItem> blog = engine.getAllFeedsItems(feeds.get(1).getID());
		assertTrue(links(blog).containsAll(Arrays.asList("http://blog.test/1", "http://blog.test/2")));
		for (RavRssFeedItem item : blog)
		{
			assertEquals(item.getLink().endsWith("1") ? "http://blog.test/1.png" : null, item.getImageUrl());
		}

		// Adds item c to the same URL, so the forced refresh sees one new item and two that are
		// already stored.
		mServer.serve("/rss", rss("a", "Mon, 02 Jan 2017 10:00:00 GMT", "b", "Tue, 03 Jan 2017 10:00:00 GMT", "c", "Wed, 04 Jan 2017 10:00:00 GMT"));
		int before = updates[0];
		engine.forceUpdateFeeds();
		Loopers.waitFor(() -> updates[0] > before);
		// c goes to the top, and a and b are not stored a second time: 3 news items plus 2 blog
		// items makes the 5 below.
		assertEquals(Arrays.asList("http://news.test/c", "http://news.test/b", "http://news.test/a"), links(engine.getAllFeedsItems(news)));
		assertEquals(5, engine.getAllFeedItems().size());

		// Removal is by the feed guid, and the feed's two items go with it, leaving 3.
		engine.removeFeed("blog");
		assertEquals(1, engine.getAllFeeds().size());
		assertEquals(3, engine.getAllFeedItems().size());
	}

	private static RavRssFeedItemEx item(String aLink, long aTime)
	{
		RavRssFeedItemEx item = new RavRssFeedItemEx();
		item.setTitle("t " + aLink);
		item.setLink(aLink);
		item.setDate(aTime);
		return item;
	}

	/**
	 * Links run f.test/0 to f.test/<aCount-1> with dates 0, aStep, 2·aStep…, so the highest index
	 * is the newest.
	 */
	private static ArrayList<RavRssFeedItemEx> items(int aFeed, int aCount, long aStep)
	{
		ArrayList<RavRssFeedItemEx> items = new ArrayList<RavRssFeedItemEx>();
		for (int i = 0; i < aCount; i++)
		{
			RavRssFeedItemEx item = item("http://f.test/" + i, aStep * i);
			item.setFeedDetails(aFeed, "g");
			items.add(item);
		}
		return items;
	}

	@Test
	public void theStoreKeepsFlagsCountsAndValues()
	{
		RavRssDatabase db = new RavRssDatabase(RuntimeEnvironment.getApplication());
		// addFeed returns a long row id, which is narrowed to the int id that the item and folder
		// calls take.
		int feed = (int) db.addFeed("Feed", "desc", "http://f.test/", "g");
		ArrayList<RavRssFeedItemEx> batch = items(feed, 5, 1000L);
		// An item with a null link goes in among the valid ones, and the same batch is then added
		// twice; a count of 5 shows that neither the null-link item nor the repeats were stored.
		batch.add(2, item(null, 0));
		db.addAllFeedItems(batch);
		db.addAllFeedItems(batch);
		// Shows that the batch inserts leave no transaction open.
		assertFalse(db.getWritableDatabase().inTransaction());
		assertEquals(5, db.CountFeedItems(feed));

		List<RavRssFeedItem> stored = db.getFeedItemList(feed);
		// f.test/4 has the latest date (4000), so it is first; index 4 is f.test/0, the oldest.
		assertEquals("http://f.test/4", stored.get(0).getLink());
		int newest = stored.get(0).getID();
		db.MarkFeedItemAsRead(newest, true);
		db.MarkFeedItemAsFavourite(stored.get(4).getID(), true);
		// One of the five is marked read, which leaves 4 unread.
		assertEquals(4, db.CountFeedItemsUnread(feed));
		Cursor favourites = db.SelectAllFavourites();
		assertEquals(1, favourites.getCount());
		favourites.close();

		RavRssFeedItemEx gone = new RavRssFeedItemEx();
		assertFalse(db.Find(gone));
		// getID is overridden to return the stored row's id.
		assertTrue(db.Find(new RavRssFeedItemEx() { public int getID() { return newest; } }));

		RavRssFeedItemEx change = new RavRssFeedItemEx() { public int getID() { return newest; } };
		change.setTitle("new title");
		// With both flags null, update still reports one row changed and the new title is read
		// back.
		change.setIsRead(null);
		change.setIsFavourite(null);
		assertEquals(1, db.update(change));
		assertEquals("new title", db.getFeedItemList(feed).get(0).getTitle());
		RavRssFeed described = new RavRssFeed(feed, "Feed", "http://f.test/", "g");
		described.setImageUrl("http://f.test/i.png");
		assertEquals(1, db.update(described));
		assertFalse(described.IsSetUIPath());

		// A folder gets the feed's id, to show below that the feed and folder rows are kept apart.
		RavRssFolderEx sameId = new RavRssFolderEx();
		sameId.setID(feed);
		sameId.setTitle("Folder");
		db.InsertImp(sameId);
		assertEquals(1, db.CountFolders());
		assertEquals(0, db.update(sameId));
		// Deleting the feed removes one row, and the folder with the same id is still counted.
		assertEquals(1, db.Delete(described));
		assertNull(db.getFeedId(feed));
		assertEquals(1, db.CountFolders());

		// The first insert returns a positive row id; a second insert under the same key returns
		// 0, and the stored value stays "abc".
		assertTrue(db.InsertSocialValue("token", "abc") > 0);
		assertEquals(0, db.InsertSocialValue("token", "other"));
		assertTrue(db.isSocialValue("token"));
		Cursor social = db.getSocialValue("token");
		social.moveToFirst();
		assertEquals("abc", social.getString(social.getColumnIndex("Value")));
		social.close();
		assertEquals(1, db.DeleteSocialValue("token"));
		assertFalse(db.isSocialValue("token"));

		RavRssFolder folder = new RavRssFolder("Name", 3, "/path");
		assertEquals("Name", folder.getTitle());
		assertEquals("/path", folder.getPath());
		db.close();
	}

	@Test
	public void pruningKeepsTheLimitWithAFavouritePastIt()
	{
		RavRssDatabase db = new RavRssDatabase(RuntimeEnvironment.getApplication());
		int feed = (int) db.addFeed("Feed", "desc", "http://f.test/", "g");
		// 60 items one minute apart, listed newest first, so index 55 is f.test/4, one of the ten
		// oldest.
		db.addAllFeedItems(items(feed, 60, 60000L));
		List<RavRssFeedItem> stored = db.getFeedItemList(feed);
		List<String> newest = links(stored);
		db.MarkFeedItemAsFavourite(stored.get(55).getID(), true);

		// With a limit of 50, the 49 newest (f.test/59 to f.test/11) remain and the favourite
		// f.test/4 takes the fiftieth place, so favourites count toward the limit.
		db.DeleteOldFeedItems(feed, 50);
		List<String> kept = links(db.getFeedItemList(feed));
		assertEquals(50, kept.size());
		assertEquals(newest.subList(0, 49), kept.subList(0, 49));
		assertEquals(newest.get(55), kept.get(49));
		db.close();
	}

	@Test
	public void parserStatePerDocument() throws Exception
	{
		javax.xml.parsers.SAXParserFactory factory = javax.xml.parsers.SAXParserFactory.newInstance();
		// With namespaces off, the parser sees qualified names such as "media:content" as they
		// appear in the document.
		factory.setFeature("http://xml.org/sax/features/namespaces", false);
		RssXmlParser aborted = new RssXmlParser();
		try
		{
			// This truncated document makes the parse throw, and the exception is swallowed, so
			// the test only needs the first instance to have seen a partial item.
			factory.newSAXParser().parse(new java.io.ByteArrayInputStream("<rss><channel><item><title>x".getBytes()), aborted);
		}
		catch (org.xml.sax.SAXException expected)
		{
		}
		// A separate instance, parsed after the aborted one, must return just the single item of
		// its own document.
		RssXmlParser parser = new RssXmlParser();
		factory.newSAXParser().parse(new java.io.ByteArrayInputStream(rss("a", "Mon, 02 Jan 2017 10:00:00 GMT").getBytes()), parser);
		assertEquals(1, parser.getFeedItemList().size());
		assertEquals("http://news.test/a", parser.getFeedItemList().get(0).getLink());
		assertEquals("http://news.test/a.jpg", parser.getFeedItemList().get(0).getImageUrl());
	}
}
