package lanvotec.magictowers.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;

import lanvotec.magictowers.GameHelper;
import lanvotec.magictowers.Helper;
import lanvotec.magictowers.HighscoreManager;
import lanvotec.magictowers.R;
import lanvotec.magictowers.graphics.CardSprite;
import lanvotec.magictowers.graphics.opengl.GLSprite;
import lanvotec.magictowers.graphics.opengl.GLSurfaceView;
import lanvotec.magictowers.jni.Card;
import lanvotec.magictowers.jni.GameEngine;
import lanvotec.magictowers.jni.GameEngineTest;

import gldriver.ShadowEglHelper;

/**
 * Opens the game screen as the app does, does the window system's part for its GL view, and
 * touches the screen at sprites.
 */
class GameScreen
{
	final ActivityController<GameViewActivity> mController;
	final GameViewActivity mGame;

	GameScreen(Intent aIntent)
	{
		ReflectionHelpers.setStaticField(HighscoreManager.class, "sInstance", null);
		ReflectionHelpers.setStaticField(GameHelper.class, "sInstance", null);
		mController = Robolectric.buildActivity(GameViewActivity.class, aIntent).setup();
		mGame = mController.get();
		AppLauncher.showSurface(mGame);
		waitFor(() -> mGame.mDeckCardSprite.isVisible());
		settle();
	}

	GameScreen()
	{
		this(new Intent());
	}

	static GameEngine engine()
	{
		return GameEngine.getInstance();
	}

	void waitFor(java.util.function.BooleanSupplier aCondition)
	{
		long end = System.currentTimeMillis() + 20000;
		while (!aCondition.getAsBoolean() && System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", aCondition.getAsBoolean());
	}

	/**
	 * Until no card moves, and the frame that ended the last move has run its end callbacks: a
	 * sprite stops animating before its callback runs, and the frame's swap comes after both.
	 */
	void settle()
	{
		waitFor(() -> !mGame.areAnyCardsAnimating());
		int seen = ShadowEglHelper.sSwaps.get();
		GLSurfaceView view = mGame.findViewById(R.id.game_surface_view);
		waitFor(() -> {
			view.screenUpdated();
			return ShadowEglHelper.sSwaps.get() >= seen + 2;
		});
	}

	private void send(int aAction, int aX, int aY)
	{
		MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), aAction, aX + 2, mGame.mDm.heightPixels - (aY + 2), 0);
		mGame.findViewById(R.id.main_layout).dispatchTouchEvent(event);
	}

	/** A press and release at the sprite's bottom-left corner. */
	void touch(GLSprite aSprite)
	{
		send(MotionEvent.ACTION_DOWN, aSprite.x(), aSprite.y());
		send(MotionEvent.ACTION_UP, aSprite.x(), aSprite.y());
		shadowOf(Looper.getMainLooper()).idle();
	}

	CardSprite hole()
	{
		return mGame.mCardSpriteArray[Helper.CARD_INDEX_HOLE];
	}

	GLSprite button(GameViewActivity.TButtons aButton)
	{
		return mGame.mButtonSpriteArray[aButton.ordinal()];
	}

	long label(GameViewActivity.TLabel aLabel)
	{
		return mGame.mTextSpriteArray[aLabel.ordinal()].value();
	}

	static String key(Card aCard)
	{
		return GameEngineTest.key(aCard);
	}

	/** A layout card the player can touch that may go to the hole, or null. */
	CardSprite playable()
	{
		for (CardSprite card : mGame.mCardSpriteArray)
		{
			if (card.isSelectable() && !card.isInHole() && !card.isDeckCard() && card != mGame.mCardSpriteArray[Helper.CARD_INDEX_WILD]
					&& GameEngineTest.follows(card.getCard(), engine().holeCard()))
				return card;
		}
		return null;
	}

	void close()
	{
		mController.pause().stop().destroy();
	}
}
