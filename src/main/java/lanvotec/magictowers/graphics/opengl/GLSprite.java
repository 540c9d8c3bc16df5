/*
 * Represents a sprite that OpenGL ES 1.0 draws as a textured Grid, with one slot per frame holding
 * a resource id, a GL texture name and a bitmap. Texture names come either from a resource-to-name
 * map (textureHashUpdated) or directly (setTextureName), and resetTexture clears them and raises
 * the refresh flag. setSize and setScale build the Grid through Helper and track the useful region
 * of the bitmap separately, and offsetY and draw use that region. Runtime bitmap generation is an
 * overridable hook that runs under the renderer's draw lock.
 */
package lanvotec.magictowers.graphics.opengl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import lanvotec.magictowers.Helper;
import lanvotec.magictowers.activity.GameViewActivity;
import lanvotec.magictowers.graphics.Renderable;
import lanvotec.magictowers.graphics.Size;

import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

public class GLSprite extends Renderable {
	/**
	 * All three per-frame arrays get aTextureArraySize slots, each starting at 0, the value of
	 * both NO_RESOURCE_ID and NO_TEXTURE_ID.
	 */
	public GLSprite(int aTextureArraySize) {
		super();
		
		mAngle = 0.0f;
		
		// Create resource array
		mResourceIdArray = new int[aTextureArraySize];
		mVisible = true;
		
		
		mTextureNameArray = new int[aTextureArraySize];
		mBitmapArray = new Bitmap[aTextureArraySize];
				
		mWorkspace = new int[aTextureArraySize];
	}

	public GLSprite(int aResourceId, int aTextureArraySize) {
		super();
		
		mAngle = 0.0f;
		
		// Create resource array
		mResourceIdArray = new int[aTextureArraySize];
		mVisible = true;
		
		mTextureNameArray = new int[aTextureArraySize];
		mBitmapArray = new Bitmap[aTextureArraySize];
				
		mWorkspace = new int[aTextureArraySize]; 
		
		// Seeds slot 0, the slot that getResourceId reads.
		mResourceIdArray[0] = aResourceId;
	}
	
	/**
	 * Extra height of the padded grid over the useful region, e.g. grid height 64 and useful
	 * height 48 give 16, which draw subtracts from y; with no grid or size it is 0.
	 */
	public int offsetY() {
		if(mGrid != null && mScaledBmpSize != null)
			return mGrid.size().height - mScaledBmpSize.height;	// We need to expand the size of the grid, but draw from the bottom
		else 
			return 0;
	}
	
	/**
	 * needTextureRefresh then reports true until setTextureName or textureHashUpdated assigns
	 * names again.
	 */
	public void resetTexture() {
		for(int ii=0; ii<mTextureNameArray.length; ++ii) {
			mTextureNameArray[ii] = NO_TEXTURE_ID;
		}
		
		mNeedTextureRefresh = true;
	}
	
	/**
	 * Copies only the overlap of the two arrays, so a longer input is cut short and a shorter one
	 * leaves later slots unchanged; the flag is cleared even for an empty array.
	 */
	public void setTextureName(int[] nameArray) {
		for(int ii=0; ii<nameArray.length && ii<mTextureNameArray.length; ++ii)
			mTextureNameArray[ii] = nameArray[ii];
		mNeedTextureRefresh = false;
	}
	
	/**
	 * Slot 0 is the only texture draw(GL10) binds.
	 */
	public int getTextureName() {
		return mTextureNameArray[0];
	}
	
	public boolean needTextureRefresh() {
		return mNeedTextureRefresh;
	}
	
	public void setResourceId(int id) {
		if(mResourceIdArray != null)
			mResourceIdArray[0] = id;
	}
	
	public int getResourceId() {
		return mResourceIdArray[0];
	}

