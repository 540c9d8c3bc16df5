package uk.co.obvetia.ravlib.platform.porting;

import android.support.v4.util.LruCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Because sizeOf is always 0, maxSize never trims the cache. Callers trim it with resizeTo or
 * evictAllExcept.
 */
public class RavLruCache extends LruCache<Object,Object>
{
	public RavLruCache(int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(Object key, Object value) {
		// Entries count as zero size, so the cache never trims itself
		return 0;
	}
	
	@Override
	protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) 
	{	
		// Nothing to do
	}
	
	/**
	 * Remove entries until no more than the given number remain
	 * @param numberOfEntries the number of entries to keep
	 */
	public void resizeTo(int numberOfEntries)
	{
		// The snapshot is ordered from least to most recently used, so the oldest entries are
		// removed first. If the count to remove is zero or negative, nothing is removed.
		Map<Object, Object> snapshot = snapshot();
		Iterator<Object> snap = snapshot.keySet().iterator();
		int numberToRemove = snapshot.size()-numberOfEntries;
		for (int cnt=0; cnt < numberToRemove; cnt++)
		{
			if (snap.hasNext()) remove(snap.next());
		}
	}
	
	public int getNumItems()
	{
		Map<Object, Object> snapshot = snapshot();
		return snapshot.size();
	}
	
	public boolean containsKey(Object key)
	{
		// The get counts as an access and moves the key to most recent, which changes what
		// resizeTo removes next.
		return get(key) != null;		
	}
	
	/**
	 * Evict all items from cache except for those in a supplied list.
	 */
	synchronized public void evictAllExcept(RavArrayList aKeepList)
	{
		Map<Object,Object> map = snapshot();
		Set<Object> keySet = map.keySet();
		
		ArrayList<Object> toEvict = new ArrayList<Object>();

		for(Iterator<Object> i = keySet.iterator(); i.hasNext();)
		{
			Object key = i.next();
				
			if (!aKeepList.contains(key))
			{
				toEvict.add(key);
			}		
		}		

		// Keys are gathered first and removed afterwards, so nothing is removed while the key set
		// is being walked.
		for (Object key : toEvict)
		{
			remove(key);		
		}	
	}
}
