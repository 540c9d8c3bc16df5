package lanvotec.magictowers.graphics.opengl;

import android.content.Context;
import android.util.AttributeSet;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view. Frames are drawn when asked for through screenUpdated, and keep coming
 * while a sprite animates or flashes. Before each frame the event (the Mover) runs.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView
{
	/**
	 * Told around the first frame drawn after each resume.
	 */
	public interface FrameDrawCallback
	{
		public void drawFirstFrameStart();

		public void drawFirstFrameEnd();
	}

	private GLRenderer mRenderer;
	private Runnable mEvent;
	private FrameDrawCallback mFrameDrawCallback;
	private volatile boolean mFirstFrame = true;

	public GLSurfaceView(Context aContext, AttributeSet aAttrs)
	{
		super(aContext, aAttrs);
	}

	public void setFrameDrawCallback(FrameDrawCallback aCallback)
	{
		mFrameDrawCallback = aCallback;
	}

	public void setEvent(Runnable aEvent)
	{
		mEvent = aEvent;
	}

	public void setRenderer(GLRenderer aRenderer)
	{
		mRenderer = aRenderer;
		super.setRenderer(new Renderer()
		{
			public void onSurfaceCreated(GL10 gl, EGLConfig config)
			{
				mRenderer.onSurfaceCreated(gl, config);
			}

			public void onSurfaceChanged(GL10 gl, int aWidth, int aHeight)
			{
				mRenderer.onSurfaceChanged(gl, aWidth, aHeight);
			}

			public void onDrawFrame(GL10 gl)
			{
				boolean first = mFirstFrame;
				mFirstFrame = false;
				if (first && mFrameDrawCallback != null)
					mFrameDrawCallback.drawFirstFrameStart();
				if (mEvent != null)
					mEvent.run();
				mRenderer.onDrawFrame(gl);
				if (first && mFrameDrawCallback != null)
					mFrameDrawCallback.drawFirstFrameEnd();
				if (mRenderer.isAnimating())
					requestRender();
			}
		});
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Asks for a frame.
	 */
	public void screenUpdated()
	{
		requestRender();
	}

	@Override
	public void onResume()
	{
		mFirstFrame = true;
		super.onResume();
		requestRender();
	}

	/**
	 * Starts decoding, off the UI and GL threads, the images the round needs later.
	 */
	public void startBackgroundLoad()
	{
		if (mRenderer == null)
			return;
		final int[] resources = mRenderer.backgroundResources();
		new Thread(new Runnable()
		{
			public void run()
			{
				for (int resource : resources)
				{
					synchronized (GLRenderer.getDrawSyncObject())
					{
						TextureManager.getInstance().preloadResourceArray(new int[] { resource });
					}
				}
			}
		}, "TextureLoader").start();
	}
}
