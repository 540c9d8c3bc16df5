// Stand-in for the GL driver: a Robolectric shadow, registered in robolectric.properties, of the
// EGL helper that android.opengl.GLSurfaceView drives. Robolectric loads javax.microedition EGL
// classes outside its sandbox, where the EGL implementation's natives can't run, so the seam is
// this helper: it stands for a display, a config and a context whose GL10 draws nothing (it only
// hands out texture names), a window surface and buffer swaps, so that the frame loop runs.
package gldriver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class ShadowEglHelper
{
	private static final AtomicInteger sTextureNames = new AtomicInteger();
	public static final AtomicInteger sSwaps = new AtomicInteger();

	private static final InvocationHandler DRAWS_NOTHING = new InvocationHandler()
	{
		public Object invoke(Object aProxy, Method aMethod, Object[] aArgs)
		{
			String name = aMethod.getName();
			if (name.equals("glGenTextures") && aArgs[1] instanceof int[])
			{
				for (int i = 0; i < (Integer) aArgs[0]; i++)
					((int[]) aArgs[1])[(Integer) aArgs[2] + i] = sTextureNames.incrementAndGet();
			}
			if (name.equals("hashCode"))
				return System.identityHashCode(aProxy);
			if (name.equals("equals"))
				return aProxy == aArgs[0];
			if (name.equals("toString"))
				return "GL10 stand-in";
			Class<?> type = aMethod.getReturnType();
			if (type == boolean.class)
				return false;
			if (type == int.class)
				return 0;
			return null;
		}
	};

	// The display, config, context and window surface
	@Implementation
	protected void start()
	{
	}

	@Implementation
	protected boolean createSurface()
	{
		return true;
	}

	@Implementation
	protected GL createGL()
	{
		return (GL) Proxy.newProxyInstance(ShadowEglHelper.class.getClassLoader(), new Class<?>[] { GL10.class, GL.class }, DRAWS_NOTHING);
	}

	// One frame a display refresh
	@Implementation
	protected int swap() throws InterruptedException
	{
		sSwaps.incrementAndGet();
		Thread.sleep(16);
		return EGL10.EGL_SUCCESS;
	}

	@Implementation
	protected void destroySurface()
	{
	}

	@Implementation
	protected void finish()
	{
	}
}
