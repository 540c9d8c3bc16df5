/*
 * Drives the game screen through Robolectric by touching its sprites, then checks both the engine,
 * reached through GameScreen.engine(), and what the screen shows: the deal, moves to the hole,
 * deck turns, the wild card, undo, sound, the menu, and saving and resuming. Engine state such as
 * the hole card is asserted right after a touch, since it changes on the touch itself. Sprite
 * state that changes only when a card lands is read after settle(). Every screen comes from
 * open(), which records it so the @After method can close it even when an assertion fails.
 */
package lanvotec.magictowers.activity;

import static lanvotec.magictowers.activity.GameScreen.engine;
import static lanvotec.magictowers.activity.GameScreen.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.SoundPool;
import android.os.SystemClock;
import android.view.View;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import lanvotec.magictowers.Helper;
import lanvotec.magictowers.R;
import lanvotec.magictowers.Settings;
import lanvotec.magictowers.SoundPlayer;
import lanvotec.magictowers.activity.GameViewActivity.TButtons;
import lanvotec.magictowers.activity.GameViewActivity.TLabel;
import lanvotec.magictowers.graphics.ButtonSprite;
import lanvotec.magictowers.graphics.CardSprite;
import lanvotec.magictowers.graphics.ScoreSprite;
import lanvotec.magictowers.graphics.opengl.GLSprite;
import lanvotec.magictowers.jni.Card;
import lanvotec.magictowers.jni.GameEngineTest;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest
{
	/**
	 * Every screen a test opened, in the order opened, so close() can pause, stop and destroy each
	 * one after the test.
	 */
	private final List<GameScreen> mScreens = new ArrayList<GameScreen>();

	/**
	 * Goes through GameScreen's constructor, which clears the high score and game helper
	 * singletons and returns only once the deck sprite is shown and no card moves.
	 */
	private GameScreen open()
	{
		GameScreen screen = new GameScreen();
		mScreens.add(screen);
		return screen;
	}

	/**
	 * JUnit runs this after each test, whether it passed or failed.
	 */
	@After
	public void close()
	{
		for (GameScreen screen : mScreens)
			screen.close();
	}

	/**
	 * Reads SoundPlayer's private pool by reflection and asks Robolectric's shadow whether that
	 * resource was played on it at any time; it does not tell how often or when.
	 */
	private static boolean played(int aSound)
	{
		SoundPool pool = ReflectionHelpers.getField(SoundPlayer.getInstance(), "mSoundPool");
		return shadowOf(pool).wasResourcePlayed(aSound);
	}

	/** Turns deck cards until a layout card may follow the hole card. */
	private static CardSprite playable(GameScreen s)
	{
		// Returns at once when a card can already be played; otherwise each pass touches one
		// sprite and settles before looking again, so a found card is never mid-animation.
		CardSprite card = s.playable();
		while (card == null)
		{
			// Once the deck is out, the wild card lets any card follow.
			s.touch(engine().isDeckEmpty() ? s.mGame.mCardSpriteArray[Helper.CARD_INDEX_WILD] : s.mGame.mDeckCardSprite);
			s.settle();
			card = s.playable();
		}
		return card;
	}

	/**
	 * Covers the slots after the hole up to, but not including, the wild card. Each visible card
	 * becomes its key, face-up flag and home position, and each hidden one becomes "-", so two
	 * lists are equal only when the same cards lie the same way at the same homes.
	 */
	private static List<String> layout(GameViewActivity aGame)
	{
		List<String> cards = new ArrayList<String>();
		for (int i = Helper.CARD_INDEX_HOLE + 1; i < Helper.CARD_INDEX_WILD; i++)
		{
			CardSprite card = aGame.mCardSpriteArray[i];
			cards.add(card.isVisible() ? key(card.getCard()) + " " + card.getCard().faceUp() + " " + card.mHomeX + "," + card.mHomeY : "-");
		}
		return cards;
	}

	@Test
	public void aNewGameIsDealtAndShown()
	{
		GameScreen s = open();
		GameViewActivity game = s.mGame;
		int faceUp = 0;
		for (int i = Helper.CARD_INDEX_HOLE + 1; i < Helper.CARD_INDEX_WILD; i++)
		{
			CardSprite card = game.mCardSpriteArray[i];
			assertTrue(card.isVisible());
			assertEquals(card.mHomeX, card.x());
			assertEquals(card.mHomeY, card.y());
			if (card.getCard().faceUp())
				faceUp++;
		}
		// The layout is the 28 slots between the hole and the wild card; a fresh deal shows 10 of
		// them face up and leaves 23 cards in the deck.
		assertEquals(28, Helper.CARD_INDEX_WILD - Helper.CARD_INDEX_HOLE - 1);
		assertEquals(10, faceUp);
		assertEquals(23, game.mDeckCardSprite.deckSize());
		assertEquals(key(engine().holeCard()), key(s.hole().getCard()));
		assertEquals(engine().gameRound(), s.label(TLabel.Round));
		assertEquals(engine().gameScore(), s.label(TLabel.Score));
		assertEquals(0, s.label(TLabel.CardRun));
		assertEquals(View.INVISIBLE, game.findViewById(R.id.resume_view).getVisibility());
		// The time bonus counts down while the game runs, so seeing it drop shows that the game
		// clock is ticking.
		long time = s.label(TLabel.TimeBonus);
		s.waitFor(() -> s.label(TLabel.TimeBonus) < time);

		// A staggered deal ends when the last card is home, not while cards wait to start.
		AtomicBoolean ended = new AtomicBoolean();
		game.mCardMover.beginStartAnimation(0, 0, 10, 100, new GameViewActivity.AnimationCallback()
		{
			public void onAnimationStart(GLSprite aSprite) { }
			public void onAnimationEnd(GLSprite aSprite) { ended.set(true); }
		});
		// The sleep does not run the main looper, so the end callback cannot have fired yet;
		// waitFor then idles the looper until it does.
		SystemClock.sleep(200);
		assertFalse(ended.get());
		s.waitFor(ended::get);
		assertFalse(game.areAnyCardsAnimating());
	}

	@Test
	public void layoutCardsMoveToTheHoleOrAreRefused()
	{
		GameScreen s = open();
		CardSprite card = playable(s);
		String moved = key(card.getCard());
		// On a fresh deal the run is 0, and turning deck cards in playable() keeps it at 0.
		int run = (int) s.label(TLabel.CardRun);
		s.touch(card);
		assertEquals(moved, key(engine().holeCard()));
		assertEquals(run + 1, s.label(TLabel.CardRun));
		// With the run at 0, the first move makes the run 1 and the score 100, and a floating
		// score sprite must show that same 100.
		assertEquals(100L * (run + 1), s.label(TLabel.Score));
		boolean floating = false;
		for (ScoreSprite score : s.mGame.mScoreSpriteArray)
			floating |= score.isVisible() && score.value() == 100L * (run + 1);
		assertTrue(floating);
		assertTrue(played(R.raw.card_from_layout));
		s.settle();
		// After settling, the moved sprite is hidden and the hole sprite carries the moved card.
		assertFalse(card.isVisible());
		assertEquals(moved, key(s.hole().getCard()));

		// Looks for one selectable layout card that may not follow the new hole card. Touching it
		// leaves the engine's hole card and the card's sprite as they were, flashes the hole and
		// plays the refusal sound. Only the first such card is tried; if there is none, this part
		// checks nothing.
		for (CardSprite other : s.mGame.mCardSpriteArray)
		{
			if (other.isSelectable() && !other.isInHole() && !other.isDeckCard() && other.getCard().value() != Card.Value.ECardWild
					&& !GameEngineTest.follows(other.getCard(), engine().holeCard()))
			{
				s.touch(other);
				assertEquals(moved, key(engine().holeCard()));
				assertTrue(other.isVisible());
				assertTrue(s.hole().isFlashing());
				assertTrue(played(R.raw.cant_use_card));
				return;
			}
		}
	}

	@Test
	public void theDeckTurnsOntoTheHoleUntilTakePoints()
	{
		GameScreen s = open();
		CardSprite top = s.mGame.topDeckCard();
		String next = key(top.getCard());
		s.touch(s.mGame.mDeckCardSprite);
		assertEquals(next, key(engine().holeCard()));
		assertEquals(0, s.label(TLabel.CardRun));
		// One turn moves the top deck card onto the hole, drops the deck from 23 to 22 and resets
		// the run to 0.
		assertEquals(22, s.mGame.mDeckCardSprite.deckSize());
		s.settle();
		assertFalse(s.button(TButtons.EButtonTakePoints).isVisible());
		// The 22 remaining turns empty the deck, and only then is Take Points shown.
		for (int i = 0; i < 22; i++)
		{
			s.touch(s.mGame.mDeckCardSprite);
			s.settle();
		}
		assertTrue(engine().isDeckEmpty());
		assertTrue(s.button(TButtons.EButtonTakePoints).isVisible());
	}

	@Test
	public void theWildCardGoesOntoTheHoleAndAnyCardFollows()
	{
		GameScreen s = open();
		CardSprite wild = s.mGame.mCardSpriteArray[Helper.CARD_INDEX_WILD];
		s.touch(wild);
		assertEquals(Card.Value.ECardWild, engine().holeCard().value());
		// Playing the wild card straight away earns no wild card bonus.
		assertEquals(0, engine().wildCardBonus());
		s.settle();
		assertFalse(wild.isVisible());
		// Once the wild card is on the hole, s.playable() finds a card without turning the deck,
		// because any card may follow.
		CardSprite any = s.playable();
		s.touch(any);
		assertEquals(key(any.getCard()), key(engine().holeCard()));
	}

	@Test
	public void undoTakesBackOneStepPerMove()
	{
		GameScreen s = open();
		ButtonSprite undo = (ButtonSprite) s.button(TButtons.EButtonUndo);
		assertFalse(undo.isEnabled());
		CardSprite card = playable(s);
		String hole = key(engine().holeCard());
		long score = s.label(TLabel.Score);
		s.touch(card);
		// Refused while the card is on its way.
		assertTrue(s.mGame.areAnyCardsAnimating());
		// The card is still moving, so undo is refused and the hole keeps the moved card.
		s.touch(undo);
		assertEquals(key(card.getCard()), key(engine().holeCard()));
		s.settle();
		assertTrue(undo.isEnabled());
		// Once settled, one undo brings back the old hole card and score and puts the card back at
		// its home.
		s.touch(undo);
		s.settle();
		assertEquals(hole, key(engine().holeCard()));
		assertEquals(score, s.label(TLabel.Score));
		assertTrue(card.isVisible());
		assertEquals(card.mHomeX, card.x());
		assertFalse(undo.isEnabled());
		// With nothing left to take back, undo is disabled, and touching it leaves the hole as it
		// is.
		s.touch(undo);
		assertEquals(hole, key(engine().holeCard()));
	}

	@Test
	public void theSoundButtonMutesAndTheChoiceIsKept()
	{
		GameScreen s = open();
		assertTrue(Settings.getInstance().getSoundEnabled());
		s.touch(s.button(TButtons.EButtonSound));
		assertTrue(SoundPlayer.getInstance().isMuted());
		assertFalse(Settings.getInstance().getSoundEnabled());
		// Initialising Settings again reads the stored choice back, which shows that muting was
		// saved and not only held in memory.
		Settings.getInstance().initialise(s.mGame.getApplicationContext());
		assertFalse(Settings.getInstance().getSoundEnabled());
		s.touch(s.button(TButtons.EButtonSound));
		assertTrue(Settings.getInstance().getSoundEnabled());
	}

	@Test
	public void theMenuOpensOverTheGameAndPlayReturns()
	{
		GameScreen s = open();
		s.touch(s.button(TButtons.EButtonMenu));
		Intent intent = shadowOf(s.mGame).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// The menu is opened with "popup" set, so its Play button finishes the menu and starts
		// nothing, which leaves the game beneath it.
		assertTrue(intent.getBooleanExtra("popup", false));
		MainActivity menu = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		menu.findViewById(R.id.button_play).performClick();
		assertTrue(menu.isFinishing());
		assertEquals(null, shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void aGameLeftIsSavedAndContinued() throws Exception
	{
		GameScreen s = open();
		s.touch(s.mGame.mDeckCardSprite);
		s.settle();
		CardSprite card = playable(s);
		s.touch(card);
		s.settle();
		List<String> layout = layout(s.mGame);
		String hole = key(engine().holeCard());
		int deck = engine().remainingDeck().length;
		long score = engine().gameScore();

		// Pausing and stopping writes the save file; createNewGame then replaces the engine's
		// state, so the checks below can only pass if the state comes back from the file.
		s.mController.pause().stop();
		assertTrue(s.mGame.getFileStreamPath("GameState_v11.bin").length() > 0);
		engine().createNewGame();

		GameScreen again = open();
		// Reopening shows a resume dialog whose first item is Continue. Choosing it unpauses the
		// engine and restores the layout, hole, deck and score, both in the engine and on screen.
		AlertDialog resume = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(resume.isShowing());
		assertEquals("Continue", resume.getListView().getItemAtPosition(0));
		shadowOf(resume).clickOnItem(0);
		assertFalse(engine().isGamePaused());
		assertEquals(layout, layout(again.mGame));
		assertEquals(hole, key(engine().holeCard()));
		assertEquals(hole, key(again.hole().getCard()));
		assertEquals(deck, engine().remainingDeck().length);
		assertEquals(deck, again.mGame.mDeckCardSprite.deckSize());
		assertEquals(score, engine().gameScore());
		assertEquals(score, again.label(TLabel.Score));
		assertEquals(1, engine().gameRound());

		// A save that can't be read whole starts a new game of 28 layout cards.
		try (DataOutputStream out = new DataOutputStream(s.mGame.openFileOutput("GameState_v11.bin", 0)))
		{
			// The file is rewritten with a long and three ints and nothing more.
			out.writeLong(0);
			out.writeInt(20);
			out.writeInt(5);
			out.writeInt(6);
		}
		// Opening over that file starts round 1 with a full deck of 23, and the hole sprite agrees
		// with the engine.
		GameScreen fresh = open();
		assertEquals(1, engine().gameRound());
		// The hole index is 23, so the 28 layout slots run from 24 to 51 and the wild card sits at
		// 52.
		assertEquals(51 - 28, Helper.CARD_INDEX_HOLE);
		assertEquals(key(engine().holeCard()), key(fresh.hole().getCard()));
		assertEquals(23, fresh.mGame.mDeckCardSprite.deckSize());
	}
}
