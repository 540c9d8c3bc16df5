package uk.co.obvetia.ravlib.platform.porting;

public class RavStringBuilder 
{
	/**
	 * StringBuffer synchronises each call, so a single builder can be shared between threads one
	 * call at a time.
	 */
	private StringBuffer mString;
	
	/**
	 * Create an empty builder
	 */
	public RavStringBuilder(){
		mString = new StringBuffer(1);
	}
	
	public RavStringBuilder(int aStartLen){
		mString = new StringBuffer(aStartLen);
	}
	
	/**
	 * RavStringBuilder
	 * @param aString initialise with this string
	 */
	public RavStringBuilder(String aString){
		mString = new StringBuffer(aString);
	}
	
	/**
	 * append - append part of ch array to the string
	 * @param ch array of characters.
	 * @param start start at index within ch array
	 * @param length copy this number of elements from ch array
	 */
	public void append(char[] ch, int start, int length)
	{
		// Throws IndexOutOfBoundsException if start or length run past the end of ch.
		mString.append(ch, start, length);
	}
	
	public void append(char ch)
	{
		mString.append(ch);
	}
	
	public void append(int i)
	{
		mString.append(i);
	}

	public void append(String aString)
	{
		// A null string appends the text "null".
		mString.append(aString);
	}
	
	public void clear(){
		mString.setLength(0);
	}
	
	public char charAt(int aIndex){
		return mString.charAt(aIndex);
	}
	
	public String getString(){
		return mString.toString();
	}
	
	public int length() {
		return mString.length();
	}
	
	public void setLength(int newLength)
	{
		// A longer length pads the end with '\0' characters.
		mString.setLength(newLength);
	}

	/**
	 * Returns a new String; the builder contents are not changed.
	 */
	public String replaceAll(String aPattern, String aReplacement)
	{
		String current = mString.toString();
		return current.replaceAll(aPattern, aReplacement);
	}	
}
