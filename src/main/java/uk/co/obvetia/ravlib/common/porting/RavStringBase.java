/*
 * Holds a mutable string that is empty until set, and toString returns it unchanged.
 */
package uk.co.obvetia.ravlib.common.porting;

public class RavStringBase
{
	protected String mString;
	
	public RavStringBase()
	{
		mString = "";
	}
	
	public void set(String aString)
	{
		mString = aString;
	}
	
	@Override
	public String toString()
	{
		return mString;
	}
}
