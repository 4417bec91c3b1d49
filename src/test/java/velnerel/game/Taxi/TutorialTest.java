package velnerel.game.Taxi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlPopup;
import velnerel.lib.FileZIO;
import velnerel.lib.RECT;

import static org.junit.Assert.*;
import static velnerel.device.Phone.*;
import static velnerel.game.Taxi.StartTest.*;

/** Issue 7: a new player's first tutorial lesson, which unlocks the rest of the title menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialTest {
	static void tapIn(RECT r) {
		tap(r.x + r.w / 2, r.y + r.h / 2);
	}

	/** The title with that progress, driving as a new player: pedals and left/right buttons. */
	static void toTitleNew(int progress) {
		toTitle(progress);
		// what an earlier test left in memory (a sign-in, other options) goes
		var_.bLogged = false;
		var_.bControlType = 0;
		var_.bAutoAccel = false;
	}

	/** Answers "No" to the registration offer a player without an id gets on each list. */
	static void declineRegistration() {
		CtrlPopup p = find(CtrlPopup.class);
		assertNotNull(p);
		tapIn(p.getButton(0));
		assertNull(find(CtrlPopup.class));
	}

	/** Waits out the Lap's 4 s countdown. */
	static Lap raceStarted() {
		waitFor(ScenePLAY.class);
		Lap lap = (Lap) ((ScenePLAY) scene()).map;
		for (int i = 0; i < 200 && lap.state == 1; i++)
			frame();
		assertEquals(0, lap.state);
		return lap;
	}

	@Test
	public void firstLessonClearsAndUnlocksTheTitle() {
		toTitleNew(0);
		tap(100, 50);
		waitFor(SceneTUTORIAL.class);
		SceneTUTORIAL t = (SceneTUTORIAL) scene();
		declineRegistration();
		tapIn(t.undermenu.getButton(0)); // "Go and Stop"
		assertEquals("tu00", Map.trackName);
		assertEquals(3, Map.gameType);
		tap(474, 295); // start
		Lap lap = raceStarted();
		ScenePLAY sp = (ScenePLAY) scene();
		VeTaxi car = lap.myCar;

		// the script holds the steering until the car has driven up to row 20
		assertTrue(sp.bHoldCar);
		tap(200, 400); // steer right
		assertEquals(0, car.dir);
		press(760, 440); // accelerator
		for (int i = 0; i < 400 && car.sy > 14; i++)
			frame();
		assertFalse(sp.bHoldCar);
		release(760, 440);
		// the lesson clears only once the car stands still in the box (rows 6-10)
		press(600, 440); // brake
		for (int i = 0; i < 200 && !car.isStop(); i++) {
			assertEquals(0, lap.state);
			frame();
		}
		release(600, 440);
		assertTrue(car.sy >= 6 && car.sy <= 10);
		frames(3);
		assertEquals(3, lap.state);
		assertTrue(var_.bQualified);
		int medal = var_.medalPrize;
		assertTrue(medal >= 0);

		frames(60);
		tap(400, 240); // leaves the result
		waitFor(SceneTUTORIAL.class);
		assertEquals((medal + 1) * 100, var_.getGold());
		assertEquals(1, var_.progress);
		assertEquals(2, count(CtrlPopup.class)); // the medal's prize, the registration offer

		back();
		waitFor(SceneTITLE.class);
		for (int i = 0; i < 200 && count(CtrlMenu.class) < 2; i++)
			frame(); // the menus come after the title's intro
		tap(500, 50); // race, locked before the lesson
		waitFor(SceneTIMEATTACK.class);
	}

	/** The next category opens on the previous one's last track beaten within bronze, not the limit. */
	@Test
	public void nextCategoryNeedsBronze() throws Exception {
		toTitleNew(0);
		tap(100, 50);
		waitFor(SceneTUTORIAL.class);
		SceneTUTORIAL t = (SceneTUTORIAL) scene();
		assertFalse(t.chkOpen(1));
		for (int score : new int[] { 10000, 8000 }) { // "Steering": limit 12000, bronze 9000
			FileZIO f = new FileZIO();
			f.open("tu01_3_.gcd.ms", true);
			f.writeByte((byte) 0);
			f.writeInt(score);
			f.close();
			assertEquals(score < 9000, t.chkOpen(1));
		}
	}
}
