/*
 * Cursor over the caller's Vector itself, so removals change that Vector; out-of-range indexes
 * throw from Vector, and close does nothing.
 */
package uk.co.obvetia.ravlib.common.db;

import java.util.Vector;

public class RavVectorCursor implements RavCursor
{
	Vector mItems = null;
	
	public RavVectorCursor(Vector aItems)
	{
		mItems = aItems;
	}
	
	public int getCount() 
	{
		return mItems.size();
	}

	public Object getObject(int iIndex) 
	{
		return mItems.elementAt(iIndex);
	}

	public void removeObject(int iIndex)
	{
		mItems.removeElementAt(iIndex);
	}
	
	public void close() 
	{
	}

}
