package lanvotec.magictowers;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.android.gms.games.GamesClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Signs the player in to Play Games and passes achievements to it while signed in.
 */
public class GameHelper
{
	public interface GameHelperListener
	{
		public void onSignInFailed();

		public void onSignInSucceeded();
	}

	private static GameHelper sInstance = null;

	private final GamesClient mGamesClient;
	private final List<GameHelperListener> mListeners = new ArrayList<GameHelperListener>();
	private Activity mActivity = null;
	private View mViewForPopups = null;
	// Set once the player has signed in, so later starts sign in again by themselves
	private boolean mSignInWanted = false;

	public static GameHelper getInstance(Activity aActivity)
	{
		if (sInstance == null)
		{
			sInstance = new GameHelper(aActivity);
		}
		sInstance.mActivity = aActivity;
		return sInstance;
	}

	private GameHelper(Activity aActivity)
	{
		mGamesClient = new GamesClient(aActivity.getApplicationContext());
	}

	public void onStart(Activity aActivity)
	{
		mActivity = aActivity;
		if (mSignInWanted && !mGamesClient.isConnected())
		{
			connect();
		}
	}

	/**
	 * The next activity has started by now, so the connection is kept for it.
	 */
	public void onStop(Activity aActivity)
	{
		if (aActivity == null || aActivity == mActivity)
		{
			mViewForPopups = null;
		}
	}

	/**
	 * The stand-in client needs no resolution, so no result is for the helper.
	 */
	public void onActivityResult(int aRequest, int aResponse, Intent aData)
	{
	}

	public boolean isSignedIn()
	{
		return mGamesClient.isConnected();
	}

	public GamesClient getGamesClient()
	{
		return mGamesClient;
	}

	public void beginUserInitiatedSignIn()
	{
		mSignInWanted = true;
		connect();
	}

	private void connect()
	{
		mGamesClient.connect();
		for (GameHelperListener listener : new ArrayList<GameHelperListener>(mListeners))
		{
			if (mGamesClient.isConnected())
			{
				listener.onSignInSucceeded();
			}
			else
			{
				listener.onSignInFailed();
			}
		}
	}

	public void signOut()
	{
		mSignInWanted = false;
		mGamesClient.signOut();
	}

	/**
	 * Forgets the account, so the next start doesn't sign in by itself.
	 */
	public void clearDefaultAccount()
	{
		mSignInWanted = false;
		mGamesClient.disconnect();
	}

	public void setViewForPopups(View aView)
	{
		mViewForPopups = aView;
	}

	public void unlockAchievement(String aId)
	{
		if (isSignedIn())
		{
			mGamesClient.unlockAchievement(aId);
		}
	}

	public void addStepToAchievement(String aId)
	{
		if (isSignedIn())
		{
			mGamesClient.incrementAchievement(aId, 1);
		}
	}

	public void addListener(GameHelperListener aListener)
	{
		if (!mListeners.contains(aListener))
		{
			mListeners.add(aListener);
		}
	}
}
