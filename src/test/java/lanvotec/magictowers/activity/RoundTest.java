/*
 * Plays whole rounds through the game screen. One test finds a deal that can be cleared and plays
 * it by touch to the round-complete screen, then checks the bonuses and round two. Another ends
 * games with Take Points, reaching the game over screen with and without a high score, and a third
 * checks that a new hand clears the undo flag. solvableGame() records a search's moves as card
 * keys or "deck" and "wild", and play() turns each move back into a touch. Screens are kept in
 * mScreens and closed after each test.
 */
package lanvotec.magictowers.activity;

import static lanvotec.magictowers.activity.GameScreen.engine;
import static lanvotec.magictowers.activity.GameScreen.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import lanvotec.magictowers.Helper;
import lanvotec.magictowers.HighscoreManager;
import lanvotec.magictowers.R;
import lanvotec.magictowers.Settings;
import lanvotec.magictowers.activity.GameViewActivity.TButtons;
import lanvotec.magictowers.activity.GameViewActivity.TLabel;
import lanvotec.magictowers.graphics.CardSprite;
import lanvotec.magictowers.jni.GameEngineTest;
import lanvotec.magictowers.jni.GameEventCallback;
import lanvotec.magictowers.jni.Node;

@RunWith(RobolectricTestRunner.class)
public class RoundTest
{
	private final List<GameScreen> mScreens = new ArrayList<GameScreen>();

	@After
	public void close()
	{
		for (GameScreen screen : mScreens)
			screen.close();
	}

	/**
	 * The engine's layout nodes, as GameEngineTest reads them.
	 */
	private static List<Node> layout()
	{
		return GameEngineTest.layout(engine());
	}

	/** Opens games until one can be cleared, and returns its moves. */
	private GameScreen solvableGame(LinkedList<String> aMoves)
	{
		// Up to 30 deals are tried. For each, a screen is opened, and the search in
		// GameEngineTest.clear fills aMoves and reports whether the deal was cleared.
		for (int tries = 0; tries < 30; tries++)
		{
			GameScreen screen = new GameScreen();
			mScreens.add(screen);
			// The search plays with no game screen told; it undoes all it plays.
			GameEventCallback callback = GameEventCallback.getInstance();
			// With the callback instance cleared, the engine's search moves do not reach the
			// screen, so the screen still shows the deal. The saved instance is put back once the
			// moves are reverted.
			ReflectionHelpers.setStaticField(GameEventCallback.class, "mInstance", null);
			boolean solved = GameEngineTest.clear(engine(), 3000, aMoves);
			// Reverting once per recorded move returns the engine to the dealt state the screen
			// shows.
			for (int i = 0; i < aMoves.size(); i++)
				engine().revertLastMove();
			ReflectionHelpers.setStaticField(GameEventCallback.class, "mInstance", callback);
			if (solved)
				return screen;
			// On failure the moves are dropped and the screen is closed and removed from mScreens,
			// so the @After method does not close it a second time.
			aMoves.clear();
			mScreens.remove(screen);
			screen.close();
			// Left, the game was saved: the next opens a new one.
			screen.mGame.deleteSavedGameState();
		}
		// Thirty deals in a row that could not be cleared fail the test.
		throw new AssertionError("no deal could be cleared");
	}

	private static void play(GameScreen s, String aMove)
	{
		// "deck" and "wild" touch those sprites; any other move touches the first selectable card
		// outside the hole with that key, and if no card matches, nothing is touched. Settling
		// after each move lets the next move see the cards at rest.
		if (aMove.equals("deck"))
			s.touch(s.mGame.mDeckCardSprite);
		else if (aMove.equals("wild"))
			s.touch(s.mGame.mCardSpriteArray[Helper.CARD_INDEX_WILD]);
		else
		{
			for (CardSprite card : s.mGame.mCardSpriteArray)
			{
				if (card.isSelectable() && !card.isInHole() && key(card.getCard()).equals(aMove))
				{
					s.touch(card);
					break;
				}
			}
		}
		s.settle();
	}