	/**
	 * Each nonzero resource id takes its texture name from the map; sprites with
	 * mModifiesResources set skip every slot and keep their own names, and the refresh flag clears
	 * only if some slot was resolved.
	 */
	public void textureHashUpdated(Map<Integer, Integer> aMap) {
		
		if(mResourceIdArray != null) {
			for(int ii=0; ii<mResourceIdArray.length; ++ii) {
				int res = mResourceIdArray[ii];
				if(res != 0 && !mModifiesResources) {
					mTextureNameArray[ii] = aMap.get(res);
					mNeedTextureRefresh = false;
				}
			}
		}
	}
	public Bitmap[] getBitmapArray() {
		return mBitmapArray;
	}

	
	/**
	 * The grid spans the whole texture while mScaledBmpSize, updated in place, keeps just the
	 * useful part.
	 */
	public void setSize(Size aTextureSize, Size aUsefulSize) {
		Grid bgGrid = Helper.createGrid(aTextureSize);
		
		setGrid(bgGrid);
		mScaledBmpSize.set(aUsefulSize);
	}

	protected void setGrid(Grid grid) {
		mGrid = grid;
	}
	
	protected Grid getGrid() {
		return mGrid;
	}
	
	public void setScaledBmpSize(Size aScaledBmpSize) {
		mScaledBmpSize = aScaledBmpSize;
	}
	
	/**
	 * mScale keeps only the factor of the latest call.
	 */
	public void setScale(float aScale) {
		if(mGrid != null)
			setGrid(Helper.createGrid(mGrid.size().multiply(aScale)));
		mScaledBmpSize.multiply(aScale);		
		mScale = aScale;
	}
	
	public boolean isVisible() {
		return mVisible;
	}
	
	public void setVisible(boolean aVisible) {
		mVisible = aVisible;
	}
	
	public boolean isAnimating() {		
		// A counter rather than a flag, so overlapping animations keep this true until each one
		// has stopped.
		return mAnimationCount != 0;
	}
	
	public boolean isFlashing() {
		return false;
	}
	
	public void setIsAnimating(boolean aIsAnimating) {
		if(aIsAnimating)
			mAnimationCount++;
		else
			mAnimationCount--;
		
		// Clamping stops an unmatched stop from going negative; true, true, false leaves 1, still
		// animating.
		if(mAnimationCount < 0)
			mAnimationCount = 0;
	}
	
	public void setAnimPositions(int aStartX, int aStartY, int aEndX, int aEndY) {
		mStartX = aStartX;
		mStartY = aStartY;
		mEndX = aEndX;
		mEndY = aEndY;
		// The sprite also jumps to the start position.
		x = aStartX;
		y = aStartY;
	}
	
	public boolean isSelectable() {
		return mVisible;
	}

	public boolean containsPoint(int aX, int aY) {
		// The hit box is the useful scaled size from x and y, ignoring offsetY and the padded
		// grid.
		Rect r = new Rect(x, y, x + mScaledBmpSize.width, y + mScaledBmpSize.height);
		
		return r.contains(aX, aY);
	}	
	
	public void draw(GL10 gl) {
		// Hidden sprites skip drawing entirely, including the texture bind.
		if(isVisible())
			draw(gl, x(), y() - offsetY(), z(), getTextureName(), mAlpha);
	}
	
	// Draw another instance at an unusual position
	public void draw(GL10 gl, float aX, float aY, float aZ, int aTextureId, float aAlpha) {
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, aTextureId);
		
