/*
 * A button sprite with two bitmaps, selected and unselected, each made by drawing a string
 * resource centred on a background bitmap and converting it for OpenGL. The constructor loads the
 * font, builds the paint and generates the bitmaps before centring itself in the given area, so
 * the centring uses the size recorded for the new bitmaps. getTextureName picks the texture by
 * selection state.
 */
package lanvotec.magictowers.graphics;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import lanvotec.magictowers.Helper;
import lanvotec.magictowers.R;

import uk.co.obvetia.product.RuntimeConfiguration;

public class TextButtonSprite extends ButtonSprite {
	private static int NUM_BITMAP_STATES = 2;
	static int BMP_SELECTED = 0;
	static int BMP_UNSELECTED = 1;

	private int mTextResource = 0;
	private Typeface mFace = null;
	private Context mContext = null;
	private Paint mPaint = null;
	private int mFontSize = 0;
	private Rect mAreaRect = null;
	
	public TextButtonSprite(Rect aRect, int aTextResource, int aBmpSelected, int aBmpUnselected, Context aContext, int aFontSize, ButtonClickedListener aListener){
		super(aListener, NUM_BITMAP_STATES);
		mTextResource = aTextResource;
		mResourceIdArray[BMP_SELECTED] = aBmpSelected;
		mResourceIdArray[BMP_UNSELECTED] = aBmpUnselected;
		mContext = aContext;
		mFontSize = aFontSize;
		mAreaRect = aRect;
		
		mFace = Typeface.createFromAsset(mContext.getAssets(), RuntimeConfiguration.getFontName());
		mPaint = Helper.paintForText(mFontSize, true, mFace);
		safeGenerateBitmap();
		
		Point p = Helper.centerWithin(mScaledBmpSize, mAreaRect);
		x = p.x;

		y = p.y;

		mModifiesResources = true;
	}

	

	public void alignWithinRect(boolean aAlignBottom, int aMargin) {
		// Moves only y: below the area at bottom plus margin, or above it so the bottom edge sits
		// margin above top; for example, top 100, margin 10 and height 40 give y 50.
		y = aAlignBottom ? (mAreaRect.bottom + aMargin) : (mAreaRect.top - aMargin - mScaledBmpSize.height) ;
	}



	@Override
	public int getResourceId() {
		return 0;
	}

	@Override
	public int getTextureName() {
		return (mIsSelected ? mTextureNameArray[BMP_SELECTED] : mTextureNameArray[BMP_UNSELECTED]);
	}



	public void recycleOldBitmap(Bitmap aOldBmp) {		
		if(aOldBmp != null && !aOldBmp.isRecycled())
			aOldBmp.recycle();	
	}



	@Override
	public void generateBitmap() {
		// Old bitmaps are recycled before replacement, and mNeedTextureRefresh marks the new pair
		// for upload.
		recycleOldBitmap(mBitmapArray[BMP_SELECTED]);
		recycleOldBitmap(mBitmapArray[BMP_UNSELECTED]);
		mBitmapArray[BMP_SELECTED] = null;
		mBitmapArray[BMP_UNSELECTED] = null;
		
		mBitmapArray[BMP_SELECTED] = generateBitmap(mResourceIdArray[BMP_SELECTED]);
		mBitmapArray[BMP_UNSELECTED] = generateBitmap(mResourceIdArray[BMP_UNSELECTED]);
		mNeedTextureRefresh = true;
	}



	@Override
	public Bitmap[] getBitmapArray() {
		return mBitmapArray;
	}
	
	public Bitmap generateBitmap(int aBmpResourceId){
		Resources res = mContext.getResources();
		
		int[] stringResourceArray = { mTextResource };
		Bitmap selectedBmp = Helper.drawTextCenteredOnButton(R.color.game_button_text_outline, R.color.game_button_text_inner, aBmpResourceId, stringResourceArray, mPaint, res);
		Bitmap glTexture = Helper.createOpenGlBitmap(selectedBmp);
		// Records both the OpenGL bitmap size and the drawn size. Each call overwrites them, so
		// the unselected bitmap, generated last, sets the final sizes.
		setSize(new Size(glTexture.getWidth(), glTexture.getHeight()), new Size(selectedBmp.getWidth(), selectedBmp.getHeight()));
		// The intermediate bitmap is recycled once its sizes have been read.
		selectedBmp.recycle();
		return glTexture;
	}
}
