/*
 * Models a folder node that groups subfolders and feeds in two lists of its own, separate from the
 * inherited Items list. It also has an ID and a parent ID that start at -1. Both constructors
 * create the two lists empty. The named constructor also passes the path to the container, which
 * creates Items, and stores the name as Title.
 */
package uk.co.obvetia.ravlib.platform.rss.dataobjects;

import java.util.List;
import java.util.Vector;

public class RavRssFolder
    extends RavRssBaseContainer
{

  List<RavRssFolder> FolderList = null;
  List<RavRssFeed> FeedList = null;
  /**
   * -1 marks both IDs as unset until setID and setParentID are called.
   */
  int ID = -1;
  int ParentID = -1;
	String Link;



  public RavRssFolder()
  {
    FolderList = new Vector<RavRssFolder>(0);
    FeedList = new Vector<RavRssFeed>(0);
  }



  /**
   * count is only the initial capacity of FolderList. For example, 5 reserves room for five
   * subfolders, but the list still starts empty.
   */
  public RavRssFolder(
      String name,
      int count,
      String path)
  {
    super(path);
    // Set after super(path), because the path-only container constructor leaves the text fields
    // null.
    Title = name;
    FolderList = new Vector<RavRssFolder>(count);
    FeedList = new Vector<RavRssFeed>(0);
  }


  public void addFolder
      (RavRssFolder folder)
  {
    FolderList.add(folder);
  }

  public void addFeed
      (RavRssFeed feed)
  {
    FeedList.add(feed);
  }


  
	public void SetChildCountFolders(int aCountFolders) {
	}

	public void SetChildCountFeeds(int getFeedsCount) {
	}



	public void setID(int aID) {
		this.ID = aID;
	}


	public void setParentID(int aID) {
		this.ParentID = aID;		
	}


	public int getID() {
		return this.ID;
	}

	public void setLink(String aLink) {
		Link = aLink;		
	}


	public String getLink() {
		return Link;
	}


	public int getParentID() {
		return this.ParentID;
	}


	public Boolean HasSetFieldsChanged(
			RavRssFolder dbFolder) {
		return null;
	}
  



		
		
		private RavRssBase.Type type = RavRssBase.Type.Folder;
		public void setType(RavRssBase.Type type)
		{
			this.type = type;
		}
		public RavRssBase.Type getType()
		{
			return this.type;
		}

	
}
