// Stand-in for the Play Games client: no server is reached. It connects at once, keeps the
// unlocks, steps and best scores it is told, in memory, and answers its listeners from them.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.games.leaderboard.OnScoreSubmittedListener;
import com.google.android.gms.games.leaderboard.SubmitScoreResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GamesClient
{
	public static final int STATUS_OK = 0;
	public static final String ACTION_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD";
	public static final String ACTION_ACHIEVEMENTS = "com.google.android.gms.games.VIEW_ACHIEVEMENTS";

	public static final Set<String> sUnlocked = new HashSet<String>();
	public static final Map<String, Integer> sSteps = new HashMap<String, Integer>();
	public static final Map<String, Long> sScores = new HashMap<String, Long>();

	private boolean mConnected = false;

	public GamesClient(Context aContext) {}

	/**
	 * This connects at once with no callback, whereas the library connects asynchronously and
	 * reports through its connection callbacks.
	 */
	public void connect() { mConnected = true; }
	public void disconnect() { mConnected = false; }
	public void signOut() { mConnected = false; }
	public boolean isConnected() { return mConnected; }

	public void unlockAchievement(String aId) { sUnlocked.add(aId); }

	public void incrementAchievement(String aId, int aSteps)
	{
		Integer steps = sSteps.get(aId);
		sSteps.put(aId, (steps == null ? 0 : steps) + aSteps);
	}

	public void submitScoreImmediate(OnScoreSubmittedListener aListener, String aLeaderboardId, long aScore)
	{
		Long best = sScores.get(aLeaderboardId);
		if (best == null || aScore > best) sScores.put(aLeaderboardId, aScore);
		// The listener always hears STATUS_OK at once on the caller's thread, whereas the library
		// answers after the server does.
		if (aListener != null) aListener.onScoreSubmitted(STATUS_OK, new SubmitScoreResult(aLeaderboardId, aScore));
	}

	public Intent getLeaderboardIntent(String aLeaderboardId)
	{
		return new Intent(ACTION_LEADERBOARD).putExtra("leaderboard", aLeaderboardId);
	}

	public Intent getAchievementsIntent() { return new Intent(ACTION_ACHIEVEMENTS); }
}
