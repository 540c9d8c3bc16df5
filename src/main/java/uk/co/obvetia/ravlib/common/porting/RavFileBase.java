package uk.co.obvetia.ravlib.common.porting;

public class RavFileBase
{
	/**
	 * True when the string is a file:// URI, in any case.
	 */
	public static boolean isFileUri(String aPath)
	{
		return aPath != null && aPath.regionMatches(true, 0, "file://", 0, 7);
	}
}
