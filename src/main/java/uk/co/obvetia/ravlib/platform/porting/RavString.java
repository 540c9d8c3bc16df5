package uk.co.obvetia.ravlib.platform.porting;

import uk.co.obvetia.ravlib.common.porting.RavStringBase;

public class RavString extends RavStringBase
{
	public RavString(String aString)
	{
		super();
		set(aString);
	}
	
	public RavString(RavString aString)
	{
		set(aString.mString);
	}
	
	/**
	 * Split string at each instance of passed delimiter
	 * @param strDelimiter the delimiter
	 * @return array of the separate strings
	 */
	public String[] split(String strDelimiter)
	{
		// The delimiter is a regular expression, so "." or "|" must be escaped. Trailing empty
		// strings are dropped.
		return mString.split(strDelimiter);
	}
	
	/**
	 * Replace all instances of the given sub string with a 
	 * replacement string
	 * @param aPattern The substring to remove
	 * @param aReplacement The string to insert in place of the substring
	 * @return the string with all instances replaced
	 */
    public RavString replace(String aPattern, String aReplacement)
	{
		// Literal replacement; the pattern is not treated as a regular expression.
		return new RavString(mString.replace(aPattern, aReplacement));
	}	
    
	/**
	 * Replace all matches of a regular expression
	 * @param aStr Parent string
	 * @param aPattern The regular expression to match
	 * @param aReplacement The string to insert in place of each match
	 * @return the string with all matches replaced
	 */
	public static RavString replaceAll(String aStr, String aPattern, String aReplacement)
	{
		// In aReplacement, "$" and "\" act as group references and escapes.
		return new RavString(aStr.replaceAll(aPattern, aReplacement));
	}
	
	/**
	 * Replace all matches of a regular expression
	 * @param aPattern The regular expression to match
	 * @param aReplacement The string to insert in place of each match
	 * @return the string with all matches replaced
	 */
	public RavString replaceAll(String aPattern, String aReplacement)
	{
		return replaceAll(mString, aPattern, aReplacement);
	}	
	
	/**
	 * Also a literal replacement, the same as replace(String, String).
	 */
	public RavString replaceAllString(String toReplace, String replaceWith)
    {
        return new RavString(mString.replace(toReplace, replaceWith));
    }	
	
	static public String replace(String text, String oldStr, String newStr)
    {
        return text.replace(oldStr, newStr);
    }	
	
	/**
	 * These overload equals rather than override equals(Object), so hash-based collections do not
	 * use them. A null argument throws NullPointerException.
	 */
	public boolean equals(RavString value)
	{
		return mString.compareTo(value.toString()) == 0;
	}
	
	public boolean equals(String value)
	{
		return mString.compareTo(value) == 0;
	}
	
	public boolean equalsIgnoreCase(RavString value)
	{
		return mString.compareToIgnoreCase(value.toString()) == 0;
	}
	
	public boolean equalsIgnoreCase(String value)
	{
		return mString.compareToIgnoreCase(value) == 0;
	}
}
