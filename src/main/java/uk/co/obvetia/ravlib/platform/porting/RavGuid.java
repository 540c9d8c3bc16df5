/*
 * Holds a random UUID and exposes its two 64-bit halves and a hex string of them.
 */
package uk.co.obvetia.ravlib.platform.porting;

import java.util.UUID;

public class RavGuid
{
	private UUID mUuid; 

	private RavGuid()
	{
		
	}
	
	public static RavGuid randomUuid()
	{
		RavGuid guid = new RavGuid();
		guid.mUuid = UUID.randomUUID();
		return guid;
	}
	
	public long getLeastSignificantBits()
	{
		return mUuid.getLeastSignificantBits();
	}
	
	public long getMostSignificantBits()
	{
		return mUuid.getMostSignificantBits();
	}
	
	/**
	 * 32 hex digits, upper case.
	 */
	public String toUidString()
	{
		// Zero-padding keeps both halves at 16 digits, so leading zeros survive and the result is
		// 32 characters.
		String ret = String.format("%016x%016x",getMostSignificantBits(), getLeastSignificantBits());
		return ret.toUpperCase();
		
	}
}
