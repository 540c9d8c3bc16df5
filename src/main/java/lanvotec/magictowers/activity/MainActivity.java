/*
 * Runs the main menu: a fullscreen layout, an advert, a Google Play sign-in button and four styled
 * menu buttons, with TextureManager initialised here and preloaded on every resume. When signed
 * in, the sign-in button opens a three-choice dialog: sign out, view the leaderboard or view
 * achievements; otherwise it starts sign-in. Play either finishes this activity, when it was
 * launched with the popup extra, or starts GameViewActivity. The other three buttons open
 * PanelBackedActivity with a state extra that selects high scores, instructions or credits.
 * GameHelper follows the activity through onStart, onStop and onActivityResult.
 */
package lanvotec.magictowers.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;

import lanvotec.magictowers.GameHelper;
import lanvotec.magictowers.Helper;
import lanvotec.magictowers.R;
import lanvotec.magictowers.graphics.opengl.TextureManager;

import uk.co.obvetia.product.RuntimeConfiguration;

public class MainActivity 
	extends ActivityBase 
{
	/**
	 * Read from the "popup" extra. When true, Play finishes this activity instead of starting a
	 * new GameViewActivity.
	 */
	private boolean mPopup = false;
	/** Sign In Stuff **/
	
	// OnClickListener for signin button
	View.OnClickListener signInListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Call sign into google
			GameHelper gh = GameHelper.getInstance(MainActivity.this);
			
			if(gh.isSignedIn())
			{
				// Popup menu allowing user to sign out
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
				
				// The dialog's item index becomes which: 0 signs out, 1 opens the leaderboard with
				// request code 1, and 2 opens achievements with request code 2. Reordering the
				// array means reordering the branches too.
				builder.setItems(
						new String[]{
							MainActivity.this.getString(R.string.sign_out), 
							MainActivity.this.getString(R.string.view),
							MainActivity.this.getString(R.string.view_achievements)}, 
						new DialogInterface.OnClickListener() {
							
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						if(which == 0)
						{
							GameHelper.getInstance(MainActivity.this).signOut();
						}
						else if(which == 1)
						{
							// Show leaderboard
							startActivityForResult(
									GameHelper.getInstance(MainActivity.this).
									getGamesClient().getLeaderboardIntent(getString(R.string.leaderboard_scoreboard)), 1);
						}
						else if(which == 2)
						{
							startActivityForResult(
									GameHelper.getInstance(MainActivity.this).
									getGamesClient().getAchievementsIntent(), 2);
						}
					}
				});
				
				builder.create().show();
			}
			else
			{
				GameHelper.getInstance(MainActivity.this).beginUserInitiatedSignIn();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		
		// Crash reporting starts before the rest of setup, so failures later in onCreate are
		// captured.
		Crashlytics.start(this);
		
		mTrackingName = "MainActivity";
	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.main);
        
		setupAdView();
		/** Google Play Services Stuff **/
		GameHelper.getInstance(this);
		
		// Attach listener
		findViewById(R.id.sign_in_button).setOnClickListener(signInListener);	
		
		mPopup = getIntent().getBooleanExtra("popup", false);	
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Stores the display density in Helper for code that scales by it.
        Helper.setScreenDensity(dm.density);

        Typeface face = Typeface.createFromAsset(mContext.getAssets(), RuntimeConfiguration.getFontName());
        
        Resources resources = getResources();
        configureCustomTextButton(R.id.button_play, mNewGameListener, face, 
    		resources.getColor(R.color.play_colour),
    		resources.getColor(R.color.play_colour_outline));
        configureCustomTextButton(R.id.button_highscore, mHighScoreListener, face, 
        		resources.getColor(R.color.menu_colour),
        		resources.getColor(R.color.menu_colour_outline));
        configureCustomTextButton(R.id.button_instructions,mInstructionsListener, face, 
        		resources.getColor(R.color.menu_colour),
        		resources.getColor(R.color.menu_colour_outline));
        configureCustomTextButton(R.id.button_credits, mCreditsListener, face,
        		resources.getColor(R.color.menu_colour),
        		resources.getColor(R.color.menu_colour_outline));
        
        // The TextureManager instance is created here so that onResume, which always follows
        // onCreate, can call getInstance().preloadResources().
        TextureManager.initialise(mContext);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		GameHelper.getInstance(this).onStop(null);
	}
    
	@Override
	public void onResume()
	{
		super.onResume();
		
		TextureManager.getInstance().preloadResources();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		if (mAdvertView != null)
		{
			mAdvertView.onStart(this, true, R.drawable.crtadportrait, getString(R.string.add_url));
		}
		GameHelper gh = GameHelper.getInstance(this);
		gh.onStart(this);
		// The popup view is set again on each start, which runs after the layout exists.
		gh.setViewForPopups(findViewById(R.id.main_layout));
	}
	

	@Override
	protected void onActivityResult(int request, int response, Intent data)
	{
		super.onActivityResult(request, response, data);
		
		// Forwards results, including those of the leaderboard and achievement screens, to
		// GameHelper.
		GameHelper.getInstance(this).onActivityResult(request, response, data);
	}
	
	private View.OnClickListener mNewGameListener = new View.OnClickListener() {
		public void onClick(View view) {
			if(mPopup)
			{
				finish();
			}
			else
			{
				Intent startGameIntent = new Intent();
				startGameIntent.setClass(mContext, GameViewActivity.class);
				startActivity(startGameIntent);
			}
		}
	};
	
	private View.OnClickListener mHighScoreListener = new View.OnClickListener() {
		public void onClick(View view) {
			Intent panelIntent = new Intent();
			panelIntent.setClass(mContext, PanelBackedActivity.class);
			panelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			panelIntent.putExtra("state", PanelBackedActivity.HIGHSCORES);
			startActivity(panelIntent);
		}
	};
	
	private View.OnClickListener mInstructionsListener = new View.OnClickListener() {
		public void onClick(View view) {
			Intent panelIntent = new Intent();
			panelIntent.setClass(mContext, PanelBackedActivity.class);
			panelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			panelIntent.putExtra("state", PanelBackedActivity.INSTRUCTIONS);
			startActivity(panelIntent);
		}
	};
	
	private View.OnClickListener mCreditsListener = new View.OnClickListener() {
		public void onClick(View view) {
			Intent panelIntent = new Intent();
			panelIntent.setClass(mContext, PanelBackedActivity.class);
			panelIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			panelIntent.putExtra("state", PanelBackedActivity.CREDITS);
			startActivity(panelIntent);
		}
	};
}
