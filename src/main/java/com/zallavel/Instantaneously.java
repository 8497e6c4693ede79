/*
 * Provides a GL surface that creates its own EGL context and picks its own config, and redraws
 * only when asked. Its renderer keeps one static SurfaceTexture bound to a generated GL texture,
 * hands it to l.e when the surface is created, and posts message 3 to Throughout20.eventHandler.
 * Each new frame calls l.n and marks the renderer ready, so later draws call l.p. The config
 * chooser queries EGL in two passes, first for a count and then to fill an array, and returns the
 * first config with exactly 5/6/5 colour bits and no alpha.
 */
package com.zallavel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.cocos2dx.lib.l;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

@SuppressLint("NewApi")
public class Instantaneously extends GLSurfaceView
{
	/**
	 * Tag for the context factory's warning and for each EGL error it logs.
	 */
	private static String logTag = "2400";
	
	public static final class TextureRenderer implements SurfaceTexture.OnFrameAvailableListener,Renderer
	{
		/**
		 * Starts false and is only ever set to true, so draws before the first frame arrives skip
		 * l.p.
		 */
		private boolean frameAvailable;
		/**
		 * Static, so it outlives a renderer and a surface; onSurfaceCreated reuses it instead of
		 * making a new one until releaseSurfaceTexture clears it.
		 */
		public static SurfaceTexture surfaceTexture = null;
		
		public TextureRenderer()
		{
			frameAvailable = false;
		}
		
		/**
		 * Needs surfaceTexture to be non-null. The listener is detached before release so no frame
		 * callback reaches the renderer afterwards, and nulling the field makes the next
		 * onSurfaceCreated build a fresh texture.
		 */
		public static void releaseSurfaceTexture()
		{
			surfaceTexture.setOnFrameAvailableListener(null);
			surfaceTexture.release();
			surfaceTexture = null;
		}

		@Override
		public final void onDrawFrame(GL10 gl)
		{
			if (frameAvailable)
			{
				l.p();
			}
		}

		@Override
		public final void onSurfaceChanged(GL10 gl, int width, int height)
		{
		
		}

		@Override
		public final void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
			// When the texture is reused, glGenTextures is skipped and textures[0] stays 0, so l.e
			// then receives 0 as the texture name.
			int[] textures = new int[1];
			if(surfaceTexture == null)
			{
				gl.glGenTextures(1, textures, 0);
				surfaceTexture = new SurfaceTexture(textures[0]);
			}
			// Set on reuse too, so a renderer made for a new surface still gets the frame
			// callbacks.
			surfaceTexture.setOnFrameAvailableListener(this);
			l.e(null, textures[0], surfaceTexture);
			// ForwardingHandler handles message 3 by calling l.w on the thread that owns the
			// handler, not on the GL thread.
			Throughout20.eventHandler.sendEmptyMessage(3);
		}

