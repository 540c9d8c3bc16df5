// Stand-in for the GL driver: a Robolectric shadow of the EGL10 implementation, registered in
// robolectric.properties. It gives one display, one config, a context whose GL10 draws nothing
// (it only hands out texture names), a window surface and buffer swaps, so that a
// GLSurfaceView's frame loop runs on the JVM.
package gldriver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.google.android.gles_jni.EGLImpl", isInAndroidSdk = false)
public class ShadowEGLImpl
{
	private static final EGLDisplay DISPLAY = new EGLDisplay() { };
	private static final EGLConfig CONFIG = new EGLConfig() { };
	private static final AtomicInteger sTextureNames = new AtomicInteger();
	public static final AtomicInteger sSwaps = new AtomicInteger();

	/**
	 * A GL10 that draws nothing; glGenTextures hands out new names.
	 */
	private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
			new InvocationHandler()
			{
				public Object invoke(Object aProxy, Method aMethod, Object[] aArgs)
				{
					if (aMethod.getName().equals("glGenTextures") && aArgs[1] instanceof int[])
					{
						int[] names = (int[]) aArgs[1];
						for (int i = 0; i < (Integer) aArgs[0]; i++)
							names[(Integer) aArgs[2] + i] = sTextureNames.incrementAndGet();
					}
					if (aMethod.getName().equals("hashCode"))
						return System.identityHashCode(aProxy);
					if (aMethod.getName().equals("equals"))
						return aProxy == aArgs[0];
					if (aMethod.getName().equals("toString"))
						return "GL10 stand-in";
					Class<?> type = aMethod.getReturnType();
					if (type == boolean.class)
						return false;
					if (type == int.class)
						return 0;
					if (type == float.class)
						return 0f;
					return null;
				}
			});

	private static final EGLContext CONTEXT = new EGLContext()
	{
		@Override
		public GL getGL()
		{
			return GL;
		}
	};

	@Implementation
	protected EGLDisplay eglGetDisplay(Object aNativeDisplay)
	{
		return DISPLAY;
	}

	@Implementation
	protected boolean eglInitialize(EGLDisplay aDisplay, int[] aVersion)
	{
		if (aVersion != null && aVersion.length >= 2)
		{
			aVersion[0] = 1;
			aVersion[1] = 4;
		}
		return true;
	}

	@Implementation
	protected boolean eglChooseConfig(EGLDisplay aDisplay, int[] aAttributes, EGLConfig[] aConfigs, int aSize, int[] aCount)
	{
		if (aConfigs != null && aSize > 0)
			aConfigs[0] = CONFIG;
		aCount[0] = 1;
		return true;
	}

	/**
	 * RGB 888 with a 16-bit depth buffer, as GLSurfaceView asks by default.
	 */
	@Implementation
	protected boolean eglGetConfigAttrib(EGLDisplay aDisplay, EGLConfig aConfig, int aAttribute, int[] aValue)
	{
		switch (aAttribute)
		{
		case EGL10.EGL_RED_SIZE:
		case EGL10.EGL_GREEN_SIZE:
		case EGL10.EGL_BLUE_SIZE:
			aValue[0] = 8;
			break;
		case EGL10.EGL_DEPTH_SIZE:
			aValue[0] = 16;
			break;
		default:
			aValue[0] = 0;
			break;
		}
		return true;
	}

	@Implementation
	protected EGLContext eglCreateContext(EGLDisplay aDisplay, EGLConfig aConfig, EGLContext aShareContext, int[] aAttributes)
	{
		return CONTEXT;
	}

	@Implementation
	protected EGLSurface eglCreateWindowSurface(EGLDisplay aDisplay, EGLConfig aConfig, Object aNativeWindow, int[] aAttributes)
	{
		return new EGLSurface() { };
	}

	@Implementation
	protected boolean eglMakeCurrent(EGLDisplay aDisplay, EGLSurface aDraw, EGLSurface aRead, EGLContext aContext)
	{
		return true;
	}

	@Implementation
	protected boolean eglSwapBuffers(EGLDisplay aDisplay, EGLSurface aSurface)
	{
		sSwaps.incrementAndGet();
		return true;
	}

	@Implementation
	protected int eglGetError()
	{
		return EGL10.EGL_SUCCESS;
	}

	@Implementation
	protected boolean eglDestroySurface(EGLDisplay aDisplay, EGLSurface aSurface)
	{
		return true;
	}

	@Implementation
	protected boolean eglDestroyContext(EGLDisplay aDisplay, EGLContext aContext)
	{
		return true;
	}

	@Implementation
	protected boolean eglTerminate(EGLDisplay aDisplay)
	{
		return true;
	}
}
