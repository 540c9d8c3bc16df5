/*
 * Keeps decoded icon bitmaps in a byte-sized LRU memory cache keyed by file path and fills it
 * through BitmapWorkerTask jobs. loadBitmap creates a task, and runOrQueue either starts it or
 * queues it behind the tasks already running; when a task completes or is cancelled, taskCompleted
 * frees its slot and starts the oldest queued task. A finished task stores its bitmap in the cache
 * and then notifies the listener. The listener is also told when an entry leaves the cache, just
 * before that bitmap is recycled. Cache lookups, task results and listener callbacks synchronize
 * on mMemoryCache, while runOrQueue and taskCompleted synchronize on this object.
 */
package uk.co.obvetia.ravlib.platform.ui;

import uk.co.obvetia.ravlib.common.debug.RavLog;
import uk.co.obvetia.ravlib.platform.porting.RavArrayList;
import uk.co.obvetia.ravlib.platform.porting.RavBitmap;
import uk.co.obvetia.ravlib.platform.porting.RavLruCache;
import uk.co.obvetia.ravlib.platform.porting.RavRunnable;

/**
 * Caches scaled icon bitmaps and loads them in the background, limiting how many loads run at once
 */
public class AdapterIconCache
{
	private static final String TAG = "AdapterIconCache";
	private static final int MAX_CONCURRENT_LOADS = 3; // loads running at the same time, the rest are queued
	private RavLruCache mMemoryCache;
	/**
	 * Target icon size in pixels; while it is 0 or less, tasks cache the bitmap as decoded,
	 * without scaling.
	 */
	private int mIconDimsPx;
	private AdapterIconCacheListener mListener;
	/**
	 * Tasks that have been started and not yet completed or cancelled; runOrQueue keeps its size
	 * at MAX_CONCURRENT_LOADS or below.
	 */
	private RavArrayList mRunningTasks;
	/**
	 * Tasks waiting for a free slot; taskCompleted starts them in first-in order.
	 */
	private RavArrayList mQueuedTasks;
	
