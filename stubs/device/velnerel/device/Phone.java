// Stand-in for the phone: Robolectric hosts ArmActivity, and this class does what the phone's GL thread
// and its user do. It gives MainView the GL stand-in, calls onSurfaceCreated, onSurfaceChanged(800, 480)
// and one onDrawFrame a frame, moving Robolectric's clock on by the frame time, and it touches the
// screen and presses back as a play script says. It also starts the game-server stand-in.
// Run a script:  mvn -q test -Dtest=Phone -Dplay=scripts/title.play
package velnerel.device;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import velnerel.game.Taxi.GG.ArmActivity;
import velnerel.game.Taxi.GG.R;
import velnerel.game.Taxi.MainView;
import velnerel.lib.Ctrl;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;
import velnerel.server.GameServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Script commands, one a line, in design coordinates (800x480): frames N, tap X Y, press X Y,
 * release X Y, drag X1 Y1 X2 Y2, key back, shot FILE.png. Blank lines and lines starting with # are
 * skipped. After each command it prints the scene's class and the open Ctrls.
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
	static long downTime;

	@Test
	public void play() throws IOException {
		String path = System.getProperty("play");
		if (path == null)
			throw new IllegalArgumentException("give the script: -Dplay=FILE");
		boot();
		for (String line : Files.readAllLines(Paths.get(path))) {
			line = line.trim();
			if (!line.isEmpty() && !line.startsWith("#"))
				run(line);
		}
	}

	/** Starts the game server, builds the activity on an 800x480 landscape screen and creates the surface. */
	public static ArmActivity boot() {
		GameServer.start();
		RuntimeEnvironment.setQualifiers("w800dp-h480dp-land-mdpi");
		activity = Robolectric.buildActivity(ArmActivity.class).setup().get();
		view = (MainView) activity.findViewById(R.id.mainView);
		gl = Gl.create();
		view.onSurfaceCreated(gl, null);
		view.onSurfaceChanged(gl, 800, 480);
		return activity;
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

	/** The back key, down and up, to the game view, then a frame. */
	public static void back() {
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		frame();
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
		default:
			throw new IllegalArgumentException("unknown command: " + command);
		}
		System.out.println(command + "\t-> " + status());
	}
}
