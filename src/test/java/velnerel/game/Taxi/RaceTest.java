package velnerel.game.Taxi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import velnerel.lib.CtrlPopup;

import static org.junit.Assert.*;
import static velnerel.device.Phone.*;
import static velnerel.game.Taxi.StartTest.*;
import static velnerel.game.Taxi.TutorialTest.*;

/** Issue 7: a time-attack track chosen from the list and driven to its result. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RaceTest {
	@Test
	public void ringRoadIsDrivenToItsResult() throws Exception {
		toTitleNew(1);
		tap(500, 50);
		waitFor(SceneTIMEATTACK.class);
		SceneTIMEATTACK ta = (SceneTIMEATTACK) scene();
		declineRegistration();

		// the second track opens only after 5 gold medals on the first: Start offers to buy it
		tapIn(ta.undermenu.getButton(1));
		assertFalse(ta.bOpen[1]);
		tap(495, 295);
		CtrlPopup buy = find(CtrlPopup.class);
		assertNotNull(buy);
		tapIn(buy.getButton(0)); // cancel
		assertEquals(SceneTIMEATTACK.class, scene().getClass());

		tapIn(ta.undermenu.getButton(0)); // "Ring Road": 2 laps, 2:00 limit
		assertEquals("zt0", Map.trackName);
		assertEquals(2, var_.lap);
		tap(495, 295); // play
		Lap lap = raceStarted();
		VeTaxi car = lap.myCar;

		// the ring laps clockwise from the finish line on its left side; the road is x 2-5 and
		// 30-33, y 2-5 and 22-25: turn right twice (90 degrees) near each corner
		press(760, 440);
		for (int i = 0; i < 1500 && lap.state == 0; i++) {
			int d = car.dir;
			if (d == 0 && car.sy <= 4 || d == 2 && car.sx >= 31 || d == 4 && car.sy >= 23 || d == 6 && car.sx <= 4) {
				tap(200, 400);
				tap(200, 400);
			} else
				frame();
		}
		release(760, 440);
		assertEquals(3, lap.state); // cleared, not failed
		assertEquals(2, car.log.nLap - 12); // each lap counted once, plus the finisher's bonus
		assertTrue(var_.bQualified);
		assertTrue(var_.bNewRecord);
		assertTrue(lap.nThisScore > 0 && lap.nThisScore <= var_.limitTime);
		assertSame(lap.mmrNewR, lap.mmrIndicator);

		frames(60);
		tap(400, 240); // leaves the result
		waitFor(SceneTIMEATTACK.class);

		// the replay: the last run's file came out empty, the own server ghost is whole; the
		// camera follows a ghost that drives
		java.io.File dir = activity.getFilesDir(), last = new java.io.File(dir, "zt0_0__.gcd.ms");
		java.nio.file.Files.copy(last.toPath(), new java.io.File(dir, "zt0_0_.gcd.ms").toPath());
		new java.io.FileOutputStream(last).close();
		ta = (SceneTIMEATTACK) scene();
		declineRegistration();
		tapIn(ta.btnTestPlay);
		waitFor(ScenePLAY.class);
		Lap replay = (Lap) ((ScenePLAY) scene()).map;
		assertEquals(1, replay.ghosts.size());
		assertSame(replay.ghosts.get(0), replay.carFocused);
	}
}
