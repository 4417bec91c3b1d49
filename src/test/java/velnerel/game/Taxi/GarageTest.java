package velnerel.game.Taxi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import velnerel.lib.CtrlPopup;
import velnerel.lib.LoadScript;

import static org.junit.Assert.*;
import static velnerel.device.Phone.*;
import static velnerel.game.Taxi.StartTest.*;
import static velnerel.game.Taxi.TutorialTest.*;

/** Issue 7: the garage's tabs list parts, cars and store rows; a part is bought for gold. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GarageTest {
	static int rows(String script) {
		LoadScript ls = new LoadScript(script);
		int n = ls.getLength();
		ls.close();
		assertTrue(n > 0);
		return n;
	}

	@Test
	public void tabsListTheirRowsAndAPartIsBoughtForGold() {
		toTitle(1);
		var_.addGold(500);
		tap(700, 50);
		waitFor(SceneGARAGE.class);
		SceneGARAGE g = (SceneGARAGE) scene();

		tapIn(g.upMenu.getButton(1)); // tune: four categories
		assertEquals(4, g.itemList.getButtonNumber());
		tapIn(g.itemList.getButton(0)); // engine: its packages
		assertEquals(rows("package0"), g.itemList.getButtonNumber());
		back();
		tapIn(g.itemList.getButton(3)); // extra: slot 0's parts (horns) at once
		assertEquals(rows("item16"), g.itemList.getButtonNumber());
		int price = g.selItem.price, acc = var_.acc;
		assertTrue(price > 0 && price <= 500);

		tapIn(g.ctrlBuyButton);
		assertEquals(500 - price, var_.getGold());
		assertEquals(1, var_.buyItem[19][0]);
		assertEquals(1, var_.eqItem[19]);
		assertEquals(acc + g.selItem.acc, var_.acc);
		// kept after a restart
		var_.loadUserData();
		var_.loadCar();
		assertEquals(500 - price, var_.getGold());
		assertEquals(1, var_.eqItem[19]);
		assertEquals(1, var_.buyItem[19][0]);

		// too little gold for the first roof sign: a popup, nothing paid or fitted
		tapIn(g.tune.getButton(1)); // slot 1: roof signs
		assertEquals(17, g.itemType);
		assertTrue(g.selItem.price > var_.getGold());
		tapIn(g.ctrlBuyButton);
		assertNotNull(find(CtrlPopup.class));
		assertEquals(500 - price, var_.getGold());
		assertEquals(0, var_.buyItem[20][0]);
		assertEquals(0, var_.eqItem[20]);
		assertEquals(1, var_.eqItem[19]);
		tapIn(find(CtrlPopup.class).getButton(0));

		tapIn(g.upMenu.getButton(2)); // cars
		assertEquals(rows("package4"), g.itemList.getButtonNumber());
		tapIn(g.upMenu.getButton(3)); // store
		assertEquals(rows("cash"), g.itemList.getButtonNumber());
	}
}
