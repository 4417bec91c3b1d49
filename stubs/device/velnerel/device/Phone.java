// Stand-in for the phone: Robolectric hosts ArmActivity, and this class does what the phone's GL thread
// and its user do. It gives MainView the GL stand-in, calls onSurfaceCreated, onSurfaceChanged(800, 480)
// and one onDrawFrame a frame, moving Robolectric's clock on by the frame time, and it touches the
// screen, types, presses back, answers dialogs and restarts or reinstalls the game as a play script
// says, and prints what the game shows outside the GL view. It also starts the game-server stand-in.
// Run a script:  mvn -q test -Dtest=Phone -Dplay=scripts/title.play  (-Dseed=N replays the same way)
package velnerel.device;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import velnerel.game.Taxi.GG.ArmActivity;
import velnerel.game.Taxi.GG.R;
import velnerel.game.Taxi.MainView;
import velnerel.game.Taxi.var_;
import velnerel.lib.Ctrl;
import velnerel.lib.MainViewT;
import velnerel.lib.MathEx;
import velnerel.lib.Scene;
import velnerel.lib.WebDialog;
import velnerel.server.GameServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Script commands, one a line, in design coordinates (800x480): frames N, tap X Y, press X Y,
 * release X Y, drag X1 Y1 X2 Y2, key back, shot FILE.png, type TEXT (what the soft keyboard puts
 * into the shown edit box), pick TEXT (presses the open dialog's item or button with that text),
 * restart (the activity is finished and started again on the same app files), reinstall (the same
 * after the app's files are deleted; the server and sign-in stand-ins keep what they hold). Blank
 * lines and lines starting with # are skipped. After each command it prints the scene's class and
 * the open Ctrls, then the newest toast not yet printed, the open dialog and the activity the game
 * started (for WebDialog, the URL it loads). -Dseed=N seeds the game's random numbers.
 *
 * The game's classes are instrumented (robolectric.properties) so that their System.currentTimeMillis
 * is Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {
	public static final long FRAME_MS = 33;
	public static final int DRAG_STEPS = 5;

	public static ArmActivity activity;
	public static MainView view;
	public static GL10 gl;
	static ActivityController<ArmActivity> controller;
	static long downTime;
	static int toasts;

	@Test
	public void play() throws IOException {
		String path = System.getProperty("play");
		if (path == null)
			throw new IllegalArgumentException("give the script: -Dplay=FILE");
		if (System.getProperty("seed") != null)
			seed(Long.parseLong(System.getProperty("seed")));
		boot();
		for (String line : Files.readAllLines(Paths.get(path))) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#"))
				run(line);
		}
	}

	/**
	 * Starts the game server, builds the activity on an 800x480 landscape screen (in the locale of
	 * the test's qualifiers) and creates the surface.
	 */
	public static ArmActivity boot() {
		GameServer.start();
		RuntimeEnvironment.setQualifiers("+w800dp-h480dp-land-mdpi");
		controller = Robolectric.buildActivity(ArmActivity.class).setup();
		activity = controller.get();
		view = (MainView) activity.findViewById(R.id.mainView);
		gl = Gl.create();
		view.onSurfaceCreated(gl, null);
		view.onSurfaceChanged(gl, 800, 480);
		return activity;
	}

	/** Seeds the random numbers the game plays with. */
	public static void seed(long n) {
		try {
			Field f = MathEx.class.getDeclaredField("rnd");
			f.setAccessible(true);
			((Random) f.get(null)).setSeed(n);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Finishes the activity and starts it again; with bDeleteFiles the app's files go first. */
	public static void restart(boolean bDeleteFiles) {
		controller.pause().stop().destroy();
		if (bDeleteFiles) {
			delete(activity.getFilesDir());
			File[] prefs = new File(activity.getDataDir(), "shared_prefs").listFiles();
			for (int i = 0; prefs != null && i < prefs.length; i++)
				activity.getSharedPreferences(prefs[i].getName().replace(".xml", ""), 0).edit().clear().commit();
			// and a new process: the statics that no load sets go back to their first values
			MainViewT.privateKey = null;
			var_.bLogged = var_.bLvup = var_.bAutoAccel = false;
			var_.bSnd = var_.m_bTrafficNoise = true;
			var_.bControlType = 0;
		}
		boot();
	}

	static void delete(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
			files[i].delete();
		}
	}

	/** One frame: the clock moves on by FRAME_MS, UI-thread posts that are due run, then onDrawFrame. */
	public static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(FRAME_MS, TimeUnit.MILLISECONDS);
		view.onDrawFrame(gl);
	}

	public static void frames(int n) {
		for (int i = 0; i < n; i++)
			frame();
	}

	/** Sends one touch event at design coordinates, then runs a frame so the game handles it. */
	static void touch(int action, int x, int y) {
		if (dialog() != null) { // an open dialog takes the touches: pick answers it
			frame();
			return;
		}
		long now = SystemClock.uptimeMillis();
		if (action == MotionEvent.ACTION_DOWN)
			downTime = now;
		MotionEvent e = MotionEvent.obtain(downTime, now, action, x * view.getWidth() / 800f, y * view.getHeight() / 480f, 0);
		view.dispatchTouchEvent(e);
		e.recycle();
		frame();
	}

	public static void press(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
	}

	public static void release(int x, int y) {
		touch(MotionEvent.ACTION_UP, x, y);
	}

	public static void tap(int x, int y) {
		press(x, y);
		release(x, y);
	}

	public static void drag(int x1, int y1, int x2, int y2) {
		press(x1, y1);
		for (int i = 1; i <= DRAG_STEPS; i++)
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / DRAG_STEPS, y1 + (y2 - y1) * i / DRAG_STEPS);
		release(x2, y2);
	}

	/** The back key, down and up, to the game view or the open dialog, then a frame. */
	public static void back() {
		if (dialog() != null)
			dialog().onBackPressed();
		else {
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		}
		frame();
	}

	/** Types text into the edit box that is shown, as the soft keyboard does. */
	static void type(String text) {
		EditText e = find(EditText.class, activity.getWindow().getDecorView());
		if (e == null)
			throw new IllegalStateException("no edit box is shown");
		e.getText().insert(Math.max(0, e.getSelectionStart()), text);
		frame();
	}

	/** The first shown view of class c under v. */
	static <T extends View> T find(Class<T> c, View v) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (c.isInstance(v))
			return c.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(c, ((ViewGroup) v).getChildAt(i));
			if (t != null)
				return t;
		}
		return null;
	}

	/** The open dialog, or null. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** Presses the open dialog's item or button with that text, then runs a frame. */
	public static void pick(String text) {
		Dialog d = dialog();
		ListView lv = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : null;
		for (int i = 0; lv != null && i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i).toString().equals(text)) {
				lv.performItemClick(null, i, lv.getItemIdAtPosition(i));
				frame();
				return;
			}
		for (Button b : buttons(d))
			if (b.getText().toString().equals(text)) {
				b.performClick();
				frame();
				return;
			}
		throw new IllegalStateException("no item or button " + text + " in the open dialog");
	}

	static List<Button> buttons(Dialog d) {
		List<Button> list = new ArrayList<Button>();
		for (int i = -1; d instanceof AlertDialog && i >= -3; i--) {
			Button b = ((AlertDialog) d).getButton(i);
			if (b != null && b.getVisibility() == View.VISIBLE)
				list.add(b);
		}
		return list;
	}

	/** The newest toast not yet printed, the open dialog and the activity the game started. */
	static void printOutside() {
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}
		Dialog d = dialog();
		if (d instanceof ProgressDialog)
			System.out.println("  dialog: wait");
		else if (d instanceof AlertDialog) {
			AlertDialog a = (AlertDialog) d;
			StringBuilder sb = new StringBuilder("  dialog:");
			CharSequence title = shadowOf(a).getTitle(), msg = shadowOf(a).getMessage();
			if (title != null && title.length() > 0)
				sb.append(' ').append(title).append(" |");
			if (msg != null && msg.length() > 0)
				sb.append(' ').append(msg.toString().replace("\n", " / "));
			ListView lv = a.getListView();
			for (int i = 0; lv != null && i < lv.getCount(); i++)
				sb.append(" [").append(lv.getItemAtPosition(i)).append(']');
			for (Button b : buttons(a))
				sb.append(" (").append(b.getText()).append(')');
			System.out.println(sb);
		}
		Intent i = shadowOf(activity).getNextStartedActivity();
		if (i == null)
			return;
		if (i.getComponent() != null && i.getComponent().getClassName().equals(WebDialog.class.getName())) {
			ActivityController<WebDialog> web = Robolectric.buildActivity(WebDialog.class, i).setup();
			WebView wv = find(WebView.class, web.get().getWindow().getDecorView());
			System.out.println("  started WebDialog: " + shadowOf(wv).getLastLoadedUrl());
			web.pause().stop().destroy();
		} else {
			Intent in = i.getParcelableExtra(Intent.EXTRA_INTENT);
			System.out.println("  started " + (in != null ? "chooser of " + in.toUri(0) : i.toUri(0)));
		}
	}

	/** Writes the 800x480 canvas layer as a PNG. */
	public static void shot(String file) throws IOException {
		File f = new File(file);
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			MainViewT.mG.getBuffer().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The current scene. */
	public static Scene scene() {
		return MainViewT.scene;
	}

	/** A copy of the open Ctrls, oldest first. */
	@SuppressWarnings("unchecked")
	public static List<Ctrl> ctrls() {
		try {
			Field f = Scene.class.getDeclaredField("ctrl");
			f.setAccessible(true);
			List<Ctrl> list = (List<Ctrl>) f.get(null);
			synchronized (list) {
				return new ArrayList<Ctrl>(list);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static String name(Object o) {
		return o == null ? "null" : o.getClass().getName().substring(o.getClass().getName().lastIndexOf('.') + 1);
	}

	/** The scene's class and the open Ctrls' classes, e.g. "SceneTITLE [CtrlOption]". */
	public static String status() {
		List<String> names = new ArrayList<String>();
		for (Ctrl c : ctrls())
			names.add(name(c));
		return name(scene()) + " " + names;
	}

	/** Runs one script command and prints it with the status after it. */
	public static void run(String command) throws IOException {
		String[] a = command.trim().split("\\s+");
		switch (a[0]) {
		case "frames":
			frames(Integer.parseInt(a[1]));
			break;
		case "tap":
			tap(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
			break;
		case "press":
			press(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
			break;
		case "release":
			release(Integer.parseInt(a[1]), Integer.parseInt(a[2]));
			break;
		case "drag":
			drag(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4]));
			break;
		case "key":
			if (!a[1].equals("back"))
				throw new IllegalArgumentException("only key back: " + command);
			back();
			break;
		case "shot":
			shot(a[1]);
			break;
		case "type":
			type(command.trim().substring(4).trim());
			break;
		case "pick":
			pick(command.trim().substring(4).trim());
			break;
		case "restart":
			restart(false);
			break;
		case "reinstall":
			restart(true);
			break;
		default:
			throw new IllegalArgumentException("unknown command: " + command);
		}
		System.out.println(command + "\t-> " + status());
		printOutside();
	}
}
