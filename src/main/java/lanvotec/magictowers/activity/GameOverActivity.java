/*
 * Shows the end-of-game screen: it adds the engine score to the GameViewActivity bonuses, asks
 * HighscoreManager whether that total qualifies, and picks one of two layouts. On the high-score
 * layout the player types a name, and its OK button saves the entry and opens the high-score
 * panel. The other layout offers a play-again button that starts a new game. Label text and the
 * score are drawn into bitmaps through one shared Canvas and Paint. When signed in to Google Play,
 * achievements are updated and the score is submitted once, after the first layout or on sign-in
 * success, guarded by a flag.
 */
package lanvotec.magictowers.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.leaderboard.OnScoreSubmittedListener;
import com.google.android.gms.games.leaderboard.SubmitScoreResult;

import lanvotec.magictowers.GameHelper;
import lanvotec.magictowers.Helper;
import lanvotec.magictowers.HighscoreManager;
import lanvotec.magictowers.R;
import lanvotec.magictowers.Settings;
import lanvotec.magictowers.graphics.TextButton;
import lanvotec.magictowers.graphics.opengl.GLSprite;
import lanvotec.magictowers.jni.GameEngine;

import uk.co.obvetia.product.RuntimeConfiguration;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavTracking;

public class GameOverActivity 
extends ActivityBase
implements GameHelper.GameHelperListener
{
	/**
	 * These four fields are built once in onCreate and shared by every label bitmap, so mPaint and
	 * mCanvas must exist before setStringLabel or setValueLabel runs.
	 */
	Canvas mCanvas = null;
	Typeface mFace = null;
	Paint mPaint = null;
	int mFontSize = 0;
    
	/** Sign in stuff **/    
    private boolean hasSubmitted = false;
	/**
	 * Toggles the Google Play session: it signs out when signed in, otherwise it starts a
	 * user-initiated sign-in whose outcome arrives through onSignInSucceeded or onSignInFailed.
	 */
	View.OnClickListener signInListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Call sign into google
			RavTracking.logEvent("Sign In Clicked");
			GameHelper gh = GameHelper.getInstance(GameOverActivity.this);
			
			if(gh.isSignedIn())
			{
				GameHelper.getInstance(GameOverActivity.this).signOut();
			}
			else
			{
				GameHelper.getInstance(GameOverActivity.this).beginUserInitiatedSignIn();
			}
		}
	};
	
	/**
	 * Sets hasSubmitted as soon as the leaderboard reports back, whatever status arg0 carries.
	 */
	private OnScoreSubmittedListener scoreListener
	= new OnScoreSubmittedListener()
	{
		@Override
		public void onScoreSubmitted(int arg0, SubmitScoreResult arg1) 
		{
			hasSubmitted = true;
		}
	};
	
	
	/**
	 * Guards updateAchievements so the play-count steps and the score submission happen at most
	 * once per activity instance, although both the layout listener and onSignInSucceeded can call
	 * it.
	 */
	private boolean updated_achievements = false;
    
	/**
	 * Assigned in onCreate and read by the label helpers for their strings and colours.
	 */
	Resources mResources = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mTrackingName = "GameOverActivity";

		// Android requires window features to be requested before setContentView, which is why
		// this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The OK listener and updateAchievements recompute this same sum, so all three agree only
		// while the engine score and bonuses stay unchanged.
		long score = GameEngine.getInstance().gameScore() + GameViewActivity.getBonuses();

		HighscoreManager hsManager = HighscoreManager.getInstance(mContext);
		boolean isHighScore = hsManager.isHighScore(score);
		
		if(isHighScore)
		{
			setContentView(R.layout.game_over_highscore);
		}
		else
		{
			setContentView(R.layout.game_over);
		}
		
		/** Google Play Services Stuff **/
		GameHelper helper = GameHelper.getInstance(this);
		// Registers for sign-in callbacks. The popup view is looked up in the layout just
		// inflated, so this must follow setContentView.
		helper.addListener(this);
		helper.setViewForPopups(findViewById(R.id.main_view));
		
		// When already signed in, the achievement update waits for the first global layout of
		// main_view, and the sign-in button is hidden at once.
		if(helper.isSignedIn())
		{
			final View mainView = findViewById(R.id.main_view);
			
			ViewTreeObserver vto = mainView.getViewTreeObserver(); 
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{ 
				public void onGlobalLayout()
				{ 
					// The listener removes itself so that it fires a single time instead of on
					// every later layout pass.
					findViewById(R.id.main_view)
						.getViewTreeObserver()
						.removeGlobalOnLayoutListener(this);
					
					updateAchievements();
				} 
			});
			findViewById(R.id.sign_in_button).setVisibility(View.GONE);
		}

		mResources = mContext.getResources();

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The dimension resource is returned in pixels and truncated to an int, so a value of 23.7
		// becomes 23.
		mFontSize = (int)mContext.getResources().getDimension(R.dimen.button_font_height);
		mFace = Typeface.createFromAsset(mContext.getAssets(), RuntimeConfiguration.getFontName());

		mCanvas = new Canvas();
		mPaint = Helper.paintForText(mFontSize, true, mFace);
		
		// Attach listener
		findViewById(R.id.sign_in_button).setOnClickListener(signInListener);	
		TextButton tb = (TextButton)findViewById(R.id.image_game_over);
		tb.setFont(mFace);
		
		// The high-score path wires the OK button and pre-fills the name field with the last saved
		// player name, placing the cursor after it.
		if(isHighScore)
		{
			setStringLabel(R.id.image_your_score_is, R.string.GameOverNewHighscore);
			configureCustomTextButton(R.id.button_go_ok, mOkButtonListener, mFace,
					getResources().getColor(R.color.menu_colour),
					getResources().getColor(R.color.menu_colour_outline));
			EditText editText = (EditText)findViewById(R.id.playerNameEditText);
			editText.setTypeface(mFace);
			editText.setText(Settings.getInstance().getLastPlayerName());
			// Move cursor to end of text
			editText.setSelection(editText.getText().length());
		}
		else
		{
			setStringLabel(R.id.image_your_score_is, R.string.GameOverYourScore);
			configureCustomTextButton(R.id.button_play_again, mPlayAgainListener, mFace,
				getResources().getColor(R.color.menu_colour),
				getResources().getColor(R.color.menu_colour_outline));
		}

		// The total is drawn as plain decimal digits, so 12345 becomes the text "12345".
		setValueLabel(R.id.image_score_value, score);
		
		setupAdView();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		// setupAdView may leave mAdvertView null, so the advert is started only when it exists.
		if (mAdvertView != null)
		{
			mAdvertView.onStart(this, true, R.drawable.crtadportrait, getString(R.string.add_url));
			
		}

		// Google Play
		GameHelper.getInstance(this).onStart(this);
		
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// Pairs with the onStart call, so GameHelper follows this activity's visibility.
		GameHelper.getInstance(this).onStop(this);
	}

	@Override
	protected void onActivityResult(int request, int response, Intent data)
	{
		super.onActivityResult(request, response, data);
		
		RavTracking.logEvent("Got result for Leaderboard");
			
		// Hands the result to GameHelper so it can finish any sign-in flow started from this
		// screen.
		GameHelper.getInstance(this).onActivityResult(request, response, data);
	}
	
	/**
	 * Renders a string resource in the label colours and shows it as the ImageView's bitmap.
	 */
	private void setStringLabel(int aDestLabelResource, int aLabelTextResource)
	{
		String text = mResources.getString(aLabelTextResource);
		int labelInnerColor = mResources.getColor(R.color.game_label_text_inner1);
		int labelOuterColor = mResources.getColor(R.color.game_label_text_outline1);
		
		ImageView label = (ImageView)findViewById(aDestLabelResource);
		label.setImageBitmap(getLabelBitmap(text, labelInnerColor, labelOuterColor));
	}
	
	private void setValueLabel(int aDestLabelResource, long aValue)
	{
		int labelInnerColor = mResources.getColor(R.color.game_label_text_inner1);
		int labelOuterColor = mResources.getColor(R.color.game_label_text_outline1);
		
		ImageView label = (ImageView)findViewById(aDestLabelResource);
		label.setImageBitmap(getLabelBitmap(String.valueOf(aValue), labelInnerColor, labelOuterColor));
	}
	
	/**
	 * The bitmap is the measured text width plus a margin on each side, and the font's bottom
	 * minus top plus the same margins, both truncated. For example, 100.6 wide with a margin of 4
	 * gives 108.6, which becomes 108. The shared canvas is pointed at each new bitmap, and
	 * drawText gets -ascent as its y value, which places the baseline so the tallest glyphs stay
	 * inside.
	 */
	private Bitmap getLabelBitmap(String aText, int aInnerColor, int aOuterColor)
	{
		float width = mPaint.measureText(aText) + GLSprite.TEXT_MARGIN * 2;
		Paint.FontMetrics fm = mPaint.getFontMetrics();
		float height = fm.bottom - fm.top + GLSprite.TEXT_MARGIN * 2;
		Bitmap bmp = Bitmap.createBitmap((int)width, (int)height, Helper.colourConfig());
		mCanvas.setBitmap(bmp);
		GLSprite.drawText(aOuterColor, aInnerColor, 0.0f, mPaint, mCanvas, (int)-fm.ascent, aText);
		return bmp;
	}
    
	/**
	 * Starts GameViewActivity with startNewGame set to true, then finishes this screen so it is
	 * gone from the back stack.
	 */
	private View.OnClickListener mPlayAgainListener = new View.OnClickListener() {
		public void onClick(View view) {
			Intent startGameIntent = new Intent();
			startGameIntent.setClass(mContext, GameViewActivity.class);
			startGameIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startGameIntent.putExtra("startNewGame", true);
			startActivity(startGameIntent);
			finish();
		}
	};
	
	/**
	 * Stores the typed name exactly as entered, even when empty, with the recomputed score and the
	 * current time in milliseconds. It remembers the name for next time, opens the high-score
	 * panel and then finishes.
	 */
	private View.OnClickListener mOkButtonListener = new View.OnClickListener() {
		public void onClick(View view) {
			EditText editText = (EditText)findViewById(R.id.playerNameEditText);
			String playerName = editText.getText().toString();
			
			// Save highscore
			long score = GameEngine.getInstance().gameScore() + GameViewActivity.getBonuses();
			long time = System.currentTimeMillis();
			HighscoreManager.getInstance(mContext).addHighscore(playerName, score, time);
			
			Settings.getInstance().setLastPlayerName(playerName);

			Intent intent = new Intent();
			intent.setClass(mContext, PanelBackedActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("state", PanelBackedActivity.HIGHSCORES);
			startActivity(intent);
			finish();
		}
	};
	
    /**
     * The back key is swallowed, so the screen is left through its play-again or OK button.
     */
    @Override
    public void onBackPressed()
    {
    }

	// Method call for when google play fails signing in
	public void onSignInFailed()
	{
		// Clears the default account when sign-in fails.
		RavTracking.logEvent("Signed in to Google fail");
		GameHelper.getInstance(this).clearDefaultAccount();
	}

	// Method call for when google play succeed signing in
	public void onSignInSucceeded()
	{
		updateAchievements();
		findViewById(R.id.sign_in_button).setVisibility(View.GONE);
	}
	
	// Updates all the google achievement
	public void updateAchievements()
	{
		// Nothing happens unless both the flag is unset and the client is connected. A
		// disconnected call leaves the flag clear, so a later call can still do the work. Each
		// successful pass adds one step to each of the four play-count achievements.
		if(updated_achievements == false)
		{		
			RavTracking.logEvent("Updating achievements with google");
			// Check if logged into google
			GameHelper gh = GameHelper.getInstance(this);
			GamesClient client = gh.getGamesClient();
			
			if(client.isConnected())
			{
				// Update all the achievements
				gh.addStepToAchievement(getString(R.string.achievement_play_100_games));
				gh.addStepToAchievement(getString(R.string.achievement_play_10_games));
				gh.addStepToAchievement(getString(R.string.achievement_play_25_games));
				gh.addStepToAchievement(getString(R.string.achievement_play_50_games));
				
				// Get the game engine and check achievements
				GameEngine engine = GameEngine.getInstance();
				
				// Round based achievements
				if(engine.gameRound() > 5)
					gh.unlockAchievement(getString(R.string.achievement_complete_5_rounds));
				// The round checks are strict, so round 6 unlocks the 5-round achievement but
				// round 5 does not.
				if(engine.gameRound() > 10)
					gh.unlockAchievement(getString(R.string.achievement_complete_10_rounds));
				if(engine.gameRound() > 15)
					gh.unlockAchievement(getString(R.string.achievement_complete_15_rounds));
				if(engine.gameRound() > 20)
					gh.unlockAchievement(getString(R.string.achievement_complete_20_rounds));
				
				// The score checks use >=, so a total of 250000 unlocks the 50k, 100k and 250k
				// achievements together.
				long score = engine.gameScore() + GameViewActivity.getBonuses();
				// Score based achievements
				if(score >= 50000)
					gh.unlockAchievement(getString(R.string.achievement_score_50k));
				if(score >= 100000)
					gh.unlockAchievement(getString(R.string.achievement_score_100k));
				if(score >= 250000)
					gh.unlockAchievement(getString(R.string.achievement_score_250k));
				if(score >= 500000)
					gh.unlockAchievement(getString(R.string.achievement_score_500k));
				if(score >= 750000)
					gh.unlockAchievement(getString(R.string.achievement_score_750k));
				if(score >= 1000000)
					gh.unlockAchievement(getString(R.string.achievement_score_a_million));
				if(score >= 2000000)
					gh.unlockAchievement(getString(R.string.achievement_score_2_million));
				
				// Submit the score
				client.submitScoreImmediate(scoreListener, getString(R.string.leaderboard_scoreboard), score);
				
				// The flag is set only after the submission has been issued, which keeps a repeat
				// call from adding play-count steps twice.
				updated_achievements = true;
			}
		}
	}
}
