/*
 * Shows the bonuses earned in a finished round, with each label and value drawn as an outlined
 * text bitmap, and lets the player continue only through the next round button. The static
 * mNewRoundComplete flag marks the first showing of a round's results. On that showing, onCreate
 * adds the summed bonuses to GameViewActivity's running total and hides the five value images. The
 * first window focus then starts a runnable that reveals them one at a time with a sound. After
 * the first layout pass, achievements are unlocked or stepped through GameHelper from the engine's
 * round figures. The next round button sets the flag back to true, cancels the reveal and finishes
 * with RESULT_OK.
 */
package lanvotec.magictowers.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import lanvotec.magictowers.GameHelper;
import lanvotec.magictowers.Helper;
import lanvotec.magictowers.R;
import lanvotec.magictowers.SoundPlayer;
import lanvotec.magictowers.graphics.TextButton;
import lanvotec.magictowers.graphics.TextSprite;
import lanvotec.magictowers.graphics.opengl.GLSprite;
import lanvotec.magictowers.jni.GameEngine;

import uk.co.obvetia.product.RuntimeConfiguration;

public class RoundCompleteActivity extends ActivityBase
{
    /**
     * Single canvas reused by getLabelBitmap, which points it at a fresh bitmap on each call.
     */
    Canvas      mCanvas = null;
    Typeface    mFace = null;
    Paint       mPaint = null;
    int         mFontSize = 0;
    Resources   mResources = null;
    
    private GameHelper mGameHelper;

    /**
     * The five value images revealed in turn; built only on a round's first showing, with
     * mViewToShowNext holding the index of the next one to reveal.
     */
    View mDelayedDisplayArray[] = null;
    
    int mViewToShowNext = 0;
    
    /**
     * Static so it outlives this activity: if the activity is recreated for the same round, the
     * bonuses are not added twice and the values show at once instead of being revealed again.
     */
    private static boolean mNewRoundComplete = true;
    
