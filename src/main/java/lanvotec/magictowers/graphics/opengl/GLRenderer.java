/*
 * All sprite state is guarded by sDrawSync, which setSprites, isAnimating and onDrawFrame lock, as
 * does GLSurfaceView's texture loading thread. Each frame loadTextures runs first, then the screen
 * is cleared and every sprite is drawn in list order. Resource textures are cached in mTextures by
 * resource id and shared between sprites until onSurfaceCreated drops them with the old surface.
 */
package lanvotec.magictowers.graphics.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLUtils;

import lanvotec.magictowers.Helper;
import lanvotec.magictowers.R;
import lanvotec.magictowers.graphics.ButtonSprite;
import lanvotec.magictowers.graphics.CardSprite;
import lanvotec.magictowers.graphics.CastleSprite;
import lanvotec.magictowers.graphics.DeckSprite;
import lanvotec.magictowers.graphics.ScoreSprite;
import lanvotec.magictowers.graphics.TextSprite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the game's sprites each frame: background, castles, cards, deck, buttons, labels and
 * floating scores. Before drawing it gives each sprite that asks for them its textures: resource
 * images through TextureManager, bitmaps the sprite made itself as they are.
 */
public class GLRenderer implements android.opengl.GLSurfaceView.Renderer
{
	// Held while a frame is drawn and while a sprite rebuilds its bitmaps
	private static Object sDrawSync = null;

	private final Context mContext;
	private final Map<Integer, Integer> mTextures = new HashMap<Integer, Integer>();
	private final List<GLSprite> mSprites = new ArrayList<GLSprite>();
	private CastleSprite[] mCastles = new CastleSprite[0];
	private int[] mFadeFrames;
	private boolean mVerts;
	private boolean mHardwareBuffers;

	public GLRenderer(Context aContext)
	{
		mContext = aContext;
		// The lock is static and replaced by each new renderer, so getDrawSyncObject returns null
		// before the first one is built and afterwards the lock of the latest one.
		sDrawSync = new Object();
	}

	public static Object getDrawSyncObject()
	{
		return sDrawSync;
	}

	public void setVertMode(boolean aVerts, boolean aHardwareBuffers)
	{
		mVerts = aVerts;
		mHardwareBuffers = aHardwareBuffers;
	}

	public void setSprites(CardSprite[] aCards, GLSprite[] aBackground, CastleSprite[] aCastles, DeckSprite aDeck,
			ButtonSprite[] aButtons, TextSprite[] aLabels, ScoreSprite[] aScores)
	{
		synchronized (sDrawSync)
		{
			// List order is draw order: later sprites are painted over earlier ones, so scores end
			// up above labels, buttons, the deck and the cards.
			mSprites.clear();
			add(aBackground);
			add(aCastles);
			add(aCards);
			mSprites.add(aDeck);
			add(aButtons);
			add(aLabels);
			add(aScores);
			// Kept apart so loadTextures can hand the castles their fade frame textures once they
			// exist.
			mCastles = aCastles;
		}
	}

	private void add(GLSprite[] aSprites)
	{
		for (GLSprite sprite : aSprites)
		{
			if (sprite != null)
				mSprites.add(sprite);
		}
	}

	/**
	 * The castles' fade frames, and the castles themselves, which the round needs later.
	 */
	public int[] backgroundResources()
	{
		int frames = mContext.getResources().getInteger(R.integer.castle_appearing_frames);
		// Fade frames first, then the three castle images; e.g. with 30 frames the array has 33
		// slots, appearing0001 to appearing0030 at 0 to 29 and left, middle, right at 30 to 32.
		int[] resources = new int[frames + 3];
		for (int i = 0; i < frames; i++)
		{
			// getIdentifier returns 0 when no drawable has that name.
			resources[i] = mContext.getResources().getIdentifier(String.format("appearing%04d", i + 1), "drawable", mContext.getPackageName());
		}
		resources[frames] = R.drawable.left;
		resources[frames + 1] = R.drawable.middle;
		resources[frames + 2] = R.drawable.right;
		return resources;
	}

