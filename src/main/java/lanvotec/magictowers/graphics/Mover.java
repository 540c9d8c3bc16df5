package lanvotec.magictowers.graphics;

import android.graphics.Point;

import lanvotec.magictowers.activity.GameViewActivity;
import lanvotec.magictowers.graphics.opengl.GLSprite;
import lanvotec.magictowers.graphics.opengl.GLSurfaceView;

/**
 * Moves registered sprites each time run() is called by the surface view. Card and score arrays
 * must both be set by setMoveableSprites() first.
 */
public class Mover implements Runnable {
	private GLSprite[] mCardRenderables;
	private GLSprite[] mScoreRenderables;
	private GameViewActivity.AnimationCallback mStartAnimCallback;
	private GLSurfaceView mGLSurfaceView = null;
	private int mAnimatedSprites = 0;

	public Mover(GLSurfaceView aSurfaceView){
		mGLSurfaceView = aSurfaceView;
		// Registers this mover as the surface view's event.
		mGLSurfaceView.setEvent(this);
	}
	
	/**
	 * Takes no parameters - relies on state set prior to being called.
	 */
	@Override
	public void run() {
		// Nothing moves until setMoveableSprites() has been called. Once the card array is set,
		// the score array must also be non-null, or the second loop fails.
		if(mCardRenderables != null){
			long timeNow = System.currentTimeMillis();
			// Counted fresh each frame. Sprites interpolated this frame count, and so do visible
			// sprites still waiting for their staggered start; sprites that finish this frame do
			// not.
			mAnimatedSprites = 0;
			
			for (GLSprite r : mCardRenderables) {
				doAnimation(r, timeNow);			
			}
			
			for (GLSprite r : mScoreRenderables) {
				doAnimation(r, timeNow);			
			}
			
			// The start-animation callback fires once, on the first frame where no sprite was
			// interpolated or waiting. It is then cleared so it cannot fire again.
			if(mAnimatedSprites == 0 && mStartAnimCallback != null){
				mStartAnimCallback.onAnimationEnd(null);
				mStartAnimCallback = null;
			}
		}

	}

	/**
	 * Repositions given sprite depending upon time elapsed since the animation start time.
	 * If the sprite has completed its animation, fires its given callback.
	 * 
	 * @param r: the sprite to move
	 * @param timeNow: the current system milliseconds value
	 */
	private void doAnimation(GLSprite r, long timeNow) {
		// This is meaningless when the start time is -1, but it is only used after that check.
		float animTimeDelta = timeNow - r.mAnimStartTime;
		// A start time of -1 means not animating. A future start time (staggered start) waits, and
		// hidden sprites never move.
		if(r.mAnimStartTime != -1 && timeNow > r.mAnimStartTime && r.isVisible()){
			// Past the period, the sprite snaps to its exact end point with no rotation. Its
			// callback is cleared after the call, so it fires only once.
			if(animTimeDelta > r.mAnimPeriodMs){
				r.setIsAnimating(false);
				r.mAnimStartTime = -1;
				r.setPosition(r.mEndX, r.mEndY);
				r.mAngle = 0.0f;
				if(r.mAnimCallback != null){
					r.mAnimCallback.onAnimationEnd(r);
					r.mAnimCallback = null;
				}
			} else if (r.mAnimPeriodMs > 0){
				int dX = r.mEndX - r.mStartX;
				int dY = r.mEndY - r.mStartY;
				// For example, start x 100, end x 300, period 500 ms and 250 ms elapsed gives
				// proportion 0.5, so x is 200.
				float proportion = animTimeDelta / r.mAnimPeriodMs;
				
				int newX = (int) (r.mStartX + (dX * proportion));
				int newY = (int) (r.mStartY + (dY * proportion));
				r.setPosition(newX, newY);
				// Rotation is a total in degrees. With 720 and proportion 0.5 the angle is 360.
				r.mAngle = r.mAnimRotations * proportion;
				mAnimatedSprites++;
			}
		} else if (r.mAnimStartTime != -1 && r.isVisible()) {
			// Still waiting for its start time
			mAnimatedSprites++;
		}
	}
	
