/*
 * Runs the game screen: it lays out screen regions, builds the card, castle, button and label
 * sprites for the GL renderer, and keeps them in step with the GameEngine singleton. Each level
 * starts with the engine's three pile trees of Node objects. assignCards gives every pile card a
 * sprite index, recorded in mRowOrdinals. resetSpritePositions works out each sprite's home, and
 * Mover animations carry the cards there, counted in mNumOngoingAnimations. Public methods such as
 * cardMovedToHole, cardMoveReverted, roundComplete and gameOver update the sprites for game
 * events, and onTouch turns touches into engine calls or button clicks. Regions must exist before
 * sprites, sprites before a saved game is loaded, and the first GL frame before the deal
 * animation; the static Helper.CARD_INDEX_HOLE and the cached card counts are shared between these
 * steps.
 */
package lanvotec.magictowers.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;

import lanvotec.magictowers.GameHelper;
import lanvotec.magictowers.Helper;
import lanvotec.magictowers.R;
import lanvotec.magictowers.Settings;
import lanvotec.magictowers.SoundPlayer;
import lanvotec.magictowers.graphics.ButtonSprite;
import lanvotec.magictowers.graphics.CardSprite;
import lanvotec.magictowers.graphics.CastleSprite;
import lanvotec.magictowers.graphics.DeckSprite;
import lanvotec.magictowers.graphics.IconButtonSprite;
import lanvotec.magictowers.graphics.Mover;
import lanvotec.magictowers.graphics.ProfileRecorder;
import lanvotec.magictowers.graphics.ScoreSprite;
import lanvotec.magictowers.graphics.Size;
import lanvotec.magictowers.graphics.TextButtonSprite;
import lanvotec.magictowers.graphics.TextSprite;
import lanvotec.magictowers.graphics.opengl.GLRenderer;
import lanvotec.magictowers.graphics.opengl.GLSprite;
import lanvotec.magictowers.graphics.opengl.GLSurfaceView;
import lanvotec.magictowers.graphics.opengl.TextureManager;
import lanvotec.magictowers.jni.Card;
import lanvotec.magictowers.jni.GameEngine;
import lanvotec.magictowers.jni.GameEventCallback;
import lanvotec.magictowers.jni.Node;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import uk.co.obvetia.ravlib.common.debug.RavLog;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavTracking;

/**
 * Receives raw touches on the main layout through onTouch and first-frame notices from the GL
 * surface view through FrameDrawCallback, which starts the deferred deal.
 */
public class GameViewActivity extends ActivityBase implements View.OnTouchListener, GLSurfaceView.FrameDrawCallback
{
	private GLSurfaceView mGLSurfaceView;
	private GameHelper mGameHelper;
	
	// this is an index into the text sprites
	enum TLabel
	{
		TimeBonus,
		Score,
		CardRun,
		Round,
		LabelCount,
	};

	// this is an index into button sprites
	enum TButtons
	{
		EButtonMenu,
		EButtonSound,
		EButtonUndo,
		EButtonTakePoints,
		ButtonCount,
	};

	/**
	 * Ordinals index mRegions; each Rect starts in screen pixels and is flipped into GL
	 * coordinates, where y grows upwards, at the end of CalculateDrawingRegions.
	 */
	enum TRegion
	{
		ERegionAdverts,
		ERegionCardPile, // which includes the castle
		ERegionDeck,
		ERegionStatus,

		ERegionCastle,
		EDeckCard,
		EHoleCard,
		EWildCard,

		EUndoButton,
		EMenuButton,
		ESoundButton,
		ETakePointsButton,
		ECastleCenter,

		/**
		 * Sizes the region array; a constant added before it gets a slot but stays null unless
		 * CalculateDrawingRegions fills it, and null regions are skipped by the Y flip.
		 */
		ERegionCount
	};

	private GameEngine mGameEngine = null;
	/**
	 * Sentinel for mSelectedButtonIndex meaning no button is held down.
	 */
	private int UNDEFINED = -1;
	/**
	 * Index into mButtonSpriteArray of the button pressed on ACTION_DOWN, kept until ACTION_UP so
	 * a release can be matched to the same button.
	 */
	private int mSelectedButtonIndex = UNDEFINED;

	/**
	 * Intent extra key telling RoundCompleteActivity whether undo was used during the hand that
	 * just ended.
	 */
	final public static String HAS_USED_UNDONE = "undone";
	private static int MAX_NUM_TEXT_LABELS = 4;
	private static int MAX_NUM_SCORE_SPRITES = 4;
	/**
	 * Bonuses accumulated over the game, added to the engine's score when the score label is shown.
	 */
	static long mCumulativeBonuses = 0;

	/**
	 * Private file holding this activity's layout data followed by the engine's own state bytes;
	 * saveGameState and loadGameState must keep the same field order.
	 */
	private static String STATE_FILENAME = "GameState_v11.bin";

	/**
	 * Byte widths of a long and an int as DataOutputStream writes them, used to work out how many
	 * engine bytes follow the header in the save file.
	 */
	static int SIZEOF_LONG = 8;
	static int SIZEOF_INT = 4;

	/**
	 * Indexed by Card.fastLookupIndex(), so a card from the engine maps straight to the sprite
	 * drawing it; cleared in startNextLevel and rebuilt in UpdateSpritesWithCards.
	 */
	CardSprite mCardSpriteFastLookupArray[] = null;
	/**
	 * Deck cards fill the low indices from 0, the hole card sits at Helper.CARD_INDEX_HOLE, and
	 * pile cards fill the indices above it.
	 */
	CardSprite mCardSpriteArray[] = null;
	DeckSprite mDeckCardSprite = null;
	GLSprite mBackgroundArray[] = null;
	CastleSprite mCastleSpriteArray[] = null;
	ButtonSprite mButtonSpriteArray[] = null;
	TextSprite mTextSpriteArray[] = null;
	ScoreSprite mScoreSpriteArray[] = null;

	/**
	 * Slots in mCastleSpriteArray; the middle is 2 and the right is 1, so showCastle maps the
	 * engine's 0/1/2 order onto them.
	 */
	final int CASTLE_LEFT = 0;
	final int CASTLE_RIGHT = 1;
	final int CASTLE_MIDDLE = 2;

	final int TIME_BONUS_LABEL_REFRESH = 500; // every half second

	boolean mCastlePosCalculated = false;
	boolean mWasTimeBonus = false;

	DisplayMetrics mDm;
	// used to track if the player has hit the undo button during this hand
	private boolean hasUndone = false;

	Rect mRegions[] = null;
	Mover mCardMover = null;
	/**
	 * Off-screen point, one screen width left and two screen heights up in GL coordinates, where
	 * every card sprite waits before the deal animation moves it home.
	 */
	Point mAnimStartPoint;

	int mScore = 0;

	Size mActualCardBitmapSize = new Size();
	Size mScaledCardSize = new Size();
	/**
	 * Ratio of the on-screen card width to the card bitmap width, set in CalculateDrawingRegions
	 * and used to scale mScaledCardSize.
	 */
	float mScaleFactor = 0.0f;


	boolean mRoundComplete = false;
	/**
	 * Starts true so onCreate either loads a saved game or creates a new one; once set again by
	 * the take-points button, onPause stops saving state.
	 */
	boolean mGameOver = true;
	/**
	 * Chosen in startNextLevel and read when the start animation runs, which can be one GL frame
	 * later, so the deal timing and deal sound use the value of the latest level start.
	 */
	private boolean mDealingRequired = true;

	private boolean mDrawnFirstFrame = false;
	/**
	 * Set when a level starts before the GL surface has drawn a frame; drawFirstFrameStart then
	 * runs setupCardStartPositions.
	 */
	private boolean mSetupCardsOnFirstFrame = false;

	/**
	 * Raised by every onAnimationStart callback and lowered by the matching end; while it is
	 * non-zero, refreshScreenIfNotAnimating skips redraws and the round-complete screen waits.
	 */
	private int mNumOngoingAnimations = 0;

	GameEventCallback mGameEventCallback = null;
	GLRenderer mSpriteRenderer = null;

	/**
	 * True only after loadGameState has read the whole file; it selects the ordinal-based sprite
	 * setup and suppresses the deal sound and the game timer start.
	 */
	boolean mRoundLoadedFromFile = false;
	
	int screen_border_x = 0;
	int card_border_x = 0;
	int area_buffer_y = 0;
	private AlertDialog mResumeDialog=null;
	
