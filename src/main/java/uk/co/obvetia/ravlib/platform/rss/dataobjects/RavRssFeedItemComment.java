/*
 * Holds one comment on a feed item: its ID, the owning item's ID, a link and a time, on top of the
 * container's path and text fields. The time is stored as a Date and read back as epoch
 * milliseconds, and getType reports FeedItemComment unless setType changes it.
 */
package uk.co.obvetia.ravlib.platform.rss.dataobjects;

import android.util.Log;

import java.util.Date;

public class RavRssFeedItemComment  extends RavRssBaseContainer {

	  
	  
	  ////
	  int ID = 0;
	  /**
	   * ID of the feed item this comment belongs to; the constructors leave it 0 until
	   * setFeedItemID is called.
	   */
	  private int FeedItemID = 0;
	  private String Link = null;
	  private Date Time = null;
	  	
	  
	  ////
	  public RavRssFeedItemComment()
	  {
	  }
	  
	  /**
	   * The implicit no-arg container constructor runs first, so Path, the text fields and Items
	   * stay null with this constructor.
	   */
	  public RavRssFeedItemComment(int ID, String Link, Date Time)
	  {
	    this.ID = ID;   
	    this.Link = Link;
	    this.Time = Time;
	  }

	  public RavRssFeedItemComment(
			  int ID,
			  String Link,
			  Date Time,
			  String Path,
			  String Title, String Description, String ImageUrl)
	  {
		super(Path, Title, Description, ImageUrl);
	    this.ID = ID;   
	    this.Link = Link;
	    this.Time = Time;
	  }

			  
	  ////
	  public void setID(int ID) { this.ID = ID; }
	  public void setFeedItemID( int aID) { this.FeedItemID = aID; }
	  public void setLink(String Link) { this.Link = Link;  }
	  public void setTime(Date Time) { this.Time = Time; }
	  // The string value is ignored; the current time is used
	  public void setTime(String Time) {

		  try {
			    Date now = new Date();
			    this.Time = now;
		  }
		  catch (Exception e) {
			  Log.e("RavRssFeedItemComment", "setTime: " + e);
			  this.Time = null;
		  }
		  
		} 

	  
	  ////
	  public int	getID() { return this.ID; }
	  public int getFeedItemID() { return FeedItemID; }
	  public String getLink() { return this.Link; }
	  /**
	   * Requires Time to be set. A null Time is not caught here, unlike RavRssFeedItem.getDate,
	   * which returns 0.
	   */
	  public long getTime() { return this.Time.getTime(); }


	  /**
	   * Starts as FeedItemComment and is what the getType override returns.
	   */
	  private RavRssBase.Type type = RavRssBase.Type.FeedItemComment;
	  public void setType(RavRssBase.Type type)
	  {
		  this.type = type;
	  }
	  public RavRssBase.Type getType()
	  {
		  return this.type;
	  }
		   
	  
} // RavRssFeedItemComment
