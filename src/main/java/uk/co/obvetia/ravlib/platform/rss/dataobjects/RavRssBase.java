/*
 * Holds the title, description and image URL that every feed, item, comment and folder object
 * shares, plus a Type tag. The text fields start null and are filled by the three-argument
 * constructor, the setters or CopySetValues, which overwrites all three from another instance.
 */
package uk.co.obvetia.ravlib.platform.rss.dataobjects;

public class RavRssBase {


	////
	protected String Title = null;
	protected String Description = null;
	protected String ImageUrl = null;

	////	
	public static enum Type {
		Undefined,
		Feed,
		FeedItem,
		FeedItemComment,
		Folder
		}


	/**
	 * Public and left at Undefined here. The feed, item, comment and folder subclasses each
	 * declare their own private type field and override getType, so calling getType on them does
	 * not read this field.
	 */
	public Type type = Type.Undefined;


	
	////
	RavRssBase()
	{
	}
	

	RavRssBase(String Title, String Description, String ImageUrl)
	{
		this.Title = Title;
		this.Description = Description;
		this.ImageUrl = ImageUrl;
	}	

	////
	public void CopySetValues(RavRssBase aBase)
	{
		this.Title = aBase.getTitle();
		this.Description = aBase.getDescription();
		this.ImageUrl = aBase.getImageUrl();
	}

	
	
	
	/// Stub
	void HasSetFieldsChanged()
	{		
	}

	
	
	////
	public void setTitle(String Title) { this.Title = Title; }
	public void setDescription(String Description) { this.Description = Description; }
	public void setImageUrl(String ImageUrl) { this.ImageUrl = ImageUrl; }
	
	////
	public String getTitle() { return this.Title; }
	public String getDescription() { return this.Description; }
	public String getImageUrl() { return this.ImageUrl; }
	public Type getType() { return this.type; }

	
}  //  RavRssBase
