/*
 * A SurfaceView that owns an EGL display, context and window surface so that drawing code outside
 * the view can render with OpenGL ES 2 on it. The holder callbacks build the EGL state when the
 * surface appears and tear it down when it goes away. They tell an optional SurfaceNotification
 * after creation and before teardown. Drawing threads bracket each frame with beginGLDraw,
 * swapGLFrameBuffer and endGLDraw. A static one-permit semaphore lets only one thread, across all
 * instances, hold a GL context at a time. EGL failures during setup surface as
 * IllegalArgumentException from surfaceCreated.
 */
package com.gardario.android.jni;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.gardario.android.tvulite.utility.Log;

import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class GLMySurfaceView extends SurfaceView implements
		SurfaceHolder.Callback {
	final static String TAG = GLMySurfaceView.class.getSimpleName();
	private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	private static final int EGL_RENDERABLE_TYPE = 0x3040;
	private static final int EGL_OPENGL_ES2_BIT = 4;
	private SurfaceHolder mHolder;
	private SurfaceNotification mNotification = null;
	private EglHelper mEglHelper = null;
	/**
	 * Static, so the single permit is shared by every instance in the process.
	 */
	private final static Semaphore sEglSemaphore = new Semaphore(1);

	private void init() {

		mHolder = getHolder();
		// Registers this view for surface callbacks. Without it, no EGL state would ever be
		// created.
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_GPU);
		mEglHelper = new EglHelper();
	}

	public interface SurfaceNotification {
		public void surfaceCreated();
		public void surfaceChanged(int format, int width, int height);
		public void surfaceDestroyed();
	}

	public GLMySurfaceView(Context context) {
		super(context);
		init();
	}

	public GLMySurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		// Asks for RGB 5/6/5 configs that can render ES 2. The helper then keeps only a config
		// that matches 5/6/5 with no alpha exactly.
		mEglHelper.start(new int[] { EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE,
	              6, EGL10.EGL_BLUE_SIZE, 5, EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
	              EGL10.EGL_NONE });
		mEglHelper.createSurface(mHolder);
		
		if ( mNotification != null )
			mNotification.surfaceCreated();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		
		if ( mNotification != null )
			mNotification.surfaceChanged(format, w, h);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		
		// The listener is told before the surface and context are destroyed, so its work runs
		// while the EGL objects still exist.
		if ( mNotification != null )
			mNotification.surfaceDestroyed();
		mEglHelper.destroySurface();
        mEglHelper.finish();
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void setNotification(SurfaceNotification notification) {
		this.mNotification = notification;
	}

	private class EglHelper {
		EGL10 mEgl;
		EGLDisplay mEglDisplay;
		EGLSurface mEglSurface;
		EGLConfig mEglConfig;
		EGLContext mEglContext;
		private int[] mValue = new int[1];

		/**
		 * mValue is a reused one-element out array. If the query fails, defaultValue is returned
		 * instead.
		 */
		private int findConfigAttrib(EGL10 egl, EGLDisplay display,
				EGLConfig config, int attribute, int defaultValue) {

			if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
				return mValue[0];
			}
			return defaultValue;
		}

		/**
		 * Returns the first config whose channel sizes match exactly, or null. For example, an
		 * 8/8/8/8 config is skipped when asking for 5/6/5/0.
		 */
		private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display,
				EGLConfig[] configs, int red, int green, int blue, int alpha) {

			int len = configs.length;
			for (int i = 0; i < len; ++i) {
				EGLConfig config = configs[i];
				int r = findConfigAttrib(egl, display, config,
						EGL10.EGL_RED_SIZE, 0);
				int g = findConfigAttrib(egl, display, config,
						EGL10.EGL_GREEN_SIZE, 0);
				int b = findConfigAttrib(egl, display, config,
						EGL10.EGL_BLUE_SIZE, 0);
				int a = findConfigAttrib(egl, display, config,
						EGL10.EGL_ALPHA_SIZE, 0);
				if (r == red && g == green && b == blue && a == alpha)
					return config;
			}

			return null;
		}

		public void start(int[] config_attribs) {
			
			mEgl = (EGL10)EGLContext.getEGL();
			mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			 int[] context_attribs = {
		                EGL_CONTEXT_CLIENT_VERSION, 2,
		                EGL10.EGL_NONE
		        };
			final int[] version = new int[2];
            
			mEgl.eglInitialize( mEglDisplay, version );
           
			final int[] numConfigs = new int[1];
			// The first call passes no array and only counts the matches. The second call fetches
			// that many configs.
			mEgl.eglChooseConfig(mEglDisplay, config_attribs, null, 0, numConfigs);

			if (numConfigs[0] <= 0) {
				throw new IllegalArgumentException(
						"No configs match configSpec");
			}

			// Get all matching configurations.
			EGLConfig[] bk_configs = new EGLConfig[numConfigs[0]];
			mEgl.eglChooseConfig(mEglDisplay, config_attribs, bk_configs,
					numConfigs[0], numConfigs);

			mEglConfig = chooseConfig(mEgl, mEglDisplay, bk_configs, 5, 6, 5,
					0);
			
			// The attribute list asks for a client version 2 context, which the ES 2 renderable
			// bit in the config request needs.
			mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig,
		            EGL10.EGL_NO_CONTEXT, context_attribs);
			
			if (mEglContext == EGL10.EGL_NO_CONTEXT) {
				throw new IllegalArgumentException("create openGL context failed.");
			}
			
            // Cleared so that createSurface, which only builds when this is null, makes a fresh
            // window surface.
            mEglSurface = null;
		}

		public void createSurface(SurfaceHolder holder) {
			// A second call while a surface exists keeps the current one.
			if (mEglSurface == null) {
				mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay,
						mEglConfig, holder, null);
				
				if (mEglSurface == EGL10.EGL_NO_SURFACE) {
					throw new IllegalArgumentException(
							"create window surface failed.");
	            }
			}
		}
		
		public boolean makeCurrentContext()
		{
			// wait until the window surface exists
			do {
            	if ( mEglSurface == null ) {
            		try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
            	}
            	else
            		break;
            } while(true);
            
			if ( mEglSurface != null )
				return mEgl.eglMakeCurrent( mEglDisplay, mEglSurface, mEglSurface, mEglContext );
			
			return false;
		}
		
		public void lostCurrentContext()
		{
			// Unbinds the context from the calling thread so another thread can make it current
			// later.
			mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		}
		
		public boolean swap()
		{
			boolean ret = false;
			
			if (mEglSurface != null) {
				mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
				// The swap counts as failed when there is no surface or when EGL reports the
				// context as lost.
				ret = mEgl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
			}
			else
				ret = false;
			
			return ret;
		}
		
		public void destroySurface() 
		{
            if (mEglSurface != null) {
                // The context is unbound before the surface is destroyed.
                mEgl.eglMakeCurrent( mEglDisplay, EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_SURFACE,
                        EGL10.EGL_NO_CONTEXT);
                mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
                mEglSurface = null;
            }
        }

        /**
         * Fields are nulled, so a second call does nothing. The next start creates a new display
         * connection.
         */
        public void finish() {
            if (mEglContext != null) {
                mEgl.eglDestroyContext(mEglDisplay, mEglContext);
                mEglContext = null;
            }
            if (mEglDisplay != null) {
                mEgl.eglTerminate(mEglDisplay);
                mEglDisplay = null;
            }
        }
	}
	
	public boolean beginGLDraw()
	{
		final boolean ret;
		
		// tryAcquire does not wait: if another thread is drawing, this returns false at once. If
		// binding fails, the permit is given back so it is not held without a matching endGLDraw.
		if ( sEglSemaphore.tryAcquire() ) {
			ret = mEglHelper.makeCurrentContext();
			if ( !ret )
				sEglSemaphore.release();
		} else
			ret = false;
		
		Log.v(TAG, "beginGLDraw " + ret);
		return ret;
	}
	
	public void swapGLFrameBuffer()
	{
		// The swap result is dropped, so callers are not told about a lost context here.
		mEglHelper.swap();
	}
	
	/**
	 * Must follow only a true beginGLDraw. Releasing without holding the permit would add a second
	 * permit, and two threads could then draw at once.
	 */
	public void endGLDraw()
	{			
		mEglHelper.lostCurrentContext();
		sEglSemaphore.release();
	}
}
