package velnerel.game.Taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import velnerel.device.Phone;
import velnerel.game.Taxi.GG.ArmActivity;
import velnerel.lib.Gcanvas;
import velnerel.lib.MS_RMS;
import velnerel.lib.MainViewT;

/** The player's state: saved and loaded across a restart, and the rules on it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStateTest {
	/**
	 * What the game saves comes back in a fresh activity: profile, balance (owm.key, readable
	 * only with the private key from he_cfg), car, owned parts and cars, options.
	 */
	@Test
	public void savedStateSurvivesRestart() {
		Phone.boot();
		var_.addGold(1234 - var_.getGold());
		var_.addVelnerel(56 - var_.getVelnerel());
		var_.addExp(var_.maxExp + 10);
		int level = var_.level;
		var_.progress = 4;
		var_.id = "driver";
		var_.setItemTime(1, 3);
		int item = var_.cashItem[1];
		var_.saveUserData();
		var_.carItem = 2;
		var_.eqItem[5] = 3;
		var_.buyItem[5][2] = 1;
		var_.carbuyItem[1] = 1;
		var_.hull = 777;
		var_.saveCar();
		var_.bSnd = false;
		var_.bControlType = 1;
		var_.bAutoAccel = true;
		var_.saveOption();

		// Only the records can bring these back.
		var_.addGold(-99999);
		var_.addVelnerel(-99999);
		var_.level = 9;
		var_.progress = 0;
		var_.id = "";
		var_.cashItem[1] = 0;
		var_.carItem = 1;
		var_.eqItem[5] = 0;
		var_.buyItem[5][2] = var_.carbuyItem[1] = 0;
		var_.hull = 0;
		var_.bSnd = true;
		var_.bControlType = 0;
		var_.bAutoAccel = false;
		MainViewT.privateKey = null;
		Phone.boot();

		assertEquals(1234, var_.getGold());
		assertEquals(56, var_.getVelnerel());
		assertEquals(level, var_.level);
		assertEquals(10, var_.exp);
		assertEquals(4, var_.progress);
		assertEquals("driver", var_.id);
		assertEquals(item, var_.cashItem[1]);
		assertEquals(2, var_.carItem);
		assertEquals(3, var_.eqItem[5]);
		assertEquals(1, var_.buyItem[5][2]);
		assertEquals(1, var_.carbuyItem[1]);
		assertEquals(777, var_.hull);
		assertFalse(var_.bSnd);
		assertEquals(1, var_.bControlType);
		assertTrue(var_.bAutoAccel);
	}

	/** The cloud save made on the title comes back on a phone that has lost its records. */
	@Test
	public void savedGameRestoresLostRecords() {
		Phone.boot();
		Phone.frames(100); // the logo signs in
		var_.addGold(4321 - var_.getGold());
		var_.progress = 3;
		var_.saveUserData();
		ArmActivity.mInstance.saveDefault();
		assertFalse(MS_RMS.bModified);

		Phone.restart(true); // reinstalled
		Phone.frames(2);
		assertEquals(0, var_.getGold());
		assertEquals(0, var_.progress);
		ArmActivity.mInstance.showSavedGamesUI();
		Phone.pick("Cancel");
		assertEquals(0, var_.getGold());
		ArmActivity.mInstance.showSavedGamesUI();
		Phone.pick("Saved game");
		Phone.frames(2);
		assertEquals(4321, var_.getGold());
		assertEquals(3, var_.progress);

		ArmActivity.mInstance.loadSavedGame(new byte[] { 1, 2, 3 }); // a corrupt save
		Phone.frames(2);
		Phone.restart(false);
		Phone.frames(2);
		assertEquals(4321, var_.getGold()); // the records on the phone stay
	}

	/** Without records the player starts new: level 1, no money, tutorial step 0, the basic taxi. */
	@Test
	public void firstStartGivesNewPlayer() {
		var_.level = 7;
		var_.addGold(500);
		var_.progress = 5;
		var_.carItem = 3;
		var_.id = "old";
		Phone.boot();
		assertEquals(1, var_.level);
		assertEquals(0, var_.exp);
		assertEquals(0, var_.getGold());
		assertEquals(0, var_.getVelnerel());
		assertEquals(0, var_.progress);
		assertEquals("", var_.id);
		assertEquals(1, var_.carItem);
		assertEquals(1, var_.carbuyItem[0]);
		assertTrue(var_.maxHull > 0 && var_.hull == var_.maxHull);
		assertTrue(var_.maxFuel > 0 && var_.fuel == var_.maxFuel);
	}

	static void newPlayer() {
		Gcanvas.setContext(RuntimeEnvironment.getApplication());
		var_.loadUserData();
	}

	/**
	 * Payments never take a balance below zero (a fine above the balance takes what there is);
	 * exp past maxExp raises the level, flags it, and may raise several levels at once.
	 */
	@Test
	public void currencyAndLevelRules() {
		newPlayer();
		var_.addGold(50);
		int fine = var_.getTrafficFine();
		assertTrue(fine > 0);
		var_.addGold(-fine);
		assertEquals(Math.max(0, 50 - fine), var_.getGold());
		var_.addGold(-1);
		var_.addVelnerel(-1);
		assertEquals(0, var_.getGold());
		assertEquals(0, var_.getVelnerel());

		var_.bLvup = false;
		int max = var_.maxExp;
		var_.addExp(max - 1);
		assertEquals(1, var_.level);
		assertFalse(var_.bLvup);
		var_.addExp(1);
		assertEquals(2, var_.level);
		assertEquals(0, var_.exp);
		assertTrue(var_.bLvup);
		assertTrue(var_.maxExp >= max);
		var_.addExp(var_.maxExp * 3);
		assertTrue(var_.level > 3);
		assertTrue(var_.exp >= 0 && var_.exp < var_.maxExp);
		var_.bLvup = false;
	}

	static void later(int hours) {
		shadowOf(Looper.getMainLooper()).idleFor(hours, TimeUnit.HOURS);
	}

	/** A cash item runs for its days from now, a second purchase extends it, then it expires. */
	@Test
	public void cashItemsExpire() {
		newPlayer();
		var_.setItemTime(2, 1);
		assertTrue(var_.isCashItemEnabled(2));
		assertFalse(var_.isCashItemEnabled(1));
		later(12);
		var_.setItemTime(2, 1);
		later(35);
		assertTrue(var_.checkItemTime(2));
		assertTrue(var_.isCashItemEnabled(2));
		later(2);
		assertFalse(var_.isCashItemEnabled(2));
		assertFalse(var_.checkItemTime(2));
		assertEquals(0, var_.cashItem[2]);
	}

	/**
	 * The first medal saved (the tutorial clear, SceneTUTORIAL.onLoaded) moves progress 0 -> 1;
	 * a save without a medal leaves it at 0.
	 */
	@Test
	public void firstMedalEndsTutorial() {
		newPlayer();
		var_.medalPrize = -1;
		var_.saveUserData();
		assertEquals(0, var_.progress);
		var_.medalPrize = 0;
		var_.saveUserData();
		var_.medalPrize = -1;
		var_.loadUserData();
		assertEquals(1, var_.progress);
	}
}
