package uk.co.obvetia.ravlib.common.porting;

/**
 * A task that runs in the background and reports its result, or its cancellation, afterwards.
 */
public interface RavRunnableBase
{
	/**
	 * The background work. Its result is handed to notifyComplete.
	 */
	public Object run();
	
	public void notifyComplete(Object aResult);
	
	public void notifyCancelled();
}
