/*
 * Raw HashMap whose int overloads box keys to Integer, matching Integer-keyed entries.
 */
package uk.co.obvetia.ravlib.platform.porting;

import java.util.HashMap;

public class RavHashMap extends HashMap
{
	private static final long serialVersionUID = 1L;

	public void put(int aKey, Object aValue)
	{
		super.put(aKey, aValue);
	}
	
	public Object get(int aKey)
	{
		return get((Object)aKey);
	}
}
