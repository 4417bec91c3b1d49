package velnerel.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.UUID;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import velnerel.game.Taxi.GG.ArmActivity;

/**
 * The game view. It is its own renderer: scenes are built, drawn and get their input on the GL
 * thread. Touches and keys arrive on the UI thread and wait in a queue until the next frame.
 */
public abstract class MainViewT extends GLSurfaceView implements GLSurfaceView.Renderer {
	// design canvas; touches are scaled to it
	public static final int w = 800, h = 480, cx = w / 2, cy = h / 2;
	public static float rX = 1, rY = 1;
	/**
	 * Milliseconds since the previous frame.
	 */
	public static long _dt;
	public static volatile boolean bCanvasEnable;
	public static G mG;
	public static Num[] number;
	public static String privateKey;
	public static Scene scene;
	public static int nSequence = Scene.LOGO;
	static int nPrev = Scene.LOGO;
	static volatile int nNext = -1;
	private long tLast;
	private boolean bInit;

	private final ArrayList<Runnable> events = new ArrayList<Runnable>();
	// last position of each pointer id, for dragPos
	private final int[] lastX = new int[16], lastY = new int[16];
	/**
	 * The move of the pointer being dispatched, in design units; set for ACTION_MOVE only.
	 */
	public PointF dragPos = new PointF();
	private volatile float fZoom = 1, fZoomMin = 1, fZoomMax = 1;
	private float fPinch;

	public MainViewT(Context context, AttributeSet attrs) {
		super(context, attrs);
		Gcanvas.setContext(context);
		Scene.m = this;
		Sound.init(this);
		mG = new G(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
		setPreserveEGLContextOnPause(true);
		setRenderer(this);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public abstract void init();

	public abstract Scene loadState();

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		G.setGL10(gl);
		G.setTextureBuffer(mG.getBuffer());
		if (!bInit) {
			// statics outlive an activity, so a new one starts over
			bInit = true;
			nSequence = nPrev = Scene.LOGO;
			nNext = -1;
			Scene.clearCtrls();
			init();
			Ctrl.s = scene;
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		Gcanvas.setScale(width, height);
		rX = (float) w / width;
		rY = (float) h / height;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		long now = System.currentTimeMillis();
		_dt = tLast == 0 ? 0 : now - tLast;
		tLast = now;

		Runnable[] ev;
		synchronized (events) {
			ev = events.toArray(new Runnable[0]);
			events.clear();
		}
		for (Runnable r : ev)
			r.run();

		if (nNext >= 0) {
			int n = nNext;
			nNext = -1;
			scene.close();
			Scene.clearCtrls();
			// a reload keeps the previous scene
			if (n != nSequence)
				nPrev = nSequence;
			nSequence = n;
			scene = loadState();
			Ctrl.s = scene;
			scene.onLoaded();
		}

		gl.glDisable(GL10.GL_SCISSOR_TEST);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		if (bCanvasEnable)
			mG.getBuffer().eraseColor(0);
		scene.draw(mG);
		Scene.ctrlDraw(mG);
		if (bCanvasEnable)
			G.updateCanvas((int) G.W, (int) G.H, true);
	}

	/**
	 * Runs r on the GL thread at the start of the next frame.
	 */
	@Override
	public void queueEvent(Runnable r) {
		synchronized (events) {
			events.add(r);
		}
	}

	/**
	 * Down and up (pointer ones included, cancel as up) go as 0 and 1 with that pointer's id, a
	 * move as 2 for every pointer. Two pointers also pinch the zoom.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int act = e.getActionMasked();
		if (e.getPointerCount() == 2) {
			float d = (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
			if (act == MotionEvent.ACTION_MOVE && fPinch > 0)
				fZoom = Math.max(fZoomMin, Math.min(fZoomMax, fZoom * d / fPinch));
			fPinch = d;
		} else
			fPinch = 0;

		switch (act) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			queueTouch(MotionEvent.ACTION_DOWN, e, e.getActionIndex());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_CANCEL:
			queueTouch(MotionEvent.ACTION_UP, e, e.getActionIndex());
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < e.getPointerCount(); i++)
				queueTouch(MotionEvent.ACTION_MOVE, e, i);
			break;
		}
		return true;
	}

	private void queueTouch(final int type, MotionEvent e, int i) {
		final int id = e.getPointerId(i) & 15;
		final int x = (int) (e.getX(i) * rX), y = (int) (e.getY(i) * rY);
		queueEvent(new Runnable() {
			@Override
			public void run() {
				if (type == MotionEvent.ACTION_MOVE)
					dragPos.set(x - lastX[id], y - lastY[id]);
				lastX[id] = x;
				lastY[id] = y;
				if (!Scene.ctrlTouch(type, id, x, y))
					scene.touch(type, id, x, y);
			}
		});
	}

	/**
	 * Back goes to the scene; when it does not take it, the activity ends.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		queueEvent(new Runnable() {
			@Override
			public void run() {
				if (!scene.onBackPressed())
					((Activity) getContext()).finish();
			}
		});
		return true;
	}

	@Override
	public void onPause() {
		Sound.pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		tLast = 0;
		Sound.resume();
		super.onResume();
	}

	/**
	 * The switch happens at the start of the next frame, so it may be asked from any thread.
	 */
	public static void nextScene(int n) {
		nNext = n;
	}

	public static void prevScene() {
		nextScene(nPrev);
	}

	public static void reloadScene() {
		nextScene(nSequence);
	}

	public static int getCurrentScene() {
		return nSequence;
	}

	public static int getPrevScene() {
		return nPrev;
	}

	/**
	 * An OK popup with the string named "var"+n.
	 */
	public static void simplePopup(int n) {
		Scene.addCtrl(new CtrlPopup(CtrlPopup.OK, G.getString(ArmActivity.findID("var" + n))));
	}

	public static String getVersionCode() {
		try {
			return Gcanvas.mC.getPackageManager().getPackageInfo(Gcanvas.mC.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static boolean loadPrivateKey() {
		MS_RMS rms = new MS_RMS();
		try {
			if (!rms.open("he_cfg", false))
				return false;
			privateKey = rms.readString();
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			rms.close();
		}
	}

	/**
	 * A new key is made when there is none yet.
	 */
	public static void savePrivateKey() {
		if (privateKey == null)
			privateKey = UUID.randomUUID().toString();
		MS_RMS rms = new MS_RMS();
		rms.open("he_cfg", true);
		rms.writeString(privateKey);
		rms.close();
	}

	/**
	 * The zoom is kept within min..max.
	 */
	public void setZoomVal(float min, float max) {
		fZoomMin = min;
		fZoomMax = max;
		fZoom = Math.max(min, Math.min(max, fZoom));
	}

	public float getZoomVal() {
		return fZoom;
	}

	/**
	 * Puts v over the game view, in its layout. Call on the UI thread.
	 */
	public void showView(View v) {
		if (v.getParent() == null)
			((ViewGroup) getParent()).addView(v);
		v.setVisibility(View.VISIBLE);
	}

	public void hideView(final View v) {
		if (v != null)
			((Activity) getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (v.getParent() != null)
						((ViewGroup) v.getParent()).removeView(v);
				}
			});
	}
}
