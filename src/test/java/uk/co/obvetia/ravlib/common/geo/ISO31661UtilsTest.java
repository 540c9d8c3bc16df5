/*
 * Checks conversions between two- and three-letter country codes, and lookups from mobile country
 * codes given in decimal or hex.
 */
package uk.co.obvetia.ravlib.common.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ISO31661UtilsTest
{
	@Test
	public void countryCodesAndMccs()
	{
		assertEquals("Card Towers", RuntimeEnvironment.getApplication().getString(lanvotec.magictowers.R.string.app_name));
		// Input is trimmed and case-insensitive: " gb " gives GBR, and "and" gives AD.
		assertEquals("GBR", ISO31661Utils.convertAlpha2to3(" gb "));
		assertEquals("GB", ISO31661Utils.convertAlpha3to2("GBR"));
		assertEquals("DEU", ISO31661Utils.fromHexMccToAlpha3(0x262));
		assertEquals("GB", ISO31661Utils.fromMccToAlpha2(234));
	}

	@Test
	public void mccSlips()
	{
		assertEquals("AFG", ISO31661Utils.fromMccToAlpha3(412));
		assertEquals("AND", ISO31661Utils.fromMccToAlpha3(213));
		assertEquals("AD", ISO31661Utils.convertAlpha3to2("and"));
		// A code with no country gives null.
		assertNull(ISO31661Utils.fromMccToAlpha3(999));
		assertNull(ISO31661Utils.fromHexMccToAlpha3(0x23A));
	}
}