        /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mTrackingName = "RoundCompleteActivity";
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);  // Removes the title bar
        
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.round_complete);
        
    	// mContext is replaced by the application context before its resources and assets are
    	// read.
    	mContext = getApplicationContext();
    	
    	mResources = mContext.getResources();
    	
    	mFace = Typeface.createFromAsset(mContext.getAssets(),RuntimeConfiguration.getFontName());
    	
    	mCanvas = new Canvas();
    	
    	//
        // Set up the text and font in the imageview at the bottom of the screen
        //
        TextButton tb = (TextButton)findViewById(R.id.img_round_complete);
        Resources r = getResources();
        Drawable queen = r.getDrawable(R.drawable.queen);
        Drawable king = r.getDrawable(R.drawable.king);
        // Only the sum of the two image widths is halved before it is subtracted: a 720 px display
        // with 100 px and 140 px images gives 720 - 120 = 600.
        tb.setFont(mFace,getWindowManager().getDefaultDisplay().getWidth()-(queen.getIntrinsicWidth()+king.getIntrinsicWidth())/2);
       
        configureCustomTextButton(R.id.button_rc_next_round,mNextGameListener,mFace,r.getColor(R.color.menu_colour), r.getColor(R.color.menu_colour_outline));
        
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
    	
        // Dimension converted to pixels and truncated to an int, then used for the paint behind
        // every label bitmap.
        mFontSize = (int)mContext.getResources().getDimension(R.dimen.round_complete_font_height);
        
        mPaint = Helper.paintForText(mFontSize,true,mFace);
    	
        GameEngine ge = GameEngine.getInstance();
        
        //
        // Only add the bonuses the first time this round's results are shown
        //
        if ( mNewRoundComplete )
        {
            // Sum of the four engine bonuses, e.g. 3000 + 500 + 400 + 100 = 4000, added once to
            // the game-wide total.
            long bonuses = ge.timeBonus() + ge.wildCardBonus() + ge.deckCardsLeftBonus() + ge.roundNumberBonus(); 

            GameViewActivity.addBonuses(bonuses);        
        }
    	
        setLabel(R.id.label_time_bonus, R.id.value_rc_time_bonus, R.string.RoundCompleteTimeBonus, ge.timeBonus());	
        setLabel(R.id.label_wildcard_bonus, R.id.value_rc_wildcard_bonus, R.string.RoundCompleteWildCardBonus, ge.wildCardBonus());	
        setLabel(R.id.label_deckcard_bonus, R.id.value_rc_deckcard_bonus, R.string.RoundCompleteDeckCardBonus, ge.deckCardsLeftBonus()); 	
        setLabel(R.id.label_round_bonus, R.id.value_rc_round_bonus, R.string.RoundCompleteRoundBonus, ge.roundNumberBonus());
        // The shown score includes the bonuses added just above, because addBonuses runs before
        // this line on a first showing.
        setLabel(R.id.label_your_score,R.id.value_rc_your_score,R.string.RoundCompleteScore,ge.gameScore()+GameViewActivity.getBonuses());
                    
        if ( mNewRoundComplete )
        {
            mDelayedDisplayArray = new View[]{findViewById(R.id.value_rc_time_bonus),
                    findViewById(R.id.value_rc_wildcard_bonus),
                    findViewById(R.id.value_rc_deckcard_bonus),
                    findViewById(R.id.value_rc_round_bonus),
                    findViewById(R.id.value_rc_your_score)
            };
        
            // Hidden here and made visible one by one by mDelayedTask; on a repeat showing they
            // are visible from the start.
            for ( View v: mDelayedDisplayArray)
            {
                v.setVisibility(View.INVISIBLE);     
            }
        }
        
        //
        // First we need a reference to the root view
        //
        View layout = findViewById(R.id.main_layout);
        ViewTreeObserver vto = layout.getViewTreeObserver(); 

        // Achievements wait for the first global layout; the listener removes itself first, so
        // later layout passes don't unlock or step them again.
        vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() 
        { 
            @Override 
            public void onGlobalLayout() 
            { 
               findViewById(R.id.main_layout).getViewTreeObserver().removeGlobalOnLayoutListener(this); 
   
               unlockAchievements();
            } 
        });  
        
        setupAdView(); 
    }
    
    /**
     * Reads mGameHelper, which onStart assigns, and does nothing unless the player is signed in
     * and the games client is connected.
     */
    public void unlockAchievements()
    {
        GameEngine ge = GameEngine.getInstance();
        
        if ( mGameHelper.isSignedIn() && mGameHelper.getGamesClient().isConnected() )
        {
            //
            // Completed 5, 10, 15 or 20 rounds
            //
            if ( ge.gameRound() == 5 )
            {
                mGameHelper.unlockAchievement(getString(R.string.achievement_complete_5_rounds));
            }
            
            if ( ge.gameRound() == 10 )
            {
                mGameHelper.unlockAchievement(getString(R.string.achievement_complete_10_rounds));
            }

            if ( ge.gameRound() == 15 )
            {
                mGameHelper.unlockAchievement(getString(R.string.achievement_complete_15_rounds));
            }
            
            if ( ge.gameRound() == 20 )
            {
                mGameHelper.unlockAchievement(getString(R.string.achievement_complete_20_rounds));
            }
            
            //
            // Completed a round with at least 2500, 5000, 7500 10000, 12500, 15000 and 17500 points time bonus
            //
            if ( ge.timeBonus() >= 2500 )
            {
                mGameHelper.unlockAchievement(getString(R.string.achievement_time_bonus_above_2500));
            }
            
            if ( ge.timeBonus() >= 5000 )
            {
                mGameHelper.unlockAchievement(getString(R.string.achievement_time_bonus_above_5000));
            }

            if ( ge.timeBonus() >= 7500 )
            {
                mGameHelper.unlockAchievement(getString(R.string.achievement_time_bonus_above_7500));
            }
            
            if ( ge.timeBonus() >= 10000 )
            {
                mGameHelper.unlockAchievement(getString(R.string.achievement_time_bonus_above_10000));
            }
            
            if ( ge.timeBonus() >= 12500 )
            {
                mGameHelper.unlockAchievement(getString(R.string.achievement_time_bonus_above_12500));
            }
            
            if ( ge.timeBonus() >= 15000 )
            {
                mGameHelper.unlockAchievement(getString(R.string.achievement_time_bonus_above_15000));
            }
            
            if ( ge.timeBonus() >= 17500 )
            {
                mGameHelper.unlockAchievement(getString(R.string.achievement_time_bonus_above_17500));
            }
            
            if ( ge.timeBonus() == 0 )
            {
                mGameHelper.unlockAchievement(getString(R.string.achievement_slow_and_steady));
            }
            
            //
            // 5, 10, 15 or 20 cards left on pile
            //
            if ( ge.remainingDeck().length >= 5 )
            {
                mGameHelper.unlockAchievement(getString(R.string.achievement_5_cards_on_stack));
            }
            
            if ( ge.remainingDeck().length >= 10 )
            {
                mGameHelper.unlockAchievement(getString(R.string.achievement_10_cards_on_stack));
            }
            
            if ( ge.remainingDeck().length >= 15 )
            {
                mGameHelper.unlockAchievement(getString(R.string.achievement_15_cards_on_stack));
            }
            
            if ( ge.remainingDeck().length >= 20 )
            {
                mGameHelper.unlockAchievement(getString(R.string.achievement_20_cards_on_stack));
            }

            //
            // 10, 25, 50 or 100 round completed without using a wildcard
            //
            if ( ge.wildCardBonus() != 0 )
            {
                mGameHelper.addStepToAchievement(getString(R.string.achievement_10_rounds_without_a_wildcard));
                mGameHelper.addStepToAchievement(getString(R.string.achievement_25_rounds_without_a_wildcard));
                mGameHelper.addStepToAchievement(getString(R.string.achievement_50_rounds_without_a_wildcard));
                mGameHelper.addStepToAchievement(getString(R.string.achievement_100_rounds_without_a_wildcard));
            }
            
            //
            // 10, 25, 50 or 100 rounds completed without using undo
            //
            Intent i = getIntent();
            
            // A missing intent or extra counts as no undo used, so each of the four undo
            // achievements is stepped by one.
            if ( i != null && i.getBooleanExtra(GameViewActivity.HAS_USED_UNDONE, false) == false )
            {
                mGameHelper.addStepToAchievement(getString(R.string.achievement_10_rounds_without_undo));
                mGameHelper.addStepToAchievement(getString(R.string.achievement_25_rounds_without_undo));
                mGameHelper.addStepToAchievement(getString(R.string.achievement_50_rounds_without_undo));
                mGameHelper.addStepToAchievement(getString(R.string.achievement_100_rounds_without_undo));
            }
        }
        
        
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onStart() {
       super.onStart();
       // mGameHelper is assigned here rather than in onCreate, and unlockAchievements depends on
       // it.
       mGameHelper = GameHelper.getInstance(this);
       mGameHelper.onStart(this);
       mGameHelper.setViewForPopups(findViewById(R.id.main_layout));
       
       if ( mAdvertView != null )
       {
           mAdvertView.onStart(this,true,R.drawable.crtadportrait,getString(R.string.add_url));
       }
    }
    
    @Override
    public void onStop() {
       super.onStop();
       GameHelper.getInstance(this).onStop(null);
    }
    
    //
    // Start revealing the bonus values once the window first gains focus
    //
    public void onWindowFocusChanged(boolean hasFocus)
    {           
       // Only the first focus gain of a round's first showing starts the reveal; clearing the flag
       // keeps later focus changes, such as returning from a popup, from posting the runnable
       // again.
       if ( mNewRoundComplete && hasFocus )
       {
            TextButton button = (TextButton)findViewById(R.id.button_rc_next_round);
            
            button.postDelayed( mDelayedTask,BONUS_LABEL_REFRESH);
            
            mNewRoundComplete = false;
       }
    }
    
    /**
     * Back is ignored, so the next round button is the only way this screen finishes itself, and
     * it is also what resets mNewRoundComplete.
     */
    public void onBackPressed()
    {
        // Disabled back button on round complete screen
    }
      
    ////////////////////////////////////////////////////////////////////////////////
    // 
    //   Private Methods
    // 
    ////////////////////////////////////////////////////////////////////////////////

    private void setLabel(int aDestLabelResource, int aDestValueResource, int aLabelTextResource, long aValue)
    {    
        // Colours are fetched on each call; labels use inner colour 2 with outline 2, and values
        // use inner colour 1 with outline 1.
        String text = mResources.getString(aLabelTextResource);
        
        int labelInnerColor1 = mResources.getColor(R.color.game_label_text_inner1);
        int labelInnerColor2 = mResources.getColor(R.color.game_label_text_inner2);
        int labelOuterColor  = mResources.getColor(R.color.game_label_text_outline2);
        int valueOuterColor  = mResources.getColor(R.color.game_label_text_outline1);
        
        ImageView label = (ImageView)findViewById(aDestLabelResource);
        
        label.setImageBitmap(getLabelBitmap(text,labelInnerColor2,labelOuterColor));
        
        ImageView value = (ImageView)findViewById(aDestValueResource);  

        // A value id not found in the layout yields null, and then only the label image is set.
        if ( value != null )
        {
            value.setImageBitmap(getLabelBitmap(String.valueOf(aValue),labelInnerColor1,valueOuterColor));
        }

    }
    
    private Bitmap getLabelBitmap(String aText, int aInnerColor, int aOuterColor)
    {
        // The bitmap is the text's measured width plus one margin wide, and the font's full
        // top-to-bottom height plus one margin tall.
        float width = TextSprite.maxLabelWidth(aText,null,mPaint)+GLSprite.TEXT_MARGIN;
        
        Paint.FontMetrics fm = mPaint.getFontMetrics();

        float height = (fm.bottom - fm.top+GLSprite.TEXT_MARGIN);
        
        Bitmap bmp = Bitmap.createBitmap((int)width, (int)height, Helper.colourConfig());        
        
        mCanvas.setBitmap(bmp);
                
        // ascent is negative, so -ascent plus the margin puts the baseline low enough that the
        // tallest glyphs start just below the top margin.
        GLSprite.drawText(aOuterColor, aInnerColor, GLSprite.TEXT_MARGIN, mPaint, mCanvas, (int)-fm.ascent+GLSprite.TEXT_MARGIN, aText);
               
        return bmp;
        
    }
        
    /**
     * Milliseconds between reveal steps: the five values appear 0.5 s apart, the last one 2.5 s
     * after focus.
     */
    private static int BONUS_LABEL_REFRESH = 500;
    
    /**
     * Each run shows the current view, advances the index and reposts itself on the next view
     * until every entry is visible, so it runs once per array entry.
     */
    private Runnable mDelayedTask = new Runnable()
    {

        public void run()
        {
            SoundPlayer.getInstance().playSound(SoundPlayer.ROUND_COMPLETE_SCORE);

            mDelayedDisplayArray[mViewToShowNext].setVisibility(View.VISIBLE);
            
            mViewToShowNext++;
            
            if ( mViewToShowNext < mDelayedDisplayArray.length )
            {
                mDelayedDisplayArray[mViewToShowNext].postDelayed( mDelayedTask, BONUS_LABEL_REFRESH);
            }
       }

    }; 

    
    private View.OnClickListener mNextGameListener = new View.OnClickListener() 
    {
    
        public void onClick(View v) 
        {
            //
            // Reset so that the next round complete screen adds and reveals its bonuses again
            //
            mNewRoundComplete = true;
            
            setResult(RESULT_OK);
            
            TextButton button = (TextButton)findViewById(R.id.button_rc_next_round);
    
            // Cancels the reveal runnable before the screen finishes.
            button.removeCallbacks(mDelayedTask); 
            
            finish();
        }
    
    };       

    
}