	/**
	 * Handles the resume dialog: the engine is resumed in both cases, item 0 continues the paused
	 * game and restarts the time label task if a bonus is still running, and any other item starts
	 * a new game.
	 */
	DialogInterface.OnClickListener mResumeDialogListener=new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface aDialog, int aWhich)
		{
			mGameEngine.resumeGame();

			if (aWhich == 0)
			{
				if ((mGLSurfaceView != null) && (mGameEngine.timeBonus() > 0))
				mGLSurfaceView.postDelayed(mTimeLabelTask, TIME_BONUS_LABEL_REFRESH);
			}// continue
			else
			{
				startNewGame();
			}

			if (mResumeDialog != null)
				mResumeDialog.dismiss();
			mResumeDialog = null;
		}
	};
	
	ButtonSprite.ButtonClickedListener mUndoButtonListener = new ButtonSprite.ButtonClickedListener()
	{
		public void ButtonClicked(boolean aDown)
		{
			mGameEngine.revertLastMove();
			// Undo is disabled after one revert; cardMovedToHole enables it again after the next
			// move, so at most one move can be undone at a time.
			mButtonSpriteArray[TButtons.EButtonUndo.ordinal()].setEnabled(false);
			refreshScreenIfNotAnimating();
			// Recorded for the round-complete screen and cleared at every startNextLevel.
			hasUndone = true;
		}
	};

	ButtonSprite.ButtonClickedListener mSoundButtonListener = new ButtonSprite.ButtonClickedListener()
	{
		public void ButtonClicked(boolean aDown)
		{
			SoundPlayer sp = SoundPlayer.getInstance();
			// Toggles mute, then sets the icon's on state from the new mute value so the icon
			// always matches the sound player.
			sp.setMuted(!sp.isMuted());

			if (sp.isMuted())
			{
				mButtonSpriteArray[TButtons.EButtonSound.ordinal()].setOn(false);
			}
			else
			{
				mButtonSpriteArray[TButtons.EButtonSound.ordinal()].setOn(true);
			}
			refreshScreenIfNotAnimating();
			logHeap(getClass(), false);
		}
	};

	/**
	 * Opens MainActivity as a popup over the game; this activity is not finished, so play
	 * continues when the user comes back.
	 */
	ButtonSprite.ButtonClickedListener mMenuButtonListener = new ButtonSprite.ButtonClickedListener()
	{
		public void ButtonClicked(boolean aDown)
		{
			Intent menuIntent = new Intent();
			menuIntent.setClass(mContext, MainActivity.class);
			menuIntent.putExtra("popup", true);
			startActivity(menuIntent);
		}
	};

	ButtonSprite.ButtonClickedListener mTakePointsButtonListener = new ButtonSprite.ButtonClickedListener()
	{
		public void ButtonClicked(boolean aDown)
		{
			SoundPlayer.getInstance().playSound(SoundPlayer.GAME_OVER);
			// The save is deleted and mGameOver set before finishing, so onPause will not write
			// the ended game back to disk.
			deleteSavedGameState();
			mGameOver = true;
			// start the game over activity
			Intent intent = new Intent();
			intent.setClass(mContext, GameOverActivity.class);
			
			startActivity(intent);
			finish();
		}
	};
	
	/**
	 * Animates a card into the hole: the moving sprite is shown at the start and hidden at the
	 * end, when the hole sprite's texture is refreshed to draw its new card.
	 */
	private AnimationCallback mMoveToHoleCallback = new AnimationCallback()
	{
		public void onAnimationStart(GLSprite aSprite)
		{
			aSprite.setVisible(true);
			animationStateChange(true);
		}
		
		public void onAnimationEnd(GLSprite aSprite)
		{
			if (aSprite != null)
			{
				aSprite.setVisible(false);
				mCardSpriteArray[Helper.CARD_INDEX_HOLE].resetTexture();
				animationStateChange(false);
			}
		}
	};

	/**
	 * Animates a card back out of the hole after an undo; a deck card travels face down and is
	 * hidden when it arrives, leaving the deck sprite to draw it again.
	 */
	private AnimationCallback mMoveFromHoleCallback = new AnimationCallback()
	{

		public void onAnimationStart(GLSprite aSprite)
		{
			if (aSprite != null && aSprite instanceof CardSprite)
			{
				CardSprite card = (CardSprite) aSprite;
				card.setVisible(true);

				if (card.isDeckCard())
				{
					// Marks the deck sprite as animating for the length of the move;
					// onAnimationEnd clears the flag.
					mDeckCardSprite.setIsAnimating(true);
					card.getCard().setFaceUp(false);
				}
			}
			animationStateChange(true);
		}

		public void onAnimationEnd(GLSprite aSprite)
		{
			if (aSprite != null && aSprite instanceof CardSprite)
			{
				CardSprite card = (CardSprite) aSprite;
				card.setVisible(true);

				if (card.isDeckCard())
				{
					card.setVisible(false);
					mDeckCardSprite.setIsAnimating(false);
				}
			}
			Log.d("Logic", "end from hole, card is " + mCardSpriteArray[Helper.CARD_INDEX_HOLE].getCard().dump());
			mCardSpriteArray[Helper.CARD_INDEX_HOLE].resetTexture();
			animationStateChange(false);
		}
	};

	/**
	 * Runs around the start (deal) animation; the deal sound plays only for a freshly dealt level
	 * that was not loaded from file.
	 */
	private AnimationCallback mInitialAnimationCallback = new AnimationCallback()
	{
		public void onAnimationStart(GLSprite aSprite)
		{
			animationStateChange(true);
			if (!mRoundLoadedFromFile && mDealingRequired)
				SoundPlayer.getInstance().playSound(SoundPlayer.CARDS_START_DEAL);
		}

		public void onAnimationEnd(GLSprite aSprite)
		{
			mDeckCardSprite.setVisible(true);

			// hide all the cards and put them all back in the deck
			Card[] deck = mGameEngine.remainingDeck();
			// After the deal, every card still in the engine's deck is hidden and given the deck
			// position as its home, so a later move out of the deck starts from there.
			for (int i = deck.length - 1; i >= 0; i--)
			{
				Card card = deck[i];
				CardSprite sprite = lookupCardSprite(card);
				if (sprite != null)
				{
					sprite.setVisible(false);
					sprite.setHome(mDeckCardSprite.x(), mDeckCardSprite.y());
				}
			}

			boolean paused = mGameEngine.isGamePaused();
			// A loaded or paused game keeps its timer stopped; onGameStart restarts it only for a
			// round that is actually starting now.
			if (!mRoundLoadedFromFile && !paused)
			{
				onGameStart();
			}

			animationStateChange(false);
		}
	};

	/**
	 * Reposts itself every TIME_BONUS_LABEL_REFRESH ms while the surface view exists; onPause
	 * removes it.
	 */
	private Runnable mTimeLabelTask = new Runnable()
	{
		public void run()
		{
			// The label is updated only if the previous tick saw a bonus. When the bonus drops
			// from 3 to 0, the next tick still writes 0 because mWasTimeBonus was true, then later
			// ticks leave the label alone.
			if (mWasTimeBonus)
				updateTimeBonusLabel();

			if (mGLSurfaceView != null)
				mGLSurfaceView.postDelayed(mTimeLabelTask, TIME_BONUS_LABEL_REFRESH);

			mWasTimeBonus = (mGameEngine.timeBonus() > 0);
		}
	};

	/**
	 * Castle reveal animations count as ongoing animations, so the round-complete screen waits
	 * until a castle has finished appearing.
	 */
	private AnimationCallback mCastleAnimationCallback = new AnimationCallback()
	{
		public void onAnimationStart(GLSprite aSprite)
		{
			animationStateChange(true);
		}

		public void onAnimationEnd(GLSprite aSprite)
		{
			animationStateChange(false);
		}
	};
	
	/**
	 * Request code matched in onActivityResult to know the result came from RoundCompleteActivity.
	 */
	final int CHILD_ACTIVITY_ROUND_COMPLETE = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mTrackingName = "GameViewActivity";
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Log.d("MT_BENCHMARK", "+GameViewActivity onCreate");
		
		// full screen, no title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.gameview);

		setupAdView();

		
		mGameHelper = GameHelper.getInstance(this);
		mGameHelper.setViewForPopups(findViewById(R.id.main_layout));

		// create the texture manager singleton and configure it
		TextureManager.initialise(mContext);
		TextureManager tm = TextureManager.getInstance();
		tm.setConfig(true, true);

		Resources res = getResources();
		// Card borders and region spacing come from integer resources and must be read before
		// CalculateDrawingRegions, which uses them.
		screen_border_x = res.getInteger(R.integer.card_screen_border_x);
		card_border_x = res.getInteger(R.integer.card_card_border_x);
		area_buffer_y = res.getInteger(R.integer.region_buffer_y);

		mGLSurfaceView = (GLSurfaceView) findViewById(R.id.game_surface_view);
		mSpriteRenderer = new GLRenderer(this);
		mSpriteRenderer.setVertMode(tm.useVerts(), tm.useHardwareBuffers());		
		
		mGLSurfaceView.setFrameDrawCallback(this);

		mGameEventCallback = new GameEventCallback(this);

		mGameEngine = GameEngine.getInstance();
		mRoundLoadedFromFile = false;
		boolean newGame = false;
		
		boolean pausedGame = mGameEngine.isGamePaused();

		mDm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDm);

		// regions must be calculated before anything else
		mRegions = CalculateDrawingRegions(mDm);
		// Sprites and their positions are built from mRegions, so the regions must exist before
		// any create*Sprites call below.
		mAnimStartPoint = new Point((-mDm.widthPixels), (mDm.heightPixels * 2));

		ProfileRecorder.sSingleton.resetAll();

		// The array lengths come from the enums and constants, so adding a button, label or score
		// sprite means changing TButtons or these limits.
		mCardSpriteArray = new CardSprite[Helper.CARD_SPRITE_COUNT];
		mCardSpriteFastLookupArray = new CardSprite[Helper.CARD_SPRITE_COUNT];
		mBackgroundArray = new GLSprite[1];
		mCastleSpriteArray = new CastleSprite[3];
		mButtonSpriteArray = new ButtonSprite[TButtons.ButtonCount.ordinal()];
		mTextSpriteArray = new TextSprite[MAX_NUM_TEXT_LABELS];
		mScoreSpriteArray = new ScoreSprite[MAX_NUM_SCORE_SPRITES];

		// Labels are created before the cards because resetSpritePositions places the score
		// sprites using the score label's value point.
		createBackground(mDm);

		createTextLabelSprites();
		createCardSprites();
		createButtonSprites();
		createCastleSprites();

        // mGameOver starts true, so a new activity either resumes the saved game or creates a new
        // one, also when the save can't be read. A loaded game reads its static bonuses from the
        // save; a new one clears those of any earlier game, or of a save read only in part.
        if (mGameOver)
        {
        	// loadGameState calls setHome on the card sprites, so it can only run after
        	// createCardSprites has filled mCardSpriteArray.
        	if (saveGameAvailable())
    		{
    			loadGameState();
    			mGameOver = false;
    		}
        	// If loading failed part way, mRoundLoadedFromFile is still false and the game falls
        	// back to a new one.
        	if (!mRoundLoadedFromFile)
    		{
    			mCumulativeBonuses = 0;
    			mGameEngine.createNewGame();
    			newGame = true;

    			mRoundComplete = false;
    			mGameOver = false;
    		}
        }

		// The renderer holds these same arrays, so later changes to sprites show up without
		// passing them again; they must be filled before setRenderer starts drawing.
		mSpriteRenderer.setSprites(mCardSpriteArray, 
				mBackgroundArray, 
				mCastleSpriteArray,
				mDeckCardSprite, 
				mButtonSpriteArray, 
				mTextSpriteArray, 
				mScoreSpriteArray);

		// attach the renderer to the surface view
		mGLSurfaceView.setRenderer(mSpriteRenderer);

		// create the object that will animate the cards
		mCardMover = new Mover(mGLSurfaceView);

		// if the user touches our layout, deal with what objects they have touched
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.main_layout);
		layout.setOnTouchListener(this);
		
		// Only a brand new game gets the dealing animation and sound; a loaded game keeps the
		// positions read from the file.
		boolean doDealAnimation = !mRoundLoadedFromFile && newGame;
		// The second argument asks the engine for the next level only when the engine already
		// holds a running game that was neither loaded from file nor paused.
		startNextLevel(doDealAnimation, !mRoundLoadedFromFile && !newGame && !pausedGame, mRoundLoadedFromFile);

		// A loaded round may already have cleared piles, so their castle pieces are shown
		// immediately instead of waiting for the engine.
		if (mRoundLoadedFromFile)
			checkCastleVisibility();
		
		Log.d("MT_BENCHMARK", "-GameViewActivity onCreate");
	}

	/**
	 * Starts the animation that moves every card sprite from mAnimStartPoint to its home; with
	 * dealing, each card waits delay ms more than the last and the move takes what is left of the
	 * deal sound's period.
	 */
	public void setupCardStartPositions(boolean aDealing)
	{
		int delay = 0;
		int dealPeriod = 0;

		if (aDealing)
		{
			// For example a 3000 ms deal sound, 52 sprites and 20 ms per card give a 1960 ms move
			// with cards starting 20 ms apart; without dealing both values stay 0.
			dealPeriod = getResources().getInteger(R.integer.sound_dealing_period_ms);
			dealPeriod -= Helper.CARD_SPRITE_COUNT
					* getResources().getInteger(R.integer.card_deal_delay_per_card);
			delay = getResources().getInteger(R.integer.card_deal_delay_per_card);
		}

		mCardMover.setMoveableSprites(mCardSpriteArray, mScoreSpriteArray);
		mCardMover.beginStartAnimation(mAnimStartPoint.x, mAnimStartPoint.y, dealPeriod, delay,
				mInitialAnimationCallback);
	}

	/**
	 * Clears the static bonuses and asks the engine for a new game, then always deals.
	 */
	public void startNewGame()
	{
		mRoundLoadedFromFile = false;
		mCumulativeBonuses = 0;
		mGameEngine.createNewGame();

		startNextLevel(true, false, false);
		FlurryAgent.onEvent("StartNewGame2");
		FlurryAgent.logEvent("StartNewGame");
	}

	/**
	 * Resets all card sprites for a level. A fresh layout is counted and assigned from the
	 * engine's trees; a loaded one reuses the saved counts, homes and ordinals. The deal animation
	 * runs now if a frame has been drawn, otherwise on the first frame.
	 */
	public void startNextLevel(boolean aDeal, boolean aCreateNextLevel, boolean loadedFromFile)
	{
		// update the opengl screen for new game on next frame
		// if we dont do this old graphics get rendered
		for (int i = 0; i < mCardSpriteArray.length; i++)
		{
			mCardSpriteArray[i].resetSprite();
			// The lookup table is emptied so no card from the previous level maps to a reset
			// sprite until UpdateSpritesWithCards rebuilds it.
			mCardSpriteFastLookupArray[i] = null;
		}

		Runtime runtime = Runtime.getRuntime();
		runtime.gc();
		runtime.gc();

		if (aCreateNextLevel)
		{
			mGameEngine.createNextLevel();
			mRoundLoadedFromFile = false;
			mRoundComplete = false;
		}

		// Seeds the time label task so the first tick after a level start updates the label if a
		// bonus is running.
		mWasTimeBonus = (mGameEngine.timeBonus() > 0);
		ProfileRecorder.sSingleton.resetAll();

		if (!loadedFromFile)
		{
			// A new layout is counted afresh
			mNumberOfCardsInGame = mNumberOfRowsInGame = mNumberOfBottomRowCards = -1;
			Node leftPile = mGameEngine.rootLeftNode();
			Node centreTop = mGameEngine.rootCenterNode();
			Node rightPile = mGameEngine.rootRightNode();

			int cardsInGame = getNumberOfCardsInGame(leftPile, centreTop, rightPile);

			// The hole sprite sits just below the pile sprites: with 28 cards in the piles the
			// hole is index 23 and the pile cards take indices 24 to 51.
			Helper.CARD_INDEX_HOLE = 51 - cardsInGame;
			assignCards(leftPile, centreTop, rightPile, 52 - cardsInGame);
			resetSpritePositions(true);
			UpdateSpritesWithCards(false);
		} else
		{
			// The saved card count and ordinals are used here instead of the engine's trees, which
			// may already have lost cards that were played before saving.
			Helper.CARD_INDEX_HOLE = 51 - mNumberOfCardsInGame;
			resetSpritePositions(false);
			UpdateSpritesWithCards(true);

			// Player managed to exit app when there were no cards in Deck
			// so reload needs to finish the game straight away
			if (mGameEngine.isDeckEmpty())
				gameOver();
		}

		// A zero added score refreshes every label without starting a floating score sprite.
		updateLabels(0);

		mDealingRequired = aDeal;
		// A new hand starts without an undo.
		hasUndone = false;

		mButtonSpriteArray[TButtons.EButtonUndo.ordinal()].setEnabled(false);
		mButtonSpriteArray[TButtons.EButtonSound.ordinal()].setOn(!SoundPlayer.getInstance().isMuted());

		// GL drawing may not have started yet after onCreate or onPause, which clears
		// mDrawnFirstFrame.
		if (mDrawnFirstFrame)
		{
			setupCardStartPositions(mDealingRequired);
			mGLSurfaceView.screenUpdated();
		} else
		{
			// this will get triggered when the first opengl frame is drawn
			mSetupCardsOnFirstFrame = true;
		}

		// Saves the engine's state at every level start.
		mGameEngine.saveState();
	}

	
	
	private void showDelayedResumeDialog()
	{
		showResumeDialog();
	}
	
	/**
	 * Synchronized with the null check so only one dialog can exist; each place that dismisses it
	 * also clears mResumeDialog so a later call can show a new one.
	 */
	synchronized private void showResumeDialog()
	{
		// only one resume dialog may be shown at a time
		if (mResumeDialog == null)
		{
			mResumeDialog = new  AlertDialog.Builder(this)
			.setCancelable(false)
			.setItems(R.array.resume_dialog_items, mResumeDialogListener)
			.create();
			mResumeDialog.show();
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		GameHelper.getInstance(this).onStart(this);
		
		// start the advert if there is an advert region
				if(mRegions != null && mRegions.length > TRegion.ERegionAdverts.ordinal()) {
					// The advert starts only when a region exists for it; for registered users
					// that region has zero height but is still present.
					Rect adRegion = mRegions[TRegion.ERegionAdverts.ordinal()];
					if (adRegion != null && mAdvertView != null)
					{
						mAdvertView.onStart(this, true, R.drawable.crtadportrait, getString(R.string.add_url));
					}
				}
		
		logHeap(getClass(), true);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		if (mResumeDialog != null) mResumeDialog.dismiss();
		mResumeDialog = null;
		
		GameHelper.getInstance(this).onStop(null);
		logHeap(getClass(), true);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// A round that finished while the activity was hidden goes straight to the round-complete
		// screen instead of redrawing the finished board.
		if (mRoundComplete)
		{
			launchRoundCompleteActivity();
		} else
		{
			// Covers the GL view with a bitmap copy of the background until drawFirstFrameEnd
			// hides it.
			showLoadingScreen();

			if (mGLSurfaceView != null)
			{
				mGLSurfaceView.onResume();
				if (mGameEngine.timeBonus() > 0)
				{
	            	mGLSurfaceView.postDelayed(mTimeLabelTask, TIME_BONUS_LABEL_REFRESH);
				}
	        }
			
			// A paused game shows its labels and, when a non-empty save exists and the game is not
			// over, asks whether to continue or start again.
			if (mGameEngine.isGamePaused())
			{
				updateLabels(0);
				
				if (mGLSurfaceView != null)
				{
					mGLSurfaceView.startBackgroundLoad();
					if (saveGameAvailable() && !mGameOver)
					{
	            	showDelayedResumeDialog();
					}
				}
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (mGLSurfaceView != null)
			mGLSurfaceView.onPause();

		// Save the current game data
		mGameEngine.pauseGame();

		// A game ended with the take-points button is not saved again, because the save was just
		// deleted.
		if (!mGameOver)
		{
			mGameEngine.saveState();
		}

		if (mGLSurfaceView != null)
		{
			// Stops the repeating time label task; onResume or the resume dialog starts it again.
			mGLSurfaceView.removeCallbacks(mTimeLabelTask);
		}

		// Any level started while hidden must wait for the next first frame before animating.
		mDrawnFirstFrame = false;

		if (mResumeDialog != null)
		{
			mResumeDialog.dismiss();
			mResumeDialog = null;
		}

		System.gc();
		System.gc();
	}

	@Override
	public void onDestroy()
	{
		if (mResumeDialog != null)
			mResumeDialog.dismiss();
		mResumeDialog = null;

		SoundPlayer.getInstance().stopAllSounds();
		super.onDestroy();
	}

	/**
	 * Builds every screen region from the display size. Sizes are worked out top-down in screen
	 * pixels, with the status bar at the bottom, the deck area above it and the card pile filling
	 * the rest; then all tops and bottoms are flipped into GL coordinates.
	 */
	private Rect[] CalculateDrawingRegions(DisplayMetrics aDm)
	{
		Rect[] regionArray = new Rect[TRegion.ERegionCount.ordinal()];

		int screenWidth = aDm.widthPixels;
		int screenHeight = aDm.heightPixels;

		Resources res = getResources();

		// Ten cards with nine gaps must fit in a row: a 480 px screen with a border of 5 and gaps
		// of 4 leaves 480 - 10 - 36 = 434, so each card is 43 px wide after integer division.
		int row3UsableWidth = screenWidth - (screen_border_x * 2) - (card_border_x * 9);
		float card3Width = row3UsableWidth / 10;

		mActualCardBitmapSize.set(Helper.bitmapSize(mContext, R.drawable.card_back));
		// Bitmap size times this factor gives the on-screen card size; a 70 px card bitmap with 43
		// px cards gives about 0.614.
		mScaleFactor = card3Width / mActualCardBitmapSize.width;
		mScaledCardSize.set(mActualCardBitmapSize);
		mScaledCardSize.multiply(mScaleFactor);
		
		// Unregistered users get an advert region at the top sized by advertRegionSize; registered
		// users get a zero-height one, so the card pile starts at the screen top.
		if (!Settings.getInstance().isRegistered()) {
			Size advertSize = advertRegionSize();
			regionArray[TRegion.ERegionAdverts.ordinal()] = new Rect(
					0,
					0,
					advertSize.width,
					advertSize.height);
		} else {
			regionArray[TRegion.ERegionAdverts.ordinal()] = new Rect(
					0,
					0,
					screenWidth,
					0);
		}

		// align the status region properly
		int text_height = textHeight()
		+(int)(res.getInteger(R.integer.label_text_border_y)*2*mDm.density);
		// The status bar is the text height plus a border above and below, scaled by density,
		// placed at the very bottom of the screen.
		regionArray[TRegion.ERegionStatus.ordinal()] = new Rect(
		0,
		screenHeight - text_height,
		screenWidth,
		screenHeight);

		// The deck area sits on top of the status bar and is one scaled card height plus a buffer
		// above and below.
		regionArray[TRegion.ERegionDeck.ordinal()] = new Rect(
			0,
			(regionArray[TRegion.ERegionStatus.ordinal()].top
				- mScaledCardSize.height - (area_buffer_y * 2)),
			screenWidth,
			(regionArray[TRegion.ERegionStatus.ordinal()].top));

		// The castle region spans the screen from the top down to the deck area, including any
		// advert area.
		regionArray[TRegion.ERegionCastle.ordinal()] = new Rect(
			0,
			0,
			screenWidth,
			(regionArray[TRegion.ERegionDeck.ordinal()].top));

		// sub region of deck bounds for deck card, hole card, wild card
		Rect deckRegion = regionArray[TRegion.ERegionDeck.ordinal()];
		// Vertical margin that centres a card inside the deck area.
		int y_screen_border = (deckRegion.height() - mScaledCardSize.height) / 2;
		int buttonMarginY = res.getInteger(R.integer.button_gap_y);
		// The deck card is centred horizontally; the hole card goes just to its right and the wild
		// card against the right edge.
		regionArray[TRegion.EDeckCard.ordinal()] = new Rect(
			(deckRegion.width() - mScaledCardSize.width)/2,
			(deckRegion.top + y_screen_border),
			(deckRegion.width() - mScaledCardSize.width)/2 + mScaledCardSize.width,
			(deckRegion.bottom - y_screen_border));

		regionArray[TRegion.EWildCard.ordinal()] = new Rect(
			(deckRegion.right - mScaledCardSize.width - (card_border_x)),
			(deckRegion.top + y_screen_border),
			(deckRegion.right - (card_border_x)),
			(deckRegion.bottom - y_screen_border));

		regionArray[TRegion.EHoleCard.ordinal()] = new Rect(
			regionArray[TRegion.EDeckCard.ordinal()].right + (card_border_x),
			(deckRegion.top + y_screen_border),
			regionArray[TRegion.EDeckCard.ordinal()].right
				+ (card_border_x) + mScaledCardSize.width,
			(deckRegion.bottom - y_screen_border));

		// Undo takes the upper half between the hole card and the wild card, and the menu button
		// the lower half below it.
		regionArray[TRegion.EUndoButton.ordinal()] = new Rect(
			regionArray[TRegion.EHoleCard.ordinal()].right + (card_border_x),
			(deckRegion.top + buttonMarginY),
			regionArray[TRegion.EWildCard.ordinal()].left - (card_border_x),
			(deckRegion.top + (deckRegion.height() / 2)));

		regionArray[TRegion.EMenuButton.ordinal()] = new Rect(
			regionArray[TRegion.EHoleCard.ordinal()].right + (card_border_x),
			regionArray[TRegion.EUndoButton.ordinal()].bottom,
			regionArray[TRegion.EWildCard.ordinal()].left - (card_border_x),
			(deckRegion.bottom - buttonMarginY));

		regionArray[TRegion.ETakePointsButton.ordinal()] = new Rect(
			(card_border_x),
			(regionArray[TRegion.EUndoButton.ordinal()].bottom + buttonMarginY),
			regionArray[TRegion.EHoleCard.ordinal()].left - (card_border_x),
			(deckRegion.bottom - (deckRegion.height() / 2) - buttonMarginY));

		// The card pile runs from under the advert region down to the deck area; card homes and
		// row spacing are worked out inside it.
		regionArray[TRegion.ERegionCardPile.ordinal()] = new Rect(
			0,
			regionArray[TRegion.ERegionAdverts.ordinal()].bottom,
			screenWidth,
			(regionArray[TRegion.ERegionDeck.ordinal()].top));

		// calc the region for the sound button and put it in the top left of
		// the card pile
		Rect cardPile = regionArray[TRegion.ERegionCardPile.ordinal()];
		int s_off_y = (int) res.getDimension(R.dimen.sound_icon_offset_y);
		Size s_size = Helper.bitmapSize(mContext, R.drawable.music_on_selected);
		// The sound icon's region is its bitmap size placed at the pile's top-left corner, with an
		// extra vertical offset from resources.
		regionArray[TRegion.ESoundButton.ordinal()] = new Rect(
			(cardPile.left + (card_border_x)),
			(cardPile.top + (card_border_x)),
			(cardPile.left + (card_border_x) + s_size.width),
			(cardPile.top + s_size.height+(card_border_x)+s_off_y));

		// flip all the regions - pixel co-ordinates a flipped on the Y when
		// going to opengl co-ordinates

		for (Rect region : regionArray)
		{
			// After this flip top is greater than bottom, so Rect.height() is negative and callers
			// use Math.abs; on an 800 px screen a top of 770 becomes 30 and a bottom of 800
			// becomes 0.
			if (region != null)
			{
				int top = screenHeight - region.top;
				int bottom = screenHeight - region.bottom;
				region.top = top;
				region.bottom = bottom;
			}
		}

		return regionArray;
	}

	/**
	* Returns a sample height for a text string
	* 
	* @return the height
	*
	*/
	private int textHeight()
	{
		// The label font height in pixels, used both to size the status bar and to build the label
		// sprites.
		return (int)(getApplicationContext().getResources().getDimension(R.dimen.label_font_height));
	}
	/**
	 * Every card sprite and the deck sprite start with the card-back image at the scaled size;
	 * their cards are set later when a level is assigned.
	 */
	private void createCardSprites()
	{
		for (int i = 0; i < mCardSpriteArray.length; i++)
		{
			mCardSpriteArray[i] = new CardSprite(R.drawable.card_back, mScaledCardSize, mActualCardBitmapSize);
		}

		mDeckCardSprite = new DeckSprite(R.drawable.card_back, mScaledCardSize, mActualCardBitmapSize, mContext);
	}

	/**
	 * Maps a card's hash to the index of the sprite that draws it; filled by assignCards and saved
	 * with the game so a reload puts each card on the same sprite.
	 */
	private HashMap<Integer, Integer> mRowOrdinals = new HashMap<Integer, Integer>();
	/**
	 * Cached counts for the current layout, where -1 means not yet worked out; startNextLevel
	 * resets them for a fresh level and loadGameState reads them from file.
	 */
	private int mNumberOfCardsInGame = -1;
	private int mNumberOfRowsInGame = -1;
	private int mNumberOfBottomRowCards = -1;

	/**
	 * Walks one pile tree breadth-first and sets the home of each node on the given row. The row
	 * is the node's row plus rowShift; deeper nodes are never reached because a matching node's
	 * children are not queued. Returns the next free bottom-row slot for the next pile.
	 */
	private int calculatePosition(LinkedList<Node> toDo, HashSet<Integer> done, int bottomRowPositions,
			int currentRowToCalculate, int inGameRows, int rowShift, float slackY, float slackX, int rowSpaceY)
	{
		Rect pilesRect = mRegions[TRegion.ERegionCardPile.ordinal()];


		while (toDo.size() > 0)
		{
			Node current = toDo.pop();

			if (current.row() + rowShift == currentRowToCalculate)
			{
				int nodeMiddle = 0;
				ArrayList<Node> children = current.children();

				for (Node child : children)
				{
					// Each child must already have a sprite in mRowOrdinals and a home set,
					// because a parent is centred over the mean x of its children; rows are
					// therefore placed bottom-up.
					nodeMiddle += mCardSpriteArray[mRowOrdinals.get(child.card().hash())].x();
				}
				if (children.size() > 0)
					nodeMiddle = nodeMiddle / children.size();

				if (!done.contains(current.card().hash()))
				{
					if (mRowOrdinals.containsKey(current.card().hash()))
					{
						// Bottom-row cards are laid left to right one card width plus a gap apart;
						// with slackX 20, width 43 and gap 4, slot 2 lands at 20 + 47 * 2 = 114.
						if (currentRowToCalculate == inGameRows)
						{
							mCardSpriteArray[mRowOrdinals.get(current.card().hash())].setHome((int) slackX
									+ (card_border_x + mScaledCardSize.width) * bottomRowPositions,
									pilesRect.bottom + (int) slackY);

							bottomRowPositions++;
						} else
							mCardSpriteArray[mRowOrdinals.get(current.card().hash())].setHome(nodeMiddle,
									pilesRect.bottom + (int) slackY
											+ (inGameRows - (current.row() + rowShift)) * rowSpaceY);
					}
				}
				// A node shared by two parents or two piles is placed only once; the done set is
				// shared across piles and rows for that reason.
				done.add(current.card().hash());
			} else
			{
				// Nodes above the target row only pass the walk down to their children.
				ArrayList<Node> children = current.children();

				for (Node child : children)
					toDo.add(child);
			}
		}
		return bottomRowPositions;
	}

	/**
	 * Works out where every sprite belongs and parks all card sprites off screen so the start
	 * animation can move them home. With calcCardHome false, the homes read from the save file are
	 * kept.
	 */
	private void resetSpritePositions(boolean calcCardHome)
	{
		Rect pilesRect = mRegions[TRegion.ERegionCardPile.ordinal()];
		Rect deckCardRect = mRegions[TRegion.EDeckCard.ordinal()];

		Node leftPile = mGameEngine.rootLeftNode();
		Node centerPile = mGameEngine.rootCenterNode();
		Node rightPile = mGameEngine.rootRightNode();

		int cardsInGame = getNumberOfCardsInGame(leftPile, centerPile, rightPile);
		// Sets the static hole index again from the cached count, since later lookups depend on
		// it.
		Helper.CARD_INDEX_HOLE = 51 - cardsInGame;

		int inGameRows = getNumberOfRowsInGame(leftPile, centerPile, rightPile);

		int bottomCardsInGame = getNumberOfBottomRowCards(leftPile, centerPile, rightPile);
		// Horizontal margin that centres the bottom row: a 480 px pile, borders of 5 and ten 43 px
		// cards give (480 - 10 - 430) / 2 = 20.
		float slackX = (pilesRect.width() - (screen_border_x * 2) - (bottomCardsInGame * mScaledCardSize.width)) / 2f;

		// Splits the pile height, less two thirds of a card, into rows + 1 bands; a 600 px pile,
		// 60 px cards and 3 rows give (600 - 40) / 4 = 140 px per row.
		int rowSpaceY = (Math.abs(pilesRect.height()) - ((mScaledCardSize.height / 3) * 2)) / (inGameRows + 1);
		float slackY = 0;

		HashSet<Integer> done = new HashSet<Integer>();
		LinkedList<Node> toDo = new LinkedList<Node>();

		toDo.addLast(leftPile);
		toDo.addLast(centerPile);
		toDo.addLast(rightPile);

		if (calcCardHome)
		{
			// Each pile's depth is counted along first children only, and the shift inGameRows
			// minus depth puts a shallower pile's deepest cards on the bottom row.
			int leftPileRows = 0;
			Node n = leftPile;
			while (n.hasChildren())
			{
				n = n.children().get(0);
				leftPileRows++;
			}

			int centerPileRows = 0;
			n = centerPile;
			while (n.hasChildren())
			{
				n = n.children().get(0);
				centerPileRows++;
			}

			int rightPileRows = 0;
			n = rightPile;
			while (n.hasChildren())
			{
				n = n.children().get(0);
				rightPileRows++;
			}

			int bottomRowPositions = 0;
			// Rows go from the bottom up so every parent's children have homes before it is
			// centred over them; the piles go left, centre, right so bottom-row slots fill left to
			// right.
			for (int currentRowToCalculate = inGameRows; currentRowToCalculate >= 0; currentRowToCalculate--)
			{
				toDo.clear();
				toDo.addLast(leftPile);
				bottomRowPositions = calculatePosition(toDo, done, bottomRowPositions, currentRowToCalculate, inGameRows,
						inGameRows - leftPileRows, slackY, slackX, rowSpaceY);

				toDo.clear();
				toDo.addLast(centerPile);
				bottomRowPositions = calculatePosition(toDo, done, bottomRowPositions, currentRowToCalculate,
						inGameRows, inGameRows - centerPileRows, slackY, slackX, rowSpaceY);

				toDo.clear();
				toDo.addLast(rightPile);
				bottomRowPositions = calculatePosition(toDo, done, bottomRowPositions, currentRowToCalculate,
						inGameRows, inGameRows - rightPileRows, slackY, slackX, rowSpaceY);
			}
		}

		mDeckCardSprite.setPosition(deckCardRect.left, deckCardRect.bottom);
		// Spreads the deck across the space left of the deck card, one step per sprite below the
		// hole index.
		mDeckCardSprite.setDeckSpacing((mDeckCardSprite.x() - (card_border_x)) / Helper.CARD_INDEX_HOLE);
		mDeckCardSprite.resetSprite();
		mDeckCardSprite.setDeckSize(mGameEngine.remainingDeck().length);
		

		// put the hole card and the wild card at their home positions
		Rect holeRect = mRegions[TRegion.EHoleCard.ordinal()];
		// The hole and wild card sprites always have fixed homes in their deck-area regions.
		mCardSpriteArray[Helper.CARD_INDEX_HOLE].setHome(holeRect.left,holeRect.bottom);
		
		Rect r = mRegions[TRegion.EWildCard.ordinal()];
		mCardSpriteArray[Helper.CARD_INDEX_WILD].setHome(r.left,r.bottom);
		
		for (CastleSprite cs : mCastleSpriteArray)
		{
			cs.setVisible(false);
		}

		// All card sprites start at the off-screen point; the start animation later moves them to
		// their homes.
		for (CardSprite cs : mCardSpriteArray)
		{
			if (cs != null)
				cs.setPosition(mAnimStartPoint.x, mAnimStartPoint.y);
		}

		mButtonSpriteArray[TButtons.EButtonTakePoints.ordinal()].setVisible(false);
		mButtonSpriteArray[TButtons.EButtonUndo.ordinal()].setEnabled(false);
		
		for (int j = 0; j < MAX_NUM_SCORE_SPRITES; j++)
		{
			// Score sprites start at the hole card and fly to the score label's value point when
			// they animate.
			mScoreSpriteArray[j].reset(holeRect, mTextSpriteArray[TLabel.Score.ordinal()].getValuePoint());
			mScoreSpriteArray[j].setVisible(false);
		}
	}

	/**
	 * Redraws on demand only when nothing animates, since an animation already keeps the view
	 * redrawing.
	 */
	private void refreshScreenIfNotAnimating()
	{
		if (mNumOngoingAnimations == 0)
			if (mGLSurfaceView != null)
				mGLSurfaceView.screenUpdated();
	}

	/**
	 * The background texture is loaded at a power-of-two size, so the quad is scaled by screen
	 * size over image size to make the image part fill the screen; a 480x800 image on a 512x1024
	 * texture and a 480x854 screen gives a 512x1093 quad.
	 */
	private void createBackground(DisplayMetrics aDm)
	{
		GLSprite bg = new GLSprite(R.drawable.background, 1);
		Size bgPngSize = Helper.bitmapSize(mContext, R.drawable.background);
		Size screenSize = new Size(aDm.widthPixels, aDm.heightPixels);
		Size openGlSize = Helper.roundUpToPower2(bgPngSize);

		openGlSize.width *= ((float) screenSize.width / (float) bgPngSize.width);
		openGlSize.height *= ((float) screenSize.height / (float) bgPngSize.height);

		bg.setSize(openGlSize, screenSize);
		mBackgroundArray[0] = bg;
	}

	/**
	 * Menu and undo are text buttons aligned within their rects, the sound button is an icon with
	 * on and off images, and take points uses the larger normal button images.
	 */
	private void createButtonSprites()
	{
		Rect undoButtonRect = mRegions[TRegion.EUndoButton.ordinal()];
		Rect menuButtonRect = mRegions[TRegion.EMenuButton.ordinal()];
		Rect soundButtonRect = mRegions[TRegion.ESoundButton.ordinal()];
		Rect takePointsRect = mRegions[TRegion.ETakePointsButton.ordinal()];

		float fontSize = mContext.getResources().getDimension(R.dimen.button_font_height_opengl);

		mButtonSpriteArray[TButtons.EButtonMenu.ordinal()] = new TextButtonSprite(menuButtonRect,
			R.string.InGameMenuButton, R.drawable.game_button_selected, R.drawable.game_button_unselected, mContext,
			(int) fontSize, mMenuButtonListener);

		mButtonSpriteArray[TButtons.EButtonUndo.ordinal()] = new TextButtonSprite(undoButtonRect,
				R.string.InGameUndo, R.drawable.game_button_selected, R.drawable.game_button_unselected, mContext,
				(int) fontSize, mUndoButtonListener);

		((TextButtonSprite)mButtonSpriteArray[TButtons.EButtonUndo.ordinal()]).alignWithinRect(true, 0);
		((TextButtonSprite)mButtonSpriteArray[TButtons.EButtonMenu.ordinal()]).alignWithinRect(false, 0);

		mButtonSpriteArray[TButtons.EButtonSound.ordinal()] = new IconButtonSprite(soundButtonRect,
				R.drawable.music_on_selected, R.drawable.music_on_unselected, R.drawable.music_off_selected,
				R.drawable.music_off_unselected, mContext, mSoundButtonListener);

		mButtonSpriteArray[TButtons.EButtonTakePoints.ordinal()] = new TextButtonSprite(takePointsRect,
				R.string.InGameTakePoints, R.drawable.normal_button_selected,R.drawable.normal_button_unselected,
				mContext, (int) fontSize, mTakePointsButtonListener);
	}

	/**
	 * Each castle piece shares one animation callback so its reveal counts as an ongoing
	 * animation.
	 */
	private void createCastleSprites()
	{
		mCastleSpriteArray[CASTLE_LEFT] = new CastleSprite(R.drawable.left, mCastleAnimationCallback);
		mCastleSpriteArray[CASTLE_MIDDLE] = new CastleSprite(R.drawable.middle, mCastleAnimationCallback);
		mCastleSpriteArray[CASTLE_RIGHT] = new CastleSprite(R.drawable.right, mCastleAnimationCallback);
	}

	/**
	 * Places the castle pieces on first use, then shows the piece for each pile whose root node
	 * the engine reports as null, meaning that pile is cleared.
	 */
	private void checkCastleVisibility()
	{
		if (!mCastlePosCalculated)
		{
			calculateCastlePositions();
			mCastlePosCalculated = true;
		}

		boolean leftVisible = false;
		boolean centreVisible = false;
		boolean rightVisible = false;

		if (mGameEngine.rootLeftNode() == null)
			leftVisible = true;

		if (mGameEngine.rootCenterNode() == null)
			centreVisible = true;

		if (mGameEngine.rootRightNode() == null)
			rightVisible = true;

		mCastleSpriteArray[CASTLE_LEFT].setVisible(leftVisible);
		mCastleSpriteArray[CASTLE_MIDDLE].setVisible(centreVisible);
		mCastleSpriteArray[CASTLE_RIGHT].setVisible(rightVisible);
	}

	/**
	 * Creates the four status labels and the floating score sprites, then spreads the labels
	 * evenly across the status bar based on their widest text.
	 */
	private void createTextLabelSprites()
	{
		Rect region = mRegions[TRegion.ERegionStatus.ordinal()];

		Context ctx = getApplicationContext();

		int textHeight = textHeight();
		// Centres the text vertically in the status bar using the absolute height, since the
		// region is already flipped.
		int y = region.bottom + ((Math.abs(region.height()) - textHeight) / 2);

		mTextSpriteArray[TLabel.TimeBonus.ordinal()] = new TextSprite(10, y,
			R.string.InGameTimeBonus, textHeight, ctx, R.integer.text_time_bonus_chars);
		mTextSpriteArray[TLabel.Score.ordinal()] = new TextSprite(region.width() / 4, y,
				R.string.InGameScore, textHeight, ctx, R.integer.text_score_chars);
		mTextSpriteArray[TLabel.Round.ordinal()] = new TextSprite(region.width() / 2, y,
				R.string.InGameRound, textHeight, ctx, R.integer.text_round_chars);
		mTextSpriteArray[TLabel.CardRun.ordinal()] = new TextSprite(region.width() * 3 / 4, y,
				R.string.InGameCardRun, textHeight, ctx, R.integer.text_card_run_chars);

		for (int i = 0; i < MAX_NUM_SCORE_SPRITES; i++)
			mScoreSpriteArray[i] = new ScoreSprite(textHeight, ctx, R.integer.text_per_card_score_chars);

		// The round label is set here because updateLabels is not called until a level starts.
		int gr = mGameEngine.gameRound();
		mTextSpriteArray[TLabel.Round.ordinal()].setValue(gr);

		//Readjust positions around length of text
		int widthTime = mTextSpriteArray[TLabel.TimeBonus.ordinal()].maxLabelWidth();
		int widthScore = mTextSpriteArray[TLabel.Score.ordinal()].maxLabelWidth();
		int widthCardRun = mTextSpriteArray[TLabel.CardRun.ordinal()].maxLabelWidth();
		int widthRound = mTextSpriteArray[TLabel.Round.ordinal()].maxLabelWidth();
		
		//Screen border for the labels comes from resources
		int labelScreenBorder = ctx.getResources().getInteger(R.integer.label_screen_border_x);

		// The space left after the four widest labels and both borders is split into three equal
		// gaps; 480 px, a border of 5 and widths 100, 80, 60 and 90 give gaps of 46.67 and x
		// positions 5, 151, 277 and 383.
		float totalWidth = widthTime+ widthScore+ widthCardRun+ widthRound;
		float totalGap = mDm.widthPixels-(labelScreenBorder*2)- totalWidth;
		float gap = totalGap/3;
		
		getTextSprite(TLabel.TimeBonus).setPosition(labelScreenBorder,getTextSprite(TLabel.TimeBonus).y());
		// Each label is placed after the previous one, in the order time bonus, score, round, card
		// run, overwriting the x given at construction.
		getTextSprite(TLabel.Score).setPosition((int)(getTextSprite(TLabel.TimeBonus).x()+widthTime+gap),getTextSprite(TLabel.Score).y());
		getTextSprite(TLabel.Round).setPosition((int)(getTextSprite(TLabel.Score).x()+widthScore+gap),getTextSprite(TLabel.Round).y());
		getTextSprite(TLabel.CardRun).setPosition((int)(getTextSprite(TLabel.Round).x()+widthRound+gap),getTextSprite(TLabel.CardRun).y());

	}

	// get a text sprite.
	private TextSprite getTextSprite(TLabel aId)
	{
		return mTextSpriteArray[aId.ordinal()];
	}

	/**
	 * Returns null when no sprite holds the card in the current lookup table.
	 */
	private CardSprite lookupCardSprite(Card aCard)
	{
		int index = aCard.fastLookupIndex();
		return mCardSpriteFastLookupArray[index];
	}

	/**
	 * Flips the sprite's card face up or down; a card with no sprite is ignored.
	 */
	public void cardStateChanged(Card aCard, boolean aEnabled)
	{
		// look up the sprite showing this card
		CardSprite cardSprite = lookupCardSprite(aCard);

		if (cardSprite != null)
		{
			cardSprite.getCard().setFaceUp(aEnabled);
		}
	}

	/**
	 * Animates the played card's sprite onto the hole sprite over 300 ms. The card must have a
	 * sprite in the lookup table.
	 */
	public void cardMovedToHole(Card aCard)
	{
		CardSprite cardSprite = lookupCardSprite(aCard);
		cardSprite.getCard().setFaceUp(true);
		cardSprite.setVisible(true);
		
		mCardMover.animate(cardSprite, mCardSpriteArray[Helper.CARD_INDEX_HOLE], 300, mMoveToHoleCallback);

		// A card taken from the deck also shrinks the deck sprite's count by one; cardMoveReverted
		// adds it back.
		if (cardSprite.isDeckCard())
			mDeckCardSprite.setDeckSize(mDeckCardSprite.deckSize() - 1);

		// Every move enables undo again after an earlier undo disabled it.
		mButtonSpriteArray[TButtons.EButtonUndo.ordinal()].setEnabled(true);
	}


	/**
	 * Restarts the engine's game timer and starts the time label task and background loading.
	 */
	private void onGameStart()
	{
		mGameEngine.restartGameTimer();
		if (mGLSurfaceView != null)
		{
			mGLSurfaceView.postDelayed(mTimeLabelTask, TIME_BONUS_LABEL_REFRESH);
			mGLSurfaceView.startBackgroundLoad();
		}
	}

	/**
	 * Launches the round-complete screen when the last running animation ends after roundComplete
	 * has been flagged, so the final move is seen before the screen changes.
	 */
	private void animationStateChange(boolean aStarted)
	{
		if (aStarted)
			mNumOngoingAnimations++;
		else
			mNumOngoingAnimations--;

		if ((mNumOngoingAnimations == 0) && (mRoundComplete))
		{
			launchRoundCompleteActivity();
		}
	}

	private void launchRoundCompleteActivity()
	{
		if (mRoundComplete)
		{
			// Clearing the counter and the flag first means any later animation end cannot launch
			// the screen a second time.
			mNumOngoingAnimations = 0;
			mRoundComplete = false;

			Intent intent = new Intent();
			intent.setClass(mContext, RoundCompleteActivity.class);
			intent.putExtra(HAS_USED_UNDONE, hasUndone);

			startActivityForResult(intent, CHILD_ACTIVITY_ROUND_COMPLETE);
		}
	}

	/**
	 * Maps the engine's index 0, 1, 2 to the left, middle and right castle pieces; other indices
	 * are ignored. Showing also plays the all-piles-removed sound.
	 */
	public void showCastle(int aIndex, boolean aShow)
	{
		if (!mCastlePosCalculated)
		{
			calculateCastlePositions();
			mCastlePosCalculated = true;
		}

		if ((aIndex >= 0) && (aIndex < mCastleSpriteArray.length))
		{
			int castle = 0;

			if (aIndex == 0)
				castle = CASTLE_LEFT;

			if (aIndex == 1)
				castle = CASTLE_MIDDLE;

			if (aIndex == 2)
				castle = CASTLE_RIGHT;

			if (aShow)
			{
				mCastleSpriteArray[castle].showGradually(5000);
				SoundPlayer.getInstance().playSound(SoundPlayer.ALL_PILES_REMOVED);
			} else
			{
				mCastleSpriteArray[castle].setVisible(false);
			}
		}
	}

	/**
	 * Bonuses live in a static field so they outlast this activity; they are written to and read
	 * from the save file and cleared for each new game.
	 */
	public static long getBonuses()
	{
		return mCumulativeBonuses;
	}

	public static void addBonuses(long aBonuses)
	{
		mCumulativeBonuses += aBonuses;
	}

	/**
	 * Scales the middle castle to fit the castle region, centres it, and places the left and right
	 * pieces from anchor offsets in integer resources, all at one shared scale factor.
	 */
	public void calculateCastlePositions()
	{
		Resources res = mContext.getResources();

		Rect cardPileRect = mRegions[TRegion.ERegionCastle.ordinal()];

		// Find the size of castle artwork source texture
		Size srcSizeLeft = Helper.bitmapSize(mContext, R.drawable.left);
		Size srcSizeMiddle = Helper.bitmapSize(mContext, R.drawable.middle);
		Size srcSizeRight = Helper.bitmapSize(mContext, R.drawable.right);

		// Find size of power of 2 texture as loaded into OpenGL
		Size glSizeLeft = TextureManager.getInstance().textureBmpSize(R.drawable.left);
		Size glSizeMiddle = TextureManager.getInstance().textureBmpSize(R.drawable.middle);
		Size glSizeRight = TextureManager.getInstance().textureBmpSize(R.drawable.right);

		// lb works out to the castle_left_x resource value, and rb is the right piece's width less
		// castle_right_x; the three parts together make up the full castle width.
		int lb = (srcSizeLeft.width) - (srcSizeLeft.width - res.getInteger(R.integer.castle_left_x));
		int rb = (srcSizeRight.width) - (res.getInteger(R.integer.castle_right_x));

		// The middle piece's share of the region width sets its scale: lb 40, rb 60 and a 200 px
		// middle give 200/300, so a 480 px region gives a 320 px middle and a width scale of 1.6.
		int totalw=lb+rb+srcSizeMiddle.width;
		float componentw=(float)srcSizeMiddle.width/(float)totalw;
		float componentWidth=cardPileRect.width()*componentw;
		float widthScale = componentWidth / ((float) srcSizeMiddle.width);
		float heightScale = (float) Math.abs(cardPileRect.height()) / ((float) srcSizeMiddle.height);
		// The smaller of the width and height scales is used so the castle fits both ways; a 400
		// px region and a 300 px middle give a height scale of 1.333, which wins.
		float scaleFactor = Math.min(heightScale, widthScale);
		
		
		Size actualGlSize = new Size(glSizeMiddle);
		Size actualSourceSize = new Size(srcSizeMiddle);

		actualSourceSize.multiply(scaleFactor);

		// Centres the scaled source image, then extends the quad to the full power-of-two texture
		// size so the padding hangs outside the visible image.
		Point centerpoint = Helper.centerWithin(actualSourceSize, cardPileRect);
		Rect glRect = new Rect(centerpoint.x,
				centerpoint.y
				+ actualGlSize.height
				- actualSourceSize.height
				, (centerpoint.x + actualGlSize.width),  (centerpoint.y
						- actualSourceSize.height));
		
		// Slack is each texture's padding height at the castle's scale; the difference against the
		// middle lines the side pieces up with it vertically.
		float leftSlack = ((float) (glSizeLeft.height - srcSizeLeft.height) * scaleFactor);
		float middleSlack = ((float) (glSizeMiddle.height - srcSizeMiddle.height) * scaleFactor);
		float rightSlack = ((float) (glSizeRight.height - srcSizeRight.height) * scaleFactor);

		mCastleSpriteArray[CASTLE_MIDDLE].setRect(glRect, srcSizeMiddle);

		PointF src_bmp_center_left_offset = new PointF(
			res.getInteger(R.integer.castle_cen_left_x) * scaleFactor,
			res.getInteger(R.integer.castle_cen_left_y) * scaleFactor);
		PointF src_bmp_center_right_offset = new PointF(
			res.getInteger(R.integer.castle_cen_right_x) * scaleFactor,
			res.getInteger(R.integer.castle_cen_right_y) * scaleFactor);
		PointF src_bmp_left_offset = new PointF(
			res.getInteger(R.integer.castle_left_x) * scaleFactor,
			res.getInteger(R.integer.castle_left_y) * scaleFactor);
		PointF src_bmp_right_offset = new PointF(
			res.getInteger(R.integer.castle_right_x) * scaleFactor,
			res.getInteger(R.integer.castle_right_y) * scaleFactor);

		// The side pieces are positioned so their anchor point lands on the matching anchor point
		// of the middle piece, both scaled by the same factor.
		float left_x = mCastleSpriteArray[CASTLE_MIDDLE].x()
			+ src_bmp_center_left_offset.x - src_bmp_left_offset.x;
		float left_y = glSizeMiddle.height - src_bmp_center_left_offset.y
			+ mCastleSpriteArray[CASTLE_MIDDLE].y() + src_bmp_left_offset.y
			-glSizeLeft.height;

		left_y+= (leftSlack-middleSlack);

		float right_x = mCastleSpriteArray[CASTLE_MIDDLE].x()
			+ src_bmp_center_right_offset.x - src_bmp_right_offset.x;
		float right_y = glSizeMiddle.height - src_bmp_center_right_offset.y
			+ mCastleSpriteArray[CASTLE_MIDDLE].y() + src_bmp_right_offset.y
			- glSizeRight.height;

		right_y+= (rightSlack-middleSlack);

		Rect leftGlRect = new Rect((int) left_x, (int) (glSizeLeft.height + left_y),
			(int) (glSizeLeft.width + left_x), (int) left_y);
		Rect rightGlRect = new Rect((int) right_x, (int) (glSizeRight.height + right_y),
			(int) (glSizeRight.width + right_x), (int) right_y);

		mCastleSpriteArray[CASTLE_LEFT].setRect(leftGlRect, srcSizeLeft);
		mCastleSpriteArray[CASTLE_RIGHT].setRect(rightGlRect, srcSizeRight);


		// All three pieces share one scale so the joins line up.
		mCastleSpriteArray[CASTLE_LEFT].setScale(scaleFactor);
		mCastleSpriteArray[CASTLE_MIDDLE].setScale(scaleFactor);
		mCastleSpriteArray[CASTLE_RIGHT].setScale(scaleFactor);
	}

	/**
	 * Compares card object identity with the hole sprite's card.
	 */
	public boolean isHoleCard(CardSprite aSprite)
	{
		return (aSprite.getCard() == mCardSpriteArray[Helper.CARD_INDEX_HOLE].getCard());
	}

	/**
	 * Undoes a move: the card's sprite animates back to its own home over 300 ms and the hole
	 * sprite is redrawn with the card that is there again.
	 */
	public void cardMoveReverted(Card aCard)
	{
		CardSprite card = lookupCardSprite(aCard);
		mCardMover.animate(card, card, 300, mMoveFromHoleCallback);

		Log.d("Logic", "cardMoveReverted, card is " + mCardSpriteArray[Helper.CARD_INDEX_HOLE].getCard().dump());
		mCardSpriteArray[Helper.CARD_INDEX_HOLE].resetTexture();

		// Returning a deck card while take points is showing hides that button again; any other
		// undo clears the round-complete flag.
		if (card.isDeckCard()
			&& mButtonSpriteArray[TButtons.EButtonTakePoints.ordinal()].isVisible())
		{
			mButtonSpriteArray[TButtons.EButtonTakePoints.ordinal()].setVisible(false);
		} else
			mRoundComplete = false;

		// A deck card going back increases the deck sprite's count by one, the reverse of
		// cardMovedToHole.
		if (card.isDeckCard())
			mDeckCardSprite.setDeckSize(mDeckCardSprite.deckSize() + 1);
	}

	/**
	 * The wild card sprite animates back to its own home using the same from-hole callback.
	 */
	public void wildCardMoveReverted()
	{
		// Animate wild card (card moved back from hole to its own position)
		CardSprite card = mCardSpriteArray[Helper.CARD_INDEX_WILD];
		mCardMover.animate(card, card, 300, mMoveFromHoleCallback);
	}

	/**
	 * Refreshes all four labels from the engine; a positive added score also starts the first idle
	 * floating score sprite, and if all four are busy no floating score is shown.
	 */
	public void updateLabels(int aAddedScore)
	{
		
		long score = mGameEngine.gameScore();
		int cardRun = mGameEngine.cardRun();
		int timeBonus = mGameEngine.timeBonus();
		int gr = mGameEngine.gameRound();

		// The shown score is the engine's score plus the static bonuses from earlier rounds.
		mTextSpriteArray[TLabel.Score.ordinal()].setValue(getBonuses() + score);
		mTextSpriteArray[TLabel.CardRun.ordinal()].setValue(cardRun);
		mTextSpriteArray[TLabel.TimeBonus.ordinal()].setValue(timeBonus);
		mTextSpriteArray[TLabel.Round.ordinal()].setValue(gr);

		if (aAddedScore > 0)
		{
			for (int i = 0; i < MAX_NUM_SCORE_SPRITES; i++)
			{
				if (!mScoreSpriteArray[i].isAnimating())
				{
					mScoreSpriteArray[i].doAnimation(aAddedScore, mCardMover);
					break;
				}
			}
		}
	}

	/**
	 * Called by the repeating time label task; it updates only the time bonus label.
	 */
	public void updateTimeBonusLabel()
	{
		int timeBonus = mGameEngine.timeBonus();
		mTextSpriteArray[TLabel.TimeBonus.ordinal()].setValue(timeBonus);
		refreshScreenIfNotAnimating();
	}

	/**
	 * Flags the round as finished and locks out undo and take points; the round-complete screen
	 * opens when the running animations reach zero or on the next onResume.
	 */
	public void roundComplete()
	{
		mRoundComplete = true;

		if (mButtonSpriteArray != null)
		{
			ButtonSprite undoButton = mButtonSpriteArray[TButtons.EButtonUndo.ordinal()];
			if (undoButton != null)
				undoButton.setEnabled(false);

			ButtonSprite takePointsButton = mButtonSpriteArray[TButtons.EButtonTakePoints.ordinal()];
			if (takePointsButton != null)
			{
				if (takePointsButton.isVisible())
					takePointsButton.setVisible(false);
			}
		}
	}

	/**
	 * Shows the take-points button, which ends the game when pressed; cardMoveReverted hides it
	 * again if a deck card is put back.
	 */
	public void gameOver()
	{
		mButtonSpriteArray[TButtons.EButtonTakePoints.ordinal()].setVisible(true);
	}
	
	/**
	 * Flashes the hole card and plays the can't-use sound.
	 */
	public void invalidCardSelected()
	{
		mCardSpriteArray[Helper.CARD_INDEX_HOLE].showInvalidSelection();
		refreshScreenIfNotAnimating();
		SoundPlayer.getInstance().playSound(SoundPlayer.CANT_USE_CARD);
	}

	/**
	 * Only an OK result from the round-complete screen starts the next level, with dealing and a
	 * new engine level; other results leave the board as it is.
	 */
	@Override
	public void onActivityResult(int aReqCode, int aResultCode, Intent data)
	{
		super.onActivityResult(aReqCode, aResultCode, data);
		if (aReqCode == CHILD_ACTIVITY_ROUND_COMPLETE)
		{
			if (aResultCode == Activity.RESULT_OK)
			{
				startNextLevel(true, true, false);
			}
		}
	}
	
	/**
	 * Writes the save file: the static bonuses, the three cached counts, the ordinal map as a
	 * count then key/value pairs, each card sprite's home x and y, then all of the given engine
	 * bytes. loadGameState reads back in exactly this order.
	 */
	public void saveGameState(byte[] data, int length)
	{

		try
		{
			FileOutputStream fos = mContext.openFileOutput(STATE_FILENAME, Context.MODE_WORLD_READABLE);
			DataOutputStream dos = new DataOutputStream(fos);

			dos.writeLong(mCumulativeBonuses);
			dos.writeInt(mNumberOfCardsInGame);
			dos.writeInt(mNumberOfRowsInGame);
			dos.writeInt(mNumberOfBottomRowCards);

			dos.writeInt(mRowOrdinals.size());

			Set<Map.Entry<Integer, Integer>> val = mRowOrdinals.entrySet();
			Iterator<Map.Entry<Integer, Integer>> it = val.iterator();
			while (it.hasNext())
			{
				Map.Entry<Integer, Integer> next = it.next();
				dos.writeInt(next.getKey());
				dos.writeInt(next.getValue());
			}
			
			// Homes are saved for every sprite, so a reload skips the layout pass that would need
			// the original full pile trees.
			for (int cnt = 0; cnt < mCardSpriteArray.length; cnt++)
			{
				dos.writeInt(mCardSpriteArray[cnt].mHomeX);
				dos.writeInt(mCardSpriteArray[cnt].mHomeY);
			}

			dos.write(data);
			dos.flush();
			dos.close();
			fos.close();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
			RavLog.logE("GameViewActivity", e.toString());
			RavTracking.logEvent("saving - FileNotFoundException: " + e.toString());
		} catch (IOException e)
		{
			e.printStackTrace();
			RavLog.logE("GameViewActivity", e.toString());
			RavTracking.logEvent("saving - IOException: " + e.toString());
		}
	}

	/**
	 * Checks if there is a non-empty saved game file to resume
	 * 
	 * @return if a saved game is available
	 * 
	 */
	private boolean saveGameAvailable()
	{
		File f=mContext.getFileStreamPath(STATE_FILENAME);
		return (f.exists() && f.length()>0);
	}
	
	/**
	 * Reads the save file in the order saveGameState wrote it, hands the remaining bytes to the
	 * engine and leaves the engine paused so the resume dialog can ask what to do.
	 */
	public void loadGameState()
	{

		RavTracking.logEvent("loading game state");
		File f = mContext.getFileStreamPath(STATE_FILENAME);
		
		if (f.exists())
		{
			long fileLen = f.length();
			try
			{
				FileInputStream fis = mContext.openFileInput(STATE_FILENAME);
				DataInputStream dis = new DataInputStream(fis);

				// Bonuses and counts are overwritten as soon as they are read, so a failure later
				// on leaves them partly updated; onCreate then resets the bonuses.
				mCumulativeBonuses = dis.readLong();
				mNumberOfCardsInGame = dis.readInt();
				mNumberOfRowsInGame = dis.readInt();
				mNumberOfBottomRowCards = dis.readInt();

				int ordSize = dis.readInt();
				// A fresh map replaces the one from any earlier level.
				mRowOrdinals = new HashMap<Integer, Integer>();

				for (int cnt = 0; cnt < ordSize; cnt++)
				{
					int key = dis.readInt();
					int value = dis.readInt();
					mRowOrdinals.put(key, value);
				}

				for (int cnt = 0; cnt < mCardSpriteArray.length; cnt++)
				{
					// Each read pair restores one sprite's home; the first readInt is x and the
					// second y, since Java evaluates arguments left to right.
					mCardSpriteArray[cnt].setHome(dis.readInt(), dis.readInt());
				}
				
				// the rest of the file is the engine's own state
				int readLen=(int)fileLen-SIZEOF_LONG
							-SIZEOF_INT*4
							-ordSize*2*SIZEOF_INT
							-mCardSpriteArray.length*2*SIZEOF_INT;
				// The engine bytes are whatever follows the header: a 1000-byte file with 28
				// ordinal pairs and 52 sprites leaves 1000 - 8 - 16 - 224 - 416 = 336 bytes.
				byte[] buffer = new byte[readLen];
				
				dis.read(buffer,0,readLen);
				dis.close();
				fis.close();
				
				mGameEngine.loadGame(buffer,readLen);
				mGameEngine.pauseGame();
				mWasTimeBonus = (mGameEngine.timeBonus() > 0);
				
				// Set last, so any exception above leaves it false and onCreate creates a new
				// game.
				mRoundLoadedFromFile = true;
			} catch (FileNotFoundException e)
			{
				e.printStackTrace();
				RavTracking.logEvent("loading - FileNotFoundException: " + e.toString());
			} catch (IOException e)
			{
				e.printStackTrace();
				RavTracking.logEvent("loading - IOException: " + e.toString());
			}
		}
	}
	
	/**
	 * Removes the save, so saveGameAvailable returns false until the next save.
	 */
	public void deleteSavedGameState()
	{
		File f = mContext.getFileStreamPath(STATE_FILENAME);
		if (f.exists())
			f.delete();
	}

	/**
	 * This and the two getters below share one cache: whichever runs first with a -1 value fills
	 * all three counts.
	 */
	public int getNumberOfCardsInGame(Node aLeftPile, Node aCenterPile, Node aRightPile)
	{
		if (mNumberOfCardsInGame == -1)
		{
			calculateRowsAndNumbers(aLeftPile, aCenterPile, aRightPile);
		}

		return mNumberOfCardsInGame;
	}

	public int getNumberOfRowsInGame(Node aLeftPile, Node aCenterPile, Node aRightPile)
	{
		if (mNumberOfRowsInGame == -1)
		{
			calculateRowsAndNumbers(aLeftPile, aCenterPile, aRightPile);
		}

		return mNumberOfRowsInGame;
	}

	public int getNumberOfBottomRowCards(Node aLeftPile, Node aCenterPile, Node aRightPile)
	{
		if (mNumberOfBottomRowCards == -1)
		{
			calculateRowsAndNumbers(aLeftPile, aCenterPile, aRightPile);
		}

		return mNumberOfBottomRowCards;
	}

	/**
	 * Walks all three pile trees depth-first and records the distinct node count, the number of
	 * nodes without children (bottom-row cards) and the largest row number.
	 */
	public void calculateRowsAndNumbers(Node aLeftPile, Node aCenterPile, Node aRightPile)
	{
		HashSet<Integer> done = new HashSet<Integer>();
		LinkedList<Node> toDo = new LinkedList<Node>();

		// A pile whose root is null adds nothing to the counts.
		if (aLeftPile != null)
			toDo.push(aLeftPile);
		if (aCenterPile != null)
			toDo.push(aCenterPile);
		if (aRightPile != null)
			toDo.push(aRightPile);

		int bottomRowCards = 0;

		while (toDo.size() > 0)
		{

			Node currentNode = toDo.pop();

			// Nodes reached from two parents are counted once, keyed by Node.hashCode().
			if (!done.contains(currentNode.hashCode()))
			{

				done.add(currentNode.hashCode());
				ArrayList<Node> children = currentNode.children();

				// The row count is a running maximum starting from the current field value, so it
				// is only right after startNextLevel has reset it to -1.
				if (currentNode.row() > mNumberOfRowsInGame)
					mNumberOfRowsInGame = currentNode.row();

				if (children.size() == 0)
				{
					bottomRowCards++;
				}

				for (Node child : children)
				{
					toDo.push(child);
				}
			}
		}

		mNumberOfBottomRowCards = bottomRowCards;
		mNumberOfCardsInGame = done.size();
	}

	/**
	 * Gives each distinct pile card the next sprite index from aIndex, breadth-first, centre pile
	 * first; with 28 cards and aIndex 24 the cards take sprites 24 to 51 and each mapping goes
	 * into mRowOrdinals.
	 */
	public void assignCards(Node aLeftPile, Node aCenterPile, Node aRightPile, int aIndex)
	{
		HashSet<Integer> done = new HashSet<Integer>();
		LinkedList<Node> toDo = new LinkedList<Node>();

		// center pile first so they always get lowest values nearest the hole
		// card
		toDo.addLast(aCenterPile);
		toDo.addLast(aLeftPile);
		toDo.addLast(aRightPile);

		while (toDo.size() > 0)
		{
			Node currentNode = toDo.pop();

			if (!done.contains(currentNode.card().hash()))
			{
				done.add(currentNode.card().hash());
				// The sprite is shown at once; resetSpritePositions later sets its home.
				mCardSpriteArray[aIndex].setCard(currentNode.card());
				mCardSpriteArray[aIndex].setVisible(true);

				// remember which sprite index holds this card
				mRowOrdinals.put(currentNode.card().hash(), aIndex);
				aIndex++;

				ArrayList<Node> children = currentNode.children();

				for (Node child : children)
					toDo.addLast(child);
			}
		}
	}

	/**
	 * After a reload, gathers the cards still in the engine's pile trees by hash and puts each one
	 * on the sprite index recorded in the saved ordinals; cards no longer in any pile get no
	 * sprite.
	 */
	public void assignCardsFromOrdinals()
	{
		HashMap<Integer, Card> tempMap = new HashMap<Integer, Card>();
		LinkedList<Node> toDo = new LinkedList<Node>();

		Node left = mGameEngine.rootLeftNode();
		Node center = mGameEngine.rootCenterNode();
		Node right = mGameEngine.rootRightNode();

		if (left != null)
			toDo.addLast(left);
		if (center != null)
			toDo.addLast(center);
		if (right != null)
			toDo.addLast(right);

		// Breadth-first walk in which a card reached twice is stored only once.
		while (toDo.size() > 0)
		{
			Node currentNode = toDo.pop();

			if (!tempMap.containsKey(currentNode.card().hash()))
			{
				tempMap.put(currentNode.card().hash(), currentNode.card());

				ArrayList<Node> children = currentNode.children();

				for (Node child : children)
					toDo.addLast(child);
			}
		}

		// Ordinals whose card has left the piles are skipped, so those sprites stay hidden.
		Set<Map.Entry<Integer, Integer>> val = mRowOrdinals.entrySet();
		Iterator<Map.Entry<Integer, Integer>> it = val.iterator();
		while (it.hasNext())
		{
			Map.Entry<Integer, Integer> next = it.next();
			int key = next.getKey();

			if (tempMap.containsKey(key))
			{
				mCardSpriteArray[next.getValue()].setCard(tempMap.get(key));
				mCardSpriteArray[next.getValue()].setVisible(true);
			}
		}
	}

	/**
	 * Gives card sprites their cards for the current level: pile cards from the trees or from
	 * saved ordinals, deck cards in the low indices, then the hole and wild cards. Afterwards it
	 * rebuilds the fast lookup table and hides unused sprites.
	 */
	void UpdateSpritesWithCards(boolean fromOrdinals)
	{
		if (!fromOrdinals)
		{
			Node leftPile = mGameEngine.rootLeftNode();
			Node centerPile = mGameEngine.rootCenterNode();
			Node rightPile = mGameEngine.rootRightNode();

			int cardsInGame = getNumberOfCardsInGame(leftPile, centerPile, rightPile);
			// Sets the hole index for this layout before anything below reads it.
			Helper.CARD_INDEX_HOLE = 51 - cardsInGame;

			RavLog.logE("cardsInGame", cardsInGame + "");

			// hide cards that are probably not in this level of the game
			for (int cnt = 50 - Helper.CARD_INDEX_HOLE; cnt <= 51; cnt++)
			{
				// With 28 pile cards the hole is 23 and this hides sprites 27 to 51; assignCards
				// then shows 24 to 51 again for the pile cards.
				mCardSpriteArray[cnt].setVisible(false);
			}

			// Pile cards get sprite indices starting right after the hole index.
			assignCards(leftPile, centerPile, rightPile, 52 - cardsInGame);
		} else
		{
			// hide cards that are probably not in this level of the game
			for (int cnt = (52 - mNumberOfCardsInGame); cnt <= 51; cnt++)
			{
				// All pile sprites are hidden first so only cards still present in the loaded
				// piles become visible again.
				mCardSpriteArray[cnt].setVisible(false);
			}
			
			// No wild card bonus means the wild card sprite stays hidden after a reload.
			if (mGameEngine.wildCardBonus()==0)
				mCardSpriteArray[Helper.CARD_INDEX_WILD].setVisible(false);

			// Reuses the saved ordinals so each remaining pile card lands on the sprite whose home
			// was saved for it.
			assignCardsFromOrdinals();
		}

		Card[] deck = mGameEngine.remainingDeck();

		// put deck cards in the correct place
		for (int i = 0; i < deck.length; i++)
		{
			// Deck card i goes on sprite i, and the deck sprite stacks it at depth deck.length -
			// i.
			if (mCardSpriteArray.length > i)
			{
				mCardSpriteArray[i].setCard(deck[i]);
				mDeckCardSprite.pushCard(mCardSpriteArray[i], deck.length - i);
			}
		}

		// put hole card in place
		mCardSpriteArray[Helper.CARD_INDEX_HOLE].setCard(mGameEngine.holeCard());
		
		// Marks the hole sprite so onTouch never offers it as a selectable card.
		mCardSpriteArray[Helper.CARD_INDEX_HOLE].setIsInHole(true);
		// Put wild card in place
		mCardSpriteArray[Helper.CARD_INDEX_WILD].setCard(mGameEngine.wildCard());
		

		// rebuild the fast lookup table and reset all the textures
		for (int i = 0; i < mCardSpriteArray.length; i++)
		{
			// Sprites without a card get no lookup entry; every sprite's texture is reset so it
			// redraws its new card.
			Card card = mCardSpriteArray[i].getCard();
			if(card!=null)
			{
				int fastIndex = card.fastLookupIndex();
				mCardSpriteFastLookupArray[fastIndex] = mCardSpriteArray[i];
			}
			
			mCardSpriteArray[i].resetTexture();

		}

		// The deck sprite stays hidden until the start animation ends and
		// mInitialAnimationCallback shows it.
		mDeckCardSprite.setDeckSize(deck.length);
		mDeckCardSprite.setVisible(false);

		// Sprites between the end of the deck and the hole hold no card this round; with a 20-card
		// deck and hole 23, sprites 22, 21 and 20 are hidden.
		for (int i = Helper.CARD_INDEX_HOLE - 1; i >= deck.length; i--)
		{
			mCardSpriteArray[i].setVisible(false);
		}
	}

	// handle touch events for the screen
	@Override
	public boolean onTouch(View aView, MotionEvent event)
	{
		// Touch coordinates are screen pixels with y growing downward; y is flipped to match the
		// GL coordinates of the sprites.
		int x = (int) event.getX();
		int y = (int) event.getY();

		y = mDm.heightPixels - y;

		int action = event.getAction();

		// detect which buttons and which selectable cards are touched
		if (action == MotionEvent.ACTION_DOWN)
		{
			// On touch down, any selectable card not in the hole, the top deck card and any button
			// under the finger become candidates.
			Vector<GLSprite> candidates = new Vector<GLSprite>();

			for (CardSprite cs : mCardSpriteArray)
			{
				if ((!mRoundComplete) && cs.containsPoint(x, y) && cs.isSelectable() && !cs.isInHole())
					candidates.add(cs);
			}

			// Touching the deck sprite stands for its top card, which is the sprite of the
			// engine's first deck card.
			if (!mRoundComplete && (mDeckCardSprite.containsPoint(x, y)))
			{
				CardSprite card = topDeckCard();
				if (card != null)
				{
					candidates.add(card);
				}
			}

			// Each touched button records its index, so if buttons overlapped the last one is
			// kept.
			for (int i = 0; i < mButtonSpriteArray.length; i++)
			{
				GLSprite button = mButtonSpriteArray[i];
				if (button.containsPoint(x, y))
				{
					candidates.add(button);
					mSelectedButtonIndex = i;
				}
			}

			GLSprite touchedSprite = null;

			// A single candidate is used as it is; with several, the last card sprite in the list
			// wins, and buttons are picked only when nothing else was touched.
			if (candidates.size() == 1)
				touchedSprite = candidates.firstElement();
			else
			{
				if (candidates.size() > 0)
				{
					for (GLSprite sprite : candidates)
					{
						if (sprite instanceof CardSprite)
						{
							touchedSprite = sprite;
						}
					}
				}
			}

			if (touchedSprite != null)
			{
				if (touchedSprite instanceof CardSprite)
				{
					CardSprite card = (CardSprite) touchedSprite;

					// Cards act at once on touch down: a deck card shows the next deck card, any
					// other card is passed to the engine as selected.
					if (card.isDeckCard())
						GameEngine.getInstance().showNextDeckCard();
					else
					{
						GameEngine.getInstance().cardSelected(card.getCard());
					}

					// we can only get here if a card sprite is pressed
					mSelectedButtonIndex = UNDEFINED;
				} else if (touchedSprite instanceof ButtonSprite)
				{
					ButtonSprite btnSprite = (ButtonSprite) touchedSprite;
					// A button is only highlighted on touch down; the click fires on release.
					btnSprite.setIsSelected(true);
					refreshScreenIfNotAnimating();
				}
			}
		} else if (action == MotionEvent.ACTION_MOVE)
		{
			// if the user is moving and a button is selected and we have moved off it - unset
			// the selected state
			if (mSelectedButtonIndex != UNDEFINED)
			{
				// Sliding off the held button removes its highlight, but the index stays set until
				// release.
				if (!mButtonSpriteArray[mSelectedButtonIndex].containsPoint(x, y))
				{
					ButtonSprite btnSprite = mButtonSpriteArray[mSelectedButtonIndex];
					btnSprite.setIsSelected(false);
					refreshScreenIfNotAnimating();
				}
			}
		} else if (action == MotionEvent.ACTION_UP)
		{
			// if a button is selected
			if (mSelectedButtonIndex != UNDEFINED)
			{
				ButtonSprite btnSprite = mButtonSpriteArray[mSelectedButtonIndex];
				// if we release over the button, set clicked and refresh
				boolean btnPressed = mButtonSpriteArray[mSelectedButtonIndex].containsPoint(x, y);
				// Undo is not allowed while cards are animating
				boolean undoDuringAnimation = mSelectedButtonIndex == TButtons.EButtonUndo.ordinal() && areAnyCardsAnimating();
				// A click fires only when the release is still over the same button, and undo is
				// refused while any visible card is animating.
				if ( btnPressed && !undoDuringAnimation) {
					btnSprite.setClicked();
					refreshScreenIfNotAnimating();
				}

				// The highlight and held index are cleared on every release, whether or not a
				// click fired.
				btnSprite.setIsSelected(false);
				mSelectedButtonIndex = UNDEFINED;
			}
		}

		// Achievements are checked after every touch event against the engine's current card run.
		unlockAchievements();

		return true;
	}

	/**
	 * True when any visible card sprite is mid-animation; used to refuse undo during a move.
	 */
	public boolean areAnyCardsAnimating() {
		boolean animating = false;
		for(int cnt = 0;cnt < mCardSpriteArray.length;cnt++) {
			if((mCardSpriteArray[cnt] != null) 
					&& (mCardSpriteArray[cnt].isAnimating()) 
					&& mCardSpriteArray[cnt].isVisible()
			) {
				animating = true;
			}
		}
		return animating;
	}

	/**
	 * Each threshold from 5 to 25 that the current run meets is unlocked again on every call, so a
	 * run of 12 unlocks the 5 and 10 achievements.
	 */
	public void unlockAchievements(){
		if (mGameEngine.cardRun() >= 5){
			mGameHelper.unlockAchievement(getString(R.string.achievement_5_card_run));
		}
		if (mGameEngine.cardRun() >= 10){
			mGameHelper.unlockAchievement(getString(R.string.achievement_10_card_run));
		}
		if (mGameEngine.cardRun() >= 15){
			mGameHelper.unlockAchievement(getString(R.string.achievement_15_card_run));
		}
		if (mGameEngine.cardRun() >= 20){
			mGameHelper.unlockAchievement(getString(R.string.achievement_20_card_run));
		}
		if (mGameEngine.cardRun() >= 25){
			mGameHelper.unlockAchievement(getString(R.string.achievement_25_card_run));
		}
	}

	
	/**
	 * Marks that GL drawing has begun and runs any deal animation that startNextLevel deferred.
	 */
	@Override
	public void drawFirstFrameStart()
	{
		Log.d("MT_BENCHMARK", "drawFirstFrameStart");
		mDrawnFirstFrame = true;

		if (mSetupCardsOnFirstFrame)
			setupCardStartPositions(mDealingRequired);
	}

	/**
	 * Returns the sprite for the engine's first deck card, or null when the deck is empty or that
	 * card has no sprite.
	 */
	public CardSprite topDeckCard()
	{
		Card[] deck = mGameEngine.remainingDeck();
		CardSprite cs = null;
		if (deck.length > 0)
		{
			cs = lookupCardSprite(deck[0]);
		}
		return cs;
	}

	@Override
	public void drawFirstFrameEnd()
	{
		Log.d("MT_BENCHMARK", "drawFirstFrameEnd");
		// Removes the loading overlay once the first frame has been drawn.
		resumeLiveScreen();

		if (mSetupCardsOnFirstFrame)
		{

			mSetupCardsOnFirstFrame = false;
		}
	}

	/**
	 * Posts the overlay removal to the UI thread, so it can be called from any thread; the
	 * overlay's views are removed, which drops the background bitmap copy.
	 */
	public void resumeLiveScreen()
	{
		// hide the loading overlay on the UI thread
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				FrameLayout layout = (FrameLayout) findViewById(R.id.resume_view);
				layout.setVisibility(View.INVISIBLE);
				layout.removeAllViews();
			}
		});
	}

	/**
	 * Start and end hooks passed to Mover and the castle sprites; every implementation here raises
	 * and lowers mNumOngoingAnimations to match.
	 */
	public interface AnimationCallback
	{
		public void onAnimationStart(GLSprite aSprite);

		public void onAnimationEnd(GLSprite aSprite);
	}
	
	/**
	 * Stretches the source bitmap to fill a new bitmap the size of the display, in the colour
	 * format from Helper.
	 */
	public Bitmap copyToNewBitmap(Bitmap aSrc)
	{
		DisplayMetrics dm = getResources().getDisplayMetrics();

		Bitmap tempBmp = Bitmap.createBitmap(
			dm.widthPixels,
			dm.heightPixels,
			Helper.colourConfig());
		Canvas canvas = new Canvas(tempBmp);

		canvas.drawBitmap(
			aSrc,
			new Rect(0, 0, aSrc.getWidth(), aSrc.getHeight()),
			new Rect(0, 0, tempBmp.getWidth(), tempBmp
				.getHeight()),
				null);

		return tempBmp;
	}

	public void showLoadingScreen()
	{
		Bitmap bgbmp= BitmapFactory.decodeResource(getResources(),R.drawable.background);
		Bitmap bmp = copyToNewBitmap(bgbmp);
		// The decoded original is recycled once it is copied, so only the screen-sized copy stays
		// in memory.
		bgbmp.recycle();
		
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		
		FrameLayout layout = (FrameLayout) findViewById(R.id.resume_view);
		ImageView imageView = new ImageView(this);
		
		imageView.setImageBitmap(bmp);
		// Each call adds another image view to the overlay; resumeLiveScreen removes them all.
		layout.addView(imageView, layoutParams);
		layout.setVisibility(View.VISIBLE);
	}
	

}
