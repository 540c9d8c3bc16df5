/*
 * Adds a path and an ordered child list to the base text fields. Only the two path constructors
 * create Items, as an empty Vector. After the no-arg constructor Items is null, so addItem and
 * getItem need an instance built with a path.
 */
package uk.co.obvetia.ravlib.platform.rss.dataobjects;

import java.util.List;
import java.util.Vector;

public class RavRssBaseContainer extends RavRssBase {

	
	
	////
	public String Path = null;
	public List<RavRssBase> Items = null;


	////
	RavRssBaseContainer()
	{
	}
	
	public RavRssBaseContainer(
			String Path)
	{
		this.Path = Path;
		this.Items = new Vector<RavRssBase>(0);
	}

	public RavRssBaseContainer(
			String Path,
			String Title, String Description, String ImageUrl)
	{
		super(Title, Description, ImageUrl);
		this.Path = Path;
		this.Items = new Vector<RavRssBase>(0);
	}	

	
	////
	public void setPath(String Path) { this.Path = Path; }

	public String getPath() { return this.Path; }
	public List<RavRssBase> getItems() { return this.Items; }
	/**
	 * location must be in 0..size-1, otherwise the list throws IndexOutOfBoundsException.
	 */
	public RavRssBase getItem(int location) { return this.Items.get(location); }
	public void addItem(RavRssBase Item) { this.Items.add(Item); }


	
	/////
	public void CopySetValues(RavRssBaseContainer aContainer)
	{
		// The base copy takes title, description and image URL, then the path follows; the Items
		// list is not copied.
		super.CopySetValues(aContainer);
		this.Path = aContainer.getPath();
	}
	

}  //  RavRssBaseContainer
