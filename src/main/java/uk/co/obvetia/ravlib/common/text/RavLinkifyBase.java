package uk.co.obvetia.ravlib.common.text;

public class RavLinkifyBase
{
	/**
	 * Line breaks of the text become HTML line breaks.
	 */
	public static String formatAsHTML(String aText)
	{
		return aText.replace("\r\n", "\n").replace("\n", "<br>");
	}
}
