package uk.co.obvetia.ravlib.common;

/**
 * A header name with its value: a String, or a RavArrayList of Strings for a response header.
 */
public class RavNameValuePair
{
	private String mName;
	private Object mValue;
	
	public RavNameValuePair(String aName, Object aValue)
	{
		mName = aName;
		mValue = aValue;
	}
	
	public String getName()
	{
		return mName;
	}
	
	public Object getValue()
	{
		return mValue;
	}
}
