package velnerel.game.Taxi;

import static org.junit.Assert.*;

import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import velnerel.device.Phone;
import velnerel.game.Taxi.GG.R;
import velnerel.lib.Ctrl;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlPopup;
import velnerel.lib.POS;
import velnerel.lib.RECT;
import velnerel.server.GameServer;
import velnerel.stub.Billing;
import velnerel.stub.PlayGames;

/** Free drive in the town (issue 7): ScenePLAY with Traffic, entered from the title's taxi entry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TownTest {
	static final int SEG = Map.SIZESEG;
	Traffic t;

	@After
	public void stop() {
		Billing.bPaid = false;
		GameServer.stop();
	}

	/** Boots to the title, saves the player (progress, start cell, gold) and taps the taxi entry. */
	void town(int progress, int sx, int sy, int gold) {
		Phone.boot();
		Phone.frames(100);
		var_.progress = progress;
		var_.sx = sx;
		var_.sy = sy;
		var_.gold = gold;
		var_.bLvup = false; // left over from an earlier test's level-up
		var_.saveUserData();
		Phone.seed(7); // the same traffic and passengers every run
		Phone.tap(300, 53);
		Phone.frames(2);
		t = (Traffic) ((ScenePLAY) Phone.scene()).map;
		tap(MainView.cq.btnOK); // the quest box shown on arrival
		assertNull(Phone.ctrls().toString(), open(CtrlQuest.class));
	}

	static void tap(RECT r) {
		Phone.tap(r.x + r.w / 2, r.y + r.h / 2);
	}

	static Ctrl open(Class<?> c) {
		for (Ctrl x : Phone.ctrls())
			if (c.isInstance(x))
				return x;
		return null;
	}

	static void okPopup(int button) {
		tap(((CtrlMenu) open(CtrlPopup.class)).getButton(button));
		Phone.frames(2);
	}

	/** Holds a pedal (type 0 controls: accelerator 740,400, brake 620,420) until cond holds. */
	void pedal(int x, java.util.function.BooleanSupplier cond) {
		Phone.press(x, 420);
		for (int n = 0; n < 300 && !cond.getAsBoolean(); n++)
			Phone.frame();
		Phone.release(x, 420);
		assertTrue("pedal " + x, cond.getAsBoolean());
	}

	void driveTo(int sx, int sy) {
		pedal(740, () -> t.myCar.sx == sx && t.myCar.sy == sy);
		pedal(620, () -> t.myCar.isStop());
	}

	/** An on-screen button first tapped by a second finger still answers a one-finger tap. */
	@Test
	public void buttonAnswersEveryFingerInTurn() {
		int[] clicks = { 0 };
		RectUI b = new RectUI(null, 0, 0, 70, 70) {
			@Override
			void onClick() {
				clicks[0]++;
			}
		};
		for (int id = 1; id >= 0; id--) {
			b.touch(MotionEvent.ACTION_DOWN, id, 30, 30);
			b.touch(MotionEvent.ACTION_UP, id, 30, 30);
		}
		assertEquals(2, clicks[0]);
	}

	@Test
	public void taxiEntryStartsFreeDriveInTown() {
		Phone.boot();
		Phone.frames(100);
		Phone.tap(300, 53); // progress 0: still locked
		assertTrue(Phone.scene() instanceof SceneTITLE);
		okPopup(0);
		var_.progress = 1;
		var_.saveUserData();
		Phone.tap(300, 53);
		Phone.frames(2);
		ScenePLAY sp = (ScenePLAY) Phone.scene();
		assertEquals(2, Map.gameType);
		assertTrue(sp.map instanceof Traffic);
		assertEquals(412, sp.vTaxi.sx);
		assertEquals(358, sp.vTaxi.sy);
		assertEquals(2, sp.vTaxi.dir); // along its lane (base 12, eastbound)
	}

	@Test
	public void passengerPickedUpAndDeliveredForFare() {
		town(1, 412, 358, 0);
		Phone.frames(10); // the tutorial passenger appears 4 cells ahead, waving; the quest box again
		tap(MainView.cq.btnOK);
		driveTo(416, 358);
		Phone.frames(2);
		assertEquals(1, t.eventType);
		assertNotNull(open(CtrlWorldMap.class)); // the route is shown
		Phone.tap(30, 30);
		assertEquals(386 * SEG + SEG / 2, t.destPos[0].x); // dest0 entry 0
		t.myCar.setPOS(new POS(386, 333));
		t.myCar.setDir(0);
		driveTo(386, 330);
		Phone.frames(2);
		CtrlResult r = (CtrlResult) open(CtrlResult.class);
		assertNotNull(Phone.ctrls().toString(), r);
		String board = Phone.activity.getString(R.string.leaderboard_passenger_score);
		PlayGames.scores.remove(board);
		int fare = t.price;
		tap(r.cb2); // the rewarded video: +50%
		Phone.frames(2);
		assertNull(open(CtrlResult.class));
		assertEquals((int) (fare * 1.5f) / 100, (int) PlayGames.scores.get(board));
		int gold = var_.getGold();
		assertTrue("gold " + gold, gold > 100);
		assertEquals(4, var_.progress);
		assertNotNull(open(CtrlQuest.class)); // first quest (one fare) cleared
		var_.loadUserData();
		assertEquals(gold, var_.getGold());
		assertEquals(386, var_.sx);
	}

	@Test
	public void questFlagTakenAndBoxRunCleared() {
		town(6, 379, 358, 0); // stopped next to quest 0's flag at (380,358)
		Phone.frames(2);
		assertEquals(12, t.eventType);
		assertEquals(2, t.state);
		assertEquals(380 * SEG + SEG / 2, t.myCar.x);
		assertEquals(7, var_.progress);
		okPopup(0);
		for (POS p : t.destPos.clone()) {
			t.myCar.setPOS(new POS(p.x / SEG, p.y / SEG));
			Phone.frames(2);
		}
		assertNull(t.destPos);
		assertEquals(3, var_.eventStar[0]);
		assertEquals(600, var_.getGold()); // 400/4 gold, x6 for a first gold medal
	}

	/**
	 * Routes on a patch of the town cut to a maze (. road, # blocked): the shortest way from the
	 * top left to the top right is 5 straight and 4 diagonal steps.
	 */
	@Test
	public void routeFinderTakesTheShortestWay() {
		town(3, 412, 358, 0);
		String[] patch = { ".##..##.", ".#..#.#.", "#..###..", ".#......", "...#..##", "#.####.#" };
		for (int j = 0; j < patch.length; j++)
			for (int i = 0; i < 8; i++)
				t.maparray[0][j][i] = patch[j].charAt(i) == '.' ? 10 : 0;
		AStarPathFind p = new AStarPathFind(8, 6, 1, t);
		p.setStartCell(0, 0, 0);
		p.setEndCell(7, 0, 0);
		p._Find();
		assertFalse(p.bHasNoPath);
		assertEquals(5 + 4 * Math.sqrt(2), p.getTotalRunLength(), 0.01);
	}

	/** Traffic: a car close behind in the same cell does not stop a car; a crash parts two cars by a step. */
	@Test
	public void trafficKeepsGoingAndCrashesPartCarsGently() {
		town(3, 412, 358, 0);
		Vehicle v = t.ve.get(0), w = t.ve.get(1);
		t.ve.retainAll(java.util.Arrays.asList(v, w));
		v.setPOS(new POS(405, 358));
		v.setDir(2);
		v.speed = 100;
		w.setPOS(new POS(405, 358));
		w.setDir(2);
		w.x -= 10000; // behind, in the same cell
		v.control(t);
		assertTrue("cSpeed " + v.cSpeed, v.cSpeed > 0);

		w.x = v.x + v.getXSize() + w.getXSize() - 500; // 500 into v's front
		w.y = v.y;
		v.vp.x = 2000;
		v.vp.y = w.vp.x = w.vp.y = 0;
		int x0 = v.x;
		t.testCollision(v, w);
		assertTrue("moved back " + (x0 - v.x), x0 - v.x > 0 && x0 - v.x <= 2000);
	}

	@Test
	public void gasStationAndRepairShopChargeGold() {
		town(4, 412, 358, 1000);
		var_.fuel = var_.maxFuel - 100000;
		var_.hull = var_.maxHull - 100000;
		Phone.tap(60, 420); // turn left twice: heading up
		Phone.tap(60, 420);
		assertEquals(0, t.myCar.dir);
		pedal(740, () -> t.myCar.cTile == 37);
		Phone.frames(2);
		assertEquals(var_.maxHull, var_.hull);
		assertEquals(950, var_.getGold()); // 100000 hull at level 1: 50 gold
		assertEquals(5, var_.progress);
		t.myCar.setPOS(new POS(394, 357));
		t.myCar.setDir(0);
		pedal(740, () -> t.myCar.cTile == 36);
		assertEquals(var_.maxFuel, var_.fuel, 2000);
		assertEquals(950 - 50, var_.getGold(), 2); // 2000 fuel a gold
		assertEquals(6, var_.progress);
	}

	@Test
	public void pauseMenuGasAndRepair() {
		town(3, 412, 358, 20);
		var_.fuel = var_.maxFuel - 100000; // 100 gold, plus 100 extra at level 1
		Phone.tap(40, 40);
		CtrlPauseMenu pm = (CtrlPauseMenu) open(CtrlPauseMenu.class);
		var_.progress = 2; // before the tutorial's third step: a notice, no offer
		tap(pm.menuGame.getButton(1));
		assertEquals(1, ((CtrlMenu) open(CtrlPopup.class)).getButtonNumber());
		okPopup(0);
		var_.progress = 3;
		tap(pm.menuGame.getButton(1));
		okPopup(1);
		assertEquals(20, var_.getGold()); // not enough gold
		okPopup(0);
		var_.gold = 1000;
		tap(pm.menuGame.getButton(1));
		okPopup(1);
		assertEquals(800, var_.getGold());
		assertEquals(var_.maxFuel, var_.fuel);
		assertNull(open(CtrlPauseMenu.class));
	}

	@Test
	public void worldMapSetsLandmarkAndUnlocksZone() {
		town(3, 412, 358, 0);
		Phone.tap(107, 39);
		CtrlWorldMap wm = (CtrlWorldMap) open(CtrlWorldMap.class);
		assertTrue(t.isPaused());
		Phone.tap((int) (wm.tfx + 274 * 2 * wm.zoom), (int) (wm.tfy + 296 * 2 * wm.zoom));
		assertEquals(-1, t.eventType); // world-map place (274,300): target 4 tiles above
		assertEquals(274 * SEG, t.destPos[0].x);
		Phone.drag(400, 240, 700, 470); // pan to zone 1's lock marker and its unlock button
		Phone.drag(400, 240, 700, 470);
		assertEquals(9, t.getTileBase(0, 200, 5)); // zone 1's border is closed
		for (boolean paid : new boolean[] { false, true }) { // unpaid first: stays locked
			Billing.bPaid = paid;
			tap(wm.btUnlockArea);
			okPopup(1);
			assertEquals(paid ? 1 : 0, var_.zoneOpen);
		}
		assertEquals(14, t.getTileBase(0, 200, 5));
		var_.loadUserData();
		assertEquals(1, var_.zoneOpen);
		Phone.tap(30, 30);
		assertNull(open(CtrlWorldMap.class));
		Phone.frame();
		assertFalse(t.isPaused());
	}
}
