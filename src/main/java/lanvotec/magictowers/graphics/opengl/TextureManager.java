/*
 * Keeps a singleton cache from raw resource ids to records of source size, padded texture size,
 * decoded bitmap and assigned GL texture name. initialise must run once before getInstance returns
 * anything but null. loadResource decodes a resource, copies it into a larger transparent bitmap
 * when Helper's rounded size differs, and stores the record; a cached bitmap is handed out once
 * and then dropped from its record. Size and scale queries use a record when one exists, else read
 * the size through Helper without caching it.
 */
package lanvotec.magictowers.graphics.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import lanvotec.magictowers.Helper;
import lanvotec.magictowers.graphics.ProfileRecorder;
import lanvotec.magictowers.graphics.Size;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TextureManager {
	/**
	 * Sizes start as empty Size objects; mTextureId is set by loadResource(int, int).
	 */
	public class TextureRecord { 

		public Size mSourceSize;
		public Size mTextureSize;
		public Bitmap mBitmap;
		public int mTextureId;
		
		public TextureRecord() {
			mSourceSize = new Size();
			mTextureSize = new Size();
			mBitmap = null;
		}
	}

	static TextureManager mInstance = null;

	Context mCtx = null;

	// Whether to use verts or grid for drawing
	private boolean mUseVerts = false;
	private boolean mUseHardwareBuffers = false;
	
	// Buffer in which to store textures we need
	Map<Integer, TextureRecord> mTextureHash;

	private Canvas mCanvas;

	// Bitmap options
	private static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
	
	private TextureManager(Context aCtx) {
		mTextureHash = new HashMap<Integer, TextureRecord>();
		mCtx = aCtx;
		mInstance = this;
		
		mCanvas = new Canvas();
		
		// Applies to the shared static options, so it affects every later decode.
		sBitmapOptions.inPreferredConfig = Helper.colourConfig();
	}

	public void setConfig(boolean aUseVerts, boolean aUseHardwareBuffers) {
		mUseVerts = aUseVerts;
		mUseHardwareBuffers = aUseHardwareBuffers;
	}
	
	public boolean useVerts() {
		return mUseVerts;
	}
	
	public boolean useHardwareBuffers() {
		return mUseHardwareBuffers;
	}
	
	/**
	 * Only the first call creates the instance; later calls ignore their Context.
	 */
	public static void initialise(Context aContext) {
		if(mInstance == null) {
			mInstance = new TextureManager(aContext);
		}
	}

	public static TextureManager getInstance() {
		return mInstance;
	}

	public void preloadResources() {
	}
	
	public void preloadResourceArray(int[] aResourceArray) {
		for(int ii=0; ii<aResourceArray.length; ++ii) {
			int resId = aResourceArray[ii];
			
			TextureRecord tr = mTextureHash.get(resId);
			// Ids with no record, or whose bitmap was taken or recycled, are decoded again with
			// texture name 0.
			if(tr == null || tr.mBitmap == null || tr.mBitmap.isRecycled())
				loadResource(resId, 0);
		}
	}
	
	public Bitmap loadResource(int aResourceId, int aTextureName) {
		// Profile slot 5: bitmap loading
		ProfileRecorder.sSingleton.start(5);
		
		TextureRecord tr = mTextureHash.get(aResourceId);
		
		// A first decode puts a fresh record in the hash, so tr is looked up again before the name
		// is stored.
		Bitmap bmp = loadResource(aResourceId, tr);
		// A first load has just created the record
		if(tr == null)
			tr = mTextureHash.get(aResourceId);

		if(tr != null)
			tr.mTextureId = aTextureName;
		
		ProfileRecorder.sSingleton.stop(5);
		return bmp;
	}
	
	public Bitmap loadResource(int aResourceId, TextureRecord aOutRecord) {
		Bitmap texBmp = null;
		
		TextureRecord newRecord = new TextureRecord();

		// Id 0 returns null and leaves the cache untouched.
		if(aResourceId != 0) {
			// Only load resource if it is not blank

			TextureRecord tr = mTextureHash.get(aResourceId);
			
			// A cache hit hands the bitmap out and clears the record's reference, so the next
			// request decodes again while the stored sizes stay.
			if(tr != null && tr.mBitmap != null  && !tr.mBitmap.isRecycled()) {
				// Update the bitmap from cache
				texBmp = tr.mBitmap;
				tr.mBitmap = null;
			} else {
				InputStream is = mCtx.getResources().openRawResource(aResourceId);
				
				try {
					Bitmap bmp = BitmapFactory.decodeStream(is, null, sBitmapOptions);
					newRecord.mSourceSize.width = bmp.getWidth();
					newRecord.mSourceSize.height = bmp.getHeight();

					int w = Helper.roundUpToPower2(bmp.getWidth());
					int h = Helper.roundUpToPower2(bmp.getHeight());

					// When the rounded size differs, the image goes into the top-left of a new w
					// by h bitmap cleared to transparent by eraseColor(0), and the decoded
					// original is recycled.
					if(bmp.getWidth() != w || bmp.getHeight() != h) {
						texBmp = Bitmap.createBitmap(w, h, Helper.colourConfig());
						mCanvas.setBitmap(texBmp);
						texBmp.eraseColor(0);
						mCanvas.drawBitmap(bmp, 0.0f, 0.0f, null);
						newRecord.mTextureSize.width = w;
						newRecord.mTextureSize.height = h;
						
						bmp.recycle();
					} else {
						// No scaling required
						texBmp = bmp;
						newRecord.mTextureSize.width = w;
						newRecord.mTextureSize.height = h;
					}

					newRecord.mBitmap = texBmp;
					// Replaces any older record for this id.
					mTextureHash.put(aResourceId, newRecord);
					
				} finally {
					// The stream is closed whether or not decoding throws; close errors are
					// ignored.
					try {
						is.close();
					} catch(IOException e) {
						// Ignore.
					}
				}
			}
		}

		return texBmp;
	}

	public Size sourceBmpSize(int aResourceId) {

		TextureRecord tr = mTextureHash.get(aResourceId);
		
		Size sourceSize;
		// Without a record, the size is read through Helper and not cached.
		if(tr != null)
			sourceSize = tr.mSourceSize;
		else
			sourceSize = Helper.bitmapSize(mCtx, aResourceId);
		
		return sourceSize;
	}
	
	public Size textureBmpSize(int aResourceId) {

		TextureRecord tr = mTextureHash.get(aResourceId);
		
		Size textureSize;
		if(tr != null) {
			textureSize = tr.mTextureSize;
		} else {
			Size bmpSize = Helper.bitmapSize(mCtx, aResourceId);
			textureSize = Helper.roundUpToPower2(bmpSize);
		}

		return textureSize;
	}

	public Size scaledSize(int aResourceId, Rect aLayout) {
		
		Size sourceBmp = sourceBmpSize(aResourceId);
		Size textureBmp = textureBmpSize(aResourceId);
		Size size;
	
		// Enlarges the layout by texture over source so the grid also covers padding: source
		// 100x50, texture 128x64 and layout 200x100 give 256x128; a zero source size logs and
		// returns an empty Size.
		if(sourceBmp.width != 0 && sourceBmp.height != 0) {
			float proportionX = ((float) sourceBmp.width / textureBmp.width);
			float proportionY = ((float) sourceBmp.height / textureBmp.height);
	
			size = new Size((int)(aLayout.width() / proportionX), (int)(aLayout.height() / proportionY));
		} else {
			Log.e("", "Unable to get scaledSize for resource as resource not loaded yet");
			size = new Size();
		}
	
		return size;
	}

	public float getScale(int aResourceId) {
		Size sourceBmp = sourceBmpSize(aResourceId);
		Size textureBmp = textureBmpSize(aResourceId);
		float scale = 0.0f;
		
		// Width ratio only, e.g. 100 over 128 gives 0.78125; 0 when the source size is zero.
		if(sourceBmp.width != 0 && sourceBmp.height != 0)
			scale = (float) sourceBmp.width / textureBmp.width;
	
		return scale;
	}

	public float getScale(int aResourceId, Rect aRect) {
		Size sourceBmp = sourceBmpSize(aResourceId);
		float xScale = 0.0f;
		float yScale = 0.0f;
	
		if(sourceBmp.width != 0 && sourceBmp.height != 0) {
			// Fits the source inside the rect keeping its aspect: rect 200x150 over source 100x50
			// gives 2 and 3, so 2; abs allows a rect whose top is below its bottom.
			xScale = (float)aRect.width() / sourceBmp.width;
			yScale = (float)Math.abs(aRect.height()) / sourceBmp.height;
		}
	
		return Math.min(xScale, yScale);
	}

	TextureRecord getTextureRecord(int aResourceId) {
		// Null when the id has no record.
		return	mTextureHash.containsKey(aResourceId) ? mTextureHash.get(aResourceId) : null;		
	}
	
}
