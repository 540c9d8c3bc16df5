package uk.co.obvetia.ravlib.platform.inapp;

/**
 * All codes are negative; nothing between -5 and -10 is defined here.
 */
public class InAppPurchaseConstants
{
    public static final int ERROR_INAPP_UNAVAILABLE     = -1;  // In-app purchasing unavailable
    public static final int ERROR_INAPP_ITEM_UNAVAILABLE= -2;  // Requested product is not available for purchase
    public static final int ERROR_INAPP_SERVICE_BUSY    = -3;  // Billing service busy
    public static final int ERROR_INAPP_NO_PLAY_ACCOUNT = -4;  // No Play account available
    public static final int ERROR_INAPP_NOT_SUPPORTED   = -5;  // Billing not supported
    public static final int ERROR_INAPP_GENERAL_ERROR   = -10; // Used for other error cases
}
