/*
 * Tests the main menu and the screens it opens: button labels and advert, the instructions and
 * credits panels, the high score table with its newest entry marked, the Play Games sign-in flow
 * and its menu, and what survives a simulated restart. Each test starts with fresh
 * HighscoreManager and GameHelper singletons, built from the current application on first use; a
 * test that needs a reload clears a singleton again itself. Calls that reach GamesClient are
 * checked through static sets and maps on that class.
 */
package lanvotec.magictowers.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.games.GamesClient;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import lanvotec.magictowers.GameHelper;
import lanvotec.magictowers.HighscoreManager;
import lanvotec.magictowers.R;
import lanvotec.magictowers.Settings;

@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
	/**
	 * Runs before each test, ahead of any getInstance call, so no singleton from an earlier test's
	 * application is reused.
	 */
	@Before
	public void freshStart()
	{
		ReflectionHelpers.setStaticField(HighscoreManager.class, "sInstance", null);
		ReflectionHelpers.setStaticField(GameHelper.class, "sInstance", null);
	}

	/**
	 * Throws if the id is missing or is not a TextView, which fails the test.
	 */
	private static String text(Activity aActivity, int aId)
	{
		return ((TextView) aActivity.findViewById(aId)).getText().toString();
	}

	/**
	 * Clicks a menu button, checks that the menu asked for PanelBackedActivity, and builds that
	 * activity from the same intent, so the intent's extras choose which panel is shown.
	 */
	private static PanelBackedActivity open(Activity aMenu, int aButton)
	{
		aMenu.findViewById(aButton).performClick();
		Intent intent = shadowOf(aMenu).getNextStartedActivity();
		assertEquals(PanelBackedActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PanelBackedActivity.class, intent).setup().get();
	}

	@Test
	public void theMainMenuOpensWithItsButtonsAndAdvert()
	{
		MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("Play", text(menu, R.id.button_play));
		assertEquals("High scores", text(menu, R.id.button_highscore));
		assertEquals("Instructions", text(menu, R.id.button_instructions));
		assertEquals("Credits", text(menu, R.id.button_credits));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.sign_in_button).getVisibility());
		ViewGroup advert = (ViewGroup) menu.findViewById(R.id.admob_layout);
		// The advert slot's first child must be an image made from the crtadportrait drawable.
		assertEquals(R.drawable.crtadportrait, shadowOf(((ImageView) advert.getChildAt(0)).getDrawable()).getCreatedFromResId());

		menu.findViewById(R.id.button_play).performClick();
		assertEquals(GameViewActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void instructionsAndCreditsOpenAndGoBack()
	{
		MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
		PanelBackedActivity instructions = open(menu, R.id.button_instructions);
		assertEquals("Instructions", text(instructions, R.id.label_instructions_title));
		assertTrue(text(instructions, R.id.label_instructions2).contains("one rank above or below"));
		instructions.findViewById(R.id.button_main_menu).performClick();
		assertTrue(instructions.isFinishing());
		// The main menu button finishes the panel with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(instructions).getResultCode());

		PanelBackedActivity credits = open(menu, R.id.button_credits);
		assertEquals("Credits", text(credits, R.id.label_credits_title));
		assertEquals("Version 1.0", text(credits, R.id.label_credits6));
		credits.findViewById(R.id.button_main_menu).performClick();
		assertTrue(credits.isFinishing());
	}

	@Test
	public void highScoresShowBestFirstWithTheLatestMarked()
	{
		HighscoreManager scores = HighscoreManager.getInstance(RuntimeEnvironment.getApplication());
		// Scores are added as Ann 3000, Bob 9000, Cy 5000; the table lists them best first as Bob,
		// Cy, Ann, and only Cy, added last, gets the latest colour.
		scores.addHighscore("Ann", 3000, 1);
		scores.addHighscore("Bob", 9000, 2);
		scores.addHighscore("Cy", 5000, 3);
		MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
		PanelBackedActivity table = open(menu, R.id.button_highscore);
		assertEquals("Bob", text(table, R.id.label_high_scores1));
		assertEquals("9000", text(table, R.id.label_high_scores_value1));
		assertEquals("Cy", text(table, R.id.label_high_scores2));
		assertEquals("Ann", text(table, R.id.label_high_scores3));
		int latest = table.getResources().getColor(R.color.highscore_table_text_latest_inner);
		assertEquals(latest, ((TextView) table.findViewById(R.id.label_high_scores2)).getCurrentTextColor());
		assertNotEquals(latest, ((TextView) table.findViewById(R.id.label_high_scores1)).getCurrentTextColor());

		// Going back to the menu clears the latest mark on every stored entry.
		table.findViewById(R.id.button_main_menu).performClick();
		for (HighscoreManager.HighScoreEntry entry : scores.getLocalHighscores())
			assertFalse(entry.mLastGame);

		// Online: signs in first, then opens the leaderboard.
		table = open(menu, R.id.button_highscore);
		// The first click signs in; the second, once signed in, opens the leaderboard.
		table.findViewById(R.id.button_online_highscore).performClick();
		assertTrue(GameHelper.getInstance(table).isSignedIn());
		table.findViewById(R.id.button_online_highscore).performClick();
		Intent leaderboard = shadowOf(table).getNextStartedActivity();
		assertEquals(GamesClient.ACTION_LEADERBOARD, leaderboard.getAction());
	}

	@Test
	public void playGamesSignInAndTheSignedInMenu()
	{
		MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The first click signs in. Once signed in, the same button opens a three-item dialog:
		// item 0 signs out, item 1 opens the leaderboard and item 2 opens the achievements.
		menu.findViewById(R.id.sign_in_button).performClick();
		GameHelper helper = GameHelper.getInstance(menu);
		assertTrue(helper.isSignedIn());

		menu.findViewById(R.id.sign_in_button).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(3, dialog.getListView().getCount());
		assertEquals("Sign out", dialog.getListView().getItemAtPosition(0));
		shadowOf(dialog).clickOnItem(1);
		assertEquals(GamesClient.ACTION_LEADERBOARD, shadowOf(menu).getNextStartedActivity().getAction());

		menu.findViewById(R.id.sign_in_button).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		assertEquals(GamesClient.ACTION_ACHIEVEMENTS, shadowOf(menu).getNextStartedActivity().getAction());

		// While signed in, calls reach GamesClient's static records: the unlocked id is added, one
		// step counts as 1, and the score is stored under its board.
		helper.unlockAchievement("a1");
		helper.addStepToAchievement("s1");
		helper.getGamesClient().submitScoreImmediate(null, "board", 1234);
		assertTrue(GamesClient.sUnlocked.contains("a1"));
		assertEquals(Integer.valueOf(1), GamesClient.sSteps.get("s1"));
		assertEquals(Long.valueOf(1234), GamesClient.sScores.get("board"));

		menu.findViewById(R.id.sign_in_button).performClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		// After signing out, unlocking an achievement no longer reaches GamesClient.
		assertFalse(helper.isSignedIn());
		helper.unlockAchievement("a2");
		assertFalse(GamesClient.sUnlocked.contains("a2"));
		// Drains the main looper before the test ends.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theTableKeepsTenAndSettingsOutliveARestart()
	{
		HighscoreManager scores = HighscoreManager.getInstance(RuntimeEnvironment.getApplication());
		// Twelve scores from 100 to 1200 go into a ten-place table, so 100 and 200 are dropped,
		// leaving 1200 first and 300 last. A new score must beat 300 to enter, so 300 does not
		// count as a high score and 301 does.
		for (int i = 1; i <= 12; i++)
			scores.addHighscore("P" + i, i * 100, i);
		List<HighscoreManager.HighScoreEntry> table = scores.getLocalHighscores();
		assertEquals(10, table.size());
		assertEquals(1200, table.get(0).mScore);
		assertEquals(300, table.get(9).mScore);
		assertFalse(scores.isHighScore(300));
		assertTrue(scores.isHighScore(301));

		// A new process reads the table back.
		ReflectionHelpers.setStaticField(HighscoreManager.class, "sInstance", null);
		assertEquals(1200, HighscoreManager.getInstance(RuntimeEnvironment.getApplication()).getLocalHighscores().get(0).mScore);

		// With nothing stored, the last player name defaults to "Player".
		Settings.getInstance().initialise(RuntimeEnvironment.getApplication());
		assertEquals("Player", Settings.getInstance().getLastPlayerName());
		Settings.getInstance().setSoundEnabled(false);
		Settings.getInstance().setLastPlayerName("Zed");
		// Clearing the Settings singleton and initialising it again reads sound off and the name
		// "Zed" back from storage, with registration still false.
		ReflectionHelpers.setStaticField(Settings.class, "sInstance", null);
		Settings.getInstance().initialise(RuntimeEnvironment.getApplication());
		assertFalse(Settings.getInstance().getSoundEnabled());
		assertEquals("Zed", Settings.getInstance().getLastPlayerName());
		assertFalse(Settings.getInstance().isRegistered());
	}
}