		if(mGrid != null) {
			// Push then load identity so the sprite's transform replaces the current modelview,
			// and the pop restores it for later draws.
			gl.glPushMatrix();
			gl.glLoadIdentity();

			// Rotation is about the grid centre: move to it, turn around z, move back and apply z;
			// a 64x32 grid at (10,20) turns about (42,36).
			if(mAngle != 0.0f) {
				gl.glTranslatef((mGrid.size().width / 2) + aX, (mGrid.size().height / 2) + aY, 0.0f);
				gl.glRotatef(mAngle, 0.0f, 0.0f, 1.0f);
				gl.glTranslatef(-(mGrid.size().width / 2), -(mGrid.size().height / 2), aZ);
			} else {
				gl.glTranslatef(aX, aY, aZ);
			}
			
			// Alpha is applied by colour modulation, then reset to opaque so later draws are not
			// faded.
			gl.glColor4f(1.0f, 1.0f, 1.0f, aAlpha);
			mGrid.draw(gl, true, false);
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			
			gl.glPopMatrix();
		}
	}

	// General function to draw an outlined text-string at a given position
	// Will draw with colour inCol, with an outline of colour outCol
	static public float drawText(int aOutCol, int aInCol, float aX, Paint aPaint, Canvas aCanvas, int y, String aText)
	{
		// The outline is the text in bold outline colour at four diagonal one-pixel offsets plus
		// the centre, then the plain fill goes on top; the returned width is measured while bold.
		aPaint.setColor(aOutCol);
		aPaint.setFakeBoldText(true);
		aCanvas.drawText(aText, (float)TEXT_MARGIN + aX - 1.0f, (float)TEXT_MARGIN + y - 1, aPaint);
		aCanvas.drawText(aText, (float)TEXT_MARGIN + aX - 1.0f, (float)TEXT_MARGIN + y + 1, aPaint);
		aCanvas.drawText(aText, (float)TEXT_MARGIN + aX + 1.0f, (float)TEXT_MARGIN + y - 1, aPaint);
		aCanvas.drawText(aText, (float)TEXT_MARGIN + aX + 1.0f, (float)TEXT_MARGIN + y + 1, aPaint);
		aCanvas.drawText(aText, (float)TEXT_MARGIN + aX, (float)TEXT_MARGIN + y, aPaint);
		float width = aPaint.measureText(aText);
		
		aPaint.setColor(aInCol);
		aPaint.setFakeBoldText(false);
		aCanvas.drawText(aText, (float)TEXT_MARGIN + aX, (float)TEXT_MARGIN + y, aPaint);
		
		return width;
	}

	protected void safeGenerateBitmap() {
		// Generation runs only while holding the renderer's draw lock, so it cannot overlap code
		// holding the same lock; a null lock means nothing is generated.
		Object sync = GLRenderer.getDrawSyncObject();
		if(sync != null) {
			synchronized(sync) {
				generateBitmap();		
			}
		}
	}
	
	/**
	 * Does nothing here; subclasses that build bitmaps at runtime override it.
	 */
	protected void generateBitmap() {
		
	}


	public void recreateBitmapArray() {
		safeGenerateBitmap();
	}

	public GameViewActivity.AnimationCallback mAnimCallback;

	// This is if there is to be one or more (i.e. animation sequence) overlayed resource
	protected int mResourceIdArray[];
	// Textures we are using for the resources (if any)
	protected int[] mTextureNameArray;
	
	protected Bitmap[] mBitmapArray;
	
	protected boolean mVisible;
	protected int mAnimationCount;
	
	public int mStartX, mStartY;
	public int mEndX, mEndY;
	public int mHomeX, mHomeY;
	
	// Objects whose bitmaps are generated at runtime keep their own texture names
	// instead of taking them from the texture hash
	protected  boolean mModifiesResources;
	/**
	 * Raised by resetTexture and cleared when names are assigned.
	 */
	protected boolean mNeedTextureRefresh;
	
	// Additional data required for drawing 
	protected float mScale = 1.0f;								// Scale of the object vs the bitmap
	/**
	 * Null until setSize or setGrid; while null, draw binds the texture but draws nothing.
	 */
	protected Grid mGrid;
	// This is the region of the bitmap that contains useful data
	protected Size mScaledBmpSize = new Size();
	
	public static int NO_TEXTURE_ID = 0;
	public static int NO_RESOURCE_ID = 0;
	
	/**
	 * Offset added to both coordinates of every string drawText draws.
	 */
	public static int TEXT_MARGIN = 3;
	
	protected int[] mWorkspace;
}
