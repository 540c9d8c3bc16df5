package uk.co.obvetia.ravlib.platform.porting;

public class RavInteger
{
	/**
	 * The decimal value of the string, or aDefault when it is not a number.
	 */
	public static int getInteger(String aString, int aDefault)
	{
		try
		{
			return Integer.parseInt(aString.trim());
		}
		catch (Exception ex)
		{
			return aDefault;
		}
	}
}