	/**
	 * True while a sprite moves or flashes, so more frames are wanted.
	 */
	public boolean isAnimating()
	{
		synchronized (sDrawSync)
		{
			for (GLSprite sprite : mSprites)
			{
				// A hidden sprite does not keep frames coming, even while it animates.
				if (sprite.isVisible() && (sprite.isAnimating() || sprite.isFlashing()))
					return true;
			}
		}
		return false;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		synchronized (sDrawSync)
		{
			// A new surface has none of the old textures.
			mTextures.clear();
			// Clearing the frames makes the next loadTextures rebuild the castle fade textures on
			// the new surface.
			mFadeFrames = null;
			for (GLSprite sprite : mSprites)
				sprite.resetTexture();
		}
		gl.glDisable(GL10.GL_DITHER);
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glClearColor(0, 0, 0, 1);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int aWidth, int aHeight)
	{
		gl.glViewport(0, 0, aWidth, aHeight);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// One GL unit per pixel with the origin at the bottom-left and y growing upward, so sprite
		// positions are pixel coordinates.
		gl.glOrthof(0, aWidth, 0, aHeight, -1, 1);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		synchronized (sDrawSync)
		{
			// Textures are made before anything is drawn, so a sprite that asked for a refresh
			// draws with its new names in this same frame.
			loadTextures(gl);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
			for (GLSprite sprite : mSprites)
				sprite.draw(gl);
		}
	}

	private int texture(GL10 gl, Bitmap aBitmap)
	{
		int[] name = new int[1];
		gl.glGenTextures(1, name, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, name[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		// The pixels are copied into GL here, which is why callers can recycle the bitmap right
		// after.
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, aBitmap, 0);
		return name[0];
	}

	private int resourceTexture(GL10 gl, int aResourceId)
	{
		// The first request for a resource decodes and uploads it; later requests reuse the name
		// until the map is cleared.
		Integer name = mTextures.get(aResourceId);
		if (name == null)
		{
			Bitmap bitmap = TextureManager.getInstance().loadResource(aResourceId, 0);
			name = texture(gl, bitmap);
			bitmap.recycle();
			TextureManager.getInstance().getTextureRecord(aResourceId).mTextureId = name;
			mTextures.put(aResourceId, name);
		}
		return name;
	}

	private void loadTextures(GL10 gl)
	{
		// Runs once per surface and only after setSprites has given castles; the last three
		// entries of backgroundResources are the castle images and are left out of the fade
		// frames, which every castle shares.
		if (mFadeFrames == null && mCastles.length > 0)
		{
			int[] frames = backgroundResources();
			mFadeFrames = new int[frames.length - 3];
			for (int i = 0; i < mFadeFrames.length; i++)
				mFadeFrames[i] = resourceTexture(gl, frames[i]);
			for (CastleSprite castle : mCastles)
				castle.setFadeInResources(mFadeFrames);
		}

		for (GLSprite sprite : mSprites)
		{
			if (!sprite.needTextureRefresh())
				continue;
			for (int resourceId : sprite.mResourceIdArray)
			{
				if (resourceId != 0)
					resourceTexture(gl, resourceId);
			}
			// A card sprite may show its face, the back or the invalid highlight, so all three are
			// uploaded whenever it refreshes.
			if (sprite instanceof CardSprite)
			{
				resourceTexture(gl, Helper.resourceForCard(((CardSprite) sprite).getCard()));
				resourceTexture(gl, R.drawable.card_back);
				resourceTexture(gl, R.drawable.card_invalid_highlight);
			}

			// Bitmaps the sprite made itself get new names; their old ones go.
			Bitmap[] bitmaps = sprite.getBitmapArray();
			// The names are changed on a copy and handed back through setTextureName in one step
			// after the uploads.
			int[] names = sprite.mTextureNameArray.clone();
			for (int i = 0; i < bitmaps.length && i < names.length; i++)
			{
				if (bitmaps[i] != null && !bitmaps[i].isRecycled())
				{
					// A name found in mTextures belongs to a shared resource texture and is kept;
					// slots whose bitmap is null or recycled keep their old name untouched.
					if (names[i] != GLSprite.NO_TEXTURE_ID && !mTextures.containsValue(names[i]))
						gl.glDeleteTextures(1, new int[] { names[i] }, 0);
					names[i] = texture(gl, bitmaps[i]);
				}
			}
			sprite.setTextureName(names);
			sprite.textureHashUpdated(mTextures);
		}
	}
}
