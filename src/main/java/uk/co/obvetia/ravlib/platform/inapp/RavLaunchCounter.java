package uk.co.obvetia.ravlib.platform.inapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Set;

import uk.co.obvetia.ravlib.common.debug.RavLog;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavTracking;
import uk.co.obvetia.ravlib.platform.ui.RavApplication;

/**
 * A simple launch counter. Events are registered for a particular key, together with
 * a counter type and an activation value.
 * 
 * A key can then be marked complete, preventing the event for that key being fired again. 
 * 
 * Each registered key is checked after each launch, and its listener is notified when the
 * launch count meets the registered condition.
 * 
 * Also enables a dependency between events: prevents <<event a>> from being counted until
 * <<event b>> has been completed; counting then starts from the launch at which b was completed.
 */
public class RavLaunchCounter {
	
	/**
	 * The callback listener will be notified when an event of interest is going to be fired.
	 */
	public interface RavLaunchCounterListener {
		/**
		 * outstandingLaunchCount receives the count relative to the dependency's completion, or
		 * the absolute launch count when there is no dependency.
		 */
		void launchEventFiredForKey(String key, int outstandingLaunchCount, Object state);
	}
	
	public static final int COUNTERTYPE_AT_VALUE		=	1;
	public static final int COUNTERTYPE_AT_INTERVAL	=	2;
	public static final int COUNTERTYPE_ABOVE_VALUE	=	3;
	
	/** The tag type for log statements */
	private static final String TAG = "RavLauncher";
	
	/**
	 * RavLaunchConfigurations are added to a registration list when they want to be informed
	 * of launch events.
	 *
	 * Configurations are checked for duplicate keys before they are added. 
	 */
	protected class RavLaunchConfiguration {
		private String mKeyName;
		private RavLaunchCounterListener mListener;
		private Object mState;
		private int mCounterType;
		private int mActivationValue;
		private String mAfterKey;
		
		public RavLaunchConfiguration(String aKeyName, RavLaunchCounterListener aListener, Object aState, int aCounterType, int aActivationValue, String aAfterKey) {
			mKeyName = aKeyName;
			mListener = aListener;
			mState = aState;
			mCounterType = aCounterType;
			mActivationValue = aActivationValue;
			mAfterKey = aAfterKey;
		}
		
		
		public String getKey() {
			return mKeyName;
		}
		
		public String getDependencyKey() {
			return mAfterKey;
		}
		
		public int getCounterType() {
			return mCounterType;
		}
		
		public int getActivationValue() {
			return mActivationValue;
		}
		
		public RavLaunchCounterListener getListener() {
			return mListener;
		}
		
		public Object getState() {
			return mState;
		}
		
	}
	
	
	/** The singleton instance of the designated initialiser class */
	static RavLaunchCounter mInstance = null;
	
	/*
	 * Preference keys
	 */
	private static final String PREF_LAUNCHCOUNT = "LaunchCount";  
	private static final String PREF_LAUNCHKEYS = "EventKeys";  
	
	/**
	 * The store of registered listener + launch counts
	 */
	private ArrayList<RavLaunchConfiguration> mConfigurations;
	
	
	/**
	 * Details of the events that have been completed and during launch count {*key = value, *}
	 */
	private Bundle mCompletedEvents;
	
	
	/* ++ interface preferences relating to launch count */
	/** Application preferences for the launch counter */
	private SharedPreferences mPreferences;
	
	/** The number of times the app has been launched */
	private int mLaunchCount;
	/* -- end interface preferences relating to launch count */
	
	
	protected RavLaunchCounter() {
		
		mConfigurations = new ArrayList<RavLaunchConfiguration>();
		mCompletedEvents = new Bundle();
		mPreferences = RavApplication.getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
		// Starts at 0 on a fresh install, so the first foreground broadcast makes it 1.
		mLaunchCount = mPreferences.getInt(PREF_LAUNCHCOUNT, 0);
		
		// Load stored completed events
		loadCompletedEventsList();
		
		// To be notified when the app comes to the foreground, and hence a launch event
		LocalBroadcastManager.getInstance(RavApplication.getContext())
			.registerReceiver(mAppForegroundedBroadcastReceiver, new IntentFilter("com.attidomobile.onapplicationactive"));
		
	}
	
