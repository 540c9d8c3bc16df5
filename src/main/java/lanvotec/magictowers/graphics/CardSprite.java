/*
 * Draws a card as an OpenGL sprite with four texture slots: the face, the back, an
 * invalid-selection highlight, and a fourth slot this class leaves unset. Both the resource id and
 * the texture name pick the face or the back from the attached Card's faceUp state, so a null or
 * face-down card shows the back. showInvalidSelection starts a ValueScaler that fades the
 * highlight alpha from 1 to 0. While the scaler runs, draw overlays the highlight on the card and
 * isFlashing reports true. textureHashUpdated looks up the face resource of whatever card is
 * attached at that moment.
 */
package lanvotec.magictowers.graphics;

import android.util.Log;

import lanvotec.magictowers.Helper;
import lanvotec.magictowers.R;
import lanvotec.magictowers.graphics.opengl.GLSprite;
import lanvotec.magictowers.jni.Card;

import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Representation of a card as used to place unit and cast spells.
 *
 */
public class CardSprite extends GLSprite {

    protected static int TEXTURE_INDEX_CARD = 0;
    protected static int TEXTURE_INDEX_BACK = 1;
    protected static int TEXTURE_INDEX_INVALID = 2;
    protected static int TEXTURE_INDEX_NEXT_CARD = 3;

	/**
	 * Length of the highlight fade, and therefore how long isFlashing stays true after
	 * showInvalidSelection.
	 */
	private static int INVALID_SELECTION_ANIM_PERIOD_MS = 330;

	Card mCard = null;
	boolean mDeckCard = false;
	boolean mInHole = false;

	ValueScaler mInvalidSelectionScaler = null;

	/**
	 * Interpolates between values over a period of time.
	 */
	class ValueScaler
	{
		/**
		 * Linear interpolation, for example from 1 to 0 over 330 ms: 165 ms after Start the value
		 * is 0.5, and once the period has passed it is the end value, 0.
		 */
		public ValueScaler(float aStart, float aEnd, long aPeriodMs)
		{
			mStartVal = aStart;
			mEndVal = aEnd;
			mPeriodMs = aPeriodMs;
		}

		/**
		 * Starts the delay.
		 */
		public void Start()
		{
			mStartTime = System.currentTimeMillis();
		}

		/**
		 * Gets the value at this point of the delay.
		 * @return the current interpolated value.
		 */
		public float getValue()
		{
			float value;
			if (isRunning())
			{
				long timeNow = System.currentTimeMillis();
				long elapsed = timeNow - mStartTime;
				// Because isRunning is inclusive at the boundary, the proportion can reach exactly
				// 1.0 here, giving the end value.
				float proportion = elapsed / (float)mPeriodMs;

				value = ((mEndVal - mStartVal) * proportion) + mStartVal;
			}
			else
			{
				value = mEndVal;
			}
			return value;
		}

		public boolean isRunning()
		{
			return (mStartTime + mPeriodMs) >= System.currentTimeMillis(); 
		}

		long mStartTime;
		float mStartVal;
		float mEndVal;
		long mPeriodMs;
	}
	
	public CardSprite(int aResourceId, Size aScaledCardSize, Size aSrcBmpSize)
	{
		super(4);

		// The texture is rounded up to powers of two, so the sprite is grown by the same ratio. If
		// a 100x150 bitmap becomes 128x256, the scalers are 1.28 and about 1.71, and a 50x75 card
		// gets a 64x128 texture size.
		Size textureSize = Helper.roundUpToPower2(aSrcBmpSize);
		float slackScalerX = (float)textureSize.width/aSrcBmpSize.width;
		float slackScalerY = (float)textureSize.height/aSrcBmpSize.height;

		Size scaledTextureSize = new Size((int)(aScaledCardSize.width * slackScalerX), 
				(int)(aScaledCardSize.height * slackScalerY));

		setSize(scaledTextureSize, aScaledCardSize);
		
        // Slot TEXTURE_INDEX_NEXT_CARD is left unset here for subclasses.
        mResourceIdArray[TEXTURE_INDEX_CARD] = aResourceId;
        mResourceIdArray[TEXTURE_INDEX_BACK] = R.drawable.card_back;
        mResourceIdArray[TEXTURE_INDEX_INVALID] = R.drawable.card_invalid_highlight;
	}

