package lanvotec.magictowers.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import lanvotec.magictowers.R;
import lanvotec.magictowers.Settings;
import lanvotec.magictowers.SoundPlayer;
import lanvotec.magictowers.graphics.Size;
import lanvotec.magictowers.graphics.TextButton;

import java.text.DecimalFormat;

import uk.co.obvetia.product.RuntimeConfiguration;
import uk.co.obvetia.ravlib.platform.ads.AdvertHolderView;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavTrackedActivity;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavTracking;
import uk.co.obvetia.ravlib.platform.ui.RavContext;

/**
 * Base for the game's activities. It sets up sound and settings, keeps the advert view in step
 * with the activity lifecycle, and opens one Flurry session per start/stop.
 */
public class ActivityBase extends RavTrackedActivity {

    /**
     * Largest values logHeap has seen across all calls in this process, in MB.
     */
    static double mMaxAllocNative = 0;
    static double mMaxAvailNative = 0;
    
    static double mMaxAllocAndroid = 0;
    static double mMaxAvailAndroid = 0;
    
    protected Context mContext = null;
    protected AdvertHolderView mAdvertView = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set the context as a static into RAVlib so you can get it ubiquitously
        mContext = getApplicationContext();
        // The application context outlives this activity, so handing it to RavContext and the
        // SoundPlayer singleton keeps no finished activity alive.
        RavContext.setContext(mContext);
        
        // Set up the sound player
        SoundPlayer.getInstance().initialise(mContext);
        // Set up the settings
        Settings.getInstance().initialise(mContext);
       
