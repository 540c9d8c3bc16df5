/*
 * Represents one entry of a feed: its ID, owning feed ID and guid, link, publication date, read
 * and favourite flags and a list of comments. A date can be set from a Date, from epoch
 * milliseconds or from an RSS date string. For a string, parseRssDate tries two US-locale
 * patterns, and the current time is the fallback. getDate turns the stored Date into epoch
 * milliseconds or 0, and getDateTimeString formats that value into a display label. Path, text
 * fields and child Items come from the container.
 */
package uk.co.obvetia.ravlib.platform.rss.dataobjects;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

public class RavRssFeedItem extends RavRssBaseContainer {

	
	
	////
	private int ID = 0;
	private int mFeedId = 0;
	private String Link = null;
	private Date Date = null;
	/**
	 * Null until setTimeZone is called, and getTimeZone needs it set because it reads its epoch
	 * milliseconds directly.
	 */
	private Date TimeZone = null;
	private Boolean IsRead = false;
	private Boolean IsFavourite = false;
	/**
	 * Created empty by the two argument constructors. The no-arg constructor leaves it null until
	 * setComments is called.
	 */
	private List<RavRssFeedItemComment> Comments = null;
	
	
	
	
	
	////
	public RavRssFeedItem()
	{
	}
	
	/**
	 * The implicit no-arg container constructor runs first, so Path, the text fields and Items
	 * stay null with this constructor.
	 */
	public RavRssFeedItem(int ID, String Link, Date Date)
	{
		this.ID = ID;
		this.Link = Link;
		this.Date = Date;
		this.Comments = new Vector<RavRssFeedItemComment>(0);
	}

	public RavRssFeedItem(
			int ID,
			String Link,
			Date Date,
			String Path,
			String Title, String Description, String ImageUrl)
	{
		super(Path, Title, Description, ImageUrl);
		this.ID = ID;
		this.Link = Link;
		this.Date = Date;
		this.Comments = new Vector<RavRssFeedItemComment>(0);
	}




	
	public void setFeedDetails(int feedId, String feedGuid) {
		mFeedId = feedId;
		mFeedGuid = feedGuid;
	}
		
	////
	public void setLink(String Link) { this.Link = Link; }
	public void setDate(Date Date) { this.Date = Date; }
	/**
	 * An existing Date object is changed in place rather than replaced, so anyone holding the Date
	 * passed to setDate(Date) sees the new time.
	 */
	public void setDate(long time) {
		if (this.Date == null) this.Date = new Date(time);
		else this.Date.setTime(time);
	}
	public void setTimeZone(Date date) { TimeZone = date; }

	
	/**
	 * Built on the first parseRssDate call and then shared by every instance.
	 */
	private static ArrayList<DateFormat> mDateParsers;
	
