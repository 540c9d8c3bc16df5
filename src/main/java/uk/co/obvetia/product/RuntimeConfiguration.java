/*
 * Holds app-wide static settings for analytics, ads, leaderboards, fonts and text styling. Getters
 * return static fields or fixed values. The setters overwrite those fields for the rest of the
 * process, so any code reading later sees the new value.
 */
package uk.co.obvetia.product;

import uk.co.obvetia.ravlib.common.debug.RavLog;
import uk.co.obvetia.ravlib.platform.inapp.InAppPurchaseConfiguration;

public class RuntimeConfiguration 
{
	public static final boolean DEBUG = true;
	
	/**
	 * Public and non-final, so it can be changed directly as well as through setFlurryKey.
	 */
	public static String FLURRY_KEY = "YOUR_FLURRY_KEY";
	
	private static String ADMOB_ID = "YOUR_ADMOB_ID";
	
	public static final String OPENFEINT_PRODUCT_NAME = "Test Application";
	public static final String OPENFEINT_APP_ID = "YOUR_OPENFEINT_APP_ID";
	public static final String OPENFEINT_PRODUCT_KEY = "YOUR_OPENFEINT_PRODUCT_KEY";
	public static final String OPENFEINT_PRODUCT_SECRET = "YOUR_OPENFEINT_PRODUCT_SECRET";
	public static final String OPENFEINT_LEADERBOARD_ID= "809646";
	public static final String OPENFEINT_ACHEIVEMENT_BRONZE = "1074242";
	public static final String OPENFEINT_ACHEIVEMENT_SILVER = "1074232";
	public static final String OPENFEINT_ACHEIVEMENT_GOLD = "1074222";

	private static String FONT_NAME = "fonts/vinque.ttf";
	
	/**
	 * Text styling starts with outline on and shadow off; setUseOutline and setUseShadow change
	 * these.
	 */
	private static boolean USE_SHADOW = false;
	private static boolean USE_OUTLINE = true;
	
    // no in app purchase configuration
    public static InAppPurchaseConfiguration getInAppPurchaseConfig()
    {
    	return null;
    }

    public static int getLogLevel()
    {
    	// Always verbose, independent of DEBUG.
    	return RavLog.kLogLevelVerbose;
    }
    

	public static String getTrackingKey() 
	{
		return FLURRY_KEY;
	}
    
	public static boolean logEventsToFlurry()
	{
		// Returns false whatever key is set, so setting a key alone does not turn event logging
		// on.
		return false;
	}
	
	public static String getAdMobKey() 
	{
		return ADMOB_ID;
	}
	
    public static boolean shouldDumpCrashes() 
    {
        return false;
    }
    
    public static String getGoogleTrackingKey()
    {
        // No Google tracking key is configured; callers receive null.
        return null;
    }
    
    public static String getFontName(){
    	return FONT_NAME;
    }
    
    public static void setFontName(String lFont){
    	FONT_NAME = lFont;
    }
    
    public static boolean useOutline(){
    	return USE_OUTLINE;
    }
    public static void setUseOutline(boolean  lUse){
    	USE_OUTLINE = lUse;
    }

    public static boolean useShadow(){
    	return USE_SHADOW;
    }
    public static void setUseShadow(boolean  lUse){
    	USE_SHADOW = lUse;
    }

    
    public static void setAdMobKey(String aKey){
    	ADMOB_ID = aKey;
    }
    
    public static void setFlurryKey(String aKey){
    	FLURRY_KEY = aKey;
    }
    
}
