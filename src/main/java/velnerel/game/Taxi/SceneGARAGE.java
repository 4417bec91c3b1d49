/*
 * Runs the garage screen, where the player repairs the taxi, swaps car packages, tunes part
 * packages and single parts, and buys store items. The inherited nShot field records which screen
 * is showing: 0 top menu, 1 repair, 2 tune tabs, 3 store, 4 package list, 5 single part slots, 100
 * car packages. The top menu and the back key move between these screens, and each screen rebuilds
 * the shared itemList, tune, ctrlBuyButton and text controls through replaceCtrl. Purchases change
 * the static GameVars stats and balances, then save them. draw picks a stats panel from nShot and
 * the current selection.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.game.Taxi.GG.ArmActivity;
import velnerel.game.Taxi.GG.MSStoreProxy;
import velnerel.game.Taxi.GG.R;
import velnerel.lib.Ctrl;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlPopup;
import velnerel.lib.CtrlScrollMenu;
import velnerel.lib.CtrlTextBox;
import velnerel.lib.G;
import velnerel.lib.Gcanvas;
import velnerel.lib.LoadScript;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;
import velnerel.lib.Sound;
import velnerel.lib.Timer;
import velnerel.lib.def;

public class SceneGARAGE extends Scene {
	/**
	 * Static cache of the stat panel bitmaps, filled by whichever info-drawing method runs first
	 * (checked through slot 0). close does not recycle it, so later garage scenes reuse it.
	 */
	static Bitmap imgInfo[] = new Bitmap[6];
	/**
	 * Set from outside to open a top tab and, when defaultItem is also set, to select that store
	 * item and press buy. draw consumes both once and resets them to -1.
	 */
	public static int defaultTab = -1, defaultItem = -1;
	/**
	 * img holds the shared button frames and badges: 1 and 2 are the base and focus frames, 3 and
	 * 8 price badges, 5 the equipped mark, 6 the slot focus ring, 7 the level lock.
	 */
	Bitmap img[] = new Bitmap[14], bg[] = new Bitmap[2], imgTune,
			imgDress[] = new Bitmap[4], imgLv;
	Timer[] timer = new Timer[2];
	/**
	 * eqPak holds the stat bonuses currently applied to GameVars, which are subtracted before a
	 * new choice is added. selPak holds the candidate being previewed.
	 */
	Package eqPak, selPak, packages[];
	/**
	 * item lists the parts of the open slot. selItem is the part or store record being shown.
	 * cashItem is a copy of a store item kept until its purchase finishes.
	 */
	Part item[], selItem, cashItem;
	/**
	 * packCtgIdx is 0 to 2 for part packages, 3 for single extra parts and 4 for car packages.
	 * subIdx is the open slot. itemType is the part type table, or the store record index on the
	 * store screen.
	 */
	int packCtgIdx, subIdx, itemType;
	boolean bClose = false;
	CtrlMenu upMenu, tune;
	CtrlButton ctrlBuyButton;
	/**
	 * Parts equipped in each of the six slots of the category being shown. Rebuilt whenever a
	 * category or type-1 package is loaded.
	 */
	Part eqItem[] = new Part[6];
	LoadScript loadScript;
	Ctrl text;
	CtrlMenu itemList;
	/**
	 * Repair prices for fuel, hull, boost and all three combined, in the order of the repair
	 * buttons.
	 */
	int[] reparePrice = new int[4];

	/**
	 * Loads the art, starts the music, adds a back button in the top-right corner, builds the top
	 * menu and loads the taxi dress overlays. nShot starts at its inherited value, so it shows the
	 * top-menu state until a tab is chosen.
	 */
	SceneGARAGE() {
		MainViewT.bCanvasEnable = true;
		img[3] = G.loadPng("img/q1");
		img[8] = G.loadPng("img/q2");
		img[10] = G.loadPng("img/ta/e2");
		// Slots 3, 8 and 10 were loaded from other folders above, so only the slots still null are
		// filled from img/grg/e0 to e13.
		for (int i = 0; i < img.length; i++) {
			if (img[i] == null)
				img[i] = G.loadPng("img/grg/e" + i);
		}
		imgLv = G.loadPng("img/ui/m11");
		bg[0] = G.loadImg("img/grg/bg.jpg");
		// The car image is chosen by the owned car index: carItem 1 loads taxi_0.
		bg[1] = G.loadPng("img/grg/taxi_" + (GameVars.carItem - 1));

		timer[0] = new Timer(5);

		Sound.playbg(R.raw.s01_bg0, true);
		addCtrl(new CtrlButton(MainViewT.w - 130, 0, null, "img/title/bc.png",
				130, 76, 0) {
			public void init() {
			}

			public void ctrlEvent(int event, int var) {
				if (event == 1) {
					hideFocus();
					// Pressing back here follows the same path as the hardware back key.
					SceneGARAGE.this.onBackPressed();
				}
			}
		});
		initTopMenu();
		taxiDress();
		Sound.playbg(R.raw.s02_bg0, true);
	}

	/**
	 * Releases this scene's bitmaps and controls. The static imgInfo cache is left loaded for the
	 * next garage.
	 */
	public void close() {
		G.recycle(img);
		G.recycle(bg);
		G.recycle(imgDress);

		if (imgLv != null)
			imgLv.recycle();
		if (imgTune != null)
			imgTune.recycle();

		removeCtrl(itemList);
		removeCtrl(tune);
		removeCtrl(ctrlBuyButton);
		removeCtrl(text);
	}

	/**
	 * Replaces the four-tab top menu. Each tab runs only when the screen it leads to is not
	 * already open, so a repeated tap does not rebuild the lists.
	 */
	void initTopMenu() {
		replaceCtrl(
				upMenu,
				upMenu = new CtrlMenu(170, 0, 460, 71, 4,
						1) {
					public void init() {
						bLock = true;
						for (int i = 0; i < 4; i++)
							getButton(i)
									.setFocusImage("img/grg/ub" + i + ".png");
						alignButton();
					}

					public void ctrlEvent(int event, int value) {
						if (event == 1) {
							switch (value) {
							case 0:
								// Repair tab: carChange reloads the car image before the repair
								// buttons are built.
								if (nShot != 1) {
									carChange();
									initRepair();
									nShot = 1;
								}
								break;
							case 1:
								// Tune tab opens from the top, repair or store screens and from
								// car packages, but not from deeper tuning screens. Only car 1 can
								// be tuned; other cars show popup 28.
								if (nShot < 4 || nShot == 100) {
									if (GameVars.carItem != 1) {
										MainViewT.simplePopup(28);
										break;
									}

									carChange();
									clearTuneMenu();
									initTune();
									nShot = 2;
								}
								break;
							case 2:
								if (nShot != 100) {
									// Car packages are previewed against the basic car, so
									// GameVars.setBasicCarSetting runs before the list is built.
									GameVars.setBasicCarSetting();
									clearTuneMenu();
									initPackageCarMenu();
									nShot = 100;
								}
								break;
							case 3:
								if (nShot != 3) {
									carChange();
									initStoreMenu();
									nShot = 3;
								}
								break;
							}
						}
					}
				});
	}

	/**
	 * Backs out one level: the top menu leaves the scene, a slot screen returns to its package
	 * list (or to the tune tabs for the extra category 3), and the package list returns to the
	 * tune tabs. Any other screen clears its controls, which also sets nShot to 0, and rebuilds
	 * the top menu. Always returns true, so the key counts as handled.
	 */
	public synchronized boolean onBackPressed() {
		carChange();
		switch (nShot) {
		case 0:
			MainViewT.prevScene();
			break;
		// Category 3 has no package list of its own, so backing out of its slots goes straight to
		// the tune tabs.
		case 5:
			if (packCtgIdx == 3) {
				clearTuneMenu();
				initTune();
			} else
				initSubTuneMenu(packCtgIdx);
			break;
		case 4:
			clearTuneMenu();
			initTune();
			break;
		// Covers repair, tune tabs, store and car packages.
		default:
			clearTuneMenu();
			initTopMenu();
			break;
		}
		return true;
	}

	/**
	 * Reloads the car bitmap for the current carItem so the picture follows a car change.
	 */
	void carChange() {
		bg[1] = null;
		bg[1] = G.loadPng("img/grg/taxi_" + (GameVars.carItem - 1));
	}

	/**
	 * Loads up to four overlay images for car 1 only. GameVars.eqItem[20..23] hold the equipped
	 * extra parts of types 17 to 20, stored as index+1. For example, value 3 in eqItem[21] loads
	 * img/grg/p1_2, and 0 leaves the overlay empty.
	 */
	void taxiDress() {
		for (int i = 0; i < 4; i++) {
			if (GameVars.carItem == 1) {
				if (GameVars.eqItem[i + 20] > 0) {
					imgDress[i] = G.loadPng("img/grg/p" + i + "_"
							+ (GameVars.eqItem[i + 20] - 1));
				} else
					imgDress[i] = null;
			} else
				imgDress[i] = null;
		}
	}

	/**
	 * Draws the stats panel at (x, y) with no candidate: level, speed, three handling bars, three
	 * capacity bars with the current fill over them, and the gold total.
	 */
	static void drawCarInfo(G g, int x, int y) {
		if (imgInfo[0] == null)
			for (int i = 0; i < imgInfo.length; i++)
				imgInfo[i] = G.loadPng("img/grg/u" + i);
		g.drawImage(imgInfo[0], x, y, 0);
		GameVars.lvNum.drawNumber(g, GameVars.level, x + 54, y + 11, def.R);
		GameVars.snum.drawNumber(g, GameVars.speed, x + 165, y + 17, def.R);

		y += 43;
		int v, j;

		for (j = 0; j < 3; j++) {
			if (j == 0)
				v = GameVars.acc;
			else if (j == 1)
				v = GameVars.brake;
			else
				v = GameVars.grip;

			// A handling bar is clipped to (v - 20) * 116 / 200 pixels. For example, acc 120 gives
			// 100 * 116 / 200 = 58, so a value of 20 gives an empty bar and 220 gives the full
			// 116.
			g.setClip(x + 74, j * 18 + y, (v - 20) * 116 / 200, 19);
			g.drawImage(imgInfo[1], x + 74, j * 18 + y, 0);
		}
		y += 76;
		for (j = 0; j < 3; j++) {
			// Capacity bars scale hull and fuel so that 2,000,000 fills 121 pixels and boost so
			// that 1,000,000 does. For example, maxHull 1,000,000 gives 60.
			if (j == 0)
				v = GameVars.maxHull * 121 / 2000000;
			else if (j == 1)
				v = GameVars.maxFuel * 121 / 2000000;
			else
				v = GameVars.maxBoost * 121 / 1000000;
			g.setClip(x + 72, j * 18 + y, v, 20);
			// The empty-capacity image is anchored at its right edge (def.R) at the clip edge, so
			// its right end lines up with the bar length.
			g.drawImage(imgInfo[3], x + 72 + v, j * 18 + y, def.R);
		}
		for (j = 0; j < 3; j++) {
			if (j == 0)
				v = GameVars.hull * 121 / 2000000;
			else if (j == 1)
				v = GameVars.fuel * 121 / 2000000;
			else
				v = GameVars.boost * 121 / 1000000;
			// The current amounts are drawn over the capacity bars from the left with the same
			// scale, so the unfilled part of the capacity stays visible.
			g.setClip(x + 72, j * 18 + y, v, 20);
			g.drawImage(imgInfo[2], x + 72, j * 18 + y, 0);
		}
		g.resetClip();

		y += 60;
		// Gold is drawn 200 pixels left of x.
		GameVars.drawGold(g, x - 200, y);
	}

	/**
	 * Draws the right-hand stats panel for the car-package list, comparing the current stats with
	 * candidate it. The candidate value is the current stat minus the equipped package eqPak plus
	 * it. With a null it, only the current bars are drawn.
	 */
	void drawPackageCarInfo(G g, Part it) {
		if (imgInfo[0] == null)
			for (int i = 0; i < imgInfo.length; i++)
				imgInfo[i] = G.loadPng("img/grg/u" + i);
		g.drawImage(imgInfo[0], MainViewT.w - 8, 100, def.R);
		GameVars.lvNum.drawNumber(g, GameVars.level, MainViewT.w - 169, 111, def.R);

		int v, eqV, j;
		for (j = 0; j < 3; j++) {
			if (j == 0) {
				v = GameVars.acc;
				// v is the stat as it is now. eqV becomes the stat the candidate would give.
				eqV = GameVars.acc;
			} else if (j == 1) {
				v = GameVars.brake;
				eqV = GameVars.brake;
			} else {
				v = GameVars.grip;
				eqV = GameVars.grip;
			}
			if (it != null) {
				if (eqPak != null) {
					if (j == 0)
						eqV -= eqPak.acc;
					else if (j == 1)
						eqV -= eqPak.brake;
					else
						eqV -= eqPak.grip;
				}
				if (j == 0)
					eqV += it.acc;
				else if (j == 1)
					eqV += it.brake;
				else
					eqV += it.grip;
				// On a gain, the longer eqV bar is drawn in imgInfo[4] and the current bar over
				// it, so the gain shows as an extra band. On a loss, imgInfo[5] spans the current
				// length and the shorter eqV bar is drawn over it, so the loss shows. For example,
				// acc 120 with eqPak.acc 10 and it.acc 30 gives eqV 140: a band from 58 to 69
				// pixels.
				if (eqV > v) {
					g.setClip(MainViewT.w - 149, j * 18 + 154,
							(eqV - 20) * 116 / 200, 19);
					g.drawImage(imgInfo[4], MainViewT.w - 149, j * 18 + 154, 0);
					g.setClip(MainViewT.w - 149, j * 18 + 154,
							(v - 20) * 116 / 200, 19);
					g.drawImage(imgInfo[1], MainViewT.w - 149, j * 18 + 154, 0);
				} else {
					g.setClip(MainViewT.w - 149, j * 18 + 154,
							(v - 20) * 116 / 200, 19);
					g.drawImage(imgInfo[5], MainViewT.w - 149, j * 18 + 154, 0);
					g.setClip(MainViewT.w - 149, j * 18 + 154,
							(eqV - 20) * 116 / 200, 19);
					g.drawImage(imgInfo[1], MainViewT.w - 149, j * 18 + 154, 0);
				}
			} else {
				g.setClip(MainViewT.w - 149, j * 18 + 154, (v - 20) * 116 / 200,
						19);
				g.drawImage(imgInfo[1], MainViewT.w - 149, j * 18 + 154, 0);
			}
		}

		for (j = 0; j < 3; j++) {
			if (it != null) {
				// With a candidate, hull and fuel are first reduced to maxHull / 10000 units (200
				// / 2,000,000) so package values can be added directly, then scaled by 117 / 200.
				// Boost uses 100 / 1,000,000 and 117 / 100.
				if (j == 0)
					v = GameVars.maxHull * 200 / 2000000;
				else if (j == 1)
					v = GameVars.maxFuel * 200 / 2000000;
				else
					v = GameVars.maxBoost * 100 / 1000000;
				if (eqPak != null) {
					if (j == 0)
						v -= eqPak.hull;
					else if (j == 1)
						v -= eqPak.fuel;
					else
						v -= eqPak.nos;
				}
				// For example, maxHull 1,000,000 gives 100 units. Subtracting eqPak.hull 20 and
				// adding it.hull 40 gives 120, and 120 * 117 / 200 = 70 pixels.
				if (j == 0)
					v = (v + it.hull) * 117 / 200;
				else if (j == 1)
					v = (v + it.fuel) * 117 / 200;
				else
					v = (v + it.nos) * 117 / 100;
			} else {
				if (j == 0)
					v = GameVars.maxHull * 117 / 2000000;
				else if (j == 1)
					v = GameVars.maxFuel * 117 / 2000000;
				else
					v = GameVars.maxBoost * 117 / 1000000;
			}
			g.setClip(MainViewT.w - 151, j * 18 + 230, v, 20);
			g.drawImage(imgInfo[3], MainViewT.w - 151 + v, j * 18 + 230, def.R);
		}
		for (j = 0; j < 3; j++) {
			if (j == 0)
				v = GameVars.hull * 117 / 2000000;
			else if (j == 1)
				v = GameVars.fuel * 117 / 2000000;
			else
				v = GameVars.boost * 117 / 1000000;
			g.setClip(MainViewT.w - 151, j * 18 + 229, v, 20);
			g.drawImage(imgInfo[2], MainViewT.w - 151, j * 18 + 230, 0);
		}

		g.resetClip();
		// Speed is shown as 150 plus the candidate speed, the same base selectCarPak adds when it
		// sets a car package's speed.
		v = 150;
		if (it != null)
			v += it.speed;
		GameVars.snum.drawNumber(g, v, MainViewT.w - 58, 120, def.R);
		GameVars.drawGold(g, MainViewT.w - 212, 294);
	}

	/**
	 * Same panel as drawPackageCarInfo, but the handling bars start from the basic car stats in
	 * GameVars.basicCar*. draw uses it on the car list while car 1 is owned and a package other
	 * than the first is selected.
	 */
	void drawPackageCarInfo2(G g, Part it) {
		if (imgInfo[0] == null)
			for (int i = 0; i < imgInfo.length; i++)
				imgInfo[i] = G.loadPng("img/grg/u" + i);
		g.drawImage(imgInfo[0], MainViewT.w - 8, 100, def.R);
		GameVars.lvNum.drawNumber(g, GameVars.level, MainViewT.w - 169, 111, def.R);

		int v, eqV, j;
		for (j = 0; j < 3; j++) {
			if (j == 0) {
				v = GameVars.basicCarAcc;
				eqV = GameVars.basicCarAcc;
			} else if (j == 1) {
				v = GameVars.basicCarBrake;
				eqV = GameVars.basicCarBrake;
			} else {
				v = GameVars.basicCarGrip;
				eqV = GameVars.basicCarGrip;
			}
			if (it != null) {
				if (eqPak != null) {
					// The basic car's bonus over the 30, 50 and 80 bases is taken off before the
					// candidate's value is added.
					if (j == 0)
						eqV -= GameVars.basicCarAcc - 30;
					else if (j == 1)
						eqV -= GameVars.basicCarBrake - 50;
					else
						eqV -= GameVars.basicCarGrip - 80;
				}
				if (j == 0)
					eqV += it.acc;
				else if (j == 1)
					eqV += it.brake;
				else
					eqV += it.grip;
				if (eqV > v) {
					g.setClip(MainViewT.w - 149, j * 18 + 154,
							(eqV - 20) * 116 / 200, 19);
					g.drawImage(imgInfo[4], MainViewT.w - 149, j * 18 + 154, 0);
					g.setClip(MainViewT.w - 149, j * 18 + 154,
							(v - 20) * 116 / 200, 19);
					g.drawImage(imgInfo[1], MainViewT.w - 149, j * 18 + 154, 0);
				} else {
					g.setClip(MainViewT.w - 149, j * 18 + 154,
							(v - 20) * 116 / 200, 19);
					g.drawImage(imgInfo[5], MainViewT.w - 149, j * 18 + 154, 0);
					g.setClip(MainViewT.w - 149, j * 18 + 154,
							(eqV - 20) * 116 / 200, 19);
					g.drawImage(imgInfo[1], MainViewT.w - 149, j * 18 + 154, 0);
				}
			} else {
				g.setClip(MainViewT.w - 149, j * 18 + 154, (v - 20) * 116 / 200,
						19);
				g.drawImage(imgInfo[1], MainViewT.w - 149, j * 18 + 154, 0);
			}
		}

		for (j = 0; j < 3; j++) {
			if (it != null) {
				if (j == 0)
					v = GameVars.maxHull * 200 / 2000000;
				else if (j == 1)
					v = GameVars.maxFuel * 200 / 2000000;
				else
					v = GameVars.maxBoost * 100 / 1000000;
				// Boost removes the basic car's boost in package units (basicMaxBoost * 100 /
				// 1,000,000) instead of eqPak.nos.
				if (eqPak != null) {
					if (j == 0)
						v -= eqPak.hull;
					else if (j == 1)
						v -= eqPak.fuel;
					else
						v -= GameVars.basicMaxBoost * 100 / 1000000;
				}
				if (j == 0)
					v = (v + it.hull) * 117 / 200;
				else if (j == 1)
					v = (v + it.fuel) * 117 / 200;
				else
					v = (v + it.nos) * 117 / 100;
			} else {
				if (j == 0)
					v = GameVars.maxHull * 117 / 2000000;
				else if (j == 1)
					v = GameVars.maxFuel * 117 / 2000000;
				else
					v = GameVars.maxBoost * 117 / 1000000;
			}
			g.setClip(MainViewT.w - 151, j * 18 + 230, v, 20);
			g.drawImage(imgInfo[3], MainViewT.w - 151 + v, j * 18 + 230, def.R);
		}
		for (j = 0; j < 3; j++) {
			if (j == 0)
				v = GameVars.hull * 117 / 2000000;
			else if (j == 1)
				v = GameVars.fuel * 117 / 2000000;
			else
				v = GameVars.boost * 117 / 1000000;
			g.setClip(MainViewT.w - 151, j * 18 + 229, v, 20);
			g.drawImage(imgInfo[2], MainViewT.w - 151, j * 18 + 230, 0);
		}

		g.resetClip();
		v = 150;
		if (it != null)
			v += it.speed;
		GameVars.snum.drawNumber(g, v, MainViewT.w - 58, 120, def.R);
		GameVars.drawGold(g, MainViewT.w - 212, 294);
	}

	/**
	 * Same panel, used when the first car package is selected while another car is owned. The
	 * candidate handling is the current stat minus eqPak plus the basic car's bonus over the 30,
	 * 50 and 80 bases. Capacity bars use the candidate's own values, and speed starts from
	 * basicCarSpeed.
	 */
	void drawPackageCarInfo3(G g, Part it) {
		if (imgInfo[0] == null)
			for (int i = 0; i < imgInfo.length; i++)
				imgInfo[i] = G.loadPng("img/grg/u" + i);
		g.drawImage(imgInfo[0], MainViewT.w - 8, 100, def.R);
		GameVars.lvNum.drawNumber(g, GameVars.level, MainViewT.w - 169, 111, def.R);

		int v, eqV, j;
		for (j = 0; j < 3; j++) {
			if (j == 0) {
				v = GameVars.acc;
				eqV = GameVars.acc;
			} else if (j == 1) {
				v = GameVars.brake;
				eqV = GameVars.brake;
			} else {
				v = GameVars.grip;
				eqV = GameVars.grip;
			}
			if (it != null) {
				if (eqPak != null) {
					if (j == 0)
						eqV -= eqPak.acc;
					else if (j == 1)
						eqV -= eqPak.brake;
					else
						eqV -= eqPak.grip;
				}
				// The basic car bonuses stand in for the candidate's acc, brake and grip here. The
				// candidate's own values are not read.
				if (j == 0)
					eqV += GameVars.basicCarAcc - 30;
				else if (j == 1)
					eqV += GameVars.basicCarBrake - 50;
				else
					eqV += GameVars.basicCarGrip - 80;
				if (eqV > v) {
					g.setClip(MainViewT.w - 149, j * 18 + 154,
							(eqV - 20) * 116 / 200, 19);
					g.drawImage(imgInfo[4], MainViewT.w - 149, j * 18 + 154, 0);
					g.setClip(MainViewT.w - 149, j * 18 + 154,
							(v - 20) * 116 / 200, 19);
					g.drawImage(imgInfo[1], MainViewT.w - 149, j * 18 + 154, 0);
				} else {
					g.setClip(MainViewT.w - 149, j * 18 + 154,
							(v - 20) * 116 / 200, 19);
					g.drawImage(imgInfo[5], MainViewT.w - 149, j * 18 + 154, 0);
					g.setClip(MainViewT.w - 149, j * 18 + 154,
							(eqV - 20) * 116 / 200, 19);
					g.drawImage(imgInfo[1], MainViewT.w - 149, j * 18 + 154, 0);
				}
			} else {
				g.setClip(MainViewT.w - 149, j * 18 + 154, (v - 20) * 116 / 200,
						19);
				g.drawImage(imgInfo[1], MainViewT.w - 149, j * 18 + 154, 0);
			}
		}

		for (j = 0; j < 3; j++) {
			if (it != null) {
				if (j == 0)
					v = GameVars.maxHull * 200 / 2000000;
				else if (j == 1)
					v = GameVars.maxFuel * 200 / 2000000;
				else
					v = GameVars.maxBoost * 100 / 1000000;
				if (eqPak != null) {
					if (j == 0)
						v -= eqPak.hull;
					else if (j == 1)
						v -= eqPak.fuel;
					else {
						// Boost swaps the equipped package's nos for the basic car boost before
						// the candidate's nos is added.
						v -= eqPak.nos;
						v += GameVars.basicMaxBoost * 100 / 1000000;
					}
				}
				if (j == 0)
					v = (v + it.hull) * 117 / 200;
				else if (j == 1)
					v = (v + it.fuel) * 117 / 200;
				else
					v = (v + it.nos) * 117 / 100;
			} else {
				if (j == 0)
					v = GameVars.maxHull * 117 / 2000000;
				else if (j == 1)
					v = GameVars.maxFuel * 117 / 2000000;
				else
					v = GameVars.maxBoost * 117 / 1000000;
			}
			g.setClip(MainViewT.w - 151, j * 18 + 230, v, 20);
			g.drawImage(imgInfo[3], MainViewT.w - 151 + v, j * 18 + 230, def.R);
		}
		for (j = 0; j < 3; j++) {
			if (j == 0)
				v = GameVars.hull * 117 / 2000000;
			else if (j == 1)
				v = GameVars.fuel * 117 / 2000000;
			else
				v = GameVars.boost * 117 / 1000000;
			g.setClip(MainViewT.w - 151, j * 18 + 229, v, 20);
			g.drawImage(imgInfo[2], MainViewT.w - 151, j * 18 + 230, 0);
		}

		g.resetClip();
		// Speed starts from the basic car speed, not from the constant 150.
		v = GameVars.basicCarSpeed;
		if (it != null)
			v += it.speed;
		GameVars.snum.drawNumber(g, v, MainViewT.w - 58, 120, def.R);
		GameVars.drawGold(g, MainViewT.w - 212, 294);
	}

	/**
	 * Default stats panel on the right, comparing against candidate it with the same rules as
	 * drawPackageCarInfo. The difference is speed, which is the current speed plus the candidate
	 * minus the equipped package.
	 */
	void drawCarInfo(G g, Part it) {
		if (imgInfo[0] == null)
			for (int i = 0; i < imgInfo.length; i++)
				imgInfo[i] = G.loadPng("img/grg/u" + i);
		g.drawImage(imgInfo[0], MainViewT.w - 8, 100, def.R);
		GameVars.lvNum.drawNumber(g, GameVars.level, MainViewT.w - 169, 111, def.R);

		int v, eqV, j;
		for (j = 0; j < 3; j++) {
			if (j == 0) {
				v = GameVars.acc;
				eqV = GameVars.acc;
			} else if (j == 1) {
				v = GameVars.brake;
				eqV = GameVars.brake;
			} else {
				v = GameVars.grip;
				eqV = GameVars.grip;
			}
			if (it != null) {
				if (eqPak != null) {
					if (j == 0)
						eqV -= eqPak.acc;
					else if (j == 1)
						eqV -= eqPak.brake;
					else
						eqV -= eqPak.grip;
				}
				if (j == 0)
					eqV += it.acc;
				else if (j == 1)
					eqV += it.brake;
				else
					eqV += it.grip;
				if (eqV > v) {
					g.setClip(MainViewT.w - 149, j * 18 + 154,
							(eqV - 20) * 116 / 200, 19);
					g.drawImage(imgInfo[4], MainViewT.w - 149, j * 18 + 154, 0);
					g.setClip(MainViewT.w - 149, j * 18 + 154,
							(v - 20) * 116 / 200, 19);
					g.drawImage(imgInfo[1], MainViewT.w - 149, j * 18 + 154, 0);
				} else {
					g.setClip(MainViewT.w - 149, j * 18 + 154,
							(v - 20) * 116 / 200, 19);
					g.drawImage(imgInfo[5], MainViewT.w - 149, j * 18 + 154, 0);
					g.setClip(MainViewT.w - 149, j * 18 + 154,
							(eqV - 20) * 116 / 200, 19);
					g.drawImage(imgInfo[1], MainViewT.w - 149, j * 18 + 154, 0);
				}
			} else {
				g.setClip(MainViewT.w - 149, j * 18 + 154, (v - 20) * 116 / 200,
						19);
				g.drawImage(imgInfo[1], MainViewT.w - 149, j * 18 + 154, 0);
			}
		}
		for (j = 0; j < 3; j++) {
			if (it != null) {
				if (j == 0)
					v = GameVars.maxHull * 200 / 2000000;
				else if (j == 1)
					v = GameVars.maxFuel * 200 / 2000000;
				else
					v = GameVars.maxBoost * 100 / 1000000;

				if (eqPak != null) {
					if (j == 0)
						v -= eqPak.hull;
					else if (j == 1)
						v -= eqPak.fuel;
					else
						v -= eqPak.nos;
				}
				if (j == 0)
					v = (v + it.hull) * 117 / 200;
				else if (j == 1)
					v = (v + it.fuel) * 117 / 200;
				else
					v = (v + it.nos) * 117 / 100;
			} else {
				if (j == 0)
					v = GameVars.maxHull * 117 / 2000000;
				else if (j == 1)
					v = GameVars.maxFuel * 117 / 2000000;
				else
					v = GameVars.maxBoost * 117 / 1000000;
			}
			g.setClip(MainViewT.w - 151, j * 18 + 230, v, 20);
			g.drawImage(imgInfo[3], MainViewT.w - 151 + v, j * 18 + 230, def.R);

		}
		for (j = 0; j < 3; j++) {
			if (j == 0)
				v = GameVars.hull * 117 / 2000000;
			else if (j == 1)
				v = GameVars.fuel * 117 / 2000000;
			else
				v = GameVars.boost * 117 / 1000000;
			g.setClip(MainViewT.w - 151, j * 18 + 229, v, 20);
			g.drawImage(imgInfo[2], MainViewT.w - 151, j * 18 + 230, 0);
		}

		g.resetClip();
		// For example, speed 180 with it.speed 15 and eqPak.speed 10 shows 185. Without a
		// candidate, 180 is shown.
		v = GameVars.speed;
		if (it != null) {
			v += it.speed;
			if (eqPak != null)
				v -= eqPak.speed;
		}
		GameVars.snum.drawNumber(g, v, MainViewT.w - 58, 120, def.R);
		GameVars.drawGold(g, MainViewT.w - 212, 294);
	}

	/**
	 * Removes the list, slot grid, buy button and text box and forgets the loaded packages, parts
	 * and previews. Also resets nShot to 0, so callers that open a screen set nShot again
	 * afterwards.
	 */
	void clearTuneMenu() {
		removeCtrl(itemList);
		removeCtrl(tune);
		removeCtrl(ctrlBuyButton);
		removeCtrl(text);
		nShot = 0;
		eqPak = selPak = null;
		packages = null;
		item = null;
	}

	/**
	 * Builds the four repair buttons for fuel, hull, boost and all. Each tap that can be paid
	 * refills the stat, saves, and calls initRepair again, so the prices shown are recomputed from
	 * the new values.
	 */
	void initRepair() {
		clearTuneMenu();
		nShot = 1;
		replaceCtrl(itemList,
				itemList = new CtrlMenu(20, MainViewT.h - 131,
						MainViewT.w - 30, 131, 4, 1) {

					public void init() {
						// Fuel and boost cost 1 gold per 1000 missing units. Hull is also scaled
						// by level: the missing hull times (level + 9) / 10000. For example,
						// 50,000 missing hull at level 11 costs 50,000 * 20 / 10000 = 100. A full
						// stat costs 0 and can still be bought.
						reparePrice[0] = (GameVars.maxFuel - GameVars.fuel) / 1000;
						reparePrice[1] = (GameVars.maxHull - GameVars.hull)
								* (GameVars.level + 9) / 10000;
						reparePrice[2] = (GameVars.maxBoost - GameVars.boost) / 1000;
						reparePrice[3] = reparePrice[0] + reparePrice[1]
								+ reparePrice[2];

						for (int i = 0; i < 4; i++) {
							// Each button gets two fresh 173 by 119 bitmaps: the base face on
							// frame img[1] and the focus face on frame img[2], with the icon
							// centered and the price drawn on a badge.
							Bitmap[] tempbfImg = new Bitmap[2];
							tempbfImg[0] = Bitmap.createBitmap(173, 119,
									Bitmap.Config.ARGB_4444);
							Gcanvas tg = new Gcanvas(tempbfImg[0]);
							Bitmap tempImg = G.loadPng("img/grg/i" + i);
							tg.drawImage(img[1], 0, 0, 0);
							tg.drawImage(img[9], 27, 90, 0);
							tg.drawImage(img[3], 24, 87, 0);
							tg.drawImage(tempImg, 88, 55, def.CENTER);
							GameVars.drawGold(tg, reparePrice[i], 132, 88);
							getButton(i)
									.setBaseImage(tempbfImg[0]);

							// The same Gcanvas is pointed at a second buffer for the focus face.
							// The price is drawn 2 pixels lower there than on the base face.
							tg.setBuffer(tempbfImg[1] = Bitmap.createBitmap(
									173, 119, Bitmap.Config.ARGB_4444));
							tg.drawImage(img[2], 0, 0, 0);
							tg.drawImage(img[9], 27, 90, 0);
							tg.drawImage(img[3], 24, 87, 0);
							tg.drawImage(tempImg, 88, 55, def.CENTER);
							GameVars.drawGold(tg, reparePrice[i], 132, 90);
							getButton(i)
									.setFocusImage(tempbfImg[1]);
						}
						alignButton();
					}

					public void ctrlEvent(int event, int val) {
						if (event == 1) {
							switch (val) {
							case 0:
								// The balance must cover the price, else popup 10 shows. After
								// paying, the menu is rebuilt so the prices are recomputed from the
								// new values.
								if (reparePrice[0] <= GameVars.getGold()) {
									GameVars.addGold(-reparePrice[0]);
									GameVars.fuel = GameVars.maxFuel;
									GameVars.saveCar();
									GameVars.saveUserData();
									initRepair();
								} else
									MainView.simplePopup(10);
								break;
							case 1:
								if (reparePrice[1] <= GameVars.getGold()) {
									GameVars.addGold(-reparePrice[1]);
									GameVars.hull = GameVars.maxHull;
									GameVars.saveCar();
									GameVars.saveUserData();
									initRepair();
								} else
									MainView.simplePopup(10);
								break;
							case 2:
								if (reparePrice[2] <= GameVars.getGold()) {
									GameVars.addGold(-reparePrice[2]);
									GameVars.boost = GameVars.maxBoost;
									GameVars.saveCar();
									GameVars.saveUserData();
									initRepair();
								} else
									MainView.simplePopup(10);
								break;
							// The combined price is the sum of the three prices computed in init,
							// so it costs the same as the three separate repairs.
							case 3:
								if (reparePrice[3] <= GameVars.getGold()) {
									GameVars.addGold(-reparePrice[3]);
									GameVars.hull = GameVars.maxHull;
									GameVars.fuel = GameVars.maxFuel;
									GameVars.boost = GameVars.maxBoost;

									GameVars.saveCar();
									GameVars.saveUserData();
									initRepair();
								} else
									MainView.simplePopup(10);
								break;
							}
						}
					}
				});
	}

	/**
	 * A price of 150000 is paid in gold. An item with no velnerel price goes through the in-app
	 * store and finishes in onPurchaseDone. Anything else is paid in velnerel. cashItem is kept
	 * in a field because the in-app callback reads it later.
	 */
	void buyCashItem() {
		// The record is copied because updatePurchaseInfo rewrites selItem's fields. The copy
		// keeps the values that are charged and granted, including inside the in-app callback.
		cashItem = new Part();
		cashItem.mPrice = selItem.mPrice;
		cashItem.name = selItem.name;
		cashItem.price = selItem.price;
		cashItem.text = selItem.text;
		cashItem.acc = selItem.acc;
		cashItem.brake = selItem.brake;
		cashItem.speed = itemType;// speed holds the cash item index

		if (cashItem.price == 150000) {
			if (GameVars.getGold() < cashItem.price) {
				updatePurchaseInfo(cashItem.speed);
				MainView.simplePopup(10);
				return;
			} else
				GameVars.addGold(-cashItem.price);
		} else {
			if (cashItem.mPrice <= 0) {
				GameVars.processInApp(itemType, onPurchaseDone);
				return;
			} else {
				if (GameVars.getVelnerel() < cashItem.mPrice) {
					updatePurchaseInfo(cashItem.speed);
					MainView.simplePopup(32);
					return;
				} else
					GameVars.addVelnerel(-cashItem.mPrice);
			}
		}
		// A negative acc marks a timed item: acc -1 sets item 0, with brake passed as its amount.
		// Otherwise acc gold and brake velnerel are granted.
		if (cashItem.acc < 0)
			GameVars.setItemTime(-(cashItem.acc + 1), cashItem.brake);
		else {
			GameVars.addGold(cashItem.acc);
			GameVars.addVelnerel(cashItem.brake);
		}
		// Reached only when the gold or velnerel payment succeeded. The in-app path returned
		// earlier and finishes in onPurchaseDone.
		Sound.play(13, false);
		GameVars.saveUserData();

		updatePurchaseInfo(cashItem.speed);
		cashItem = null;
	}

	/**
	 * Callback for the in-app store path of buyCashItem. It reads cashItem, so the field must
	 * still hold the copy made there.
	 */
	MSStoreProxy.InAppResult onPurchaseDone = new MSStoreProxy.InAppResult() {
		@Override
		public void onPurchased(MSStoreProxy purchase, boolean result) {
			GameVars.onGeneralPurchaseDone(purchase, cashItem.name, result);
			// Grants the item with the same rule as buyCashItem. On failure, only the general
			// handler runs and cashItem is left in place.
			if(result) {
				if (cashItem.acc < 0)
					GameVars.setItemTime(-(cashItem.acc + 1), cashItem.brake);
				else {
					GameVars.addGold(cashItem.acc);
					GameVars.addVelnerel(cashItem.brake);
				}
				GameVars.saveUserData();

				updatePurchaseInfo(purchase.nType);
				cashItem = null;
				// Item 0 also turns off ads. The defaults are saved after any successful purchase.
				if (purchase.nType == 0)
					ArmActivity.mInstance.disableAd();

				ArmActivity.mInstance.saveDefault();
			}
		}
	};

	/**
	 * Loads store record idx into selItem, then replaces the buy button and the text box. The
	 * record fields are read in sequence, so the get calls must follow the record layout. The
	 * second string (the icon name) is read only to skip it.
	 */
	void updatePurchaseInfo(int idx) {
		itemType = idx;
		loadScript = new LoadScript("cash");
		loadScript.goOffset(idx);
		selItem.name = loadScript.getVUTF8();
		loadScript.getVString();
		selItem.mPrice = loadScript.getInt();
		selItem.price = loadScript.getInt();
		selItem.text = loadScript.getVUTF8();
		selItem.acc = loadScript.getInt();
		selItem.brake = loadScript.getInt();
		loadScript.close();

		// On the store screen, the buy button always runs buyCashItem for the record last loaded
		// here.
		replaceCtrl(ctrlBuyButton, ctrlBuyButton = new CtrlButton() {
			public void init() {
				setPos(480, 306);
				setBaseImage("img/grg/buy.png");
				setFocusImage("img/grg/buy1.png");
			}

			public void ctrlEvent(int event, int val) {
				if (event == 1) {
					hideFocus();
					buyCashItem();
				}
			}
		});
		replaceCtrl(text, text = new CtrlTextBox(333, 114, 226, 148,
				selItem.name + "\n\n" + selItem.text));
	}

	/**
	 * Builds the scrolling list of store records from the cash script. One button is made per
	 * record, and a gold badge and price appear when a record's price is above 0.
	 */
	void initStoreMenu() {
		clearTuneMenu();
		nShot = 3;
		// The menu's init reads this open script, which is closed only after replaceCtrl returns.
		// Closing it earlier would break the reads in init.
		loadScript = new LoadScript("cash");

		replaceCtrl(
				itemList,
				itemList = new CtrlScrollMenu(0, MainViewT.h - 131, MainViewT.w,
						131, loadScript.getLength(), false) {

					public void init() {
						// selItem is used as scratch while the buttons are drawn, so afterwards it
						// holds the last record's values until updatePurchaseInfo overwrites them.
						if (selItem == null)
							selItem = new Part();
						for (int i = 0; i < loadScript.getLength(); i++) {
							loadScript.goOffset(i);

							Bitmap[] tempbfImg = new Bitmap[2];
							tempbfImg[0] = Bitmap.createBitmap(173, 119,
									Bitmap.Config.ARGB_4444);
							Gcanvas tg = new Gcanvas(tempbfImg[0]);
							selItem.name = loadScript.getVUTF8();
							tg.setFontSize(18);
							tg.setFontColor(0);
							Bitmap tempImg = G.loadPng("img/grg/item/"
									+ loadScript.getVString());
							selItem.price = loadScript.getInt();
							selItem.mPrice = loadScript.getInt();
							selItem.text = loadScript.getVUTF8();
							selItem.acc = loadScript.getInt();
							selItem.brake = loadScript.getInt();

							tg.drawImage(img[1], 0, 0, 0);
							tg.drawImage(tempImg, 88, 55, def.CENTER);
							if (selItem.price > 0)
								tg.drawImage(img[8], 165, 2, def.R);

							getButton(i)
									.setBaseImage(tempbfImg[0]);
							tg.setBuffer(tempbfImg[1] = Bitmap.createBitmap(
									173, 119, Bitmap.Config.ARGB_4444));
							tg.drawImage(img[2], 0, 0, 0);
							tg.drawImage(tempImg, 88, 55, def.CENTER);
							tg.setFontColor(0);
							tg.drawString(selItem.name, 86, 92, def.CENTER);
							tg.setFontColor(-1);
							tg.drawString(selItem.name, 84, 90, def.CENTER);

							if (selItem.price > 0) {
								tg.drawImage(img[9], 164, 3, def.R);
								tg.drawImage(img[8], 165, 0, def.R);
								GameVars.drawGold(tg, selItem.price, 132, 0);
							}
							getButton(i)
									.setFocusImage(tempbfImg[1]);
						}
						alignButton();
					}

					public void ctrlEvent(int event, int val) {
						if (event == 1) {
							updatePurchaseInfo(val);
						}
					}
				});
		loadScript.close();
		// Opens defaultItem when one was requested, otherwise record 1. performClick runs
		// updatePurchaseInfo, so the buy button and text exist as soon as the store opens.
		itemList.performClick(defaultItem >= 0 ? defaultItem : 1);
	}

	/**
	 * Builds the four tune tabs. Tabs 0 to 2 open part-package categories and tab 3 opens the
	 * single extra parts, all through initSubTuneMenu.
	 */
	void initTune() {
		nShot = 2;
		replaceCtrl(
				itemList,
				itemList = new CtrlMenu(20, MainViewT.h - 131,
						MainViewT.w - 30, 131, 4, 1) {
					public void init() {
						for (int i = 0; i < 4; i++) {
							String tabName, str;
							if (i == 0)
								str = "img/grg/item/e0";
							else if (i == 1)
								str = "img/grg/item/u0";
							else if (i == 2)
								str = "img/grg/item/d0";
							else
								str = "img/grg/item/c0";
							tabName = G.mC.getString(2131099801 + i);

							Bitmap tempImg = G.loadPng(str);
							Bitmap[] tempbfImg = new Bitmap[2];
							tempbfImg[0] = Bitmap.createBitmap(173, 119,
									Bitmap.Config.ARGB_4444);
							Gcanvas tg = new Gcanvas(tempbfImg[0]);
							tg.setFontColor(-1);
							tg.setFontSize(18);

							tg.drawImage(img[1], 0, 0, 0);
							// The first three tabs show a half-scale icon and a corner badge from
							// img[11] to img[13]. The last tab shows its icon at full size.
							if (i < 3) {
								tg.drawImageScale(tempImg, 88, 55, .5f, .5f, def.CENTER);
								tg.drawImage(img[i + 11], 9, 9, 0);
							} else
								tg.drawImage(tempImg, 88, 55, def.CENTER);
							tg.drawString(tabName, 88, 98, def.CENTER);
							getButton(i)
									.setBaseImage(tempbfImg[0]);

							tg.setBuffer(tempbfImg[1] = Bitmap.createBitmap(
									173, 119, Bitmap.Config.ARGB_4444));
							tg.drawImage(img[2], 0, 0, 0);
							if (i < 3) {
								tg.drawImageScale(tempImg, 88, 55, .5f, .5f, def.CENTER);
								tg.drawImage(img[i + 11], 9, 9, 0);
							} else
								tg.drawImage(tempImg, 88, 55, def.CENTER);
							tg.drawString(tabName, 88, 98, def.CENTER);
							getButton(i)
									.setFocusImage(tempbfImg[1]);
						}
						alignButton();
					}

					public void ctrlEvent(int event, int index) {
						if (event == 1)
							initSubTuneMenu(index);
					}
				});
	}

	/**
	 * Opens the parts list for one slot. The slot grid in tune must already exist, and eqPak must
	 * be set, because selectItem reads it. The list marks equipped, locked and priced parts, and
	 * the slot's grid button is redrawn with its equipped icon.
	 */
	void initExtraSubPartMenu(int slot) {
		nShot = 5;
		subIdx = slot;
		// Maps category and slot to a part type: category 0 gives types 0 to 5, 1 gives 6 to 10, 2
		// gives 11 to 15, and any other gives 16 and up. For example, category 3 slot 2 gives type
		// 18. GameVars tables are indexed at type + 3, so that slot is eqItem[21].
		if (packCtgIdx == 0)
			itemType = slot;
		else if (packCtgIdx == 1)
			itemType = slot + 6;
		else if (packCtgIdx == 2)
			itemType = slot + 11;
		else
			itemType = slot + 16;
		// selPak starts as a fresh package and selectItem refills it from eqPak for every preview.
		packages = null;
		selPak = new Package(3, 0);

		// Part.getItemTypeNum sets the list length. init fills the array, so item entries stay
		// null until the menu is built.
		item = new Part[Part.getItemTypeNum(itemType)];
		replaceCtrl(
				itemList,
				itemList = new CtrlScrollMenu(0, MainViewT.h - 131,
						MainViewT.w, 131, item.length, false) {

					public void init() {
						int i;
						for (i = 0; i < item.length; i++) {
							item[i] = new Part(itemType, i);

							Bitmap[] tempbfImg = new Bitmap[2];
							tempbfImg[0] = Bitmap.createBitmap(173, 119,
									Bitmap.Config.ARGB_4444);
							Gcanvas tg = new Gcanvas(tempbfImg[0]);
							tg.setFontSize(18);
							tg.setFontColor(-1);

							tg.drawImage(img[1], 0, 0, 0);
							tg.drawImage(item[i].icon, 88, 55, def.CENTER);
							tg.drawString(item[i].name, 88, 96, def.CENTER);

							// An equipped part (stored as index+1) gets the equipped mark. An
							// unbought part shows a price badge if the player's level allows it,
							// otherwise the lock with the required level.
							if (GameVars.eqItem[itemType + 3] == i + 1)
								tg.drawImage(img[5], 27, 35, 0);
							else if (GameVars.buyItem[itemType + 3][i] == 0) {
								if (item[i].level <= GameVars.level) {
									tg.drawImage(
											img[item[i].price > 0 ? 3 : 8], 165,
											2, def.R);
								} else {
									tg.drawImage(img[7], 86, 50, def.CENTER);
									GameVars.lvNum.drawNumber(tg,
											item[i].level, 90, 60, def.R);
									tg.drawImage(imgLv, 91, 59, 0);
								}
							}

							getButton(i)
									.setBaseImage(tempbfImg[0]);

							tg.setBuffer(tempbfImg[1] = Bitmap.createBitmap(
									173, 119, Bitmap.Config.ARGB_4444));
							tg.drawImage(img[2], 0, 0, 0);
							tg.drawImage(item[i].icon, 88, 55, def.CENTER);
							tg.drawString(item[i].name, 88, 96, def.CENTER);

							if (GameVars.eqItem[itemType + 3] == i + 1)
								tg.drawImage(img[5], 27, 35, 0);
							else if (GameVars.buyItem[itemType + 3][i] == 0) {
								if (item[i].level <= GameVars.level) {
									tg.drawImage(img[9], 165, 3, def.R);
									tg.drawImage(
											img[item[i].price > 0 ? 3 : 8], 165,
											0, def.R);
									// Shows the larger of the velnerel and gold prices, which is
									// the one that is set when the other is 0.
									GameVars.drawGold(
											tg,
											Math.max(item[i].mPrice,
													item[i].price), 132, 0);
								} else {
									tg.drawImage(img[7], 86, 50, def.CENTER);
									GameVars.lvNum.drawNumber(tg,
											item[i].level, 90, 60, def.R);
									tg.drawImage(imgLv, 91, 59, 0);
								}
							}

							getButton(i)
									.setFocusImage(tempbfImg[1]);
						}

						alignButton();
					}

					public void ctrlEvent(int event, int index) {
						if (event == 1)
							selectItem(index);
					}
				});

		// Redraws the open slot's grid button from eqItem[subIdx], so the icon follows the part
		// just equipped.
		Bitmap[] tempbfImg = new Bitmap[2];
		tempbfImg[0] = Bitmap
				.createBitmap(70, 70, Bitmap.Config.ARGB_4444);
		Gcanvas tg = new Gcanvas(tempbfImg[0]);
		if (eqItem[subIdx] != null)
			tg.drawImageScale(eqItem[subIdx].icon, 35, 35, .6f, .6f, def.CENTER);
		tune.getButton(subIdx).setBaseImage(tempbfImg[0]);
		Bitmap focusBitmap = tempbfImg[1] = Bitmap.createBitmap(70, 70,
				Bitmap.Config.ARGB_4444);
		Gcanvas tgFocus = new Gcanvas(focusBitmap);
		tgFocus.drawImage(img[6], 35, 35, def.CENTER);
		if (eqItem[subIdx] != null)
			tgFocus.drawImageScale(eqItem[subIdx].icon, 35, 35, .6f, .6f, def.CENTER);
		tune.getButton(subIdx).setFocusImage(tempbfImg[1]);

		// Selects the equipped part, or part 0 when the slot is empty, and previews it at once so
		// the buy button exists.
		if (GameVars.eqItem[itemType + 3] > 0) {
			itemList.setSelect(GameVars.eqItem[itemType + 3] - 1);
			selectItem(GameVars.eqItem[itemType + 3] - 1);
		} else {
			itemList.setSelect(0);
			selectItem(0);
		}
	}

	/**
	 * True when the selected car is owned or its gold or velnerel price is within the matching
	 * balance.
	 */
	boolean isCarBuyable(Part tem) {
		if (nShot == 5)
			return !(GameVars.carbuyItem[((CtrlMenu) itemList).select] == 0
					&& !(tem.price > 0 && tem.price <= GameVars.getGold()) && !(tem.mPrice > 0 && tem.mPrice <= GameVars.getVelnerel()));
		else
			return !(GameVars.carbuyItem[((CtrlMenu) itemList).select] == 0
					&& !(tem.price > 0 && tem.price <= GameVars.getGold()) && !(tem.mPrice > 0 && tem.mPrice <= GameVars.getVelnerel()));
	}

	/**
	 * nShot 5 checks the part tables, otherwise the package table of packCtgIdx. On refusal, a
	 * velnerel-priced item shows popup 32 and a gold one popup 10.
	 */
	boolean isBuyable(Part tem) {
		// Level is not checked here. Callers test it first. The ownership table is read at the
		// list's current selection, so that selection must be the row tem came from.
		if (nShot == 5) {
			if (GameVars.buyItem[itemType + 3][((CtrlMenu) itemList).select] == 0
					&& !(tem.price > 0 && tem.price <= GameVars.getGold())
						&& !(tem.mPrice > 0 && tem.mPrice <= GameVars.getVelnerel())) {
				MainView.simplePopup(tem.mPrice > 0 ? 32 : 10);
				return false;
			}
		} else if (GameVars.buyItem[packCtgIdx][((CtrlMenu) itemList).select] == 0
				&& !(tem.price > 0 && tem.price <= GameVars.getGold())
					&& !(tem.mPrice > 0 && tem.mPrice <= GameVars.getVelnerel())) {
			MainView.simplePopup(tem.mPrice > 0 ? 32 : 10);
			return false;
		}
		return true;
	}

	/**
	 * Previews part index in the open slot. selPak becomes the category totals with the slot's
	 * equipped part swapped for this one, and the buy button applies the difference.
	 */
	void selectItem(int index) {
		selPak.speed = eqPak.speed;
		selPak.acc = eqPak.acc;
		selPak.grip = eqPak.grip;
		selPak.brake = eqPak.brake;
		selPak.hull = eqPak.hull;
		selPak.fuel = eqPak.fuel;
		selPak.nos = eqPak.nos;

		// selItem must be a row of item, so the list must be built first.
		selItem = item[index];
		replaceCtrl(text, text = new CtrlTextBox(333, 114, 226, 148,
				selItem.name + "\n\n" + selItem.text));
		// For example, eqPak.acc 10 with the slot's part giving 4 and the chosen part giving 6
		// makes selPak.acc 12.
		if (eqItem[subIdx] != null) {
			selPak.speed -= eqItem[subIdx].speed;
			selPak.acc -= eqItem[subIdx].acc;
			selPak.grip -= eqItem[subIdx].grip;
			selPak.brake -= eqItem[subIdx].brake;
			selPak.hull -= eqItem[subIdx].hull;
			selPak.fuel -= eqItem[subIdx].fuel;
			selPak.nos -= eqItem[subIdx].nos;
		}
		selPak.speed += selItem.speed;
		selPak.acc += selItem.acc;
		selPak.grip += selItem.grip;
		selPak.brake += selItem.brake;
		selPak.hull += selItem.hull;
		selPak.fuel += selItem.fuel;
		selPak.nos += selItem.nos;
		replaceCtrl(ctrlBuyButton, ctrlBuyButton = new CtrlButton() {
			public void init() {
				setPos(480, 306);
				// Parts already bought show the set button instead of buy.
				if (GameVars.buyItem[itemType + 3][((CtrlMenu) itemList).select] == 0) {
					setBaseImage("img/grg/buy.png");
					setFocusImage("img/grg/buy1.png");
				} else {
					setBaseImage("img/grg/set.png");
					setFocusImage("img/grg/set1.png");
				}
			}

			public void ctrlEvent(int event, int val) {
				if (event == 1) {
					hideFocus();
					// Popup 5 blocks parts above the player's level before any money is checked.
					if (selItem.level > GameVars.level) {
						MainView.simplePopup(5);
						return;
					}
					if (!isBuyable(selItem))
						return;

					// The slot's Part is rebuilt from the selected row, so the grid icon and later
					// previews use the new part.
					eqItem[subIdx] = new Part(itemType,
							((CtrlMenu) itemList).select);

					// Only an unbought part is charged: gold when it has a gold price, otherwise
					// velnerel. Equipping an owned part is free.
					if (GameVars.buyItem[itemType + 3][((CtrlMenu) itemList).select] == 0) {
						if (selItem.price > 0)
							GameVars.addGold(-selItem.price);
						else
							GameVars.addVelnerel(-selItem.mPrice);
						GameVars.buyItem[itemType + 3][((CtrlMenu) itemList).select] = 1;
						Sound.play(19, false);
					}
					// Equipped parts are stored as selection + 1, leaving 0 for an empty slot.
					GameVars.eqItem[itemType + 3] = (byte) (((CtrlMenu) itemList).select + 1);
					// Only the change against the equipped totals is added. For example, acc 12
					// against 10 adds 2.
					GameVars.speed += selPak.speed - eqPak.speed;
					GameVars.acc += selPak.acc - eqPak.acc;
					GameVars.grip += selPak.grip - eqPak.grip;
					GameVars.brake += selPak.brake - eqPak.brake;

					// Package hull, fuel and nos are in units of 10,000 GameVars points. For
					// example, a change of 3 adds 30,000 to maxHull.
					GameVars.maxHull += (selPak.hull - eqPak.hull) * 10000;
					GameVars.maxFuel += (selPak.fuel - eqPak.fuel) * 10000;
					GameVars.maxBoost += (selPak.nos - eqPak.nos) * 10000;
					// Current amounts are cut down to the new maxima when capacity shrank.
					if (GameVars.hull > GameVars.maxHull)
						GameVars.hull = GameVars.maxHull;
					if (GameVars.fuel > GameVars.maxFuel)
						GameVars.fuel = GameVars.maxFuel;
					if (GameVars.boost > GameVars.maxBoost)
						GameVars.boost = GameVars.maxBoost;

					// The new totals become the equipped totals, so the next swap subtracts them.
					eqPak.speed = selPak.speed;
					eqPak.acc = selPak.acc;
					eqPak.grip = selPak.grip;
					eqPak.brake = selPak.brake;
					eqPak.fuel = selPak.fuel;
					eqPak.hull = selPak.hull;
					eqPak.nos = selPak.nos;

					// Reloads the dress overlays, because extra parts can change the car's look.
					taxiDress();
					GameVars.saveCar();
					GameVars.saveUserData();
					MainView.cq.checkClear(3, itemType + 3,
							((CtrlMenu) itemList).select);
					// Rebuilds the slot screen so its badges, equipped mark and grid icon show the
					// new state.
					initExtraSubPartMenu(subIdx);
				}
			}
		});
	}

	/**
	 * Builds the car package list in category 4 and removes the slot grid. The owned car becomes
	 * eqPak and is previewed. With no car owned, package 0 is previewed and eqPak stays unset.
	 */
	void initPackageCarMenu() {
		packCtgIdx = 4;
		removeCtrl(tune);
		tune = null;

		// Package.getItemTypeNum(4) sets the list length.
		packages = new Package[Package.getItemTypeNum(packCtgIdx)];
		replaceCtrl(
				itemList,
				itemList = new CtrlScrollMenu(0, MainViewT.h - 131,
						MainViewT.w, 131, packages.length, false) {
					public void init() {
						for (int i = 0; i < packages.length; i++) {
							// The third argument selects a car package, unlike the two-argument
							// constructor used for part packages.
							packages[i] = new Package(4, i, true);

							Bitmap[] tempbfImg = new Bitmap[2];
							tempbfImg[0] = Bitmap.createBitmap(173, 119,
									Bitmap.Config.ARGB_4444);
							Gcanvas tg = new Gcanvas(tempbfImg[0]);
							tg.setFontSize(18);
							tg.setFontColor(-1);

							tg.drawImage(img[1], 0, 0, 0);
							tg.drawImageScale(packages[i].icon, 88, 50, 0.5f,
									0.5f, def.CENTER);

							// carItem stores index + 1, so the car in use gets the equipped mark.
							// Unowned cars show price or lock badges, read from carbuyItem.
							if (GameVars.carItem == i + 1)
								tg.drawImage(img[5], 27, 35, 0);
							else if (GameVars.carbuyItem[i] == 0) {
								if (packages[i].level <= GameVars.level) {
									tg.drawImage(
											img[packages[i].price > 0 ? 3 : 8],
											165, 2, def.R);
								} else {
									tg.drawImage(img[7], 86, 50, def.CENTER);
									GameVars.lvNum.drawNumber(tg,
											packages[i].level, 90, 60, def.R);
									tg.drawImage(imgLv, 91, 59, 0);
								}
							}
							getButton(i)
									.setBaseImage(tempbfImg[0]);

							tg.setBuffer(tempbfImg[1] = Bitmap.createBitmap(
									173, 119, Bitmap.Config.ARGB_4444));
							tg.drawImage(img[2], 0, 0, 0);
							tg.drawImageScale(packages[i].icon, 88, 50, 0.5f,
									0.5f, def.CENTER);
							tg.setFontColor(0);
							tg.drawString(packages[i].name, 88, 96, def.CENTER);
							tg.setFontColor(-1);
							tg.drawString(packages[i].name, 86, 94, def.CENTER);

							if (GameVars.carItem == i + 1)
								tg.drawImage(img[5], 27, 35, 0);
							else if (GameVars.carbuyItem[i] == 0) {
								if (packages[i].level <= GameVars.level) {
									tg.drawImage(img[9], 165, 3, def.R);
									tg.drawImage(
											img[packages[i].price > 0 ? 3 : 8],
											165, 0, def.R);
									GameVars.drawGold(
											tg,
											Math.max(packages[i].mPrice,
													packages[i].price), 132, 0);
								} else {
									tg.drawImage(img[7], 86, 50, def.CENTER);
									GameVars.lvNum.drawNumber(tg,
											packages[i].level, 90, 60, def.R);
									tg.drawImage(imgLv, 91, 59, 0);
								}
							}
							getButton(i)
									.setFocusImage(tempbfImg[1]);

							if (packages[i].type == 1) {
								int j;
								switch (packCtgIdx) {
								case 0:
									for (j = 0; j < 6; j++) {
										eqItem[j] = null;
										if (GameVars.eqItem[j + 3] > 0)
											eqItem[j] = new Part(j,
													GameVars.eqItem[j + 3] - 1);
									}
									break;
								case 1:
									for (j = 0; j < 5; j++) {
										eqItem[j] = null;
										if (GameVars.eqItem[j + 9] > 0)
											eqItem[j] = new Part(j + 6,
													GameVars.eqItem[j + 9] - 1);
									}
									eqItem[5] = null;
									break;
								case 2:
									for (j = 0; j < 5; j++) {
										eqItem[j] = null;
										if (GameVars.eqItem[j + 14] > 0)
											eqItem[j] = new Part(j + 11,
													GameVars.eqItem[j + 14] - 1);
									}
									eqItem[5] = null;
									break;
								}
								for (j = 0; j < eqItem.length; j++) {
									if (eqItem[j] != null) {
										packages[i].speed += eqItem[j].speed;
										packages[i].acc += eqItem[j].acc;
										packages[i].grip += eqItem[j].grip;
										packages[i].brake += eqItem[j].brake;
										packages[i].hull += eqItem[j].hull;
										packages[i].fuel += eqItem[j].fuel;
										packages[i].nos += eqItem[j].nos;
										packages[i].img[j] = eqItem[j].icon;
									}
								}
							}
						}
						alignButton();
					}

					public void ctrlEvent(int event, int value) {
						if (event == 1)
							selectCarPak(value);
					}
				});
		// eqPak must point at the owned car's entry before selectCarPak, whose buy button skips
		// re-buying when eqPak == selPak.
		if (GameVars.carItem > 0) {
			eqPak = packages[GameVars.carItem - 1];
			itemList.setSelect(GameVars.carItem - 1);
			selectCarPak(GameVars.carItem - 1);
		} else
			selectCarPak(0);
	}

	/**
	 * Opens one tune category. For the extra category 3, it sums the equipped extra parts into
	 * eqPak and shows the six-slot grid with slot 0 open. Otherwise it lists the category's
	 * packages, marks the equipped one and previews it.
	 */
	void initSubTuneMenu(int idx) {
		packCtgIdx = idx;// 0-2, 3: extra
		removeCtrl(ctrlBuyButton);
		nShot = 4;
		// imgTune is drawn in the left panel while a slot grid is shown.
		imgTune = G.loadPng("img/grg/bg" + idx);
		int i;
		if (idx == 3) {
			removeCtrl(itemList);

			// eqPak is rebuilt from nothing by summing the six equipped extra parts (types 16 to
			// 21, stored at eqItem[19..24]), so the totals match what GameVars already includes.
			eqPak = new Package(3, 0);
			for (i = 0; i < 6; i++) {
				eqItem[i] = null;
				if (GameVars.eqItem[i + 19] > 0)
					eqItem[i] = new Part(i + 16, GameVars.eqItem[i + 19] - 1);
			}
			for (i = 0; i < eqItem.length; i++) {
				if (eqItem[i] != null) {
					eqPak.speed += eqItem[i].speed;
					eqPak.acc += eqItem[i].acc;
					eqPak.grip += eqItem[i].grip;
					eqPak.brake += eqItem[i].brake;
					eqPak.hull += eqItem[i].hull;
					eqPak.fuel += eqItem[i].fuel;
					eqPak.nos += eqItem[i].nos;
					eqPak.img[i] = eqItem[i].icon;
				}
			}
			// The grid has three columns and two rows of 70 by 70 buttons showing the equipped
			// icons at 0.6 scale, with the ring img[6] added on focus.
			replaceCtrl(tune, tune = new CtrlMenu(29, 107, 282, 194, 3, 2) {
				public void init() {
					int i;
					for (i = 0; i < 6; i++) {
						Bitmap[] tempbfImg = new Bitmap[2];
						tempbfImg[0] = Bitmap.createBitmap(70, 70,
								Bitmap.Config.ARGB_4444);
						Gcanvas tg = new Gcanvas(tempbfImg[0]);
						if (eqItem[i] != null)
							tg.drawImageScale(eqItem[i].icon, 35, 35, 0.6f,
									0.6f, def.CENTER);
						getButton(i).setBaseImage(tempbfImg[0]);
						Bitmap focusBitmap = tempbfImg[1] = Bitmap
								.createBitmap(70, 70, Bitmap.Config.ARGB_4444);
						Gcanvas tgFocus = new Gcanvas(focusBitmap);
						tgFocus.drawImage(img[6], 35, 35, def.CENTER);
						if (eqItem[i] != null)
							tgFocus.drawImageScale(eqItem[i].icon, 35, 35,
									0.6f, 0.6f, def.CENTER);
						getButton(i).setFocusImage(tempbfImg[1]);
					}
					// Categories 1 and 2 have five slots, so the sixth button is hidden.
					if (packCtgIdx == 1 || packCtgIdx == 2)
						getButton(5).bHide = true;
					alignButton();
				}

				public void ctrlEvent(int event, int index) {
					if (event == 1)
						initExtraSubPartMenu(index);
				}
			});
			// Slot 0 opens right away, so the parts list and buy button are never missing on this
			// screen.
			tune.setSelect(0);
			initExtraSubPartMenu(0);
		} else {
			removeCtrl(tune);
			tune = null;

			// Package.getItemTypeNum(idx) sets the list length.
			packages = new Package[Package.getItemTypeNum(idx)];
			replaceCtrl(
					itemList,
					itemList = new CtrlScrollMenu(0, MainViewT.h - 131,
							MainViewT.w, 131, packages.length, false) {

						public void init() {
							for (int i = 0; i < packages.length; i++) {
								// Each package is built fresh, so the part totals added below are
								// not counted twice.
								packages[i] = new Package(packCtgIdx, i);

								Bitmap[] tempbfImg = new Bitmap[2];
								tempbfImg[0] = Bitmap.createBitmap(173, 119,
										Bitmap.Config.ARGB_4444);
								Gcanvas tg = new Gcanvas(tempbfImg[0]);
								tg.setFontSize(18);
								tg.setFontColor(-1);

								tg.drawImage(img[1], 0, 0, 0);
								tg.drawImageScale(packages[i].icon, 88, 50,
										0.5f, 0.5f, def.CENTER);
								tg.drawString(packages[i].name, 88, 96, def.CENTER);

								// GameVars.eqItem[0..2] hold each category's equipped package as
								// index + 1, and buyItem[0..2] its ownership flags.
								if (GameVars.eqItem[packCtgIdx] == i + 1)
									tg.drawImage(img[5], 27, 35, 0);
								else if (GameVars.buyItem[packCtgIdx][i] == 0) {
									if (packages[i].level <= GameVars.level) {
										tg.drawImage(
												img[packages[i].price > 0 ? 3
														: 8], 165, 2, def.R);
									} else {
										tg.drawImage(img[7], 86, 50, def.CENTER);
										GameVars.lvNum.drawNumber(tg,
												packages[i].level, 90, 60, def.R);
										tg.drawImage(imgLv, 91, 59, 0);
									}
								}
								getButton(i)
										.setBaseImage(tempbfImg[0]);

								tg.setBuffer(tempbfImg[1] = Bitmap.createBitmap(
										173, 119, Bitmap.Config.ARGB_4444));
								tg.drawImage(img[2], 0, 0, 0);
								tg.drawImageScale(packages[i].icon, 88, 50,
										0.5f, 0.5f, def.CENTER);
								tg.drawString(packages[i].name, 88, 96, def.CENTER);

								if (GameVars.eqItem[packCtgIdx] == i + 1)
									tg.drawImage(img[5], 27, 35, 0);
								else if (GameVars.buyItem[packCtgIdx][i] == 0) {
									if (packages[i].level <= GameVars.level) {
										tg.drawImage(img[9], 165, 3, def.R);
										tg.drawImage(img[packages[i].price > 0 ? 3 : 8], 165, 0, def.R);
										GameVars.drawGold(tg, Math.max(
												packages[i].mPrice,
												packages[i].price), 132, 0);
									} else {
										tg.drawImage(img[7], 86, 50, def.CENTER);
										GameVars.lvNum.drawNumber(tg,
												packages[i].level, 90, 60, def.R);
										tg.drawImage(imgLv, 91, 59, 0);
									}
								}
								getButton(i)
										.setFocusImage(tempbfImg[1]);

								// A type-1 package is built from slots: the category's equipped
								// parts are loaded into eqItem, and their stats and icons are
								// added to the package. Category 0 reads six slots, and categories
								// 1 and 2 read five and clear the sixth.
								if (packages[i].type == 1) {
									int j;
									switch (packCtgIdx) {
									case 0:
										for (j = 0; j < 6; j++) {
											eqItem[j] = null;
											if (GameVars.eqItem[j + 3] > 0)
												eqItem[j] = new Part(
														j,
														GameVars.eqItem[j + 3] - 1);
										}
										break;
									case 1:
										for (j = 0; j < 5; j++) {
											eqItem[j] = null;
											if (GameVars.eqItem[j + 9] > 0)
												eqItem[j] = new Part(
														j + 6,
														GameVars.eqItem[j + 9] - 1);
										}
										eqItem[5] = null;
										break;
									case 2:
										for (j = 0; j < 5; j++) {
											eqItem[j] = null;
											if (GameVars.eqItem[j + 14] > 0)
												eqItem[j] = new Part(
														j + 11,
														GameVars.eqItem[j + 14] - 1);
										}
										eqItem[5] = null;
										break;
									}
									for (j = 0; j < eqItem.length; j++) {
										if (eqItem[j] != null) {
											packages[i].speed += eqItem[j].speed;
											packages[i].acc += eqItem[j].acc;
											packages[i].grip += eqItem[j].grip;
											packages[i].brake += eqItem[j].brake;
											packages[i].hull += eqItem[j].hull;
											packages[i].fuel += eqItem[j].fuel;
											packages[i].nos += eqItem[j].nos;
											packages[i].img[j] = eqItem[j].icon;
										}
									}
								}
							}
							alignButton();
						}

						public void ctrlEvent(int event, int value) {
							if (event == 1)
								selectPak(value);
						}
					});
			// The equipped package becomes eqPak so its stats are removed when another is set.
			// With none equipped, package 0 is only previewed.
			if (packCtgIdx < 3) {
				if (GameVars.eqItem[packCtgIdx] > 0) {
					eqPak = packages[GameVars.eqItem[packCtgIdx] - 1];
					itemList.setSelect(GameVars.eqItem[packCtgIdx] - 1);
					selectPak(GameVars.eqItem[packCtgIdx] - 1);
				} else
					selectPak(0);
			}
		}
	}

	/**
	 * Previews car package index: text, slot grid for type-1 packages, and a buy or set button.
	 * Buying removes the equipped package's bonuses, applies the new car's base stats, saves and
	 * rebuilds the list.
	 */
	void selectCarPak(int index) {
		selPak = packages[index];
		replaceCtrl(text, text = new CtrlTextBox(333, 114, 226, 148,
				selPak.name + "\n\n" + selPak.text));

		// Only type-1 packages have part slots, so other packages drop the grid.
		if (selPak.type == 1) {
			replaceCtrl(tune, tune = new CtrlMenu(29, 107, 282, 194, 3, 2) {
				public void init() {
					for (int i = 0; i < 6; i++) {
						Bitmap[] tempbfImg = new Bitmap[2];
						tempbfImg[0] = Bitmap.createBitmap(70, 70,
								Bitmap.Config.ARGB_4444);
						Gcanvas tg = new Gcanvas(tempbfImg[0]);
						if (selPak.img[i] != null)
							tg.drawImageScale(selPak.img[i], 35, 35, 0.6f,
									0.6f, def.CENTER);
						getButton(i).setBaseImage(tempbfImg[0]);
						Bitmap focusBitmap = tempbfImg[1] = Bitmap
								.createBitmap(70, 70, Bitmap.Config.ARGB_4444);
						Gcanvas tgFocus = new Gcanvas(focusBitmap);
						tgFocus.drawImage(img[6], 35, 35, def.CENTER);
						if (selPak.img[i] != null)
							tgFocus.drawImageScale(selPak.img[i], 35, 35, 0.6f,
									0.6f, def.CENTER);
						getButton(i).setFocusImage(tempbfImg[1]);
					}
					if (packCtgIdx == 1 || packCtgIdx == 2)
						getButton(5).bHide = true;
					alignButton();
				}

				public void ctrlEvent(int event, int index) {
					if (event == 1) {
						// A slot opens only when the equipped package is type 1. Otherwise the
						// var0 popup shows.
						if (eqPak != null && eqPak.type == 1)
							initExtraSubPartMenu(index);
						else
							Scene.addCtrl(new CtrlPopup(CtrlPopup.OK, G
									.getString(R.string.var0)));
					}
				}
			});
		} else {
			removeCtrl(tune);
			tune = null;
		}
		replaceCtrl(ctrlBuyButton, ctrlBuyButton = new CtrlButton() {
			public void init() {
				setPos(480, 306);
				// Ownership is read from carbuyItem at the list's current selection, which must be
				// the row being previewed.
				if (GameVars.carbuyItem[((CtrlMenu) itemList).select] == 0) {
					setBaseImage("img/grg/buy.png");
					setFocusImage("img/grg/buy1.png");
				} else {
					setBaseImage("img/grg/set.png");
					setFocusImage("img/grg/set1.png");
				}
			}

			public void ctrlEvent(int event, int val) {
				if (event == 1) {
					hideFocus();
					// Pressing on the car already in use does nothing.
					if (eqPak == selPak)
						return;
					if (selPak.level > GameVars.level) {
						Scene.addCtrl(new CtrlPopup(
								2,
								G.getString(R.string.var5)));
						return;
					}
					// An owned car passes without a charge. An unowned one is paid in gold when it
					// has a gold price, otherwise in velnerel.
					if (isCarBuyable(selPak)) {
						if (GameVars.carbuyItem[((CtrlMenu) itemList).select] == 0) {
							if (selPak.price > 0)
								GameVars.addGold(-selPak.price);
							else
								GameVars.addVelnerel(-selPak.mPrice);
							GameVars.carbuyItem[((CtrlMenu) itemList).select] = 1;
							Sound.play(19, false);
						} else
							Sound.play(4, false);

						GameVars.carItem = (byte) (((CtrlMenu) itemList).select + 1);
						// The old package's bonuses come off first, so the new values are not
						// stacked on them.
						if (eqPak != null) {
							GameVars.speed -= eqPak.speed;
							GameVars.acc -= eqPak.acc;
							GameVars.grip -= eqPak.grip;
							GameVars.brake -= eqPak.brake;
							GameVars.maxHull -= eqPak.hull * 10000;
							GameVars.maxFuel -= eqPak.fuel * 10000;
							GameVars.maxBoost -= eqPak.nos * 10000;
						}
						// Car 1 takes its stats from GameVars.set2DefaultCar. Other cars set
						// handling as package value plus base: speed + 150, acc + 30, grip + 80,
						// brake + 50.
						if (GameVars.carItem == 1) {
							GameVars.set2DefaultCar();
						} else {
							GameVars.speed = selPak.speed + 150;
							GameVars.acc = selPak.acc + 30;
							GameVars.grip = selPak.grip + 80;
							GameVars.brake = selPak.brake + 50;

							GameVars.maxHull += selPak.hull * 10000;
							GameVars.maxFuel += selPak.fuel * 10000;
							// maxBoost is assigned, not added, so the boost capacity comes from
							// the package alone. Hull and fuel capacity are added.
							GameVars.maxBoost = selPak.nos * 10000;

							if (GameVars.hull > GameVars.maxHull)
								GameVars.hull = GameVars.maxHull;
							if (GameVars.fuel > GameVars.maxFuel)
								GameVars.fuel = GameVars.maxFuel;
							if (GameVars.boost > GameVars.maxBoost)
								GameVars.boost = GameVars.maxBoost;
						}
						GameVars.saveCar();
						GameVars.saveUserData();
						// Rebuilding the list resets eqPak to the new car, so a second press is
						// ignored.
						initPackageCarMenu();
					} else
						MainView.simplePopup(selPak.price > 0 ? 10 : 32);
				}
			}
		});
	}

	/**
	 * Previews part package index in categories 0 to 2, with the same buy and set flow as cars.
	 * Ownership comes from buyItem[packCtgIdx], and the equipped index goes to eqItem[packCtgIdx].
	 */
	void selectPak(int index) {
		selPak = packages[index];
		replaceCtrl(text, text = new CtrlTextBox(333, 114, 226, 148,
				selPak.name + "\n\n" + selPak.text));

		if (selPak.type == 1) {
			replaceCtrl(tune, tune = new CtrlMenu(29, 107, 282, 194, 3, 2) {
				public void init() {
					for (int i = 0; i < 6; i++) {
						Bitmap[] tempbfImg = new Bitmap[2];
						tempbfImg[0] = Bitmap.createBitmap(70, 70,
								Bitmap.Config.ARGB_4444);
						Gcanvas tg = new Gcanvas(tempbfImg[0]);
						if (selPak.img[i] != null)
							tg.drawImageScale(selPak.img[i], 35, 35, .6f, .6f,
									def.CENTER);
						getButton(i).setBaseImage(tempbfImg[0]);
						Bitmap focusBitmap = tempbfImg[1] = Bitmap
								.createBitmap(70, 70, Bitmap.Config.ARGB_4444);
						Gcanvas tgFocus = new Gcanvas(focusBitmap);
						tgFocus.drawImage(img[6], 35, 35, def.CENTER);
						if (selPak.img[i] != null)
							tgFocus.drawImageScale(selPak.img[i], 35, 35, .6f,
									.6f, def.CENTER);
						getButton(i).setFocusImage(tempbfImg[1]);
					}
					if (packCtgIdx == 1 || packCtgIdx == 2)
						getButton(5).bHide = true;
					alignButton();
				}

				public void ctrlEvent(int event, int index) {
					if (event == 1) {
						if (eqPak != null && eqPak.type == 1)
							initExtraSubPartMenu(index);
						else
							Scene.addCtrl(new CtrlPopup(CtrlPopup.OK, G
									.getString(R.string.var0)));
					}
				}
			});
		} else {
			removeCtrl(tune);
			tune = null;
		}
		replaceCtrl(ctrlBuyButton, ctrlBuyButton = new CtrlButton() {
			public void init() {
				setPos(480, 306);
				if (GameVars.buyItem[packCtgIdx][((CtrlMenu) itemList).select] == 0) {
					setBaseImage("img/grg/buy.png");
					setFocusImage("img/grg/buy1.png");
				} else {
					setBaseImage("img/grg/set.png");
					setFocusImage("img/grg/set1.png");
				}
			}

			public void ctrlEvent(int event, int val) {
				if (event == 1) {
					hideFocus();
					if (eqPak == selPak)
						return;

					if (selPak.level > GameVars.level) {
						Scene.addCtrl(new CtrlPopup(
								2,
								G.getString(R.string.var5)));
						return;
					}
					if (!isBuyable(selPak))
						return;

					if (GameVars.buyItem[packCtgIdx][((CtrlMenu) itemList).select] == 0) {
						if (selPak.price > 0)
							GameVars.addGold(-selPak.price);
						else
							GameVars.addVelnerel(-selPak.mPrice);
						GameVars.buyItem[packCtgIdx][((CtrlMenu) itemList).select] = 1;
						Sound.play(19, false);
					}
					GameVars.eqItem[packCtgIdx] = (byte) (((CtrlMenu) itemList).select + 1);
					// eqPak is null when nothing in the category was equipped, so only the new
					// bonuses are added.
					if (eqPak != null) {
						GameVars.speed -= eqPak.speed;
						GameVars.acc -= eqPak.acc;
						GameVars.grip -= eqPak.grip;
						GameVars.brake -= eqPak.brake;
						GameVars.maxHull -= eqPak.hull * 10000;
						GameVars.maxFuel -= eqPak.fuel * 10000;
						GameVars.maxBoost -= eqPak.nos * 10000;
					}
					// Hull, fuel and nos are scaled by 10,000 as in selectItem, and the current
					// amounts are then clamped to the new maxima.
					GameVars.speed += selPak.speed;
					GameVars.acc += selPak.acc;
					GameVars.grip += selPak.grip;
					GameVars.brake += selPak.brake;
					GameVars.maxHull += selPak.hull * 10000;
					GameVars.maxFuel += selPak.fuel * 10000;
					GameVars.maxBoost += selPak.nos * 10000;
					if (GameVars.hull > GameVars.maxHull)
						GameVars.hull = GameVars.maxHull;
					if (GameVars.fuel > GameVars.maxFuel)
						GameVars.fuel = GameVars.maxFuel;
					if (GameVars.boost > GameVars.maxBoost)
						GameVars.boost = GameVars.maxBoost;

					GameVars.saveCar();
					GameVars.saveUserData();

					MainView.cq.checkClear(3, packCtgIdx,
							((CtrlMenu) itemList).select);
					// Reopening the category rebuilds the packages and points eqPak at the new
					// one.
					initSubTuneMenu(packCtgIdx);
				}
			}
		});
	}

	/**
	 * Draws the frame: background, car, dress overlays for car 1, overlay img[0], a stats panel
	 * chosen by screen and selection, then the left panel for tuning or store timers. Any pending
	 * defaultTab request is also served here, and the tip shows on the top menu.
	 */
	public synchronized void draw(G g) {
		int ppx, ppy, i;
		g.drawImage(bg[0], 0, 0, 0);
		// The car is drawn at offset (-100, -125) from MainViewT.cx and cy, and the dress overlays
		// are placed relative to that corner.
		int px = MainViewT.cx - 100, py = MainViewT.cy - 125;
		g.drawImage(bg[1], px, py, 0);

		if (GameVars.carItem == 1)
			for (i = 0; i < 4; i++) {
				if (imgDress[i] != null) {
					if (i == 0) {
						ppx = px + 49;
						ppy = py + 81;
					} else if (i == 1) {
						ppx = px + 189;
						ppy = py + 35;
					} else if (i == 2) {
						ppx = px + 20;
						ppy = py + 132;
					} else {
						ppx = px + 183;
						ppy = py + 129;
					}
					g.drawImage(imgDress[i], ppx, ppy, 0);
				}
			}

		g.drawImage(img[0], 0, 0, 0);
		// On car packages with the first row selected, drawPackageCarInfo3 is used when another
		// car is owned and drawCarInfo when car 1 is. Other rows use drawPackageCarInfo2 with car
		// 1 and drawPackageCarInfo otherwise. Every other screen uses drawCarInfo with the current
		// preview.
		if (nShot == 100) {
			if (itemList != null && itemList.select == 0)
				if (GameVars.carItem != 1)
					drawPackageCarInfo3(g, selPak);
				else
					drawCarInfo(g, selPak);
			else if (GameVars.carItem == 1)
				drawPackageCarInfo2(g, selPak);
			else
				drawPackageCarInfo(g, selPak);
		} else
			drawCarInfo(g, selPak);
		// Tuning screens show the category image while a slot grid exists, otherwise the selected
		// package's icon.
		if (nShot > 3) {
			g.drawImage(img[4], 10, 100, 0);
			if (tune != null)
				g.drawImage(imgTune, 169, 223, def.CENTER);
			else if (selPak != null)
				g.drawImage(selPak.icon, 169, 223, def.CENTER);
		} else if (nShot == 3) {
			g.drawImage(img[4], 10, 100, 0);
			g.setFontSize(22);
			g.drawString(Gcanvas.getString(R.string.cash), 150, 120, def.CENTER);
			g.setFontColor(-1);
			g.setFontSize(18);

			// Time is taken in whole minutes, so the cashItem expiry values are compared as
			// minutes since the epoch.
			long time = System.currentTimeMillis() / (1000 * 60);
			for (i = 0; i < 4; i++) {
				if (GameVars.isCashItemEnabled(i) == false)
					g.setFontColor(0xff999999);
				else {
					// While store items 2 and 1 are active, each frame on the store screen refills
					// fuel and hull to their maxima.
					if (i == 2)
						GameVars.fuel = GameVars.maxFuel;
					else if (i == 1)
						GameVars.hull = GameVars.maxHull;
					g.setFontColor(-1);
				}

				g.drawString(Gcanvas.getString(2131099732 + i), 20, i
						* 30 + 150, 0);
				if (GameVars.isCashItemEnabled(i)) {
					// For example, 1500 minutes left shows 1500 / 1440 = 1 day, (1500 % 1440) / 60
					// = 1 hour and 1500 % 60 = 0 minutes.
					int gt = (int) (GameVars.cashItem[i] - time);
					g.drawString(G.getString(R.string.leftday, 
									gt / (24 * 60), 
									gt % (24 * 60) / 60,
									gt % 60),
							160, i * 30+150, 0);
				}
			}
		}
		// A request is served once, when the top menu exists and the requested tab is not already
		// open. Clicking the tab builds that screen, and a requested item then presses the new buy
		// button.
		if (upMenu != null && defaultTab != -1
				&& defaultTab != ((CtrlMenu) upMenu).select) {
			upMenu.performClick(defaultTab);

			if (defaultItem != -1)
				ctrlBuyButton.performClick();

			// Both are cleared only after the clicks, because initStoreMenu reads defaultItem
			// while it builds the store.
			defaultItem = defaultTab = -1;
		}
		// The tip is drawn only on the top menu.
		if (nShot == 0)
			MainView.theInstance.drawTip(g);
	}

	public void touch(int event, int idPointer, int x, int y) {

	}
}