	/**
	 * Tries each pattern in list order and returns the first successful parse, or null when every
	 * pattern throws ParseException. A string with a leading English day name and a zone name fits
	 * the first pattern. One without the day name but with a numeric offset such as +0000 fails
	 * the first pattern and fits the second. Locale.US makes month and day names parse in English
	 * whatever the device locale is.
	 */
	public static Date parseRssDate(String dateString) {
		if (mDateParsers == null) {
			mDateParsers = new ArrayList<DateFormat>();
			mDateParsers.add(new SimpleDateFormat(
					"EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US));
			mDateParsers.add(new SimpleDateFormat("dd MMM yyyy HH:mm:ss ZZZZZ",
					Locale.US));
		}
		for (DateFormat parser : mDateParsers)
			try {
				Date d = parser.parse(dateString);
				if (d != null)
					return d;
			} catch (ParseException e) {
				continue;
			}
		return null; // if we got here no format was found
}
	
/**
 * An unparseable string falls back to the current time, so Date is never null after this call.
 */
public void setDate(String dateString){
	Date = parseRssDate(dateString);
	if (Date == null)
		Date = new Date();
	
}
	
	
	/**
	 * Unboxes IsRead, so it must not have been set to null; the same holds for changeIsFavourite.
	 */
	public void changeIsRead()
	{
		this.IsRead = !this.IsRead;
	}
	
	public void changeIsFavourite()
	{
		this.IsFavourite = !this.IsFavourite;
	}
	
	
	public void setIsRead( Boolean isRead ) { this.IsRead = isRead; }
	public void setIsFavourite( Boolean isFavourite ) { this.IsFavourite = isFavourite; }
	public void setComments( List<RavRssFeedItemComment> Comments ) {this.Comments = Comments; }

	public int	getID() { return this.ID; }
	public int getFeedID() { return this.mFeedId; }
	public String getFeedGuid() {
		return mFeedGuid;
	}
	
	public String getLink() { return this.Link; }
	/**
	 * A null Date makes getTime throw, and that exception is caught, so an unset date reads as 0.
	 */
	public long getDate()
	{
		long l = 0;
		try {
		l =  this.Date.getTime();
		}
		catch (Exception e) {		
		}
		return l;
	}
	
	/**
	 * The label reads "Today, " plus a short time when the date falls on the current day in the
	 * default time zone. Otherwise it reads a three-letter English day name, then a medium date
	 * and short time in the default locale. An unset date arrives as epoch 0 from getDate and is
	 * formatted as that instant.
	 */
	public String getDateTimeString() {
		String dateTimeString = "";
		
		long milliseconds = this.getDate();
		Date date = new Date(milliseconds);
		
		Calendar cal = Calendar.getInstance();
        cal.setTime(date);


		
        Calendar now = Calendar.getInstance();    
		boolean today = false;
        // Year, month and day of month must all match. The same day and month in another year
        // takes the weekday branch.
        if (
        	(now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) &&
        	(now.get(Calendar.MONTH) == cal.get(Calendar.MONTH)) &&
        	(now.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH))
        )
        {
    		dateTimeString += "Today, ";
    		today = true;
        }
        else
        {
            // The day names are fixed English abbreviations, while the date and time after them
            // follow the default locale.
            switch (cal.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
        		dateTimeString += "Sun, ";
                break;
            case Calendar.MONDAY:
        		dateTimeString += "Mon, ";
                break;
            case Calendar.TUESDAY:
        		dateTimeString += "Tue, ";
                break;
            case Calendar.WEDNESDAY:
        		dateTimeString += "Wed, ";
                break;
            case Calendar.THURSDAY:
        		dateTimeString += "Thu, ";
                break;
            case Calendar.FRIDAY:
        		dateTimeString += "Fri, ";
                break;
            case Calendar.SATURDAY:
        		dateTimeString += "Sat, ";
                break;	  
            } 
        }

        DateFormat df = null;
        // Today needs only the time. Any other day gets a date as well, so the label reads, for
        // example, "Mon, " followed by the locale's medium date and short time.
        if (today)
        {
    		df = DateFormat.getTimeInstance(DateFormat.SHORT);
        }
        else
        {
    		df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        }
        String dateTime = df.format(date);

		dateTimeString += dateTime;
		
		return dateTimeString;
	}
	
	
	
	
	public long getTimeZone() { return this.TimeZone.getTime(); }
	public Boolean getIsRead() { return this.IsRead; }
	public Boolean getIsFavourite() {return this.IsFavourite; }	
	public List<RavRssFeedItemComment> getComments() { return this.Comments; }


	private String mFeedGuid;



	/**
	 * Starts as FeedItem, and setType can change it. This is the value the getType override below
	 * returns.
	 */
	private RavRssBase.Type type = RavRssBase.Type.FeedItem;
	public void setType(RavRssBase.Type type)
	{
		this.type = type;
	}
	public RavRssBase.Type getType()
	{
		return this.type;
	}
	

}  //  RavRssFeedItem