		@Override
		public final void onFrameAvailable(SurfaceTexture surfaceTexture)
		{
			// The flag is set once, but l.n runs for every frame.
			if (!frameAvailable)
				frameAvailable = true;
			l.n();
		}
	}
	
	private static final class ContextFactory implements android.opengl.GLSurfaceView.EGLContextFactory  
	{
		/**
		 * Attribute key that createContext pairs with the value 2 in its attribute list.
		 */
		private static int contextClientVersion = 0x3098;
		
		@Override
		public final EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config)
		{
			Log.w(logTag, "creating OpenGL ES 2.0 context");
			// Drains errors left by earlier calls, so the check after eglCreateContext reports
			// only that call's errors.
			checkEglError("Before eglCreateContext", egl);
			int[] attribute_list = { 
				contextClientVersion, 2, 
				EGL10.EGL_NONE 
				};
				
			// EGL_NO_CONTEXT as the share context means the new context shares no GL objects with
			// any other.
			EGLContext context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attribute_list);
			
			checkEglError("After eglCreateContext", egl);
			return context;
		}

		@Override
		public final void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) 
		{  
			egl.eglDestroyContext(display, context);        
		}
		
		private static void checkEglError(String prompt, EGL10 egl)
		{
			int error;
			// eglGetError returns one pending error per call, so this loops until EGL_SUCCESS and
			// logs each error in hex after the prompt.
			while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS)
				Log.e(logTag, String.format("%s: EGL error: 0x%x", prompt, error));
		}
	}
	
	private static final class ConfigChooser implements EGLConfigChooser
	{
		private static int renderableType = EGL14.EGL_OPENGL_ES2_BIT;

		/**
		 * renderableType is declared above this array, so the static initialiser already holds its
		 * value here. The sizes of 4 are minimums that EGL matches, and the list must end with
		 * EGL_NONE.
		 */
		private static int[] configSpec = new int[] 
		{
			EGL10.EGL_RED_SIZE, 4, 
			EGL10.EGL_GREEN_SIZE, 4, 
			EGL10.EGL_BLUE_SIZE, 4, 
			EGL10.EGL_RENDERABLE_TYPE, renderableType, 
			EGL10.EGL_NONE 
		};

		/**
		 * One-slot buffer that getConfigAttrib reuses for every query, so each value has to be
		 * read before the next query.
		 */
		private int[] valueBuffer;

		protected int redSize;
		protected int greenSize;
		protected int blueSize;
		protected int alphaSize;
		protected int depthSize;
		protected int stencilSize;

		/**
		 * Target sizes: 5/6/5 RGB, no alpha, and 0 as the depth and stencil minimums.
		 */
		public ConfigChooser()
		{
			this.redSize = 5;
			this.greenSize = 6;
			this.blueSize = 5;
			this.alphaSize = 0;
			this.depthSize = 0;
			this.stencilSize = 0;
			this.valueBuffer = new int[1];
		}

		@Override
		public final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
		{
			int[] amountOfConfigs = new int[1];
			// A null config array with size 0 only writes the number of matches into
			// amountOfConfigs.
			egl.eglChooseConfig(display, configSpec, null, 0, amountOfConfigs);

			int totalConfigurations = amountOfConfigs[0];
			if (totalConfigurations<= 0)
				throw new IllegalArgumentException("No configs match configSpec");

			EGLConfig[] configurations = new EGLConfig[totalConfigurations];
			// Second pass, with the array sized to the count from the first.
			egl.eglChooseConfig(display, configSpec, configurations,totalConfigurations, amountOfConfigs);

			EGLConfig config = selectConfig(egl, display, configurations);
			return config;
		}

		private EGLConfig selectConfig(EGL10 egl, EGLDisplay display,EGLConfig[] configurations)
		{
			for (EGLConfig item_config : configurations)
			{
				int d = getConfigAttrib(egl, display, item_config,EGL10.EGL_DEPTH_SIZE);
				int s = getConfigAttrib(egl, display, item_config,EGL10.EGL_STENCIL_SIZE);
				// With minimums of 0, every config passes this test.
				if ((d >= this.depthSize) && (s >= this.stencilSize))
				{
					int r = getConfigAttrib(egl, display, item_config,EGL10.EGL_RED_SIZE);
					int g = getConfigAttrib(egl, display, item_config,EGL10.EGL_GREEN_SIZE);
					int b = getConfigAttrib(egl, display, item_config,EGL10.EGL_BLUE_SIZE);
					int a = getConfigAttrib(egl, display, item_config,EGL10.EGL_ALPHA_SIZE);
					// Colour sizes must match exactly: an 8/8/8 config meets configSpec's minimums
					// of 4 but is skipped here.
					if ((r == this.redSize) && (g == this.greenSize)&& (b == this.blueSize) && (a == this.alphaSize))
						return item_config;
				}
			}
			// Reached when no config matches exactly; chooseConfig returns this null as it is.
			return null;
		}

		private int getConfigAttrib(EGL10 egl,EGLDisplay display,EGLConfig configuration, int attribute)
		{
			// A failed query yields 0, which passes the depth and stencil minimums but can never
			// equal the 5/6/5 colour targets.
			if (egl.eglGetConfigAttrib(display, configuration, attribute,
					this.valueBuffer))
				return this.valueBuffer[0];
			else
				return 0;
		}
	}
	
	public Instantaneously(Context context)
	{
		super(context);
		// GLSurfaceView requires the context factory and config chooser before setRenderer, and
		// setRenderMode only after it, since the renderer's GL thread is what receives the mode.
		// With RENDERMODE_WHEN_DIRTY, onDrawFrame runs only on requestRender or on surface
		// changes.
		super.setEGLContextFactory(new ContextFactory());
		super.setEGLConfigChooser(new ConfigChooser());
		super.setRenderer(new TextureRenderer());
		super.setRenderMode(RENDERMODE_WHEN_DIRTY);
	}
}
