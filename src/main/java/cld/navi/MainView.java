package cld.navi;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * The map surface. Its creation starts the engine thread; the engine draws its frames at the
 * engine screen size, and touches are scaled by msx/msy from the view size to that size.
 */
public class MainView extends SurfaceView implements SurfaceHolder.Callback {

	public interface CreateThreadCallback {
		void createMainViewThread();
	}

	/** view size over the engine screen size */
	public static float msx = 1.0f;
	public static float msy = 1.0f;

	public boolean surfaceOnForeGround = false;
	public Bitmap mDrawBitmap = null;
	public GL10 gl = null;

	private CreateThreadCallback mCreateThreadCallback = null;
	private int mScrWidth = 0;
	private int mScrHeight = 0;
	private EGL10 mEgl = null;
	private EGLDisplay mEglDisplay = null;
	private EGLContext mEglContext = null;
	private EGLSurface mEglSurface = null;

	public MainView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public native int InitFieldAndMethod();

	public void setCreateMainViewThreadCallback(CreateThreadCallback callback) {
		mCreateThreadCallback = callback;
	}

	/** Sets the engine screen size that frames and touches are measured in. */
	public void changeScreenOrientation(int width, int height) {
		mScrWidth = width;
		mScrHeight = height;
		updateScale(getWidth(), getHeight());
	}

	/** Creates the bitmap that holds the engine's frame. */
	public void createViewPixel() {
		mDrawBitmap = Bitmap.createBitmap(mScrWidth, mScrHeight, Bitmap.Config.RGB_565);
	}

	private void updateScale(int width, int height) {
		if (width > 0 && height > 0 && mScrWidth > 0 && mScrHeight > 0) {
			msx = width / (float) mScrWidth;
			msy = height / (float) mScrHeight;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateScale(w, h);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceOnForeGround = true;
		if (mCreateThreadCallback != null)
			mCreateThreadCallback.createMainViewThread();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		updateScale(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceOnForeGround = false;
	}

	/**
	 * Binds an EGL context to this view's surface on the calling (engine) thread.
	 *
	 * @return the GL interface, or null where the device has no EGL
	 */
	public GL10 initGL() {
		try {
			mEgl = (EGL10) EGLContext.getEGL();
			mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			mEgl.eglInitialize(mEglDisplay, new int[2]);
			EGLConfig[] configs = new EGLConfig[1];
			int[] numConfigs = new int[1];
			mEgl.eglChooseConfig(mEglDisplay, new int[] { EGL10.EGL_NONE }, configs, 1, numConfigs);
			mEglContext = mEgl.eglCreateContext(mEglDisplay, configs[0], EGL10.EGL_NO_CONTEXT, null);
			mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, configs[0], getHolder(), null);
			mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
			return (GL10) mEglContext.getGL();
		} catch (Throwable e) {
			mEgl = null;
			return null;
		}
	}

	/** Releases what initGL bound. */
	public void deinitGL() {
		if (mEgl == null)
			return;
		mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
		mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
		mEgl.eglDestroyContext(mEglDisplay, mEglContext);
		mEgl.eglTerminate(mEglDisplay);
		mEgl = null;
	}

	/** The engine draws on its own thread: nothing to resume here. */
	public void onResume() {
	}

	/** The engine draws on its own thread: nothing to pause here. */
	public void onPause() {
	}

	public void freeReference() {
		getHolder().removeCallback(this);
		mCreateThreadCallback = null;
	}
}