	/**
	 * Accessor to get the singleton instance of this class.
	 * @return The singleton instance of the designated initialiser class
	 */
	protected static RavLaunchCounter getInstance() {
		if(mInstance == null) {
			mInstance = new RavLaunchCounter();
		}
		return mInstance;
	}
	
	
	/**
	 * Responds to notifications that the app has started, for a launch event
	 */
	BroadcastReceiver mAppForegroundedBroadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			markApplicationDidStart();
		}
	};


	private RavLaunchConfiguration configurationForKey(String aKeyName) {
		RavLaunchConfiguration configEntry = null;
		for(int i= 0; configEntry == null && i < mConfigurations.size(); i++) {
			RavLaunchConfiguration entryToCheck = mConfigurations.get(i);
			if(entryToCheck.getKey().equals(aKeyName))
				configEntry = entryToCheck;
		}
		return configEntry;
	}
	
	
	/**
	 * Register a launch task with counter details
	 * 
	 * @param aKeyName The key identifer - used to complete the event. Also used as a pref key, must be unique
	 * @param aListener The object that receives the notification
	 * @param aCounterType How the counter behaves - value checked 1, 2 or 3
	 * @param aActivationValue Interpretation varies depending on type (specific launch / interval / index after which is valid)
	 * @param aAfterKey The key that must have been completed, before the counter will start counting towards the aActivationValue.
	 * @param aState Optional per registration state - passed back to the listener when the event fires.
	 */
	protected void register(String aKeyName, RavLaunchCounterListener aListener, int aCounterType, int aActivationValue, String aAfterKey, Object aState) {
		// A duplicate key is ignored with a log entry, and the first registration's listener, type
		// and values are kept.
		if(configurationForKey(aKeyName) == null) {
			RavLaunchConfiguration configEntry = new RavLaunchConfiguration(aKeyName, aListener, aState, aCounterType, aActivationValue, aAfterKey);
			mConfigurations.add(configEntry);
		} else {
			RavLog.logI(TAG, "Attempted to register duplicate event key" + aKeyName);
		}
	}

	/**
	 * Remove a registered listener
	 * @param registeredListener
	 */
	protected void unregister(RavLaunchCounterListener registeredListener) {
		for(int i = 0; i < mConfigurations.size(); ) {
			RavLaunchConfiguration config = mConfigurations.get(i);
			// Matches by identity and removes every configuration using this listener. The index
			// advances only when nothing was removed, so adjacent matches are not skipped.
			if(config.getListener() == registeredListener) {
				mConfigurations.remove(i);
			} else {
				i++;
			}
		}
	}
	
	/**
	 * Marks the count as complete, recording the current launch count for the key in prefs
	 * @param aKeyName
	 */
	protected void markCounterAsComplete(String aKeyName) {
		//Sanity check: Can only complete a key that has been registered
		RavLaunchConfiguration config = configurationForKey(aKeyName);
		// Only registered keys can be completed, so a dependency key must itself be registered
		// before it can unlock its dependents.
		if(config == null) {
			RavTracking.logE(TAG, "Completing an UNKNOWN EVENT!! [" + aKeyName + "]");
		} else {
			//Update launch count for provided key
			//-> This value may be used to determine dependency between key a (dependency i.e. was reported as complete) and key b (this is reported)
			//Notes: Latest completion wins.
			mCompletedEvents.putInt(aKeyName, mLaunchCount);
			saveCompletedEventsList();
		}
	}
	
	/**
	 * This should be called when the app has started
	 */
	protected void incrementLaunchCount() {
		// Increase usage count
		mLaunchCount++;
		//Save it to preferences
		SharedPreferences.Editor preferenceEditor = mPreferences.edit();
		// The new count is committed before listeners run, so the launch stays counted even if a
		// listener throws.
		preferenceEditor.putInt(PREF_LAUNCHCOUNT, mLaunchCount);
		preferenceEditor.commit();
		
		// Check all of our listeners who are registered for launch event
		for(RavLaunchConfiguration config : mConfigurations) {
			//We skip completed keys as otherwise we will keep firing.
			if(mCompletedEvents.containsKey(config.getKey()) == false) {
				//---------------------------------
				// LEVEL 2. Dependency (Example use: counter started after/when some other key is actioned)
				//---------------------------------
				boolean dependencyMet = true;
				// Without a dependency, the absolute launch count is used.
				int countRelativeToReferenceKey = mLaunchCount;
				String dependencyKey = config.getDependencyKey();
				if(dependencyKey != null) {
					int launchCountFromPreDependency = mCompletedEvents.getInt(dependencyKey, -1);
					// Stored counts are never negative because mLaunchCount starts at 0 and only
					// increases, so -1 can only mean the dependency has not been completed.
					if(launchCountFromPreDependency == -1) {
						//Cannot activate e.g. subsequent interval count since dependency has not been completed
						dependencyMet = false;
					} else {	
						//Count launches since the dependency was completed
						countRelativeToReferenceKey = mLaunchCount - launchCountFromPreDependency;
					}
				}
				
				if(dependencyMet) {
					boolean fireEvent = false;
					//---------------------------------
					// LEVEL 3. Count type + activation count
					//----------------------------------
					switch(config.getCounterType()) {
					case COUNTERTYPE_AT_INTERVAL:
						// For this type the activation value must be non-zero, or the modulus
						// throws ArithmeticException. Example: an activation value of 3 fires at
						// relative counts 3, 6, 9 and so on.
						if((countRelativeToReferenceKey % config.getActivationValue()) == 0)
							fireEvent = true;
						break;
					case COUNTERTYPE_ABOVE_VALUE:
						// Fires on every launch from the activation value onward until the key is
						// marked complete.
						if(countRelativeToReferenceKey >= config.getActivationValue())
							fireEvent = true;
						break;
					case COUNTERTYPE_AT_VALUE:
						// Fires at exactly one relative count. Once that launch passes it never
						// fires again, unless the dependency is completed again and the relative
						// count restarts.
						if(config.getActivationValue() == countRelativeToReferenceKey)
							fireEvent = true;
						
						break;
					default:
						// An unknown counter type is logged and never fires.
						fireEvent = false;
						RavTracking.logE(TAG, "INVALID COUNTER TYPE [" + config.getCounterType() + "]");
					}
					
					if(fireEvent) {
						//Notify listener that they should perform the registered event
						config.getListener().launchEventFiredForKey(config.getKey(), countRelativeToReferenceKey, config.getState());
					}
				}
			}
		}
	}
	
	
	private void saveCompletedEventsList() {
		SharedPreferences.Editor preferenceEditor = mPreferences.edit();
		
		//Also store the key list
		Set<String> keys = mCompletedEvents.keySet();
		StringBuffer contactString = new StringBuffer();
		for(String key : keys) {
			// Each completed key is also stored as its own int preference in the same file as
			// LaunchCount and EventKeys, so an event key must not equal either name. The key list
			// is comma-joined, so keys must not contain a comma. Example: keys a and b save as
			// "a,b,".
			preferenceEditor.putInt(key, mCompletedEvents.getInt(key));
			contactString.append(key + ",");
		}
		preferenceEditor.putString(PREF_LAUNCHKEYS, contactString.toString());
		preferenceEditor.commit();
	}
	private void loadCompletedEventsList() {
		
		//load key list
		String concatKeys = mPreferences.getString(PREF_LAUNCHKEYS, null);
		if(concatKeys != null) {
			// split drops trailing empty strings, so the trailing comma adds no empty key: "a,b,"
			// yields a and b. A key whose int preference is missing loads as 0.
			String[] keys = concatKeys.split(",");
			if(keys.length > 0) {
				for(String key : keys) {
					int countFromPref = mPreferences.getInt(key, 0);
					mCompletedEvents.putInt(key, countFromPref);
				}
			}
		}
	}
	
	
	/**
	 * Register with no after key
	 * @param aKeyName
	 * @param listener
	 * @param aCounterType
	 * @param aActivationValue
	 * @param aState
	 */
	public static void registerEvent(String aKeyName, RavLaunchCounterListener listener, int aCounterType, int aActivationValue, Object aState) {
		registerEvent(aKeyName, listener, aCounterType, aActivationValue, null, aState);
	}
	/**
	 * Register an event, this will be notified
	 * @param aKeyName
	 * @param listener
	 * @param aCounterType
	 * @param aActivationValue
	 * @param aAfterKey The key that must be completed before counting can begin
	 * @param aState
	 */
	public static void registerEvent(String aKeyName, RavLaunchCounterListener listener, int aCounterType, int aActivationValue, String aAfterKey, Object aState) {
		getInstance().register(aKeyName, listener, aCounterType, aActivationValue, aAfterKey, aState);
	}
	
	/**
	 * Unregister an event
	 * @param listener
	 */
	public static void unregisterListener(RavLaunchCounterListener listener) {
		getInstance().unregister(listener);
	}
	
	/**
	 * Marks the event as complete, ensuring that no subsequent notification events will occur
	 * @param aKeyName
	 */
	public static void markEventAsComplete(String aKeyName) {
		getInstance().markCounterAsComplete(aKeyName);
	}
	
	/**
	 * To count an application launch
	 */
	public static void markApplicationDidStart() {
		getInstance().incrementLaunchCount();
	}
	
}
