/*
 * Error codes used with RavError's location domain for positioning failures.
 */
package uk.co.obvetia.ravlib.platform.positioning;

public class RavPositioningConstants {
	public static final int ERROR_PROVIDER_DISABLED = -1;
	public static final int ERROR_PLAY_SERVICES_NOT_AVAILABLE = -100;
}