        // Settings must be initialised before this line reads the stored sound setting.
        SoundPlayer.getInstance().setMuted(!Settings.getInstance().getSoundEnabled());
    }
    
    /**
     * Find the advert view from the remote layout's include, and add the advert to it.
     */
    public void setupAdView() {            
        // Reuses an advert view already in the layout. Otherwise it adds one to adviewHolder, but
        // only when Google Play Services is available and the holder exists.
        mAdvertView = (AdvertHolderView) findViewById(R.id.admob_layout);
        FrameLayout frame = (FrameLayout)findViewById(R.id.adviewHolder);
        
        if (mAdvertView == null) {
            if (frame != null) {                
                // Verify that Google Play Services is installed
                if (isGooglePlayInstalled()) {
                    mAdvertView = new AdvertHolderView(this, null);
                    // Giving the new view this id lets later setupAdView calls find it and skip
                    // adding a second advert.
                    mAdvertView.setId(R.id.admob_layout);
                    frame.addView(mAdvertView);
                }
            }
        }
    }
    
    @Override
    public void onPause() {  
        
        super.onPause();   
        
        if(mAdvertView != null) {
            mAdvertView.onPause();
        }
    }
    

    @Override
    public void onResume() {
        
        super.onResume();
        
        if(mAdvertView != null){
            mAdvertView.onResume();
        }
    }
    
    /**
     * Starts a Flurry session for this activity.
     */
    @Override
    public void onStart() {
      super.onStart();
      // Every activity, each time they're called, will cause a new session to be started. Kill 
      // it on stop.
      FlurryAgent.onStartSession(this, RuntimeConfiguration.FLURRY_KEY);
    }
    
    /**
     * When the services are missing, this shows the Play Services error dialog and returns false.
     * Cancelling that dialog finishes the activity.
     */
    private boolean isGooglePlayInstalled() {
        int isAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (isAvailable == ConnectionResult.SUCCESS) {
            // google play services is installed!
            return true;
        } else {
            // google play services is missing!
            // This will open a dialog box with the missing service
            GooglePlayServicesUtil.getErrorDialog(
                    isAvailable, 
                    this,
                    10,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    }).show();
            return false;
        }
    }
    
    

    /**
     * Utility method for logging heap status. Some native memory heap debugging.
     * Displays both native and Android. 
     * @param clazz Caller, name used in logging. Use 'this' if handy.
     * @param crashlytics Also send the messages to the tracking log
     */
    public static void logHeap(Class clazz, boolean crashlytics) {
        
        // Calculate the memory sizes in mb
        Double allocated = new Double(Debug.getNativeHeapAllocatedSize()) 
                / new Double((1048576));
        // Bytes are divided by 1048576 (1024 * 1024) to give MB. For example, 52428800 bytes gives
        // 50.
        Double available = new Double(Debug.getNativeHeapSize()) 
                / 1048576.0;
        Double free = new Double(Debug.getNativeHeapFreeSize()) 
                / 1048576.0;
        
        // Always two decimals, so 50 prints as "50.00".
        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        
        // Come up with the current maximums
        double allocNative = allocated;
        double availNative = available;
        double allocAndroid = Runtime.getRuntime().totalMemory() / 1048576.0;
        double availAndroid = Runtime.getRuntime().maxMemory() / 1048576.0;
        // These maxima are static and persist across calls. The ongoing report prints them without
        // df formatting.
        mMaxAllocNative = Math.max(mMaxAllocNative, allocNative);
        mMaxAvailNative = Math.max(mMaxAvailNative, availNative);
        mMaxAllocAndroid = Math.max(mMaxAllocAndroid, allocAndroid);
        mMaxAvailAndroid = Math.max(mMaxAvailAndroid, availAndroid);
        
        Log.d("MEM", "debug. =================================");
        Log.d("MEM", "debug.heap native: allocated " + df.format(allocated) + "MB of "
                + df.format(available) + "MB (" + df.format(free) + "MB free) in [" 
                + clazz.getName().replaceAll("com.myapp.android.", "") + "]");
        // When crashlytics is true, each report line is also sent to RavTracking with a "MEM"
        // prefix.
        if (crashlytics) {          
            RavTracking.logEvent("MEM" + "debug.heap native: allocated " + df.format(allocated) + "MB of "
                    + df.format(available) + "MB (" + df.format(free) + "MB free) in [" 
                    + clazz.getName().replaceAll("com.myapp.android.", "") + "]");            
        }
        
        // Java runtime memory, again calculated in MB as above.
        Log.d("MEM", "debug.memory: allocated: "
                + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576.0)) + "MB of "
                + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576.0)) + "MB ("
                + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576.0)) + "MB free)");
        if (crashlytics) {
            RavTracking.logEvent("MEM" + "debug.memory: allocated: "
                    + df.format(new Double(Runtime.getRuntime().totalMemory() / 1048576.0)) + "MB of "
                    + df.format(new Double(Runtime.getRuntime().maxMemory() / 1048576.0)) + "MB ("
                    + df.format(new Double(Runtime.getRuntime().freeMemory() / 1048576.0)) + "MB free)");
        }
                
        // Report the maximums seen in this app.
        Log.d("MEM", "*** Ongoing max native " + mMaxAllocNative + " of "
                + mMaxAvailNative + "  , android max " + mMaxAllocAndroid + " of " + mMaxAvailAndroid);
        if (crashlytics) {
            RavTracking.logEvent("MEM" + "*** Ongoing max native " + mMaxAllocNative + " of "
                    + mMaxAvailNative + "  , android max " + mMaxAllocAndroid + " of " + mMaxAvailAndroid);            
        }
    }
    
    /*
     * See notes in onStart.
     */
    @Override
    public void onStop() {
      super.onStop();
      // Closes the session opened in onStart, so each start/stop pair is one Flurry session.
      FlurryAgent.onEndSession(this);
    }

    
    @Override
    public void onDestroy() {
        
        super.onDestroy();
        
        // Dropping the reference keeps later onPause/onResume calls away from the stopped advert.
        if (mAdvertView != null) {
            mAdvertView.onStop();
            mAdvertView = null;
        }
        
        
    }

    /** Passes key events on to the default handling.
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean processed = false;
        
        // processed is still false here, so every key event goes to the default handling.
        if (!processed) {
            processed = super.dispatchKeyEvent(event);
        }
        
        return processed;
    }
    
    protected void configureButton(int aButtonResource, View.OnClickListener aListener, Typeface aTypeface) {
        // The id must name a Button in the current layout. Otherwise the cast or the listener call
        // throws.
        Button button = (Button)findViewById(aButtonResource); 
        button.setOnClickListener(aListener);
        button.setTypeface(aTypeface);
    }
    
    protected void configureCustomTextButton(int aButtonResource, View.OnClickListener aListener, Typeface aTypeface, int colour,  int outline) {
        // The id must name a TextButton in the current layout.
        TextButton button = (TextButton)findViewById(aButtonResource); 
        button.setOnClickListener(aListener);
        button.setTypeface(aTypeface);
        button.setupColours(colour, colour, outline, RuntimeConfiguration.useShadow(), 1, 2, RuntimeConfiguration.useOutline());
        button.setFont(aTypeface);
        
    }
    
    /**
     * GONE releases the button's layout space. INVISIBLE keeps the space but hides the button.
     */
    protected void hideButton(int aButtonResource, boolean aGone) {
        Button button = (Button)findViewById(aButtonResource);
        if (aGone) {            
            button.setVisibility(View.GONE);
        }
        else {
            button.setVisibility(View.INVISIBLE);
        }
        
    }
    
    /**
     * Width is the full screen width in pixels. Height is the advert height in dip scaled by
     * density and truncated. For example, 50 dip at density 1.5 gives 75 px.
     */
    protected Size advertRegionSize() {
        Resources resources = getResources();
        
        float densityScalar = resources.getDisplayMetrics().density;
        int diHeight = resources.getInteger(R.integer.advert_height_dip);
        return new Size(getResources().getDisplayMetrics().widthPixels, (int)(diHeight * densityScalar));
    }
    
    
    /**
     * Reads FLAG_DEBUGGABLE from this package's application info. Returns false if the package
     * lookup fails. Needs mContext, so call it only after onCreate.
     */
    public boolean isDebugBuild() {
        
        boolean isDebugBuild = false;

        // Get the package manager so that we can get the application info
        final PackageManager packageManager = mContext.getPackageManager();
        try {
            // Get the package/application info
            final PackageInfo appInfo = packageManager.getPackageInfo(
                    mContext.getPackageName(), 0);

            if ((appInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                isDebugBuild = true;
            } else {
                isDebugBuild = false;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return isDebugBuild;
    }
        
}
