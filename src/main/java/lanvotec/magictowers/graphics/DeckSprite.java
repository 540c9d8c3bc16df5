/*
 * Draws a deck as a row of copies of the card slot's texture, each shifted left by mDeckSpacing,
 * with a generated label drawn on the front copy at a configured alpha. doGenerateBitmap renders
 * the label offscreen from two string resources and converts it to an OpenGL bitmap in slot
 * TEXTURE_INDEX_NEXT_CARD. Texture names are filled from two sources. textureHashUpdated fills
 * slots that have a resource id. setTextureName fills slots without one, such as the label.
 * pushCard gives card sprites home positions along the same spacing, so they line up with the
 * drawn copies.
 */
package lanvotec.magictowers.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Typeface;

import lanvotec.magictowers.Helper;
import lanvotec.magictowers.R;
import lanvotec.magictowers.graphics.opengl.TextureManager;
import lanvotec.magictowers.jni.Card;

import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import uk.co.obvetia.product.RuntimeConfiguration;

/**
 * A card representation that shows that there are more cards behind it.
 *
 */
public class DeckSprite extends CardSprite {

    /**
     * Hides CardSprite's field of the same name. getCard and resetSprite here use this field,
     * while the inherited setCard and face lookups use the parent's.
     */
    Card mCard = null;
    int mDeckSpacing = 0;

    private Typeface mFace = null;
    private Context mContext = null;
    private Paint mPaint = null;
    private int mFontSize = 0;
    private int mDeckSize = 0;

    /**
     * Replaced in the constructor by next_alpha read as a percentage; for example, 60 becomes 0.6.
     */
    private float mTextAlpha = 0.5f;

    public DeckSprite(int aResourceId, Size aScaledCardSize, Size aSrcBmpSize, Context aContext)
    {
        super(aResourceId, aScaledCardSize, aSrcBmpSize);
        mContext = aContext;

        mFace = Typeface.createFromAsset(mContext.getAssets(), RuntimeConfiguration.getFontName());

        mFontSize = mContext.getResources().getInteger(R.integer.deck_card_font_size);
        mPaint = Helper.paintForText(mFontSize, true, mFace);

        mTextAlpha = mContext.getResources().getInteger(R.integer.next_alpha) / 100f;

        // Called last, so the context, paint and alpha that the label drawing reads are already
        // assigned.
        safeGenerateBitmap();
    }

    @Override
	public Card getCard()
	{
		return mCard;
	}
	
	public void setDeckSize(int aSize)
	{
		mDeckSize = aSize;
	}
	
	public void pushCard(CardSprite aCardSprite, int aIndex)
	{
		if (!aCardSprite.isDeckCard())
		{
			aCardSprite.setIsDeckCard(true);
			// Example: a deck at x=400 with spacing 10 puts card index 3 at home x=370, on the
			// same y. Cards already marked as deck cards keep their first home.
			aCardSprite.setHome(x - (mDeckSpacing*aIndex), y);
		}
	}

	public int deckSize()
	{
		return mDeckSize;
	}
	
	public void setDeckSpacing(int aSpacing)
	{
		mDeckSpacing = aSpacing;
	}

    @Override
	public void resetSprite()
	{
		resetTexture();
		setIsDeckCard(false);
		mAnimationCount = 0;
		if (mCard != null)
		{
			mCard.clear();
		}
		// Unlike a plain card reset, the deck is hidden and emptied, and its label is rebuilt.
		setVisible(false);
		mDeckSize = 0;

        // Regenerate the bitmap
		safeGenerateBitmap();
	}

    @Override
	public boolean isSelectable() {
		// The deck can always be picked, whatever its visibility or size.
		return true;
	}

