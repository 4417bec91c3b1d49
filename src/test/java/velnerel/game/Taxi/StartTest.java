package velnerel.game.Taxi;

import android.app.AlertDialog;
import android.content.Intent;

import java.util.concurrent.locks.LockSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import com.unity3d.ads.UnityAds;

import velnerel.game.Taxi.GG.R;
import velnerel.lib.Ctrl;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlPopup;
import velnerel.lib.WebDialog;
import velnerel.stub.PlayGames;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static velnerel.device.Phone.*;

/** Issue 6: starting the game, through the title screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	/** Boots with that progress and waits (at most 200 frames) for the title's menus. */
	static void toTitle(int progress) {
		boot();
		var_.progress = progress;
		titleMenus();
	}

	static void titleMenus() {
		waitFor(SceneTITLE.class);
		for (int i = 0; i < 100 && count(CtrlMenu.class) < 2; i++)
			frame();
		assertTrue(count(CtrlMenu.class) >= 2); // the Google Play menu may come too
	}

	static void waitFor(Class<?> c) {
		for (int i = 0; i < 200 && !c.isInstance(scene()); i++) {
			frame();
			LockSupport.parkNanos(2000000); // a race start waits on the server in real time
		}
		assertEquals(c, scene().getClass());
	}

	static <T> T find(Class<T> c) {
		for (Ctrl x : ctrls())
			if (c.isInstance(x))
				return c.cast(x);
		return null;
	}

	static int count(Class<?> c) {
		int n = 0;
		for (Ctrl x : ctrls())
			n += c.isInstance(x) ? 1 : 0;
		return n;
	}

	@Test
	public void logoPlaysThenTitleShowsItsMenus() {
		boot();
		frames(60); // 2 s of the 2.2 s logo
		assertEquals(SceneLOGO.class, scene().getClass());
		frames(40);
		assertEquals(SceneTITLE.class, scene().getClass());
		// top menu (tutorial, taxi, race, garage) and bottom menu (help, options, mail)
		CtrlMenu top = (CtrlMenu) ctrls().get(0), bottom = (CtrlMenu) ctrls().get(1);
		assertArrayEquals(new int[] { 0, 0, 800, 106 }, new int[] { top.x, top.y, top.w, top.h });
		assertArrayEquals(new int[] { 46, 396, 280, 84 }, new int[] { bottom.x, bottom.y, bottom.w, bottom.h });
	}

	/** On a Korean phone the rating image follows the logo for 2 s, then the title comes. */
	@Test
	@Config(qualifiers = "ko")
	public void koreanLogoShowsRatingImageBeforeTitle() {
		boot();
		frames(100); // 3.3 s: the 2.2 s logo, then the rating image
		assertEquals(SceneLOGO.class, scene().getClass());
		frames(40);
		assertEquals(SceneTITLE.class, scene().getClass());
	}

	@Test
	public void lockedEntriesAnswerWithPopupForNewPlayer() {
		toTitle(0);
		for (int x : new int[] { 300, 500, 700 }) { // taxi, race, garage
			tap(x, 50);
			frames(3);
			assertEquals(SceneTITLE.class, scene().getClass());
			assertEquals(1, count(CtrlPopup.class));
			tap(400, 335); // its OK button
			assertEquals(0, count(CtrlPopup.class));
		}
	}

	@Test
	public void helpOpensTheWebPage() {
		toTitle(0);
		tap(86, 440);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebDialog.class.getName(), next.getComponent().getClassName());
		assertEquals(activity.getString(R.string.help_url), WebDialog.nextURL);
	}

	@Test
	public void optionTogglesStickAfterRestart() {
		toTitle(0);
		boolean snd = var_.bSnd, accel = var_.bAutoAccel;
		tap(186, 440);
		assertNotNull(find(CtrlOption.class));
		tap(550, 115); // sound
		tap(550, 267); // auto accel
		assertEquals(!snd, var_.bSnd);
		assertEquals(!accel, var_.bAutoAccel);
		tap(100, 240); // outside closes it
		assertNull(find(CtrlOption.class));

		var_.bSnd = snd;
		var_.bAutoAccel = accel;
		toTitle(0);
		assertEquals(!snd, var_.bSnd);
		assertEquals(!accel, var_.bAutoAccel);
		tap(186, 440);
		CtrlOption o = find(CtrlOption.class);
		assertEquals(!snd, o.cm[0].bFocus);
		assertEquals(!accel, o.cm[3].bFocus);
	}

	@Test
	public void backKeyFollowsEachScene() {
		toTitle(1);
		Class<?>[] scenes = { SceneTUTORIAL.class, SceneTIMEATTACK.class, SceneGARAGE.class };
		int[] xs = { 100, 500, 700 };
		for (int i = 0; i < 3; i++) {
			tap(xs[i], 50);
			waitFor(scenes[i]);
			back();
			titleMenus();
		}
		tap(186, 440);
		back(); // closes the options, stays
		assertNull(find(CtrlOption.class));
		assertFalse(activity.isFinishing());
		back(); // nothing to close: the activity ends
		assertTrue(activity.isFinishing()); // (the view still runs here)

		tap(300, 50); // free taxi
		waitFor(ScenePLAY.class);
		frames(10);
		assertNotNull(find(CtrlQuest.class)); // a drive opens with the quest panel
		back(); // which keeps the back key
		assertNull(find(CtrlPauseMenu.class));
		tap(514, 343); // its OK hides it
		back();
		assertNotNull(find(CtrlPauseMenu.class));
		back();
		assertNull(find(CtrlPauseMenu.class));
	}

	@Test
	public void googlePlayMenuOpensEachScreen() {
		PlayGames.signOut();
		PlayGames.scores.clear();
		toTitle(0); // the logo signs in
		SceneTITLE t = (SceneTITLE) scene();
		for (int i = 0; i < 100 && (t.gpgs == null || t.gpgs.x != 539); i++)
			frame();
		assertEquals(539, t.gpgs.x); // slid in to w-261
		String board = activity.getString(R.string.leaderboard_level);
		assertEquals(Integer.valueOf(var_.level), PlayGames.scores.get(board));

		tap(576, 201);
		assertEquals("Achievements", shadowOf((AlertDialog) dialog()).getTitle());
		dialog().dismiss();
		tap(636, 201);
		assertEquals(board + "\nBest score " + var_.level, shadowOf((AlertDialog) dialog()).getMessage());
		dialog().dismiss();
		tap(696, 201);
		assertEquals("Saved games", shadowOf((AlertDialog) dialog()).getTitle());
		dialog().dismiss();
		// the rewarded video plays; the title passes no callback, so it grants nothing
		int ads = UnityAds.shown;
		tap(756, 201);
		assertEquals(ads + 1, UnityAds.shown);
	}
}