	@Test
	public void clearingTheTowersCompletesTheRound()
	{
		LinkedList<String> moves = new LinkedList<String>();
		GameScreen s = solvableGame(moves);
		// Adding minus the current total sets the static bonus total to 0, so the check below
		// counts only this round's bonuses.
		GameViewActivity.addBonuses(-GameViewActivity.getBonuses());
		// Sound starts enabled, so this touch mutes it.
		s.touch(s.button(TButtons.EButtonSound));
		for (String move : moves)
		{
			play(s, move);
			// After each move, every castle sprite is shown exactly when the root node of its pile
			// is gone.
			for (int pile = 0; pile < 3; pile++)
			{
				Node root = pile == 0 ? engine().rootLeftNode() : pile == 1 ? engine().rootCenterNode() : engine().rootRightNode();
				int castle = pile == 0 ? s.mGame.CASTLE_LEFT : pile == 1 ? s.mGame.CASTLE_MIDDLE : s.mGame.CASTLE_RIGHT;
				assertEquals(root == null, s.mGame.mCastleSpriteArray[castle].isVisible());
			}
		}
		long score = engine().gameScore();
		// The four bonuses are read from the engine before the round-complete screen adds them.
		long bonuses = engine().timeBonus() + engine().wildCardBonus() + engine().deckCardsLeftBonus() + engine().roundNumberBonus();
		Intent[] next = new Intent[1];
		s.waitFor(() -> shadowOf(s.mGame).peekNextStartedActivityForResult() != null);
		next[0] = shadowOf(s.mGame).getNextStartedActivityForResult().intent;
		assertEquals(RoundCompleteActivity.class.getName(), next[0].getComponent().getClassName());
		// The default passed is true, so a missing extra fails too; no undo was used in this
		// round.
		assertFalse(next[0].getBooleanExtra(GameViewActivity.HAS_USED_UNDONE, true));

		ActivityController<RoundCompleteActivity> round = Robolectric.buildActivity(RoundCompleteActivity.class, next[0]).setup();
		RoundCompleteActivity complete = round.get();
		// Building the round-complete screen adds the bonuses to the static total once.
		assertEquals(bonuses, GameViewActivity.getBonuses());
		assertEquals(View.INVISIBLE, complete.findViewById(R.id.value_rc_your_score).getVisibility());
		// After window focus the values appear one at a time: the time bonus is shown while your
		// score is still hidden.
		complete.onWindowFocusChanged(true);
		s.waitFor(() -> complete.findViewById(R.id.value_rc_time_bonus).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, complete.findViewById(R.id.value_rc_your_score).getVisibility());
		s.waitFor(() -> complete.findViewById(R.id.value_rc_your_score).getVisibility() == View.VISIBLE);
		// Shown again, it adds nothing more.
		Robolectric.buildActivity(RoundCompleteActivity.class, next[0]).setup();
		assertEquals(bonuses, GameViewActivity.getBonuses());

		// Next round finishes with RESULT_OK, and receiveResult hands that result to the game
		// screen.
		complete.findViewById(R.id.button_rc_next_round).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(complete).getResultCode());
		shadowOf(s.mGame).receiveResult(next[0], Activity.RESULT_OK, null);
		s.waitFor(() -> s.mGame.mDeckCardSprite.isVisible());
		s.settle();
		assertEquals(2, engine().gameRound());
		// The engine's score stays as it was, while the Score label shows it plus the bonuses. The
		// new round deals 28 layout nodes and hides every castle.
		assertEquals(score, engine().gameScore());
		assertEquals(2, s.label(TLabel.Round));
		assertEquals(score + bonuses, s.label(TLabel.Score));
		assertEquals(28, layout().size());
		for (int i = 0; i < 3; i++)
			assertFalse(s.mGame.mCastleSpriteArray[i].isVisible());
	}

	private static GameOverActivity takePoints(GameScreen s)
	{
		// Turns the deck until it is empty, then touches Take Points. The game finishes, the save
		// file is deleted, and the game over screen is built from the intent the game started.
		while (!engine().isDeckEmpty())
		{
			s.touch(s.mGame.mDeckCardSprite);
			s.settle();
		}
		s.touch(s.button(TButtons.EButtonTakePoints));
		assertTrue(s.mGame.isFinishing());
		assertFalse(s.mGame.getFileStreamPath("GameState_v11.bin").exists());
		Intent over = shadowOf(s.mGame).getNextStartedActivity();
		assertEquals(GameOverActivity.class.getName(), over.getComponent().getClassName());
		return Robolectric.buildActivity(GameOverActivity.class, over).setup().get();
	}

	@Test
	public void takePointsEndsTheGameWithAHighScoreOrPlayAgain()
	{
		GameScreen s = new GameScreen();
		mScreens.add(s);
		// Sets the bonus total to 1500, so the expected score is the engine's score plus 1500;
		// after one move scoring 100, that is 1600.
		GameViewActivity.addBonuses(1500 - GameViewActivity.getBonuses());
		CardSprite card = s.playable();
		if (card != null)
		{
			s.touch(card);
			s.settle();
		}
		long score = engine().gameScore() + 1500;
		GameOverActivity over = takePoints(s);
		EditText name = (EditText) over.findViewById(R.id.playerNameEditText);
		assertEquals("Player", name.getText().toString());
		name.setText("Dee");
		over.findViewById(R.id.button_go_ok).performClick();
		assertEquals("Dee", Settings.getInstance().getLastPlayerName());
		// The entry at the top of the table carries the typed name and the full score and is
		// marked as the last game.
		HighscoreManager.HighScoreEntry entry = HighscoreManager.getInstance(over).getLocalHighscores().get(0);
		assertEquals("Dee", entry.mName);
		assertEquals(score, entry.mScore);
		assertTrue(entry.mLastGame);
		Intent table = shadowOf(over).getNextStartedActivity();
		// The game over screen then opens the panel screen in its high score state.
		assertEquals(PanelBackedActivity.HIGHSCORES, table.getIntExtra("state", 0));

		// A score below a full table gets no name, only Play again.
		for (int i = 0; i < 10; i++)
			HighscoreManager.getInstance(over).addHighscore("Top", 1000000, i);
		// With ten scores of 1000000 in the table, this game's score is not a high score: there is
		// no name field, and Play again starts the game with startNewGame while the table stays at
		// ten.
		GameScreen again = new GameScreen();
		mScreens.add(again);
		GameOverActivity plain = takePoints(again);
		assertNotNull(plain.findViewById(R.id.button_play_again));
		assertEquals(null, plain.findViewById(R.id.playerNameEditText));
		plain.findViewById(R.id.button_play_again).performClick();
		Intent play = shadowOf(plain).getNextStartedActivity();
		assertEquals(GameViewActivity.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getBooleanExtra("startNewGame", false));
		assertEquals(10, HighscoreManager.getInstance(RuntimeEnvironment.getApplication()).getLocalHighscores().size());
	}

	@Test
	public void anUndoCountsForItsHandOnly()
	{
		GameScreen s = new GameScreen();
		mScreens.add(s);
		s.touch(s.mGame.mDeckCardSprite);
		s.settle();
		s.touch(s.button(TButtons.EButtonUndo));
		s.settle();
		// An undo after one deck turn sets the private hasUndone flag, and startNextLevel(false,
		// true, false) clears it.
		assertTrue((Boolean) ReflectionHelpers.getField(s.mGame, "hasUndone"));
		s.mGame.startNextLevel(false, true, false);
		assertFalse((Boolean) ReflectionHelpers.getField(s.mGame, "hasUndone"));
	}
}
