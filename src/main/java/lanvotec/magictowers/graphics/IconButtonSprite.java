/*
 * A button sprite with four textures, one for each combination of on/off and selected/unselected.
 * getTextureName picks among them from the inherited mIsOn and mIsSelected flags. The sprite sits
 * at the rect's left and bottom. Its size comes from the on-selected bitmap, which is used for all
 * four states.
 */
package lanvotec.magictowers.graphics;

import android.content.Context;
import android.graphics.Rect;

import lanvotec.magictowers.graphics.opengl.TextureManager;

import java.util.Map;

public class IconButtonSprite extends ButtonSprite {

	private static int NUM_BITMAP_STATES = 4;

	// for bitmap array
    static int BMP_ON_SELECTED = 0;
    static int BMP_ON_UNSELECTED = 1;
    static int BMP_OFF_SELECTED = 2;
    static int BMP_OFF_UNSELECTED = 3;

	public IconButtonSprite(Rect aRect, int aBmpOnSelected, int aBmpOnUnselected, int aBmpOffSelected, int aBmpOffUnselected, Context aContext, ButtonClickedListener aListener)
	{
		super(aListener, NUM_BITMAP_STATES);
		x = aRect.left;
		y = aRect.bottom;
		mResourceIdArray[BMP_ON_SELECTED] = aBmpOnSelected;
		mResourceIdArray[BMP_ON_UNSELECTED] = aBmpOnUnselected;
		mResourceIdArray[BMP_OFF_SELECTED] = aBmpOffSelected;
		mResourceIdArray[BMP_OFF_UNSELECTED] = aBmpOffUnselected;
	}

    @Override
    public int getResourceId()
    {
        // Returns 0 because no single resource applies; the four state resources live in
        // mResourceIdArray.
        return 0;
    }

    @Override
    public int getTextureName()
    {
        return mIsOn ?
                mIsSelected ? mTextureNameArray[BMP_ON_SELECTED] : mTextureNameArray[BMP_ON_UNSELECTED] :
                mIsSelected ? mTextureNameArray[BMP_OFF_SELECTED] : mTextureNameArray[BMP_OFF_UNSELECTED];
    }

    @Override
    public void textureHashUpdated(Map<Integer, Integer> aMap)
    {
        super.textureHashUpdated(aMap);
        // Only the on-selected resource is measured, so the four state bitmaps are treated as the
        // same size.
        Size bmpSize = TextureManager.getInstance().sourceBmpSize(mResourceIdArray[BMP_ON_SELECTED]);
        Size glTextureSize = TextureManager.getInstance().textureBmpSize(mResourceIdArray[BMP_ON_SELECTED]);

        setSize(glTextureSize, bmpSize);
    }
}
