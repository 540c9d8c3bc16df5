/*
 * start drives the app as a user would: it builds the launcher activity, prints and captures it,
 * clicks Play, then builds the game activity from the intent that the click recorded. Robolectric
 * has no real window, so showSurface plays the window system's part and waitForDeal pumps the main
 * looper until the deal has settled or 20 seconds pass. The game's labels, hole card and touchable
 * cards are then printed to standard output.
 */
package lanvotec.magictowers.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import lanvotec.magictowers.R;
import lanvotec.magictowers.graphics.CardSprite;
import lanvotec.magictowers.jni.GameEngine;

/**
 * Starts the app under Robolectric, its host, from the launcher activity that the manifest
 * names, and shows what opened: the screen's texts, and a screenshot under target/.
 * Run it with the README's start command; the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher
{
	@Test
	public void start() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// The activity comes from the manifest's launch intent, so the test follows the manifest
		// instead of naming a class.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup takes the activity through its lifecycle to visible, so the view tree exists
		// before it is printed and drawn.
		Activity menu = Robolectric.buildActivity(launcher, launch).setup().get();
		show("Opened " + launcher.getSimpleName(), menu, "menu");

		menu.findViewById(R.id.button_play).performClick();
		// Robolectric records started activities instead of launching them, and the recorded
		// intent is replayed into a fresh GameViewActivity.
		Intent play = shadowOf(menu).getNextStartedActivity();
		GameViewActivity game = Robolectric.buildActivity(GameViewActivity.class, play).setup().get();
		// The surface must exist before the GL thread can draw, so it is created before the wait
		// begins.
		showSurface(game);
		waitForDeal(game);
		// The swap count kept by the GL shadow is printed as the number of frames.
		System.out.println("== Opened GameViewActivity after " + gldriver.ShadowEglHelper.sSwaps.get() + " frames");
		for (GameViewActivity.TLabel label : GameViewActivity.TLabel.values())
		{
			// LabelCount is skipped; every other label indexes mTextSpriteArray by its ordinal.
			if (label != GameViewActivity.TLabel.LabelCount)
				System.out.println("  " + label + ": " + game.mTextSpriteArray[label.ordinal()].value());
		}
		System.out.println("  hole card: " + GameEngine.getInstance().holeCard().dump());
		for (CardSprite card : game.mCardSpriteArray)
		{
			// Only cards that are selectable and not in the hole are listed, together with their
			// sprite positions.
			if (card.isSelectable() && !card.isInHole())
				System.out.println("  can touch: " + card.getCard().dump() + " at " + card.x() + "," + card.y());
		}
	}

	/**
	 * The window system's part: the GL view's surface is created and sized.
	 */
	static void showSurface(GameViewActivity aGame)
	{
		View view = aGame.findViewById(R.id.game_surface_view);
		FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
		// Every registered callback is told that the surface exists and is 480 by 800, the same
		// size the screenshots use.
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
		{
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		}
	}

	/**
	 * Runs the UI thread while the GL thread draws, until the cards are dealt.
	 */
	static void waitForDeal(GameViewActivity aGame) throws Exception
	{
		// The 20-second cap ends the loop if the deal never settles.
		long end = System.currentTimeMillis() + 20000;
		// The loop stops once the deck sprite is visible and no card is animating.
		while (System.currentTimeMillis() < end && !(aGame.mDeckCardSprite.isVisible() && !aGame.areAnyCardsAnimating()))
		{
			// Idling the main looper runs whatever has been posted to it, and the sleep gives the
			// GL thread time to draw.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// One final idle runs anything posted as the loop ended.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void show(String aTitle, Activity aActivity, String aShot) throws Exception
	{
		System.out.println("== " + aTitle);
		View root = aActivity.getWindow().getDecorView();
		printTexts(root);
		// The decor view is measured and laid out at exactly 480 by 800, since no window has sized
		// it.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The file goes under target/, relative to the working directory, and is named after
		// aShot.
		File file = new File("target/" + aShot + ".png");
		// The try-with-resources block closes the stream even when compress throws.
		try (FileOutputStream out = new FileOutputStream(file))
		{
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	private static void printTexts(View aView)
	{
		// Hidden or gone views are skipped together with all their children.
		if (aView.getVisibility() != View.VISIBLE)
			return;
		// Text views with empty text are left out.
		if (aView instanceof TextView && ((TextView) aView).getText().length() > 0)
			System.out.println("  " + ((TextView) aView).getText());
		if (aView instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) aView).getChildCount(); i++)
				printTexts(((ViewGroup) aView).getChildAt(i));
		}
	}
}

