/*
 * Shows a score value that appears at a home point, is moved by the Mover to a target point, then
 * hides and returns home. reset(Rect, Point) sets the home and target and must come before
 * doAnimation, which sets the value and starts the move; the end callback puts the sprite back,
 * hidden, at home.
 */
package lanvotec.magictowers.graphics;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import lanvotec.magictowers.R;
import lanvotec.magictowers.activity.GameViewActivity;
import lanvotec.magictowers.graphics.opengl.GLSprite;

public class ScoreSprite extends TextSprite {
	private int mAnimationPeriodSetting = 0;
	Point mAnimDest = new Point();

	private GameViewActivity.AnimationCallback mAnimationCallback = new GameViewActivity.AnimationCallback(){
		@Override public void onAnimationEnd(GLSprite aSprite) {
			if(aSprite != null && aSprite instanceof ScoreSprite){
				ScoreSprite score = (ScoreSprite) aSprite;
				score.reset();
			}
		}
		@Override public void onAnimationStart(GLSprite aSprite) {
			if(aSprite != null && aSprite instanceof ScoreSprite){
				ScoreSprite.this.setVisible(true);
			}
		}
	};

	public ScoreSprite(int aFontSize, Context aContext, int aMaxValResource) {
		super(0, 0, 0, aFontSize, aContext, aMaxValResource);
		mAlpha = 0.5f;
		setVisible(false);
		
		// Animation length in milliseconds, read once from resources and used for every
		// doAnimation call.
		mAnimationPeriodSetting = aContext.getResources().getInteger(R.integer.score_anim_period_ms);
	}
	
	public void reset(Rect aHome, Point aTarget){
		// Home is the rect's bottom-left corner.
		mHomeX = aHome.left;
		mHomeY = aHome.bottom;
		
		mAnimDest.x = aTarget.x;
		mAnimDest.y = aTarget.y;
		
		reset();
	}
	
	private void reset(){
		mTextureNameArray[0] = NO_TEXTURE_ID;
		mNeedTextureRefresh = false;
		setVisible(false);
		setIsAnimating(false);
		x = mHomeX;
		y = mHomeY;
	}

	public void doAnimation(long aScore, Mover aMover) {
		mTextureNameArray[0] = GLSprite.NO_TEXTURE_ID;
		setValue(aScore);
		setVisible(true);
		
		aMover.animate(this, mAnimDest, mAnimationPeriodSetting, mAnimationCallback);
	}

}
