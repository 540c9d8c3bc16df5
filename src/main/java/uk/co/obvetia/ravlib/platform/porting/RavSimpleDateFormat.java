package uk.co.obvetia.ravlib.platform.porting;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.co.obvetia.ravlib.platform.common.RavLocale;

public class RavSimpleDateFormat extends SimpleDateFormat
{
	private static final long serialVersionUID = 1L;

	public RavSimpleDateFormat(String aFormat)
	{
		super(aFormat);
	}

	public RavSimpleDateFormat(String aFormat, int locale)
	{
		super(aFormat, (Locale) RavLocale.getLocale(locale) );
	}
	
	/**
	 * Parse a date string after normalising its timezone part.
	 * Returns null if the string cannot be parsed.
	 */
	@Override
	public Date parse(String aString)
	{
		// Returns null instead of throwing ParseException. Null or empty input also gives null.
		Date date = null;
		
		if ( (aString != null) && (aString.length() > 0) )
		{
			// For example, "10:00:00Z" becomes "10:00:00GMT-00:00".
			if (aString.endsWith("Z"))
			{
				/* A trailing Z means UTC, replace it with an
				* explicit GMT offset
				* */
				aString = aString.substring(0, 
											aString.length() - 1) +
										"GMT-00:00";
				
			}
			else if( !aString.endsWith("GMT") && !aString.endsWith("UTC"))
			{
				// A zone name in the middle of the string leaves it unchanged.
				if ( !aString.contains("GMT") && !aString.contains("UTC") )
				{
					/* No zone name given: where the string ends with
					* an offset (eg +01:00) insert GMT before the +/-,
					* as an offset followed by GMT is not accepted
					* */
					int inset = 6;
					
					// Six is the length of an offset like "+01:00", so "12:00+01:00" becomes
					// "12:00GMT+01:00". Strings without such an offset, such as "2015-10-21", are
					// parsed unchanged.
					if (aString.matches(".*[+-]\\d\\d:\\d\\d"))
					{
						String beforeOffset =
									aString.substring(0, 
														aString.length() - inset);
						
						String offset =
									aString.substring(aString.length() - inset,
														aString.length());
						
						aString = beforeOffset + "GMT" + offset;
					}
				}
			}
			// If GMT or UTC specified but no time offset assume 00:00
			else
			{
				// For example, "12:00 GMT" becomes "12:00 GMT-00:00".
				aString += "-00:00";
			}
			
			try
			{
				date = super.parse(aString);
			}
			catch (ParseException e)
			{
				date = null;
			}
		}
		
		return date;
	}
}
