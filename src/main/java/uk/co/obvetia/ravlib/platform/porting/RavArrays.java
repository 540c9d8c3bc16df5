/*
 * Puts Arrays.fill behind a wrapper so every byte gets one value.
 */
package uk.co.obvetia.ravlib.platform.porting;

import java.util.Arrays;

public class RavArrays {
	public static void fill(byte[] aArray, byte aByte){
		Arrays.fill(aArray, aByte);
	}

}
