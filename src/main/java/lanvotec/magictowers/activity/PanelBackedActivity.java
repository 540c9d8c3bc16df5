/*
 * Shows one of three full-screen panels (instructions, credits or the local high score table),
 * chosen by the integer "state" extra of the launching intent, with the asset font applied to the
 * title, labels and buttons. The main menu button ends the panel with RESULT_OK. On the high score
 * panel, both that button and back clear the latest-game flag held by HighscoreManager. Lifecycle
 * calls onStart, onStop and onActivityResult are passed on to the GameHelper singleton, which also
 * drives the online leaderboard button. The running instance is published in INSTANCE from
 * onCreate until its own onDestroy.
 */
package lanvotec.magictowers.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import lanvotec.magictowers.GameHelper;
import lanvotec.magictowers.HighscoreManager;
import lanvotec.magictowers.HighscoreManager.HighScoreEntry;
import lanvotec.magictowers.R;
import lanvotec.magictowers.graphics.TextButton;

import java.util.List;

import uk.co.obvetia.product.RuntimeConfiguration;

public class PanelBackedActivity extends ActivityBase 
{    
   /**
    * Set in onCreate and reset to null only by the same instance's onDestroy, so a newer panel
    * created before an older one is destroyed stays published.
    */
   public static PanelBackedActivity INSTANCE = null;
   
   /**
    * Values compared against the "state" intent extra to pick the panel layout; callers pass one
    * of these three.
    */
   public static int INSTRUCTIONS = 1;
   public static int CREDITS = 2;
   public static int HIGHSCORES = 3;
   
