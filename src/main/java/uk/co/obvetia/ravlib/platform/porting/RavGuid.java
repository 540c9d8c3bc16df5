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
	 * %08x only sets a minimum width. Each 64-bit half prints as 8 to 16 hex digits, so the string
	 * length varies. The result is upper case.
	 */
	public String toUidString()
	{
		String ret = String.format("%08x%08x",getMostSignificantBits(), getLeastSignificantBits());
		return ret.toUpperCase();
		
	}
}
