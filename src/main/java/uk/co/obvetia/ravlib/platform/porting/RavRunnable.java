package uk.co.obvetia.ravlib.platform.porting;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

import uk.co.obvetia.ravlib.common.debug.RavLog;
import uk.co.obvetia.ravlib.common.porting.RavRunnableBase;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavTracking;

/**
 * Runs run() on an AsyncTask background thread. On the UI thread it then calls notifyComplete with
 * the result, or notifyCancelled instead once the task has been cancelled.
 */
public abstract class RavRunnable implements RavRunnableBase
{
	/**
	 * Static and shared by every instance. Until setUiHandler is called, runOnUiThread(Runnable)
	 * only logs an error.
	 */
	private static Handler mUiHandler = null;
	
	// Defined as volatile as may be changed from multiple threads
	private volatile boolean mIsRunning = false;
	private volatile boolean mCancelled = false;
	
	AsyncTask<Void,Object,Object> mTask = null;
	
	/**
	 * Begin execution of asynchronous task
	 */
	public void execute()
	{		
		// Reset so that a reused instance starts uncancelled. A new AsyncTask is created each time
		// because one task can execute only once.
		mCancelled = false;
		
		mTask = new AsyncTask<Void,Object,Object>()
		{
			@Override
			protected Object doInBackground(Void... params)
			{
				// Set on the background thread only when run() starts, so isRunning stays false
				// while the task is still queued.
				mIsRunning = true;
				return run();
			}
			
			@Override
			protected void onPostExecute(Object result)
			{
				mIsRunning = false;
				notifyComplete(result);
			}
			
			@Override
			protected void onCancelled(Object result)
			{
				mIsRunning = false;
				notifyCancelled();
			}
			
		};
		
		mTask.execute();			
	}
	
	/**
	 * Has the task been cancelled.  True is a suggestion and the
	 * task should complete as soon as is practicable if isCancelled returns true.
	 * @return true if the task has been cancelled.
	 */
	public boolean isCancelled()
	{
		return mCancelled;
	}
	
	/**
	 * Is the runnable currently running its code.
	 * @return true if running
	 */
	public boolean isRunning()
	{
		return mIsRunning;
	}
	
	/**
	 * Cancel the running task.
	 */
	public void cancel()
	{
		mCancelled = true;
		if (mTask != null)
		{
			RavLog.logD("RavRunnable", "cancel()");
			// Passing false means run() is not interrupted; it has to poll isCancelled itself.
			mTask.cancel(false);
		}
	}	

	public static void setUiHandler(Handler aHandler)
	{
		mUiHandler = aHandler;
	}
	
	/**
	 * Run code on UI thread.  If this is called within an activity prefer the
	 * 	version which uses an object to run.
	 * @param aRunnable Code to run on UI thread.
	 */
	public static void runOnUiThread(Runnable aRunnable)
	{
		if (mUiHandler != null)
		{		
			mUiHandler.post(aRunnable);
		}
		else
		{
			RavTracking.logE("RavRunnable", "No handler to run code");
		}
	}
	
	/**
	 * Run code on UI thread.  If this is used within an activity then runs
	 * 	using Activity.runOnUiThread, else the main thread handler  is used.
	 * @param aRunnable Code to run on UI thread.
	 */
	public static void runOnUiThread(Runnable aRunnable, Object aObject)
	{
		// With a null object nothing runs and nothing is logged.
		if (aObject != null)
		{
			if (aObject instanceof Activity)
			{
				Activity act = (Activity)aObject;
				act.runOnUiThread(aRunnable);
			}
			else
			{
				if (mUiHandler != null)
				{
					mUiHandler.post(aRunnable);
				}
				else
				{
					RavTracking.logE("RavRunnable", "runOnUiThread called with object other than activity");
				}
			}
		}
	}
}