	/**
	 * passes this updateable screen elements to the mover.
	 * 
	 * @param aCardSpriteArray
	 * @param aScoreSpriteArray
	 */
	public void setMoveableSprites(GLSprite[] aCardSpriteArray, GLSprite[] aScoreSpriteArray){
		// Keeps the caller's arrays themselves, so later changes to their elements are seen here.
		mCardRenderables = aCardSpriteArray;
		mScoreRenderables = aScoreSpriteArray;
	}	
	
	/**
	 * Starts an animation with each card moving from a given start point to its home.
	 * Calls the given callback when all animations finish
	 * @param aStartingX
	 * @param aStartingY
	 * @param aAnimPeriodMs
	 * @param aAnimStartDelayPerSpriteMs
	 * @param aStartAnimCallback
	 */
	public void beginStartAnimation(int aStartingX, int aStartingY, int aAnimPeriodMs, int aAnimStartDelayPerSpriteMs, GameViewActivity.AnimationCallback aStartAnimCallback){
		// The callback must be non-null because onAnimationStart is called on it below.
		mStartAnimCallback = aStartAnimCallback;
		
		long timeNow = System.currentTimeMillis();
		for(int i = 0; i < mCardRenderables.length; i++){
			GLSprite r = mCardRenderables[i];
			if(r != null){
				// Staggers the cards. With a 50 ms delay, card index 9 starts 450 ms after card 0.
				r.mAnimStartTime = timeNow + (i * aAnimStartDelayPerSpriteMs);
				r.setAnimPositions(aStartingX, aStartingY, r.mHomeX, r.mHomeY);
				// Two full turns over the animation period.
				r.mAnimRotations = 2*360;
				r.mAnimPeriodMs = aAnimPeriodMs;
				r.setIsAnimating(true);
			}
		}
		
		mStartAnimCallback.onAnimationStart(null);
		mGLSurfaceView.screenUpdated();
	}


	/**
	 * Initialises the animation for the specified sprite to reach a position defined by the given CardSprite's Home position.
	 * @See Mover.animate(GLSprite aSprite, Point aDest, int aAnimPeriodMs, AnimationCallback aAnimCallback)
	 */
	public void animate(CardSprite aCardToMove, CardSprite aCardDest, int aAnimPeriodMs, GameViewActivity.AnimationCallback aAnimCallback){
		animate(aCardToMove, new Point(aCardDest.mHomeX, aCardDest.mHomeY), aAnimPeriodMs, aAnimCallback);
	}

	/**
	 * Initialises the animation for the specified sprite to reach a given position.
	 * Note that the sprite must be initially visible and setMoveableSprites() called before this is called
	 * 
	 * @param aSprite
	 * @param aDest
	 * @param aAnimPeriodMs
	 * @param aAnimCallback
	 */
	public void animate(GLSprite aSprite, Point aDest, int aAnimPeriodMs, GameViewActivity.AnimationCallback aAnimCallback){
		// A new animation replaces any pending callback, and that callback's end event is never
		// sent.
		boolean sendStartEvent = true;
		if(aSprite.mAnimCallback != null){
			// don't send another start event while a callback is still pending.
			sendStartEvent = false;
		}
		long timeNow = System.currentTimeMillis();

		aSprite.mAnimPeriodMs = aAnimPeriodMs;
		aSprite.mAnimStartTime = timeNow;
		aSprite.mAnimRotations = 0;
		aSprite.mAnimCallback = aAnimCallback;
		aSprite.setIsAnimating(true);
		
		// Starts from the current position, so retargeting mid-flight carries on from where the
		// sprite is.
		aSprite.setAnimPositions(aSprite.x(), aSprite.y(), aDest.x, aDest.y);
		
		if(aSprite.mAnimCallback != null && sendStartEvent){
			aSprite.mAnimCallback.onAnimationStart(aSprite);
		}
				
		mGLSurfaceView.screenUpdated();
	}
}
