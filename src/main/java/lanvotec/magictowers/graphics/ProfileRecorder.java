/*
 * Sums elapsed nanoseconds and call counts per slot, 0 to 7; start records the time and stop adds
 * the gap since then, so each stop needs a matching start on that slot first.
 */
package lanvotec.magictowers.graphics;

/**
 * Times named stretches of work, by slot number.
 */
public class ProfileRecorder
{
	public static ProfileRecorder sSingleton = new ProfileRecorder();

	private static final int SLOTS = 8;

	private final long[] mStarted = new long[SLOTS];
	private final long[] mTotalNs = new long[SLOTS];
	private final int[] mCount = new int[SLOTS];

	public synchronized void resetAll()
	{
		for (int i = 0; i < SLOTS; i++)
		{
			mStarted[i] = 0;
			mTotalNs[i] = 0;
			mCount[i] = 0;
		}
	}

	public synchronized void start(int aSlot)
	{
		mStarted[aSlot] = System.nanoTime();
	}

	public synchronized void stop(int aSlot)
	{
		mTotalNs[aSlot] += System.nanoTime() - mStarted[aSlot];
		mCount[aSlot]++;
	}
}
