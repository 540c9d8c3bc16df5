package lanvotec.magictowers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The player's settings, kept across starts.
 */
public class Settings
{
	private static final String PREFERENCES = "settings";
	private static final String SOUND_ENABLED = "soundEnabled";
	private static final String LAST_PLAYER_NAME = "lastPlayerName";

	private static Settings sInstance = null;

	private SharedPreferences mPreferences = null;
	private String mDefaultName = "";

	public static Settings getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new Settings();
		}
		return sInstance;
	}

	public void initialise(Context aContext)
	{
		mPreferences = aContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		mDefaultName = aContext.getString(R.string.GameOverDefaultName);
	}

	public boolean getSoundEnabled()
	{
		return mPreferences.getBoolean(SOUND_ENABLED, true);
	}

	public void setSoundEnabled(boolean aEnabled)
	{
		mPreferences.edit().putBoolean(SOUND_ENABLED, aEnabled).commit();
	}

	public String getLastPlayerName()
	{
		return mPreferences.getString(LAST_PLAYER_NAME, mDefaultName);
	}

	public void setLastPlayerName(String aName)
	{
		mPreferences.edit().putString(LAST_PLAYER_NAME, aName).commit();
	}

	/**
	 * The paid upgrade that removes the advert band. This product has no in-app purchase
	 * configuration, so it can't be bought and the player is never registered.
	 */
	public boolean isRegistered()
	{
		return false;
	}
}
