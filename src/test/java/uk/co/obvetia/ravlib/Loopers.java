package uk.co.obvetia.ravlib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Runs the main looper until a condition holds, while background threads do their part.
 */
public class Loopers
{
	public static void waitFor(BooleanSupplier aCondition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!aCondition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(5); } catch (InterruptedException e) { }
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", aCondition.getAsBoolean());
	}
}