	public AdapterIconCache(int aCacheSizeBytes, AdapterIconCacheListener aListener)
	{
		mIconDimsPx = 0;
		mRunningTasks = new RavArrayList();
		mQueuedTasks = new RavArrayList();
		mListener = aListener;
		
		// The aCacheSizeBytes limit is compared with the sum of sizeOf over all entries, which
		// counts bitmap bytes rather than entries.
		mMemoryCache = new RavLruCache(aCacheSizeBytes)
		{
			@Override
			protected int sizeOf(Object key, Object value)
			{
				// The cache size will be measured in bytes rather than number of items
				RavBitmap bitmap = (RavBitmap)value;
				return bitmap.getByteCount();
			}
			
			@Override
			protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue)
			{
				// Runs for every removal, whatever the evicted flag says, so a bitmap taken from
				// the cache must not be used after its key has been flushed.
				synchronized(mMemoryCache)
				{
					// Evicting the icon: tell the listener, then free the bitmap
					RavBitmap bitmapOld = (RavBitmap)oldValue;
					mListener.cacheItemFlushed((String)key);
					bitmapOld.recycle();
				}
			}
			
		};
	}

	public void setMaxIconDimsPx(int aIconDim)
	{
		// Tasks read this field when they run, so a change affects loads that have not run yet.
		mIconDimsPx = aIconDim;
	}
	
	public void evictAllExcept(RavArrayList aKeepList)
	{
		mMemoryCache.evictAllExcept(aKeepList);
	}
	
	public void evictAll()
	{
		mMemoryCache.evictAll();
	}
	
	public void evict(Object key)
	{
		mMemoryCache.remove(key);
	}
	
	public void resizeTo(int numberOfEntries)
	{
		mMemoryCache.resizeTo(numberOfEntries);
	}
	
	public int getNumItems()
	{
		return mMemoryCache.getNumItems();
	}
	
	public interface AdapterIconCacheListener
	{
		void cacheItemLoaded(RavBitmap aBitmap, String aPath, Object aObject);
		void cacheItemFlushed(String aItem);
	}
	
	public void addBitmapToMemoryCache(String key, RavBitmap bitmap)
	{
		// Not synchronized itself; notifyComplete calls it inside the cache lock.
		mMemoryCache.put(key, bitmap);
	}
	
	public boolean isBitmapPresent(String key)
	{
        synchronized(mMemoryCache)
        {
			return mMemoryCache.containsKey(key);
       }
	}

	public RavBitmap getBitmapFromMemCache(String key)
	{	
        synchronized(mMemoryCache)
        {
			return (RavBitmap)mMemoryCache.get(key);
        }
	}
		
	public void loadBitmap(String aPath, Object aObject)
	{
		// Each call creates a new task, even when the same path is already cached or loading, so
		// callers can check isCachedOrQueued first.
		loadBitmap(aPath, aObject, 0xFF000000);
	}
	
	public void loadBitmap(String aPath, Object aObject, int aBgColour)
	{
	    BitmapWorkerTask task = new BitmapWorkerTask(aPath, aObject, aBgColour);
	    runOrQueue(task);
	}
	
	/**
	 * One load of one path: run produces the bitmap, and notifyComplete or notifyCancelled report
	 * back to the cache.
	 */
	private class BitmapWorkerTask extends RavRunnable 
	{
	    private final String mPath;
	    private final Object mObject;
	    private final int mBgColour;
	    
	    public BitmapWorkerTask(String aPath, Object aObject, int aBgColour)
	    {
	    	mPath = aPath;
	        mObject = aObject;
	        mBgColour = aBgColour;
	    }
	    
	    public String getTaskPath()
	    {
	    	return mPath;
	    }

	    @Override 
	    public Object run()
	    {
	    	RavBitmap bmp = null;

	        // Cancellation is checked before each decode. With a target size the file is decoded
	        // twice: the first result only confirms that the file decodes, and it is recycled once
	        // loadAndScaleIcon returns its own scaled copy.
	        if (!isCancelled())
	        {
	    		bmp = RavBitmap.createFromPath(mPath);
				
				if (bmp != null && mIconDimsPx > 0)
				{
					if (!isCancelled())
					{
						RavBitmap scaledBmp = loadAndScaleIcon(mPath, mIconDimsPx, mBgColour);
						bmp.recycle();
						bmp = scaledBmp;
					}
					else
					{
						// Cancelled between the two decodes, so the first bitmap is freed and null
						// is returned.
						bmp.recycle();
						bmp = null;
					}
				}
	        }
	        else
			{
	    		bmp = null;
			}
	        
	        return bmp;
	    }

	    @Override
	    public void notifyComplete(Object result) 
	    {
	        // The bitmap is cached even if the task was cancelled after run finished; only the
	        // listener call below is skipped.
	        synchronized(mMemoryCache)
	        {
				RavBitmap bmp = (RavBitmap)result;
				if (bmp != null)
                    addBitmapToMemoryCache(mPath, bmp);
	        }
			
			// The slot is freed outside the cache lock, so the next queued task starts without
			// both locks being held.
			taskCompleted(this);

	        synchronized(mMemoryCache)
	        {
                if (isCancelled())
                {
    	    		RavLog.logD(TAG, "aborted, completed");
                }
                else if (result != null && ((RavBitmap)result).getBitmap() != null)
                {
					mListener.cacheItemLoaded((RavBitmap)result, mPath, mObject);
                }
			}
	    }

	    @Override
	    public void notifyCancelled()
	    {
	    	// A cancelled task still frees its slot and lets the next queued task start.
	    	taskCompleted(this);
	    }	
	}
	
	/**
	 * At most MAX_CONCURRENT_LOADS tasks run at once. This lock is the object itself, separate
	 * from the lock on mMemoryCache.
	 */
	private synchronized void runOrQueue(BitmapWorkerTask aTask)
	{
		// Example: with three tasks running, a fourth load is queued; when one of the three
		// completes, taskCompleted removes it and passes the queue head back here, which now
		// starts it.
		if (mRunningTasks.size() >= MAX_CONCURRENT_LOADS)
		{
			mQueuedTasks.add(aTask);
		}
		else
		{
			mRunningTasks.add(aTask);
			aTask.execute();
		}
	}
	
	private synchronized void taskCompleted(BitmapWorkerTask aTask)
	{
		// The task may already be gone if cancelLoad or cancelLoadsNotInArray removed it; the
		// queue is still advanced either way.
		if (mRunningTasks.contains(aTask))
		{
			mRunningTasks.removeElement(aTask);
		}
		
		if (mQueuedTasks.size() > 0)
		{
			BitmapWorkerTask task = (BitmapWorkerTask)mQueuedTasks.get(0);
			mQueuedTasks.remove(0);
			
			// Passed back through runOrQueue rather than started directly, so the cap is checked
			// again; the call re-enters the same lock, which Java allows.
			runOrQueue(task);
		}
	}

	public boolean isCachedOrQueued(String aPath)
	{
		// Checks the cache, then the queue, then the running list; true means a request for this
		// path needs no new load.
		boolean ret = false;
		RavBitmap bmp = getBitmapFromMemCache(aPath);
		if (bmp == null)
		{
			for(int i=0; i<mQueuedTasks.size(); i++)
			{
				BitmapWorkerTask task = (BitmapWorkerTask)mQueuedTasks.get(i);
				if (task.getTaskPath().equals(aPath))
				{
					ret = true;
					break;
				}
			}	
		}
		else
		{
			ret = true;
		}
	
		if (ret == false)
		{
			for(int i=0; i<mRunningTasks.size(); i++)
			{
				BitmapWorkerTask task = (BitmapWorkerTask)mRunningTasks.get(i);
				if (task.getTaskPath().equals(aPath))
				{
					ret = true;
					break;
				}
			}	
		}
		
		return ret;
	}
	
	public void cancelLoadsNotInArray(RavArrayList aAllowedLoads)
	{
		int i = 0;
		
		// Both lists are walked from the end, so removing index i never shifts an entry not yet
		// visited. Queued tasks are simply dropped, while running ones are removed and cancelled.
		for(i=mQueuedTasks.size()-1; i>=0; i--)
		{
			BitmapWorkerTask task = (BitmapWorkerTask)mQueuedTasks.get(i);
			if (!aAllowedLoads.contains(task.getTaskPath()))
			{
				mQueuedTasks.remove(i);
				RavLog.logD(TAG, "cancelLoadsNotInArray cancelled Q " + task.getTaskPath());
			}
		}
		
		for(i=mRunningTasks.size()-1; i>=0; i--)
		{
			BitmapWorkerTask task = (BitmapWorkerTask)mRunningTasks.get(i);
			if (!aAllowedLoads.contains(task.getTaskPath()))
			{
				mRunningTasks.remove(i);
				task.cancel();	
				RavLog.logD(TAG, "cancelLoadsNotInArray cancelled R " + task.getTaskPath());
			}
		}
	}
	
	public void cancelLoad(String aPath)
	{
		boolean found = false;
		
		// Running tasks are searched first, and the queue only when no running task matched, so a
		// path that is both running and queued keeps its queued copy.
		for(int i=0; i<mRunningTasks.size(); i++)
		{
			BitmapWorkerTask task = (BitmapWorkerTask)mRunningTasks.get(i);
			if (task.getTaskPath().compareTo(aPath) == 0)
			{
				// i steps back so the entry moving into its place is checked too
				mRunningTasks.remove(i--);
				task.cancel();	
				found = true;
			}
		}
		
		if (!found)
		{
			for(int i=0; i<mQueuedTasks.size(); i++)
			{
				BitmapWorkerTask task = (BitmapWorkerTask)mQueuedTasks.get(i);
				if (task.getTaskPath().compareTo(aPath) == 0)
				{
					mQueuedTasks.remove(i--);
				}
			}
		}
	}
	
	/**
	 * Fits the bitmap inside an aDimsPx square, keeping its aspect ratio, and centres it: a
	 * 200x100 source at 64 gives aspect 0.5, a 64x32 image and offsets x=0, y=16, while a 100x200
	 * source gives 32x64 at x=16, y=0. The caller recycles the source; intermediate bitmaps are
	 * recycled here.
	 */
	public static RavBitmap scaleIcon(int aDimsPx, RavBitmap ravMutable, int aBgColour)
	{
		float srcW = ravMutable.getWidth();
		float srcH = ravMutable.getHeight();
		float aspect = srcH/srcW;
		RavBitmap scaledBmp;
		
		if (srcW != srcH)
		{
		    float dstW, dstH;
		    
			if (srcW > srcH) // wider than tall, so make width fixed and scale height to maintain AR
			{
				dstW = aDimsPx;
				dstH = aDimsPx*aspect;
			}
			else // taller than wide, so make height fixed and scale width to maintain AR
			{
				dstH = aDimsPx;
				dstW = aDimsPx/aspect;
			}
			
			scaledBmp = ravMutable.getScaledBitmap((int)dstW, (int)dstH, true);
			
			// centre the scaled image on a square bitmap
			RavBitmap tmp = new RavBitmap(aDimsPx, aDimsPx);
			int x = (int)((aDimsPx - dstW)/2.0f);
			int y = (int)((aDimsPx - dstH)/2.0f);
			
			tmp.drawBitmap(scaledBmp, x, y);
			
			scaledBmp.recycle();
			scaledBmp = tmp;
		}
		else
		{
			scaledBmp = ravMutable.getScaledBitmap(aDimsPx, aDimsPx, true);
		}

		// The colour is filled first and the icon is drawn on top, so transparent areas show the
		// background.
		RavBitmap bgBitmap = new RavBitmap(scaledBmp.getWidth(), scaledBmp.getHeight());

		// add a background colour to the icon
		bgBitmap.drawColor(aBgColour);
		bgBitmap.drawBitmap(scaledBmp, 0, 0);
		scaledBmp.recycle();

		// round the edges, ready!
		bgBitmap.setRoundedCorners(5);
		scaledBmp = bgBitmap;
		return scaledBmp;
	}
	
	/**
	 * Stretches to exactly aDimsPxX by aDimsPxY without keeping the aspect ratio; both branches
	 * give the same size, the non-square one through an extra copy.
	 */
	public static RavBitmap scaleIcon(int aDimsPxX, int aDimsPxY, RavBitmap ravMutable, int aBgColour)
	{
		float srcW = ravMutable.getWidth();
		float srcH = ravMutable.getHeight();
		RavBitmap scaledBmp;
		
		if (srcW != srcH)
		{
			scaledBmp = ravMutable.getScaledBitmap(aDimsPxX, aDimsPxY, true);
			
			RavBitmap tmp = new RavBitmap(aDimsPxX, aDimsPxY);
			
			tmp.drawBitmap(scaledBmp, 0, 0);
			
			scaledBmp.recycle();
			scaledBmp = tmp;
		}
		else
		{
			scaledBmp = ravMutable.getScaledBitmap(aDimsPxX, aDimsPxY, true);
		}

		RavBitmap bgBitmap = new RavBitmap(scaledBmp.getWidth(), scaledBmp.getHeight());

		// add a background colour to the icon
		bgBitmap.drawColor(aBgColour);
		bgBitmap.drawBitmap(scaledBmp, 0, 0);
		scaledBmp.recycle();

		// round the edges, ready!
		bgBitmap.setRoundedCorners(5);
		scaledBmp = bgBitmap;
		return scaledBmp;
	}
	
	/**
	 * Decodes the file and returns a new scaled icon, or null when the file cannot be decoded or
	 * scaling throws an Exception; the decoded source is recycled in both outcomes.
	 */
	public static RavBitmap loadAndScaleIcon(String aPath, int aDimsPx, int aBgColour)
	{
		RavBitmap ravMutable = null;
		RavBitmap scaledBmp = null;
		
		try
		{
			ravMutable = RavBitmap.createFromPath(aPath);
			if (ravMutable != null)
			{
				scaledBmp = scaleIcon(aDimsPx, ravMutable, aBgColour);
				ravMutable.recycle();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			if (ravMutable != null)
				ravMutable.recycle();
			if (scaledBmp != null)
			{
				scaledBmp.recycle();
				scaledBmp = null;
			}
		}
		
		return scaledBmp;
	}

	public int getCacheUsedSize()
	{
		return mMemoryCache.size();
	}
}
