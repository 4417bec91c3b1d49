package velnerel.game.Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import velnerel.device.Phone;
import velnerel.game.Taxi.GG.R;
import velnerel.lib.Ctrl;
import velnerel.lib.CtrlPopup;
import velnerel.lib.G;
import velnerel.lib.Wipi_Ranking;
import velnerel.lib._ranker;
import velnerel.server.GameServer;

/** The jobs that go through the game server: ID registration, records and rank boards, ghosts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerJobsTest {
	// Cells the time-attack ring's car passes: checkpoints 28, 29, 30, then the finish line.
	static final int[][] RING_LAP = { { 18, 3 }, { 31, 14 }, { 18, 23 }, { 3, 14 } };
	// Tutorial "Go and Stop": the road's check cell, then the stop box.
	static final int[][] GO_AND_STOP = { { 5, 20 }, { 5, 8 } };

	@Before
	public void newPlayerAndServer() {
		// what an earlier test left in memory (a sign-in, other options, a level-up) goes
		var_.bLogged = false;
		var_.bControlType = 0;
		var_.bAutoAccel = false;
		var_.bLvup = false;
		GameServer.stop();
	}

	@After
	public void stopServer() {
		GameServer.stop();
	}

	/** Frames until the condition holds, at most 600. */
	static boolean await(BooleanSupplier c) {
		for (int i = 0; i < 600 && !c.getAsBoolean(); i++) {
			Phone.frame();
			LockSupport.parkNanos(2000000); // server replies come in real time
		}
		return c.getAsBoolean();
	}

	static <T> T open(Class<T> type) {
		for (Ctrl c : Phone.ctrls())
			if (type.isInstance(c))
				return type.cast(c);
		return null;
	}

	static EditText editText(View v) {
		if (v instanceof EditText)
			return (EditText) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				EditText e = editText(((ViewGroup) v).getChildAt(i));
				if (e != null)
					return e;
			}
		return null;
	}

	static String popupText() throws ReflectiveOperationException {
		Field f = CtrlPopup.class.getDeclaredField("textStr");
		f.setAccessible(true);
		return String.join(" ", (String[]) f.get(open(CtrlPopup.class)));
	}

	/** In the open ID box: types the ID into its EditText and taps OK. */
	static void typeId(String id) {
		Phone.tap(250, 85);
		editText(Phone.activity.getWindow().getDecorView()).setText(id);
		Phone.tap(715, 78);
	}

	/** Boots to the title as a registered player past the tutorial lock. */
	static void bootAs(String id) {
		Phone.boot();
		var_.progress = 1;
		var_.id = id;
		var_.saveUserData();
		Phone.frames(100);
	}

	/** Another player on this phone: the track's local files go, the ID changes. */
	static void switchPlayer(String track, String id) {
		for (File f : Phone.activity.getFilesDir().listFiles())
			if (f.getName().startsWith(track))
				f.delete();
		var_.id = id;
		var_.saveUserData();
	}

	/** From a track menu: taps start, drives the car over the cells, and taps the result away. */
	static Lap race(int x, int y, int[][] cells, int laps) {
		Phone.tap(x, y);
		assertTrue(await(() -> Phone.scene() instanceof ScenePLAY && ((ScenePLAY) Phone.scene()).map.state == 0));
		Lap lap = (Lap) ((ScenePLAY) Phone.scene()).map;
		for (int l = 0; l < laps; l++)
			for (int[] c : cells) {
				lap.myCar.setPOS((c[0] * 50 + 25) * Map.SEG, (c[1] * 50 + 25) * Map.SEG);
				Phone.frames(2);
			}
		assertEquals(3, lap.state);
		Phone.frames(40);
		Phone.tap(400, 300);
		assertTrue(await(() -> !(Phone.scene() instanceof ScenePLAY)));
		return lap;
	}

	/** Asks the server, as a stranger, until the track lists a ghost of owner. */
	static void awaitGhostOnServer(String key, String owner) {
		for (int t = 0; t < 20; t++) {
			final _ranker[][] got = { null };
			new Wipi_Ranking().getRace(key, "x", 0, 0, r -> got[0] = r.RankList);
			assertTrue(await(() -> got[0] != null));
			if (owner.equals(got[0][1].strName))
				return;
		}
		throw new AssertionError("no ghost of " + owner + " for " + key);
	}

	@Test
	public void registersIdAndRefusesTakenOne() throws Exception {
		Phone.boot();
		Phone.frames(100);
		Phone.tap(700, 140);
		typeId("racer1");
		assertTrue(await(() -> var_.bLogged));
		assertEquals("racer1", var_.id);
		Phone.frames(2);
		assertTrue(Phone.scene() instanceof SceneTITLE);
		assertEquals(null, open(CtrlNetwork.class));

		// A fresh player asks for the same ID.
		var_.id = "";
		var_.bLogged = false;
		Phone.tap(700, 140);
		typeId("racer1");
		assertTrue(await(() -> open(CtrlPopup.class) != null));
		assertEquals(G.getString(R.string.var12), popupText());
		assertFalse(var_.bLogged);
		assertEquals("", var_.id);
	}

	/** Too short, too long, a listed character, a character EUC-KR lacks: each its popup, no login. */
	@Test
	public void badIdsGetTheirPopups() throws Exception {
		Phone.boot();
		Phone.frames(100);
		String[] ids = { "ab", "abcdefghijklmnopqrstuvwxyz", "ab/cd", "ab\u00e9cd" };
		int[] msg = { R.string.var16, R.string.var16, R.string.var17, R.string.var17 };
		Phone.tap(700, 140);
		for (int i = 0; i < ids.length; i++) {
			typeId(ids[i]);
			assertTrue(ids[i], await(() -> open(CtrlPopup.class) != null));
			assertEquals(ids[i], G.getString(msg[i]), popupText());
			Phone.tap(400, 335);
			assertEquals(null, open(CtrlPopup.class));
		}
		Phone.frames(30);
		assertFalse(var_.bLogged);
		assertEquals("", var_.id);
	}

	/** A time-attack finish sends the record; the board comes back with the player first. */
	@Test
	public void raceRecordShowsOnRankBoard() {
		bootAs("ace");
		Phone.tap(500, 50);
		race(495, 295, RING_LAP, 2);
		SceneTIMEATTACK ta = (SceneTIMEATTACK) Phone.scene();
		assertTrue(await(() -> ta.cn.rank(1) != null));
		assertTrue(Lap.hiScore > 0);
		assertEquals(1, ta.cn.rank(0).nRank);
		assertEquals(Lap.hiScore, ta.cn.rank(0).nScore);
		assertEquals("ace", ta.cn.rank(1).strName);
		assertEquals(Lap.hiScore, ta.cn.rank(1).nScore);
	}

	/** Another player's uploaded ghost is fetched before the race and drives in it. */
	@Test
	public void raceLoadsOtherPlayersGhost() {
		bootAs("ace");
		Phone.tap(500, 50);
		race(495, 295, RING_LAP, 2);
		int score = Lap.hiScore;
		awaitGhostOnServer("zt0_0", "ace");

		switchPlayer("zt0", "bee");
		Phone.tap(495, 295);
		assertTrue(await(() -> Phone.scene() instanceof ScenePLAY));
		Lap lap = (Lap) ((ScenePLAY) Phone.scene()).map;
		assertEquals(1, lap.ghosts.size());
		assertEquals("ace", lap.ghosts.get(0).log.id);
		assertEquals(score, lap.ghosts.get(0).log.nScore);
	}

	/** The player's own ghost on the board is fetched as the own record, not under the ID. */
	@Test
	public void raceLoadsOwnGhostAsOwnRecord() {
		bootAs("ace");
		Phone.tap(500, 50);
		race(495, 295, RING_LAP, 2);
		awaitGhostOnServer("zt0_0", "ace");

		Phone.tap(495, 295);
		assertTrue(await(() -> Phone.scene() instanceof ScenePLAY));
		for (String id : var_.ghostIds) // each ghost the race loads has its file
			assertTrue(id, new File(Phone.activity.getFilesDir(), "zt0_0_" + id + ".gcd.ms").exists());
	}

	/** The tutorial's ghost picker downloads a ranked player's ghost, and the track then has it. */
	@Test
	public void tutorialDownloadsRankedGhost() {
		bootAs("ace");
		Phone.tap(100, 50);
		race(474, 295, GO_AND_STOP, 1);
		awaitGhostOnServer("tu00_3", "ace");

		switchPlayer("tu00", "bee");
		Phone.back();
		Phone.frames(30);
		Phone.tap(100, 50);
		Phone.frame();
		SceneTUTORIAL tu = (SceneTUTORIAL) Phone.scene();
		assertTrue(await(() -> tu.cn.rank(1) != null));
		Phone.tap(260, 158);
		assertTrue(await(() -> var_.isExist("ace")));
		Phone.tap(474, 295);
		assertTrue(await(() -> Phone.scene() instanceof ScenePLAY));
		Lap lap = (Lap) ((ScenePLAY) Phone.scene()).map;
		assertEquals(1, lap.ghosts.size());
		assertEquals("ace", lap.ghosts.get(0).log.id);
	}
}
