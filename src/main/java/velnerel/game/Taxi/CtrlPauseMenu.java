/*
 * Pauses play with a five-button menu drawn over a background image and the current level and
 * resources. init labels the buttons and disables the second one when it cannot be used. ctrlEvent
 * resumes, restarts or repairs, opens options or help, or asks to leave. In TRANS mode the second
 * button is a paid refuel and repair: amIAllowed first blocks it during a police chase, and
 * proceedRepair prices it and asks for confirmation. close releases the background bitmap and the
 * inner menu.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.game.Taxi.GG.ArmActivity;
import velnerel.game.Taxi.GG.R;
import velnerel.lib.Ctrl;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlPopup;
import velnerel.lib.G;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;
import velnerel.lib.def;

public class CtrlPauseMenu extends Ctrl
{
	Bitmap bmpPause;
	CtrlMenu menuGame;
	Map map;

	@Override public void close() {
		if(bmpPause != null) {
			bmpPause.recycle();
			bmpPause = null;
		}
		menuGame.close();
		super.close();
	}

	public CtrlPauseMenu(final Map map)
	{
		this.map = map;

		menuGame	= new CtrlMenu(MainViewT.cx - 160, MainViewT.cy - 140, 320, 300, 1, 5)	{
			@Override public void init() {
				getButton(0).setText(G.getString(R.string.strResume));
				getButton(1).setText(G.getString(Map.gameType != Map.TRANS ? R.string.strRestart : R.string.strGasRepair));
				getButton(2).setText(G.getString(R.string.strOption));
				getButton(3).setText(G.getString(R.string.strHelp));
				getButton(4).setText(G.getString(R.string.strMainMenu));

				for (int i = 0; i < 5; i++) {
					// handle disable button image
					if (i == 1 && Map.gameType != Map.TRANS) {
						getButton(i).setBaseImage("img/ps/5.png");
						getButton(i).setFocusImage("img/ps/5f.png");
					} else {
						getButton(i).setBaseImage("img/ps/" + i + ".png");
						getButton(i).setFocusImage("img/ps/" + i + "f.png");
					}
				}
				alignButton();

				// Restart is unavailable in a live time attack or drift run that is a test run or
				// has finished a lap; replays are exempt.
				if ((Map.gameType == Map.TIMEATTACK || Map.gameType == Map.DRIFT) && !ScenePLAY.bReplay)
				{
					if (ScenePLAY.bTestRun || map.myCar.log.nLap > 0) getButton(1).bDisable = true;
				}

				if(Map.gameType != Map.TRANS && (map.state == Map.CLEAR || map.state == Map.FAIL))
					getButton(1).bDisable = true;

				// Uses the same fuel and hull cost as proceedRepair, without the fixed extra. With
				// integer division, 900 missing fuel and no hull damage prices at 0, so the button
				// stays disabled.
				if(Map.gameType == Map.TRANS && ((var_.maxFuel - var_.fuel)/1000 + (var_.maxHull - var_.hull)*(var_.level + 9)/10000) == 0)
					getButton(1).bDisable = true;
			}

			@Override public void ctrlEvent(int cmd, int id) {
				if(cmd == 1) switch(id) {
					case 0:
						Scene.removeCtrl(CtrlPauseMenu.this);
						break;
					case 1:
						// In TRANS mode the case ends inside this block, so the reloadScene below
						// runs only for other modes. Repair needs a progress of at least 3.
						if(Map.gameType == Map.TRANS) {
							if(var_.progress < 3) {
								Scene.addCtrl(new CtrlPopup(CtrlPopup.OK, G.mC.getString(R.string.var9)));
							} else if(amIAllowed()) {
								proceedRepair();
							} break;
						} MainViewT.reloadScene(); break;
					case 2:
						Scene.addCtrl(new CtrlOption()); break;
					case 3:
						ArmActivity.goWebDialog(G.getString(R.string.help_url)); break;
					case 4:
						// Leaving sets bClose on map.sp rather than switching scene here.
						if(amIAllowed()) map.sp.bClose = true; break;
				}
			}
		};
		bmpPause = G.loadPng("img/ps/bg");
	}
	
	boolean amIAllowed() {
		// During a police chase, leaving or repairing is refused. The popup offers the traffic
		// fine, and OK (ret 1) calls onCaught. Returns true when the action may go ahead.
		if(Map.gameType == Map.TRANS && Passenger.map.bChase) {
			// Warning: police chase
			Scene.addCtrl(new CtrlPopup(CtrlPopup.IMAGE | CtrlPopup.CANCELOK, "img/ui/m18.png", G.getString(R.string.var44, var_.getTrafficFine() + " Gold") + "\n* " + G.getString(R.string.tip10)) {
				@Override
				public void onClick(int ret) {
					super.onClick(ret);
					if(ret == 1) Passenger.map.onCaught(null);
				}
			}); return false;
		} else return true;
	}
	
	// A field, not a local: an anonymous subclass of the varargs CtrlPopup that captures a local
	// gets a varargs constructor ending in int, which Robolectric's instrumentation cannot link.
	int total;

	void proceedRepair() {
		int fuelprice, hullprice, extra;
		
		fuelprice = (var_.maxFuel - var_.fuel)/1000;
		hullprice = (var_.maxHull - var_.hull)*(var_.level + 9)/10000;
		// The extra fee grows by 10 per level, from 100 at level 1, and caps at 1000 from level
		// 91. For example, level 5 gives 140.
		extra = Math.min(1000, 90 + var_.level*10);
		total = fuelprice + hullprice + extra;
		Scene.addCtrl(new CtrlPopup(CtrlPopup.CANCELOK, G.getString(R.string.tip16) + G.getString(R.string.var35) + 
			"\n" + G.getString(R.string.strExpense, fuelprice, hullprice, extra, total)) {
			@Override public void onClick(int ret) {
				if(ret == 1) {
					// Payment needs gold of at least the total.
					if(total <= var_.getGold()) { // you have money
						// On payment the tank and hull are refilled to their maxima, the spent
						// gold shows as a negative number on the map, and the pause menu closes.
						var_.addGold(-total);
						var_.hull = var_.maxHull;
						var_.fuel = var_.maxFuel;
						Passenger.map.setPopupNumber(-total, Traffic.FontColor.Gold);
						Scene.removeCtrl(CtrlPauseMenu.this);
					} else {
						MainView.simplePopup(10);
					}
				}
			}
		});
	}

	@Override public void draw(G g)
	{
		g.drawImage(bmpPause, MainViewT.cx, MainViewT.cy, def.CENTER);

		g.setFontSize(24); g.setFontColor(0xFFFFFFFF);
		g.drawString2(G.getString(R.string.strPause), MainView.cx, MainView.cy - 170, def.CENTER);

		map.sp.drawLevel_Resources(g);
		menuGame.draw(g);
	}

	@Override public void ctrlEvent(int cmd, int id) { }
	@Override public boolean point(int what, int idx, int x, int y) {
		// The menu gets the touch first. An unclaimed touch of type 1 closes the pause menu, and
		// true is returned in every case so nothing below receives it.
		if(menuGame.point(what, idx, x, y)) return true;
		if(what == 1) Scene.removeCtrl(this);
		return true;
	}
}
