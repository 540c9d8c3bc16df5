// Stand-in for the Play Games score submission result.
package com.google.android.gms.games.leaderboard;

public class SubmitScoreResult
{
	public final String mLeaderboardId;
	public final long mScore;

	public SubmitScoreResult(String aLeaderboardId, long aScore)
	{
		mLeaderboardId = aLeaderboardId;
		mScore = aScore;
	}
}