   /**
    * Panel chosen at creation; it stays 0 when the intent has no "state" extra, and none of the
    * branches in onCreate handles 0, so no layout is set in that case.
    */
   private int mState = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        mTrackingName = "PanelBackedActivity";
        INSTANCE = this;
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);  // Removes the title bar
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Obtained with this activity before any button exists, so the singleton is ready for the
        // click handlers and the lifecycle calls below.
        GameHelper.getInstance(this);
        
        Intent i = getIntent();
        
        mState = i.getIntExtra("state", 0);
        
        // One typeface is created per onCreate and shared by every label and button of whichever
        // panel is shown.
        Typeface face = Typeface.createFromAsset(this.getAssets(),RuntimeConfiguration.getFontName());
       
        if ( mState == INSTRUCTIONS )
        {
        	setContentView(R.layout.panel_backed_instructions);
        	
        	TextButton tb = (TextButton)findViewById(R.id.label_instructions_title);      
        	tb.setFont(face,-1);
        	
        	int labelResourceArray[] = {R.id.label_instructions1, R.id.label_instructions2, R.id.label_instructions3, R.id.label_instructions4, R.id.label_instructions5 };
        	
        	setTextViewTypeface(labelResourceArray, face);

        	configureCustomTextButton(R.id.button_main_menu,mMainMenuButtonListener,face, getResources().getColor(R.color.menu_colour), getResources().getColor(R.color.menu_colour_outline));  
        	
        }
        else if ( mState == CREDITS )
        {
        	setContentView(R.layout.panel_backed_credits);

        	TextButton tb = (TextButton)findViewById(R.id.label_credits_title);      
        	tb.setFont(face,-1);
        	
        	int labelResourceArray[] = {R.id.label_credits1, R.id.label_credits2, R.id.label_credits3, R.id.label_credits4, R.id.label_credits5, R.id.label_credits6};

        	setTextViewTypeface(labelResourceArray, face);
        	
        	configureCustomTextButton(R.id.button_main_menu,mMainMenuButtonListener,face, getResources().getColor(R.color.menu_colour), getResources().getColor(R.color.menu_colour_outline));  
        	
        }
        else if ( mState == HIGHSCORES )
        {
        	setContentView(R.layout.panel_backed_highscores);
        	
        	TextButton tb = (TextButton)findViewById(R.id.label_high_scores_title);      
        	tb.setFont(face,-1);

        	setTextViewTypeface(mLabelNumberResourceArray, face);
        	
        	setTextViewTypeface(mLabelNameResourceArray, face);

        	setTextViewTypeface(mLabelScoreResourceArray, face);
        	
        	// Opens the online leaderboard when signed in; otherwise it only starts sign-in, so
        	// the player taps again after signing in to see the board.
        	configureCustomTextButton(R.id.button_online_highscore,new View.OnClickListener() {
       		 
    			public void onClick(View v) 
    			{
    				GameHelper gh = GameHelper.getInstance(PanelBackedActivity.this);
    				    				
            		if ( gh.isSignedIn() )
            		{
            			// Request code 1; the result comes back through onActivityResult, which
            			// hands it to GameHelper.
            			startActivityForResult(GameHelper.getInstance(PanelBackedActivity.this).getGamesClient().getLeaderboardIntent(getString(R.string.leaderboard_scoreboard)),1); 
            		}
            		else
            		{
            			GameHelper.getInstance(PanelBackedActivity.this).beginUserInitiatedSignIn();	            			
            		}
           		}
        	},face,getResources().getColor(R.color.menu_colour), getResources().getColor(R.color.menu_colour_outline));  
        	
        	// Rows are filled in list order, so the first entry lands in row one.
        	List<HighScoreEntry> scoreArray = HighscoreManager.getInstance(mContext).getLocalHighscores();
        	
        	populateHighscoreTable(scoreArray);
        	
        	configureCustomTextButton(R.id.button_main_menu,mMainMenuButtonListener,face, getResources().getColor(R.color.menu_colour), getResources().getColor(R.color.menu_colour_outline));  
        }
     
    }
    
    @Override
    protected void onActivityResult(int request, int response, Intent data) {
      super.onActivityResult(request, response, data);
      GameHelper.getInstance(this).onActivityResult(request, response, data);
    }
    
    @Override
    public void onStop() {
       super.onStop();
       // Paired with gh.onStart in onStart, so the helper is started and stopped along with this
       // activity's visibility.
       GameHelper.getInstance(this).onStop(null);
    }
    
    @Override
    public void onDestroy() {
       // A closed panel is no longer kept reachable here
       if ( INSTANCE == this )
           INSTANCE = null;
       super.onDestroy();
    }
    
    @Override
    public void onStart() {
       super.onStart();
       
       if ( mAdvertView != null )
       {
           mAdvertView.onStart(this,true,R.drawable.crtadportrait,getString(R.string.add_url));
       }
       
       GameHelper gh = GameHelper.getInstance(this);
       gh.onStart(this);
       // Popups from GameHelper are anchored to main_layout, which is looked up in whichever panel
       // layout was set.
       gh.setViewForPopups(findViewById(R.id.main_layout));
    }
    
    /**
     * Row i of the table takes entry i; the list must hold no more than ten entries, the length of
     * each id array, and rows past the list size keep their layout text.
     */
    void populateHighscoreTable(List<HighScoreEntry> aScoreArray)
    {
    	for(int i = 0; i < aScoreArray.size(); i++)
    	{
    		populateHighscoreEntry(aScoreArray.get(i), i);    		
    	}

    }
    
    /**
     * Entries flagged mLastGame use the latest-game colour in all three cells; the number cell
     * only changes colour, and its text comes from the layout.
     */
    void populateHighscoreEntry(HighScoreEntry aEntry, int aIndex)
    {
    	int textColour = 0;
    	
    	Resources res = mContext.getResources();
    	
    	if ( aEntry.mLastGame == true )
    	{
    		textColour = res.getColor(R.color.highscore_table_text_latest_inner);
    	}
    	else
    	{
    		textColour = res.getColor(R.color.highscore_table_text_inner);
    	}
    	
		TextView numberField = (TextView)findViewById(mLabelNumberResourceArray[aIndex]);	
		
		numberField.setTextColor(textColour);
				
		TextView nameField = (TextView)findViewById(mLabelNameResourceArray[aIndex]);	
    	
    	nameField.setText(aEntry.mName);   
    	nameField.setTextColor(textColour);
    	
    	TextView scoreField = (TextView)findViewById(mLabelScoreResourceArray[aIndex]);	
    	
    	scoreField.setText(String.valueOf(aEntry.mScore));  
    	scoreField.setTextColor(textColour);

    }
    
    void setTextViewTypeface(int aResourceId, Typeface aTypeface)
    {
		TextView tv = (TextView)findViewById(aResourceId);	

		tv.setTypeface(aTypeface);
    }
    
    void setTextViewTypeface(int aResourceId[], Typeface aTypeface)
    {
    	for( int resource: aResourceId )
    	{
    		TextView tv = (TextView)findViewById(resource);

    		tv.setTypeface(aTypeface);		
    	}
    }
    
    /**
     * The three id arrays are parallel: index i in each names one cell of table row i+1.
     */
    int mLabelNumberResourceArray[] = { R.id.label_high_scores_num1,
    		R.id.label_high_scores_num2,
    		R.id.label_high_scores_num3,
    		R.id.label_high_scores_num4,
    		R.id.label_high_scores_num5,
    		R.id.label_high_scores_num6,
    		R.id.label_high_scores_num7,
    		R.id.label_high_scores_num8,
    		R.id.label_high_scores_num9,
    		R.id.label_high_scores_num10
    }; 
    
    int mLabelNameResourceArray[] = { R.id.label_high_scores1,
    		R.id.label_high_scores2,
    		R.id.label_high_scores3,
    		R.id.label_high_scores4,
    		R.id.label_high_scores5,
    		R.id.label_high_scores6,
    		R.id.label_high_scores7,
    		R.id.label_high_scores8,
    		R.id.label_high_scores9,
    		R.id.label_high_scores10
    }; 
    
    
    int mLabelScoreResourceArray[] = { R.id.label_high_scores_value1,
            R.id.label_high_scores_value2,
            R.id.label_high_scores_value3,
            R.id.label_high_scores_value4,
            R.id.label_high_scores_value5,
            R.id.label_high_scores_value6,
            R.id.label_high_scores_value7,
            R.id.label_high_scores_value8,
            R.id.label_high_scores_value9,
            R.id.label_high_scores_value10
    }; 
    
    /**
     * Clears the latest-game flag before leaving, so the next high score table shows no entry as
     * the latest; this runs on every panel, not only the high score one.
     */
    private OnClickListener mMainMenuButtonListener = new OnClickListener() {

		public void onClick(View v) 
		{
	    	HighscoreManager.getInstance(mContext).clearLatestFlag();

			setResult(RESULT_OK);
			finish();			
	    }

	};
	
    public void onBackPressed()
    {
    	// Back clears the flag only on the high score panel and, unlike the main menu button, does
    	// not set RESULT_OK.
    	if ( mState == HIGHSCORES )
    	{
    		HighscoreManager.getInstance(mContext).clearLatestFlag();
    	}
    	super.onBackPressed();
    }	
}
