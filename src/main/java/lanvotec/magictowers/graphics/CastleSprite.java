/*
 * Draws a castle image that can fade in. During the fade, the castle's texture grid is blended
 * with rising alpha while one overlay from a list of fade-in resources is drawn on top.
 * showGradually records a start time, marks the fade and notifies the animation callback. Each
 * draw then turns the elapsed time into a proportion and picks the overlay for that proportion.
 * The fade ends when getFadingProportion finds the period over, or when setVisible(false) is
 * called; each ending reports onAnimationEnd once.
 */
package lanvotec.magictowers.graphics;

import android.graphics.Rect;

import com.flurry.android.FlurryAgent;

import lanvotec.magictowers.Helper;
import lanvotec.magictowers.activity.GameViewActivity;
import lanvotec.magictowers.graphics.opengl.GLSprite;
import lanvotec.magictowers.graphics.opengl.TextureManager;

import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class CastleSprite extends GLSprite {

    private static int TEXTURE_INDEX_CASTLE = 0;

    private GameViewActivity.AnimationCallback mAnimCallback = null;
	private long mTimeStartedShowing;

	private long mFadeInPeriodMs;

	private int[] mFadeInResources;
	private int mFadeInResourcesCount;
	private boolean mFadingIn;
	Rect mRect;

	public CastleSprite(int aResource, GameViewActivity.AnimationCallback aAnimCallback) {
		super(1);

        mResourceIdArray[TEXTURE_INDEX_CASTLE] = aResource;

        mAnimCallback = aAnimCallback;

		mFadingIn = false;
	}

	public void setRect(Rect aOpenGlRect, Size aSrcBmpSize)
	{
		mRect = aOpenGlRect;
		// Rect.height() is taken as an absolute value because, in OpenGL coordinates, top can lie
		// above bottom and give a negative height.
		setPosition(aOpenGlRect.left, aOpenGlRect.bottom);
		setSize(new Size(aOpenGlRect.width(), Math.abs(aOpenGlRect.height())), aSrcBmpSize);
	}

	public Rect rect()
	{
		return mRect;
	}

    @Override
    public void resetTexture()
    {
        for (int i = 0; i < mTextureNameArray.length; ++i)
        {
            mTextureNameArray[i] = NO_TEXTURE_ID;
        }
        // All slots are marked as having no texture and flagged for a reload.
        mNeedTextureRefresh = true;
    }

    @Override
    public void textureHashUpdated(Map<Integer, Integer> aMap)
    {
        super.textureHashUpdated(aMap);

        // The grid is sized from the texture bitmap scaled by mScale; it is skipped when the
        // manager has no size for the resource.
        Size textureSize = TextureManager.getInstance().textureBmpSize(
                mResourceIdArray[TEXTURE_INDEX_CASTLE]);
        if (textureSize != null)
        {
            textureSize.multiply(mScale);
            setGrid(Helper.createGrid(textureSize));
        }
    }

    public void setFadeInResources(int[] aFadeInResources)
	{
		mFadeInResources = aFadeInResources;
		// The overlay index is based on the count of non-zero entries rather than the array
		// length.
		mFadeInResourcesCount = 0;
		// Count real (non-zero) resources
		for (int i = 0; i < mFadeInResources.length; i++)
		{
			if (mFadeInResources[i] != 0)
			{
				mFadeInResourcesCount++;
			}
		}
	}

	public void showGradually(long aFadeInPeriodMs)
	{
		if (!mFadingIn)
		{
			mTimeStartedShowing = System.currentTimeMillis();
			mFadeInPeriodMs = aFadeInPeriodMs;
			mFadingIn = true;
			setVisible(true);
			mAnimCallback.onAnimationStart(this);
		}
	}

	@Override
	public void setVisible(boolean aVisible)
	{
		super.setVisible(aVisible);
		if (!aVisible && mFadingIn)
		{
			mAnimCallback.onAnimationEnd(this);
			mFadingIn = false;
			mTimeStartedShowing = 0;
		}
	}
	
	private float getFadingProportion()
	{
		float time;
		long timeNow = System.currentTimeMillis();
		// Example: with a 1000 ms period and 250 ms elapsed, this returns 0.25. Once the period is
		// over it clears mFadingIn and returns 0, which draw reads as the end of the fade.
		if (timeNow < mTimeStartedShowing + mFadeInPeriodMs)
		{
			time = timeNow - mTimeStartedShowing;
			time /= mFadeInPeriodMs;
			if (time > 0)
			{
				return time;
			}
		}
		mFadingIn = false;
		return 0;
	}

	@Override
	public void draw(GL10 gl)
	{
		if (isVisible())
		{
			// Kept so that the frame where fading turns off triggers onAnimationEnd exactly once.
			boolean oldFadingIn = mFadingIn;
			
			float proportion = getFadingProportion();
			// Example: with 4 real resources and a proportion of 0.6, the index is 2.
			int index = (int) (mFadeInResourcesCount * proportion);


			if (mFadeInResources != null && index >= mFadeInResources.length)
			{
				// Reports an out-of-range index as a FlurryAgent analytics event instead of
				// drawing it.
				FlurryAgent.onEvent("CastleSprite - index " + index + " more than len " + mFadeInResources.length);
			}

			if (mFadingIn && mFadeInResources != null && index < mFadeInResources.length)
			{
				mAnimationCount = 1;
				int textureId = mFadeInResources[index];

				// get the grid name in a quick and nasty way
				gl.glBindTexture(GL10.GL_TEXTURE_2D, getTextureName());
				// draw the grid
				if (mGrid != null)
				{
		            // The grid's alpha follows the fade proportion; the colour is reset to opaque
		            // afterwards so later draws are not tinted.
		            gl.glPushMatrix();
		            gl.glLoadIdentity();
		            gl.glTranslatef(x(), y() - offsetY(), z());
		            gl.glColor4f(1, 1, 1, proportion);
		            mGrid.draw(gl, true, true);
		            gl.glColor4f(1, 1, 1, 1);
		            gl.glPopMatrix();
				}
				
				if (textureId != NO_TEXTURE_ID)
				{
					draw(gl, x(), y() - offsetY(), z(), textureId, 1);
				}
			}
			else
			{
				// Fade over, or no overlays set: draws the plain castle texture at full alpha.
				mFadingIn = false;
				mAnimationCount = 0;
	            draw(gl, x(), y() - offsetY(), z(), getTextureName(), 1);
			}

			if (oldFadingIn && !mFadingIn)
			{
				mAnimCallback.onAnimationEnd(this);
				mAnimationCount = 0;
			}
		}
	}
}
