// Stand-in for the Play Games score listener.
package com.google.android.gms.games.leaderboard;

public interface OnScoreSubmittedListener
{
	void onScoreSubmitted(int aStatusCode, SubmitScoreResult aResult);
}
