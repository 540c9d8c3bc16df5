/*
 * Describes one subscribed feed: its ID, link, guid, refresh schedule, item limit, cached counts
 * of items, read items and favourites, a refresh flag and an image URL type code. Dates are held
 * as Date objects but handed out as epoch milliseconds, with 0 meaning unset. The counts and the
 * image type code use -1 for unset and have matching IsSet checks. CopySetValues chains through
 * the container and base classes to copy identity and text fields, and child items live in the
 * inherited Items list.
 */
package uk.co.obvetia.ravlib.platform.rss.dataobjects;

import java.util.Date;

	public class RavRssFeed extends RavRssBaseContainer
	{

		
		
		////
		private int ID = 0;
		private String Link = null;
		private Date LastRefresh = null;			// Date.getTime()  -  epoch time
		private Date NextRefresh = null;
		private int RefreshFreq = 0;
		private int FeedItemLimit = 0;
		/**
		 * -1 marks the count as unset. IsSetCountFeedItems treats any value >= 0 as set, and the
		 * same rule applies to the two counts below.
		 */
		private int countFeedItems = -1;
		private int countFeedItemFavourites = -1;
		private int countFeedItemsRead = -1;
		/**
		 * Boxed, so a null passed to setIsRefreshing is stored and returned as null.
		 */
		private Boolean IsRefreshing = false;
		/**
		 * -1 marks the type code as unset, which is the case IsSetImageUrlType checks for.
		 */
		private int ImageUrlType = -1;
		
		
		
		
		////
		public RavRssFeed()
		{
		}

		/**
		 * Title is assigned directly, and the implicit no-arg container constructor runs first. As
		 * a result Path, Description, ImageUrl and Items stay null; only the seven-argument
		 * constructor creates the item list.
		 */
		public RavRssFeed(int id, String title, String Link, String guid) {
			ID = id;
			Title = title;
			this.Link = Link;
			mGuid = guid;
		}
		
		public RavRssFeed(
				int ID,
				String Link,
				String Path,
				String Title, String Description, String ImageUrl,
				String guid)
		{
			super(Path, Title, Description, ImageUrl);
			this.ID = ID;
			this.Link = Link;
			mGuid = guid;
		}
		
		////
		public void setID			(int ID) { this.ID = ID; }
		public void setLink			(String Link) { this.Link = Link; }
		public void setLastRefresh  (Date LastRefresh) { this.LastRefresh = LastRefresh; }
		/**
		 * When a Date is already held, this changes it in place instead of replacing it. A Date
		 * object earlier passed to setLastRefresh(Date) therefore changes for its other holders
		 * too. The same applies to setNextRefresh(long).
		 */
		public void setLastRefresh  (long lastRefresh) {
			if (this.LastRefresh == null) this.LastRefresh = new Date(lastRefresh);
			else this.LastRefresh.setTime(lastRefresh);
		}
		public void setNextRefresh  (Date nextRefresh) { NextRefresh = nextRefresh; }
		public void setNextRefresh  (long nextRefresh) {
			if (NextRefresh == null) NextRefresh = new Date(nextRefresh);
			else NextRefresh.setTime(nextRefresh);
		}
		// The string value is ignored; the current time is used
		public void setLastRefresh(String LastRefresh) {
			Date now = new Date();
			this.LastRefresh = now;
		}
		/**
		 * As with setLastRefresh(String), the argument is ignored and NextRefresh becomes a new
		 * Date for the current time.
		 */
		public void setNextRefresh  (String nextRefresh) {
			Date theDate = new Date();
			NextRefresh = theDate;
		}

		public void setFeedItemLimit(int limit)
		{
			FeedItemLimit = limit;
		}
		
		public void setRefreshFreq(int RefreshFreq) { this.RefreshFreq = RefreshFreq; }
		public void		setCountFeedItemFavourites( int set ) {  countFeedItemFavourites = set; }
		public void		setCountFeedItemsRead( int set ) { countFeedItemsRead = set;  }
		public void		setIsRefreshing(Boolean set)
		{
			IsRefreshing = set;
		}

		public void setImageUrlType( int i )
		{
			ImageUrlType = i;
		}

		////
		public int		getID() { return ID; }
		public String getLink() { return Link; }
		/**
		 * An unset time reads as 0, the same as a stored epoch 0. Use IsSetLastRefreshTime to tell
		 * the two apart.
		 */
		public long getLastRefresh()  { return (LastRefresh != null) ? LastRefresh.getTime() : 0; }
		public long	getNextRefresh() { return (NextRefresh != null) ? NextRefresh.getTime() : 0; }
		public int	getFeedItemLimit() { return FeedItemLimit; }


		public int getRefreshFreq() { return RefreshFreq; }
		
		
		/////
		public boolean IsSetUIPath() { return (Path != null && Path.length() > 0); }
		  


		/**
		 * Set only by the constructors that take a guid; this class has no setter for it.
		 */
		private String mGuid = null;
		public String getGuid() {
			return mGuid;
		}
		
		
		

		

		
		
		public boolean IsSetCountFeedItems()
		{
			return (countFeedItems >= 0);
		}

		
		

		/**
		 * From the unset value -1, the first call gives 0, which IsSetCountFeedItems already
		 * counts as set. Two calls give 1.
		 */
		public void addRefCountFeedItems()
		{	
			countFeedItems += 1;
		}
		
		/**
		 * No lower bound is applied. Decrementing from 0 returns the count to -1, which reads as
		 * unset again.
		 */
		public void removeRefCountFeedItems()
		{	
			countFeedItems -= 1;
		}


		
		
		
		/////
		public void CopySetValues(RavRssFeed aFeed)
		{
			// After the container copies text fields and path, only ID and link are taken. Refresh
			// times, counts, item limit, image type and guid keep their current values.
			super.CopySetValues(aFeed);
			
			this.ID = aFeed.getID();
			this.Link = aFeed.getLink();			
		}		




		public int		getCountFeedItemFavourites()
		{
			return countFeedItemFavourites;
		}
			
			
		public int		getCountFeedItemsRead()
		{
			return countFeedItemsRead;
		}

		public Boolean	getIsRefreshing()
		{
			return IsRefreshing;
		}
		
		public int getImageUrlType(){
			return ImageUrlType;
		}
		////
		public boolean IsSetImageUrlType() {
			return (ImageUrlType != -1);
		}

		public void ClearSetFlagImageUrlType() {
		}

		public void ClearSetFlagImageUrl() {
		}

		public boolean IsSetLastRefreshTime() {
			return (LastRefresh != null);
		}

		public int CountFeedItems()
		{
			return countFeedItems;
		}


		/**
		 * Same effect as setCountFeedItemsRead.
		 */
		public void SetCountFeedItemsRead(int countFeedItems)
		{
			countFeedItemsRead = countFeedItems;
		}

		/**
		 * Same effect as setCountFeedItemFavourites and SetCountFeedItemFavourites.
		 */
		public void SetCountFeedItemFavourite(int countFeedItems)
		{
			countFeedItemFavourites = countFeedItems;
		}
		

		public int CountFeedItemsRead()
		{
			return countFeedItemsRead;
		}

		
		public int CountFeedItemFavourites()
		{
			return countFeedItemFavourites;
		}


		public boolean IsSetCountFeedItemsRead() {
			return (countFeedItemsRead >= 0);
		}
		public void SetCountFeedItems(int i) {
			countFeedItems = i;	
		}

		public void SetCountFeedItemFavourites(int i) {
			countFeedItemFavourites = i;
		}

		public boolean IsSetCountFeedItemFavourites() {
			return (countFeedItemFavourites >= 0);
		}


		/**
		 * Starts as Feed, and setType can change it. This is the value the getType override below
		 * returns.
		 */
		private RavRssBase.Type type = RavRssBase.Type.Feed;
		public void setType(RavRssBase.Type type)
		{
			this.type = type;
		}
		public RavRssBase.Type getType()
		{
			return this.type;
		}
		

	}  //  RavRssFeed
