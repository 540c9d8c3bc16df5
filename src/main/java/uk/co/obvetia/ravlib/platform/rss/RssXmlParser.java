package uk.co.obvetia.ravlib.platform.rss;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import uk.co.obvetia.ravlib.platform.rss.dataobjects.RavRssFeedItemEx;

public class RssXmlParser extends DefaultHandler
{
	private static final int RSS_TITLE = 1;
	private static final int RSS_LINK = 2;
	private static final int RSS_DESCRIPTION = 3;
	private static final int RSS_PUBDATE = 4;

	// feed and article list
	private List<RavRssFeedItemEx> mFeedItemList = new ArrayList<RavRssFeedItemEx>();
	private RavRssFeedItemEx mFeedItem;
	private String mTheString;

	/**
	 * Each parse starts these, and sDepth, afresh in startDocument.
	 */
	private int sCurrentState = 0;

	private String sImageUrl = null;

	private String mLinkUrl = null;

	public List<RavRssFeedItemEx> getFeedItemList()
	{
		return mFeedItemList;
	}

	@Override
	public void startDocument() throws SAXException
	{
		// Values met before the first item or entry, such as a channel title, go into this object,
		// which is never added to the list.
		mFeedItem = new RavRssFeedItemEx();
		sCurrentState = 0;
		sImageUrl = null;
		mLinkUrl = null;
		sDepth = 0;
		sItemDepth = -1;
	}

	@Override
	public void endDocument() throws SAXException
	{

	}

	private int sDepth = 0;

	// The depth of the item or entry being read.
	private int sItemDepth = -1;

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException
	{
		// Text is kept only for the element opened last. Any other element start throws away what
		// was gathered.
		mTheString = ""; // clear any string aggregation
		// Counts open elements: the root is 1 and its children are 2. media:content is read only
		// as a direct child of an item or entry.
		sDepth++;

		if (qName.equals("channel"))
		{
			sCurrentState = 0;
		}
		else if (qName.equals("image"))
		{
			// image element: leave the current state unchanged
		}
		else if (qName.equals("item") || qName.equals("entry"))
		{
			mFeedItem = new RavRssFeedItemEx();
			sItemDepth = sDepth;
		}
		else if (qName.equals("title"))
		{
			sCurrentState = RSS_TITLE;
		}
		else if (qName.equals("description") || qName.equals("summary") || qName.equals("content"))
		{
			sCurrentState = RSS_DESCRIPTION;
		}
		else if (qName.equals("link"))
		{
			sCurrentState = RSS_LINK;

			int length = atts.getLength();
			if (length > 0)
			{
				for (int i = 0; i < length; i++)
				{
					// Get attribute name
					String name = atts.getLocalName(i);

					if (name.compareTo("href") == 0 || atts.getQName(i).compareTo("href") == 0)
					{
						// The href is applied when the item ends, and it then overrides any link
						// text set earlier.
						mLinkUrl = atts.getValue(i);
					}
				}
			}
		}
		else if (qName.equals("pubDate"))
		{
			sCurrentState = RSS_PUBDATE;
		}
		else if (qName.equals("media:thumbnail") || qName.equals("enclosure") || (qName.equals("media:content") && sDepth == sItemDepth + 1))
		{
			// Get the attributes count
			int length = atts.getLength();

			// If attribute found... 
			if (length > 0)
			{
				for (int i = 0; i < length; i++)
				{
					// Get attribute name
					String name = atts.getLocalName(i);

					if (name.compareTo("url") == 0 || atts.getQName(i).compareTo("url") == 0)
					{
						sImageUrl = atts.getValue(i);
					}
				}
			}
		}
		else if (qName.equals("img"))
		{
			// Get the attributes count
			int length = atts.getLength();

			// If attribute found... 
			if (length > 0)
			{
				for (int i = 0; i < length; i++)
				{
					// Get attribute name
					String name = atts.getLocalName(i);
					if (name.compareTo("src") == 0 || atts.getQName(i).compareTo("src") == 0)
					{

						sImageUrl = atts.getValue(i);
					}
				}
			}
		}
		else
		{
			// unknown element, ignore
			sCurrentState = 0;
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException
	{
		sDepth--;

		if (qName.equals("item") || qName.equals("entry"))
		{
			// apply any image / link gathered inside the item before adding it
			if (sImageUrl != null)
			{
				mFeedItem.setImageUrl(sImageUrl);
			}
			if (mLinkUrl != null)
			{
				mFeedItem.setLink(mLinkUrl);
			}

			// Cleared so that an image or href from one item does not carry into the next.
			mLinkUrl = null;
			sImageUrl = null;

			mFeedItemList.add(mFeedItem);
		}
		else
		{

			switch (sCurrentState)
			{
			case RSS_TITLE:
				// For example, "Big\nNews" becomes "Big News".
				mTheString = mTheString.replaceAll("\n", " ");
				mFeedItem.setTitle(mTheString);
				// Resetting to 0 means later text outside these elements is ignored.
				sCurrentState = 0;
				break;
			case RSS_LINK:
				// For an empty link such as <link href="x"/>, the href is used. With no href, the
				// link becomes null.
				if (mTheString.compareTo("") == 0)
				{
					// try using href value
					mTheString = mLinkUrl;
				}
				mFeedItem.setLink(mTheString);
				sCurrentState = 0;
				break;
			case RSS_DESCRIPTION:
				mFeedItem.setDescription(mTheString);
				sCurrentState = 0;
				break;
			case RSS_PUBDATE:
				mFeedItem.setDate(mTheString);
				sCurrentState = 0;
				break;
			default:
				break;
			}
			mTheString = "";
		}
	}

	@Override
	public void characters(char ch[], int start, int length)
	{
		switch (sCurrentState)
		{
		case RSS_TITLE:
			mTheString += new String(ch, start, length);
			break;
		case RSS_LINK:
			mTheString += new String(ch, start, length);
			break;
		case RSS_DESCRIPTION:
			mTheString += new String(ch, start, length);
			break;
		case RSS_PUBDATE:
			mTheString += new String(ch, start, length);
			break;
		default:
			// nothing..
			break;
		}

	}
}
