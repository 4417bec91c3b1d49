package velnerel.game.Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import velnerel.device.Phone;

/**
 * Issue 5: the player's taxi, driven in the town (free drive) through the on-screen controls of
 * control type 0: accelerate pedal (740,420), brake pedal (600,420), steer left (60,400) and right
 * (200,400), boost button (726,288). The car starts at tile (412,358) on the lane heading right; row
 * 359 below is sidewalk (a wall).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = { "velnerel.lib", "velnerel.game" })
public class VeTaxiTest {
	static void hold(int x, int y, int frames) {
		Phone.press(x, y);
		Phone.frames(frames);
		Phone.release(x, y);
	}

	/** Holds the brake until the car stands, for at most 10 frames (coasting would take over 20). */
	static void stop(VeTaxi car) {
		Phone.press(600, 420);
		for (int i = 0; i < 10 && car.speed > 0; i++)
			Phone.frame();
		Phone.release(600, 420);
	}

	@Test
	public void drivesBrakesUsesFuelAndBoostAndStopsAtWall() {
		Phone.boot();
		Phone.frames(100);
		var_.progress = 1; // free drive opens after the tutorial
		var_.saveUserData();
		Phone.tap(300, 50);
		for (int i = 0; i < 60 && !(Phone.scene() instanceof ScenePLAY); i++)
			Phone.frame();
		ScenePLAY sp = (ScenePLAY) Phone.scene();
		// The first-fare quest pops up at the start and again when the tutorial passenger appears.
		for (int i = 0; i < 90; i++) {
			Phone.frame();
			if (!Phone.ctrls().isEmpty())
				Phone.tap(457, 342);
		}
		assertTrue(Phone.ctrls().isEmpty());
		VeTaxi car = sp.vTaxi;
		int x0 = car.x, y0 = car.y, fuel0 = var_.fuel, boost0 = var_.boost;
		for (int i = 0; i < 8 && car.dir != 0; i++)
			Phone.tap(60, 400); // steer left to heading 0
		assertEquals(0, car.dir);

		// Accelerating moves the car along heading 0 (up) and burns fuel, not boost.
		hold(740, 420, 12);
		assertEquals(x0, car.x);
		assertTrue("moved up: " + car.y, car.y < y0 - 5000);
		assertTrue(var_.fuel < fuel0);
		assertEquals(boost0, var_.boost);

		// Braking stops it; it then stays put.
		stop(car);
		assertEquals(0, car.speed, 0);
		int y1 = car.y;
		Phone.frames(5);
		assertEquals(y1, car.y);

		// Boost, facing right: the car moves right and boost is used up.
		Phone.tap(200, 400);
		Phone.tap(200, 400);
		assertEquals(2, car.dir);
		hold(726, 288, 8);
		assertTrue("moved right: " + car.x, car.x > x0 + 2000);
		assertTrue("boost used: " + var_.boost, var_.boost < boost0);
		stop(car);

		// Facing down, the sidewalk of row 359 stops the car: it no longer advances and its speed
		// stays low while the pedal is held.
		Phone.tap(200, 400);
		Phone.tap(200, 400);
		assertEquals(4, car.dir);
		Phone.press(740, 420);
		Phone.frames(40);
		int y2 = car.y;
		Phone.frames(10);
		Phone.release(740, 420);
		assertTrue("stopped before the sidewalk: " + car.y, car.y < 359 * Map.SIZESEG && y2 < 359 * Map.SIZESEG);
		assertTrue(car.y <= y2 + 1000);
		assertTrue("speed dropped: " + car.speed, car.speed < 30);
	}
}