	public void setCard(Card aCard)
	{
		if (aCard!=null)
		{
			Log.d("MT", "CardSprite setCard " + aCard.dump());
            // Only a non-null card changes the resource id; clearing the card keeps the previous
            // id.
            setResourceId(Helper.resourceForCard(aCard));
		}
		mCard = aCard;
	}

	public void setIsDeckCard(boolean aIsDeck)
	{
		mDeckCard = aIsDeck;
	}
	
	public boolean isDeckCard()
	{
		return mDeckCard;
	}

	public void setIsInHole(boolean aInHole)
	{
		mInHole = aInHole;
	}
	
	public boolean isInHole()
	{
		return mInHole;
	}


	/**
	 * Also moves the sprite onto its new home at once.
	 */
	public void setHome(int aHomeX, int aHomeY)
	{
		mHomeX = aHomeX;
		mHomeY = aHomeY;
		x = mHomeX;
		y = mHomeY;
	}

	@Override
	public boolean isFlashing() {
		return mInvalidSelectionScaler != null && mInvalidSelectionScaler.isRunning();
	}

    @Override
    public int x()
    {
        return x;
    }
    @Override
    public int y()
    {
        return y;
    }


    /**
	 * @return the card
	 */
	public Card getCard() {
		return mCard;
	}

	public void showInvalidSelection()
	{
		if (mInvalidSelectionScaler == null)
		{
			// Created once and restarted on every call, so a repeated invalid pick restarts the
			// fade from full alpha.
			mInvalidSelectionScaler = new ValueScaler(1, 0, INVALID_SELECTION_ANIM_PERIOD_MS);
		}
		mInvalidSelectionScaler.Start();
	}

    @Override
    public int getResourceId()
    {
		return (mCard == null || !mCard.faceUp()) ? R.drawable.card_back : Helper.resourceForCard(mCard);
    }


    @Override
    public void textureHashUpdated(Map<Integer, Integer> aMap)
    {
        mTextureNameArray[TEXTURE_INDEX_CARD] = aMap.get(Helper.resourceForCard(mCard));
        mTextureNameArray[TEXTURE_INDEX_BACK] = aMap.get(R.drawable.card_back);
        mTextureNameArray[TEXTURE_INDEX_INVALID] = aMap.get(R.drawable.card_invalid_highlight);
    }

    @Override
    public int getTextureName()
    {
        return mCard != null && mCard.faceUp()?
                mTextureNameArray[TEXTURE_INDEX_CARD] : mTextureNameArray[TEXTURE_INDEX_BACK];
    }


	@Override
	public boolean isSelectable() {
		// Face-down, empty, hidden or moving cards cannot be picked.
		return mVisible && getCard() != null && getCard().faceUp() && !isAnimating();
	}

	@Override
	public void draw(GL10 gl)
	{
		if (isVisible())
		{
			draw(gl, x(), y() - offsetY(), z(), getTextureName(), 1.0f);
			// The highlight is drawn over the card at the same position, with the fading alpha.
			if (mInvalidSelectionScaler != null && mInvalidSelectionScaler.isRunning())
			{
				draw(gl, x(), y() - offsetY(), z(), mTextureNameArray[TEXTURE_INDEX_INVALID], mInvalidSelectionScaler.getValue());
			}
		}
	}


	public void resetSprite()
	{
        resetTexture();
		setIsDeckCard(false);
		mAnimationCount = 0;
		setVisible(true);
		if (mCard != null)
		{
			// The card's own data is cleared before it is detached.
			mCard.clear();
		}
		setCard(null);
	}

	@Override
	public String toString()
	{
		String s = "CardSprite: ";
		if (mCard != null)
		{
			s += mCard.toString();
		}
		else
		{
			s += "null";
		}
		s += ", " + mDeckCard + ", " + mInHole + ", " + mHomeX + ", " + mHomeY + ", " + x + ", "
                + y + ", " + isVisible();
		return s;
	}
}
