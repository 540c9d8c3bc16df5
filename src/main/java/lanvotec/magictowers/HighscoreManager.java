/*
 * Keeps one process-wide high score table, read once from shared preferences as a JSON array and
 * written back whole by save after every change. getInstance builds the instance from the
 * application context, so it outlives any activity. isHighScore answers against the list in
 * memory, addHighscore inserts, sorts best first and trims to MAX_ENTRIES, and clearLatestFlag
 * unmarks the last game.
 */
package lanvotec.magictowers;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The local high score table: at most ten entries, best first, kept across starts.
 */
public class HighscoreManager
{
	public static final int MAX_ENTRIES = 10;
	private static final String PREFERENCES = "highscores";
	private static final String TABLE = "table";

	private static HighscoreManager sInstance = null;

	public static class HighScoreEntry
	{
		public String mName;
		public long mScore;
		public long mTime;
		// The entry of the game just played
		public boolean mLastGame;

		public HighScoreEntry(String aName, long aScore, long aTime, boolean aLastGame)
		{
			mName = aName;
			mScore = aScore;
			mTime = aTime;
			mLastGame = aLastGame;
		}
	}

	private final SharedPreferences mPreferences;
	private final List<HighScoreEntry> mEntries = new ArrayList<HighScoreEntry>();

	public static HighscoreManager getInstance(Context aContext)
	{
		if (sInstance == null)
		{
			sInstance = new HighscoreManager(aContext.getApplicationContext());
		}
		return sInstance;
	}

	private HighscoreManager(Context aContext)
	{
		mPreferences = aContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		try
		{
			JSONArray table = new JSONArray(mPreferences.getString(TABLE, "[]"));
			for (int i = 0; i < table.length(); i++)
			{
				JSONObject e = table.getJSONObject(i);
				// Every stored object needs all four keys; one missing or mistyped key throws, and
				// the catch empties the whole table rather than keeping the entries already read.
				mEntries.add(new HighScoreEntry(e.getString("name"), e.getLong("score"), e.getLong("time"), e.getBoolean("latest")));
			}
		}
		catch (JSONException ex)
		{
			mEntries.clear();
		}
	}

	private void save()
	{
		JSONArray table = new JSONArray();
		try
		{
			for (HighScoreEntry entry : mEntries)
			{
				table.put(new JSONObject().put("name", entry.mName).put("score", entry.mScore)
						.put("time", entry.mTime).put("latest", entry.mLastGame));
			}
		}
		catch (JSONException ex)
		{
			// Only strings and numbers are put.
		}
		mPreferences.edit().putString(TABLE, table.toString()).commit();
	}

	/**
	 * True when the score would enter the table.
	 */
	public boolean isHighScore(long aScore)
	{
		// Relies on the list being sorted best first, so the last entry is the lowest; in a full
		// table a tie does not enter, e.g. 500 against a tenth entry of 500 gives false.
		return mEntries.size() < MAX_ENTRIES || aScore > mEntries.get(mEntries.size() - 1).mScore;
	}

	/**
	 * The new entry becomes the latest; the lowest drops off a full table.
	 */
	public void addHighscore(String aName, long aScore, long aTime)
	{
		for (HighScoreEntry entry : mEntries)
		{
			entry.mLastGame = false;
		}
		mEntries.add(new HighScoreEntry(aName, aScore, aTime, true));
		Collections.sort(mEntries, new Comparator<HighScoreEntry>()
		{
			public int compare(HighScoreEntry a, HighScoreEntry b)
			{
				// The arguments are reversed to sort highest first; Collections.sort is stable, so
				// the new entry, appended last, stays below earlier entries of equal score and is
				// the first trimmed on a tie.
				return Long.compare(b.mScore, a.mScore);
			}
		});
		while (mEntries.size() > MAX_ENTRIES)
		{
			mEntries.remove(mEntries.size() - 1);
		}
		save();
	}

	public List<HighScoreEntry> getLocalHighscores()
	{
		// The list is copied but its entries are shared, so changing their fields changes this
		// table, and the change is stored only at the next save.
		return new ArrayList<HighScoreEntry>(mEntries);
	}

	public void clearLatestFlag()
	{
		for (HighScoreEntry entry : mEntries)
		{
			entry.mLastGame = false;
		}
		save();
	}
}