	@Override
	public void draw(GL10 gl)
	{
		if (isVisible() && mDeckSize != 0)
		{
			int numCards = mDeckSize;
			if (isAnimating())
			{
				// One copy fewer is drawn while the deck is animating.
				numCards--;
			}

            for (int i = 0; i < numCards; i++)
            {
                // Example: with 3 cards and spacing 10, the offsets are 30, 20 and 10. The front
                // copy therefore sits at x - spacing, where the label is also drawn.
                int xoffset = (numCards - i) * mDeckSpacing;
                draw(gl, x - xoffset, y - offsetY(), z, getTextureName(), 1.0f);
            }
            // Draw the next-card label over the deck
            if (numCards > 0)
            {
                draw(gl, x - mDeckSpacing, y - offsetY(), z,
                        mTextureNameArray[TEXTURE_INDEX_NEXT_CARD], mTextAlpha);
            }
		}
	}

    @Override
    public Bitmap[] getBitmapArray()
    {
        return mBitmapArray;
    }


    /**
     * Regenerates the next-card bitmap at TEXTURE_INDEX_NEXT_CARD.
     */
    @Override
    protected void generateBitmap()
    {
        if (mBitmapArray[TEXTURE_INDEX_NEXT_CARD] != null)
        {
            // The old label bitmap is recycled before it is replaced, releasing its pixels.
            mBitmapArray[TEXTURE_INDEX_NEXT_CARD].recycle();
        }
        mBitmapArray[TEXTURE_INDEX_NEXT_CARD] = null;

        if (mBitmapArray[TEXTURE_INDEX_NEXT_CARD] == null)
        {
            mBitmapArray[TEXTURE_INDEX_NEXT_CARD] = doGenerateBitmap();
        }
    }

    @Override
    public int getTextureName()
    {
        // The deck always shows the card slot's texture, whatever the card's face.
        return mTextureNameArray[TEXTURE_INDEX_CARD];
    }

    /**
	 * Generate the word next sprite
	 * Drawing does not happen to the screen but to an offscreen bitmap
	 * This is passed to the resource manager which loads it into the cache
	 * for later use on the opengl surface
	 */
	public Bitmap doGenerateBitmap()
	{
        Resources res = mContext.getResources();

        final int[] stringResourceArray = {R.string.InGameNextCard1, R.string.InGameNextCard2};

		Size actualCardSize = new Size(res.getInteger(R.integer.actual_card_width),
				res.getInteger(R.integer.actual_card_height));

        // The label is drawn at the card back's texture size, so it matches the card copies it
        // covers.
        Size textureSize = TextureManager.getInstance().textureBmpSize(R.drawable.card_back);
		Bitmap selectedBmp = Helper.drawTextCenteredOnNewBitmap(
                            R.color.next_card_outer,
                            R.color.next_card_inner,
                            textureSize, stringResourceArray,
				mPaint, res, actualCardSize);

        // Convert back to OpenGl
        Bitmap glTexture = Helper.createOpenGlBitmap(selectedBmp);

        // The intermediate bitmap is no longer needed after conversion; the refresh flag asks for
        // the new texture to be loaded.
        selectedBmp.recycle();
        mNeedTextureRefresh = true; // Tell resource manager to load this up

        return glTexture;
    }

    @Override
    public void textureHashUpdated(Map<Integer, Integer> aMap)
    {
        if (mResourceIdArray != null)
        {
            for (int i = 0; i < mResourceIdArray.length; ++i)
            {
                int res = mResourceIdArray[i];
                // Only slots with a resource id take names from the map, and only when
                // mModifiesResources is false. Generated slots are left for setTextureName.
                if (res != 0 && !mModifiesResources && mResourceIdArray[i] != 0)
                {
                    mTextureNameArray[i] = aMap.get(res);
                    mNeedTextureRefresh = false;
                }
            }
        }
    }

    @Override
    public void setTextureName(int[] nameArray)
    {
        int len = nameArray.length;

        for (int i = 0; i < len && i < mTextureNameArray.length; ++i)
        {
            // Complements textureHashUpdated: only slots without a resource id, such as the
            // generated label, take a name from the array.
            if (mResourceIdArray[i] == 0)
            {
                mTextureNameArray[i] = nameArray[i];
            }
        }
        mNeedTextureRefresh = false;
    }
}
