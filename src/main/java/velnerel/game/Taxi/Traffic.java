/*
 * Runs the open-world taxi mode on top of Map. Each frame, draw spawns and depth-sorts traffic
 * vehicles and passengers around the player's car, steps their driving and pairwise collisions,
 * and interleaves tile rows, passengers and cars so nearer rows cover farther ones. Fares
 * (takePassenger) and scripted quests (takeQuest, fed by the "event0" and "e<index>" scripts)
 * share destPos, cDest, eventType, state, price and usedTime. A job sets a route and a time limit,
 * drawDesArrow watches for arrival or timeout, and goalPassenger pays out. Police chases, item
 * pickups, tiles that refill fuel or hull for gold, and floating popup numbers are also driven
 * from draw. The constructor must run first, because it loads the vehicle sprites and quest table
 * that spawning and drawing use.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import velnerel.game.Taxi.GG.ArmActivity;
import velnerel.game.Taxi.GG.R;
import velnerel.lib.CtrlPopup;
import velnerel.lib.G;
import velnerel.lib.Image;
import velnerel.lib.LoadScript;
import velnerel.lib.MMR;
import velnerel.lib.MainViewT;
import velnerel.lib.MathEx;
import velnerel.lib.Num;
import velnerel.lib.POS;
import velnerel.lib.POSV;
import velnerel.lib.RECT;
import velnerel.lib.Scene;
import velnerel.lib.Sound;
import velnerel.lib.Timer;
import velnerel.lib.def;

public class Traffic extends Map {

	/**
	 * Upper bound on ve.size(), and ve includes the player's car. Recomputed from roadSize in
	 * initMap and again every frame in draw; popCar ignores it only for type 9.
	 */
	static int trafficLevel = 10;
	/**
	 * Cap on PSize, checked only when _addPsg spawns at the screen edge; the near-car path (index
	 * -1) skips this check.
	 */
	static int passengerNum = 10;

	/**
	 * A pickup placed on a map tile. ctrl returns true once the item's draw position is more than
	 * 300 px beyond any screen edge, or after it is collected within 30 px of the screen centre.
	 */
	class Item extends Map.Item {

		@Override
		boolean ctrl() {
			if (drawX < -300 || drawX > MainView.w + 300)
				return true;
			if (drawY < -300 || drawY > MainView.h + 300)
				return true;

			if (drawX >= MainView.cx - 30 && drawX <= MainView.cx + 30
					&& drawY >= MainView.cy - 30 && drawY <= MainView.cy + 30) {

				// Type 0 gives 25 gold, type 1 adds to velnerel, types 2 and 3 add 80000 fuel or
				// boost clamped to the maximum, and type 4 only plays the hit effect below.
				if (type == 0) {
					Sound.play(19, false);
					var_.addGold(25);
                    setPopupNumber(25, FontColor.Gold);
				} else if (type == 1) {
					var_.addVelnerel(10);
				} else if (type == 2) {
					Sound.play(9, false);
                    setPopupNumber(8, FontColor.Gas);
					// Clamping keeps the tank at most full: with maxFuel M and fuel M-10000, the
					// +80000 overshoots and is set back to M.
					var_.fuel += 80000;
					if (var_.fuel > var_.maxFuel)
						var_.fuel = var_.maxFuel;
				} else if (type == 3) {
					Sound.play(10, false);
                    setPopupNumber(8, FontColor.NOS);
					var_.boost += 80000;
					if (var_.boost > var_.maxBoost)
						var_.boost = var_.maxBoost;
				} else if (type == 4) {
				}
				// The hit effect is placed at the centre of the item's tile: column times SIZESEG
				// plus half a segment.
				setHit(2, x * Map.SIZESEG + (Map.SIZESEG >> 1), y * Map.SIZESEG
						+ (Map.SIZESEG >> 1));
				return true;
			}
			return false;
		}
	}

	/**
	 * Sprite names, indexed by carType. popCar with type 0 draws a random index from 0 to 13 and
	 * remaps 9 to 14, so index 9 appears only when popCar(9) is called, and countCar(9) counts
	 * those cars.
	 */
	static String[] mmrName = { "bus0", "bus1", "car0", "car1", "gt0", "gt1",
			"truck0", "suv0", "suv1", "police", "truck1", "taxi_0", "taxi_3",
			"taxi_6", "taxi_11" };
	/**
	 * One entry per name in mmrName, in the same order.
	 */
	static float[] mass = { 4000, 4000, 1000, 1000, 1500, 1500, 5000, 2000,
			2000, 1500, 5000, 1500, 1500, 2000, 2500 };

	/**
	 * Three passenger sprite sets, "p0" to "p2"; passenger types 0 to 2 index this array.
	 */
	static MMR[] mmrPeople = new MMR[3];
	/**
	 * Set by setChase and cleared by resetChase; while it is true, takeQuest and takePassenger
	 * return at once.
	 */
	public boolean bChase; // 911 911 전용(평소엔 false)

	/**
	 * While non-null, testCollision skips crash handling for pairs that include the player, and
	 * draw blinks the player's car. It is started by the caught popup's OK and dropped once its
	 * frame passes 20.
	 */
	Timer ghostTimer; // 911 충돌시 잠시 무적상태

	/**
	 * iPosx/iPosy hold the car tile where setItem last spawned items. cZoneNum is the zone under
	 * the car. px/py are scratch values that testCollision fills with summed car sizes for
	 * setCrashCar to reuse.
	 */
	int iPopIndex, iPosx, iPosy, cZoneNum, px, py;
	MMR destAni;
	/**
	 * Rows of tile x and y loaded from "dest<zone>" by setZone.
	 */
	int[][] destList; // 손님들이 가는 곳

	/**
	 * usedTime grows by itv every unpaused frame and is divided by 10 wherever it is compared with
	 * destTime or the medal times.
	 */
	int destTime, usedTime;
	int nFPS, eventNum, eventType;
	/**
	 * price is kept at 100 times the gold payout: goalPassenger pays price/100 gold and price/40
	 * experience.
	 */
	int price, showPrice, signal;
	Image[] imgMedal = new Image[4];
	Image imgMedal_L;
	MMR mmrBox, showMMR;
	/**
	 * showTimer times the clear (state 3) and fail (state 4) displays; priceTimer times the
	 * floating popup number.
	 */
	Timer showTimer, priceTimer;

	Image showImage;
	Image[] navImage = new Image[3];

	Image[] imgBonus = new Image[4];
	/**
	 * ve always begins with the player's car, and draw re-sorts it every frame. PSize tracks pe's
	 * entries through the adds in popPsg/_addPsgDir and the removals in drawPassenger, and the
	 * passenger loops stop at PSize.
	 */
	ArrayList<Vehicle> ve = new ArrayList<>(40);
	ArrayList<Passenger> pe = new ArrayList<>(30);
	/**
	 * Re-armed whenever the car is off tiles 36 and 37, so the slow-and-turn sequence in draw runs
	 * once per visit to those tiles.
	 */
	boolean bAutoDriveEngaged = false;
	/**
	 * draw calls takePassenger whenever this is above 0, then clears it. A value of 1 picks the
	 * local-zone fare (eventType 1); any other positive value picks the cross-zone fare (eventType
	 * 2).
	 */
	public int bPassenger = 0;
	Image eventMap;
	Num priceNum;
	long sndSilenCool = 0;

	int idxPsgY = 0;

	/**
	 * Cursor into the sorted pe list. draw resets it to 0 each frame, and drawPassenger advances
	 * it row by row.
	 */
	int cPsgY = 0;
	/**
	 * Number of boxes collected in a row. A crash, a failure or the final box resets it, and draw
	 * shows it while above 0.
	 */
	int comboNum = 0;
	Passenger tempP;
	RECT tempRt = new RECT();
	VposComparator vehicleComparator;
	PposComparator passengerComparator;
	int PSize = 0;
	/**
	 * -1 means no remembered passenger type. Otherwise drawEventInfo shows that sprite, and
	 * goalPassenger spawns a new passenger of that type next to the car.
	 */
	int nLastPsgType = -1;
	/**
	 * Index of the first floor-1 vehicle in the sorted ve list, or ve.size() when there is none.
	 */
	int UpVNum = 0;
	/**
	 * eventMapPos centres the quest minimap image. prePos stores the car tile at quest start, and
	 * the retry popup after a failed quest restores it.
	 */
	POS eventMapPos = new POS(), prePos = new POS();
	MMR[] eventImg = new MMR[2];
	/**
	 * Medal thresholds, in the same scale as destTime. Beating index 1 earns medal 3, and beating
	 * index 0 earns medal 2.
	 */
	int[] medalDestTime = new int[2];

	/**
	 * Rotating cursor over the 56 perimeter spawn slots used by popCar(int), starting at a random
	 * slot.
	 */
	int carPopIndex = MathEx.rand(0, 55); //트래픽 카 출현 인덱스 랜덤 start

	/**
	 * Wires Passenger.map back to this map, loads every vehicle, medal, people, bonus, flag and
	 * minimap sprite, and reads the quest table from "event0".
	 */
	public Traffic(VeTaxi car) {
		myCar = car;
		Passenger.map = this;
		vehicleComparator = new VposComparator();
		passengerComparator = new PposComparator();
		VATimer = new Timer(5);
		PATimer = new Timer(150);
		AutoDriveTimer = new Timer(300);
		imgVe = new MMR[mmrName.length];
		for (int i = 0; i < mmrName.length; i++)
			imgVe[i] = new MMR(mmrName[i]);

		for (int i = 0; i < imgMedal.length; i++)
			imgMedal[i] = Image.loadPng("img/md" + i);

		for (int i = 0; i < 3; i++)
			mmrPeople[i] = new MMR("p" + i);


		// The player's car goes into ve first, so it is spawned, sorted and collision-tested like
		// any other vehicle.
		ve.add(car);

		lastFpsTime = System.currentTimeMillis();

		signalTimer = new Timer(3000);
		PoliceTimer = new Timer(10000); // 순찰차 타이머(간격)

		priceNum = new Num("p", 21);
		for (int i = 0; i < imgBonus.length; i++)
			imgBonus[i] = Image.loadPng("img/ui/bi" + i);

		zoneImg = G.loadPng("img/zone");
		for (int i = 0; i < 2; i++)
			eventImg[i] = new MMR("flag" + i);

		for (int i = 0; i < 3; i++)
			navImage[i] = Image.loadPng("img/map" + i);

		LoadScript ls = new LoadScript("event0");
		// eventStar gets one medal slot per quest record before var_.loadZoneData() is called.
		var_.eventStar = new int[ls.getLength()];
		var_.loadZoneData();

		eventDest = new int[ls.getLength()][4];

		// Each record starts with a 2-byte tile x, a 2-byte tile y and two 1-byte values;
		// takeQuest re-reads the same record and skips these six bytes. drawFlagQuest indexes the
		// two flag sprites with the last value minus 2, and takeQuest adds 10 to it to form the
		// eventType.
		for (int i = 0; i < ls.getLength(); i++) {
			ls.goOffset(i);
			eventDest[i][0] = ls.getByte2();
			eventDest[i][1] = ls.getByte2();
			eventDest[i][2] = ls.getByte1();
			eventDest[i][3] = ls.getByte1();
		}
		ls.close();

	}

	/**
	 * Releases every sprite this mode loaded and empties both entity lists after the base Map
	 * cleanup.
	 */
	@Override
	void close() {
		super.close();
		G.recycle(imgBonus);
		G.recycle(imgMedal);
		G.recycle(imgMedal_L);
		G.recycle(showImage);
		G.recycle(navImage);
		G.recycle(eventMap);
		G.recycle(destAni);
		G.recycle(imgVe);
		G.recycle(mmrPeople);
		G.recycle(eventImg);
		G.recycle(zoneImg);
		G.recycle(mmrBox);
		G.recycle(showMMR);

		ve.clear();

		pe.clear();

		priceNum.close();

	}


	/**
	 * Starts quest index: loads its time limits and reward, moves the car to the quest tile,
	 * builds the destination list and asks for a route.
	 */
	void takeQuest(int index) {
		if (bChase)
			return;
		// Tutorial gating: progress below 6 refuses the quest, progress exactly 6 advances to 7
		// and continues, and higher values continue unchanged.
		if (var_.progress <= 6) {
			if (var_.progress != 6)
				return;
			var_.progress = 7;
		}
		eventNum = index;
		// Waiting passengers walk away and all traffic except the player's car is removed, so the
		// quest runs on an empty road; state 2 marks a job in progress.
		allPsgWalk();
		state = 2;
		clearTraffic(); // 트래픽 카 제거
		LoadScript ls = new LoadScript("event0");

		ls.goOffset(eventNum);
		// These four reads skip the header values the constructor already stored in eventDest.
		ls.getByte2();
		ls.getByte2();
		ls.getByte1();
		ls.getByte1();
		// Stored values are scaled by 100. A price byte of 40 becomes 40*100/4 = 1000, which pays
		// 10 gold before any medal multiplier.
		destTime = ls.getByte2() * 100;
		medalDestTime[0] = ls.getByte2() * 100;
		medalDestTime[1] = ls.getByte2() * 100;

		price = ls.getByte2() * 100 / 4;
		// A header value of 2 gives eventType 12 (box collection), and 3 gives eventType 13.
		eventType = eventDest[index][3] + 10;

		// The car is placed at the centre of the quest tile: (tile + 0.5) * SIZESEG.
		myCar.x = (int) ((eventDest[index][0] + .5f) * SIZESEG);
		myCar.y = (int) ((eventDest[index][1] + .5f) * SIZESEG);

		eventMap = Image.loadPng("img/event" + eventNum);
		// Type 13 reads one destination and the minimap centre from "event0", and passes the
		// triples in "e<index>" to closeMap; goalPassenger and the timeout path in drawDesArrow
		// pass the same triples to openMap.
		if (eventType == 13) {
			destAni = new MMR("mark");
			destPos = new POS[1];
			destPos[0] = new POS();
			destPos[0].x = ls.getByte2() * SIZESEG + (SIZESEG >> 1);
			destPos[0].y = ls.getByte2() * SIZESEG + (SIZESEG >> 1);
			eventMapPos.x = ls.getByte2() * SIZESEG + (SIZESEG >> 1);
			eventMapPos.y = ls.getByte2() * SIZESEG + (SIZESEG >> 1);

			LoadScript ls1 = new LoadScript("e" + index);
			int[][] tar = new int[ls1.getLength()][3];
			for (int i = 0; i < ls1.getLength(); i++) {
				ls1.goOffset(i);
				tar[i][0] = ls1.getByte2();
				tar[i][1] = ls1.getByte2();
				tar[i][2] = ls1.getByte2();
			}
			closeMap(tar);
			ls1.close();
		} else {
			// Other quest types read a list of box positions from "e<index>". The box animation
			// plays motion 1 once and is reset to frame 0 on each pickup.
			destAni = new MMR("box");
			mmrBox = new MMR("box", destAni);
			mmrBox.setMotion(1);
			mmrBox.setLoop(false);
			LoadScript ls1 = new LoadScript("e" + index);
			destPos = new POS[ls1.getLength()];
			for (int i = 0; i < ls1.getLength(); i++) {
				destPos[i] = new POS();
				ls1.goOffset(i);
				destPos[i].x = ls1.getByte2() * SIZESEG + (SIZESEG >> 1);
				destPos[i].y = ls1.getByte2() * SIZESEG + (SIZESEG >> 1);
			}
			ls1.close();
		}
		ls.close();
		cDest = 0;
		// applyPathFind only routes when destPos has exactly one entry, so multi-box quests end up
		// with no pathfinder; type 13 searches in reverse.
		applyPathFind(true, eventType == 13);
		usedTime = 0;
		bonusPrice.set(0, 0, 0);
		resetDrift();

		ScenePLAY.idBGM = R.raw.s03_bg0;

		prePos.x = myCar.sx;
		prePos.y = myCar.sy;

		if (eventType == 12) {
			Scene.addCtrl(new CtrlPopup(CtrlPopup.IMAGE | CtrlPopup.OK, "img/info0.png", G.mC
					.getString(R.string.var7)));
		} else if (eventType == 13) {
			Scene.addCtrl(new CtrlPopup(CtrlPopup.IMAGE | CtrlPopup.OK, "img/info1.png", G.mC
					.getString(R.string.var8)));
		}
	}

	/**
	 * If a landmark route (eventType -1) already ends on tile (x, y), it is finished and false is
	 * returned. Otherwise a one-point route to that tile's corner replaces the current one and
	 * true is returned.
	 */
	boolean takeLandmark(int x, int y) {
		if (eventType == -1 && destPos != null && (destPos[0].x / SIZESEG == x)
				&& destPos[0].y / SIZESEG == y)
			goalLandMark();
		else {
			destPos = new POS[1];
			destPos[0] = new POS(SIZESEG * x, SIZESEG * y);
			cDest = 0;
			eventType = -1;

			applyPathFind(true, false);
			return true;
		}
		return false;
	}


	/**
	 * Starts a fare: picks the destination zone and fare type, draws a destination far enough
	 * away, and derives the time limit and starting price from the distance.
	 */
	void takePassenger() {
		if (bChase)
			return;
		allPsgWalk();
		state = 2;
		nRunDmg = nRunGas = nRun = 0;
		destPos = new POS[1];
		destPos[0] = new POS();
		if (bPassenger == 1) {
			ScenePLAY.idBGM = R.raw.s04_gotpassenger;
			// A local fare uses the current zone if it is open, otherwise the zone just below
			// var_.zoneOpen.
			if (cZoneNum <= var_.zoneOpen)
				setZone(cZoneNum);
			else
				setZone(var_.zoneOpen - 1);

			eventType = 1;
		} else {
			ScenePLAY.idBGM = R.raw.s03_bg0;
			// A cross-zone fare draws from 0 to zoneOpen-1 and steps past the current zone: with
			// zoneOpen 3 and cZoneNum 1, a draw of 1 becomes 2.
			int zone = MathEx.rand(0, var_.zoneOpen - 1);
			if (zone == cZoneNum) zone++;
			setZone(zone);
			eventType = 2;

		}


		cDest = 0;
		int dest;
		// Before tutorial step 3 the first destination is forced. Later draws repeat until the
		// Manhattan distance from the car's tile is at least 35.
		if (var_.progress < 3) {
			var_.progress = 3;
			dest = 0;
		} else {
			if (var_.progress == 4) var_.progress = 5;
			dest = MathEx.rand(0, destList.length - 1);
			while (Math.abs(myCar.sx - destList[dest][0])
					+ Math.abs(myCar.sy - destList[dest][1]) < 35) {
				dest = MathEx.rand(0, destList.length - 1);
			}
		}

		usedTime = 0;
		destAni = new MMR("mark");
		// Local fares allow 140 per tile plus 500, and cross-zone fares allow 160 per tile plus
		// 1500. At 50 tiles that is 7500 or 9500.
		if (eventType == 1) {
			destTime = (Math.abs(myCar.sx - destList[dest][0]) + Math.abs(myCar.sy
					- destList[dest][1])) * 140 + 500;
		} else {
			destTime = (Math.abs(myCar.sx - destList[dest][0]) + Math.abs(myCar.sy
					- destList[dest][1])) * 160 + 1500;
		}
		destPos[cDest].x = destList[dest][0] * SIZESEG + (SIZESEG >> 1);
		destPos[cDest].y = destList[dest][1] * SIZESEG + (SIZESEG >> 1);

		// The base price is five times the time limit plus current drift points: 7500 gives 37500,
		// which is 375 gold before bonuses and decay.
		price = destTime * 5 + (driftPt + driftCnt);
		bonusPrice.set(0, 0, 0);
		resetDrift();

		applyPathFind(true, false);
		sp.initWorldMap();
	}

	/**
	 * Removes all traffic but keeps the player's car in ve.
	 */
	void clearTraffic() {
		ve.clear();
		ve.add(myCar);
	}


	void goalLandMark() {
		destPos = null;
		myCar.pathfind = null;
		eventType = 0;
	}



	/**
	 * Ends the current job successfully. It grades quests, pays gold and experience, saves
	 * progress, and switches to the state-3 clear display.
	 */
	void goalPassenger() {
		state = 0;
		destPos = null;
		myCar.pathfind = null;
		ScenePLAY.idBGM = R.raw.s01_bg0;
		ArmActivity.mInstance.reloadNativeAds();
		if (var_.progress < 4)
			var_.progress = 4;

        if (eventType > 10) {

            if (eventType == 13) {
                LoadScript ls1 = new LoadScript("e" + eventNum);
                int[][] tar = new int[ls1.getLength()][3];
                for (int i = 0; i < ls1.getLength(); i++) {
                    ls1.goOffset(i);
                    tar[i][0] = ls1.getByte2();
                    tar[i][1] = ls1.getByte2();
                    tar[i][2] = ls1.getByte2();
                }
                openMap(tar);
                ls1.close();
            }

            // Medal grading compares usedTime/10 with the thresholds. With thresholds 6000 and
            // 4000 and usedTime 45000, 4500 beats only 6000, so medal 2 is awarded.
            int medal = 1;
            if (medalDestTime[1] > usedTime / 10)
                medal = 3;
            else if (medalDestTime[0] > usedTime / 10)
                medal = 2;

            // Only an improvement pays extra: the price is multiplied by twice the star gain.
            // Going from 1 to 3 stars multiplies it by 4, and repeating at the same or a lower
            // medal keeps the base price.
            if (var_.eventStar[eventNum] < medal) {
                price *= (medal - var_.eventStar[eventNum]) * 2;
                var_.eventStar[eventNum] = medal;
            }
            imgMedal_L = Image.loadPng("img/ta/" + (medal - 1));

            var_.saveZoneData();

            MainView.cq.checkClear(1, eventNum, medal);
        } else {
            // Fares add the current drift points once more and report to the quest counters;
            // cross-zone fares also report counter 10.
            price += driftPt + driftCnt;
            if (eventType == 1)
                MainView.cq.checkClear(0, 1);
            else {
                MainView.cq.checkClear(0, 1);
                MainView.cq.checkClear(10, 1);
            }
        }

        resetDrift();
        if (eventMap != null) {
            eventMap.recycle();
            eventMap = null;
        }

		// A passenger of the last carried type is respawned next to the car.
		if (nLastPsgType >= 0)
			_addPsg(-1, nLastPsgType);

		eventType = 0;
		// With price 37500 the payout is 375 gold and 937 experience.
		setPopupNumber(price / 100, FontColor.Gold);
		var_.addGold(price / 100);
		var_.addExp(price / 40);
		var_.sx = myCar.sx;
		// The saved row packs floor into bit 16 and mapView into bit 20 above the tile row.
		var_.sy = myCar.sy + (myCar.floor << 16) + (mapView << 20);
		var_.saveUserData();

		// draw ends state 3 once showTimer's frame passes 25.
		showTimer = new Timer(100);
		state = 3;
		Sound.play(13, false);
		price = 0;

		nLastPsgType = -1;
		if (showMMR != null)
			showMMR.close();
		showMMR = new MMR("clear");

	}

	/**************** POSITION SETTING ******************* */
	public void applyPathFind(boolean bForceRefind, boolean bRevereMode) { // pos배열을 참조해서 패스
																		   // 파인딩을 지시해준다.
		if (destPos == null || destPos.length != 1) {
			// Only single-destination routes are searched; null or multi-point destPos drops the
			// pathfinder.
			myCar.pathfind = null;
			return;
		}

		// The pathfinder is created lazily over the map's x by y cells and is marked to need a
		// first search.
		if (myCar.pathfind == null) {
			myCar.pathfind = new AStarPathFind(x, y, 2, this);
			myCar.pathfind.bIllegal = false;
			myCar.pathfind.bNeedRecalc = true;
		}

		// Without force, nothing happens if the last search found no path in reverse mode.
		// Otherwise a search runs only when a recalculation is flagged, when a normal search has
		// no path yet, or when forced. A search that is still running is not restarted unless
		// forced.
		if (!bForceRefind && myCar.pathfind.bHasNoPath
				&& myCar.pathfind.bIllegal)
			return;

		if (!(myCar.pathfind.bNeedRecalc
				|| (myCar.pathfind.bHasNoPath && !myCar.pathfind.bIllegal) || bForceRefind))
			return;

		if (!bForceRefind && myCar.pathfind.isFinding())
			return;

		// Reverse mode swaps the endpoints and searches from the destination back to the car. In
		// both modes the destination end is always on floor 0.
		if (bRevereMode) {
			myCar.pathfind.bIllegal = true;
			myCar.pathfind.setEndCell(myCar.x / SIZESEG, myCar.y / SIZESEG,
					myCar.floor);
			myCar.pathfind.setStartCell(destPos[cDest].x / SIZESEG,
					destPos[cDest].y / SIZESEG, 0);
		} else {
			myCar.pathfind.setStartCell(myCar.x / SIZESEG, myCar.y / SIZESEG,
					myCar.floor);
			myCar.pathfind.setEndCell(destPos[cDest].x / SIZESEG,
					destPos[cDest].y / SIZESEG, 0);
		}
		myCar.pathfind.Find(null);
	}

	/**
	 * Draws route arrows, checks arrival or timeout for the current job, and draws the job's
	 * markers and status panel.
	 */
	void drawDesArrow(G g) {
		int px, py;
		px = destPos[cDest].x - myCar.x;
		py = destPos[cDest].y - myCar.y;

		applyPathFind(false, false);

		// remaining waypoints are drawn fainter the further along the route they are
		int angSelf = 0;
		int c = 255;
		for (int i = cDest; i < destPos.length; i++) {
			g.setColor(c << 24 | c << 16 | c << 8 | c);
			if (i > cDest)
				angSelf = MathEx.getAngle(destPos[i].x - destPos[i - 1].x,
						destPos[i].y - destPos[i - 1].y);
			sp.drawAimingImage(g, imgArr, destPos[i], angSelf, i == cDest, false, 3);
			c >>= 1;
		}

		g.setColor(0xFFFFFFFF);

		// Landmark routes finish as soon as the car is within one segment of the target on both
		// axes, with no time limit.
		if (eventType < 0) {
			if (px < SIZESEG && py < SIZESEG && px > -SIZESEG && py > -SIZESEG)
				goalLandMark();
		} else {
			ArmActivity.mInstance.ShowFBNativeAds(8);
			// When the remaining time reaches 0 the job fails. The route is cleared, type 13
			// reopens its map cells, the quest minimap image is released, and state 4 shows the
			// fail image.
			int rdyTime = destTime - usedTime / 10;
			if (rdyTime <= 0) {
				showImage = Image.loadPng("img/fail");
				destPos = null;
				state = 4;
				myCar.pathfind = null;
				ScenePLAY.idBGM = R.raw.s01_bg0;
				showTimer = new Timer(25);
				if (eventType == 13) {
					LoadScript ls1 = new LoadScript("e" + eventNum);
					int[][] tar = new int[ls1.getLength()][3];
					for (int i = 0; i < ls1.getLength(); i++) {
						ls1.goOffset(i);
						tar[i][0] = ls1.getByte2();
						tar[i][1] = ls1.getByte2();
						tar[i][2] = ls1.getByte2();
					}
					openMap(tar);
					ls1.close();
				}
				if (eventMap != null)
					eventMap.recycle();
				eventMap = null;
			} else {
				drawEventInfo(g);
				// Beyond 7 segments horizontally or 48 vertically, markers and arrival checks are
				// skipped for this frame.
				if (Math.abs(px) >= SIZESEG * 7 || Math.abs(py) >= SIZESEG * 48) {
					return;
				}
				// Fares only complete when the car has fully stopped (zero velocity) within one
				// segment of the target. Types 1 and 2 open a fresh CtrlResult instead of paying
				// directly.
				if (eventType >= 1 && eventType < 10) {
					if (destAni != null)
						destAni.draw(g, getDrawXPos(destPos[cDest].x), getDrawYPos(destPos[cDest].y));

					if (myCar.vp.x == 0 && myCar.vp.y == 0
							&& px < SIZESEG && py < SIZESEG
							&& px > -SIZESEG && py > -SIZESEG ) {
						destPos = null;
						if (eventType == 1 || eventType ==2) {
							Scene.removeCtrl(CtrlResult.class);
							Scene.addCtrl(new CtrlResult(this));
						} else
							goalPassenger();

					}

				} else if (eventType == 12 || eventType == 13) {
					// Box인 경우
					if (cDest > 0)
						mmrBox.draw(g, getDrawXPos(destPos[cDest - 1].x), getDrawYPos(destPos[cDest - 1].y));

					destAni.draw(g, getDrawXPos(destPos[cDest].x), getDrawYPos(destPos[cDest].y));
					if (px < SIZESEG && py < SIZESEG
							&& px > -SIZESEG && py > -SIZESEG ) {
						if (cDest < destPos.length - 1) {
							cDest++;
							comboNum++;
							mmrBox.setFrame(0);
							Sound.play(1, false);
						} else {
							comboNum = 0;
							goalPassenger();
						}
					}
				}
			}
		}
	}

	/**
	 * Uses integer division: with destTime 7500, usedTime 30000 gives 4, which counts. The second
	 * test is true once run damage reaches 1% of maxHull.
	 */
	boolean isPassengePissedOff() {
		return usedTime / destTime >= 4 || nRunDmg * 100f / var_.maxHull >= 1;
	}

	/**
	 * Draws the remaining-time panel and a second panel tinted per job type: green for local
	 * fares, magenta for cross-zone fares, blue for boxes, red for type 13.
	 */
	void drawEventInfo(G g) {

		g.drawImageGLColor(sp.mainUI[10], 5, 90, -1);
		var_.drawTime(g, destTime - usedTime / 10, 20, 70, true);
		float r = 1;

        // While any bonus is active outside quests, the price digits pulse, growing by up to 0.39
        // in scale.
        if (!bonusState.equals(POSV.zero) && eventType <= 10){
            r += Timer.getFrameLoop(0, 40, 4) * 0.01f;
        }

		if (eventType >= 1 && eventType <= 2) {
			g.drawImageGLColor(sp.mainUI[10], 5, 145, eventType == 1 ? (0xFF00FF00) : 0xFFFF00FF);
			if(nLastPsgType >= 0){
                mmrPeople[nLastPsgType].setMotion(isPassengePissedOff() ? 8:6);
                mmrPeople[nLastPsgType].setDelay(100);
				mmrPeople[nLastPsgType].draw(g, 30, 160);
			}
			priceNum.drawNumberGLScale(g, price / 100, 129, 150, r, def.CENTER);
		} else if (eventType == 12) {
			g.drawImageGLColor(sp.mainUI[10], 5, 145, 0xFF0000FF);
			g.drawImageGL(mmrBox.img[2], 30, 160, def.B);
			// Box quests show how many boxes remain (destPos.length - cDest).
			if (destPos != null)
				priceNum.drawNumberGLScale(g, destPos.length - cDest, 129, 150, r, def.CENTER);
		} else if (eventType == 13) {
			g.drawImageGLColor(sp.mainUI[10], 5, 145, 0xFFFF0000);
			eventImg[1].draw(g, 30, 160);
			// Type 13 shows the remaining path length times 20, once the search has finished.
			if (myCar.pathfind != null && !myCar.pathfind.isFinding())
				priceNum.drawNumberGLScale(g, (int)myCar.pathfind.getTotalRunLengthFrom(myCar.sx, myCar.sy, myCar.floor) * 20,129, 150, r, def.CENTER);
		}
	}

	/**
	 * Replaces destList with the destination tiles of zone index from script "dest<index>".
	 */
	void setZone(int index) {
		LoadScript ls = new LoadScript("dest" + index);
		destList = new int[ls.getLength()][2];
		for (int i = 0; i < ls.getLength(); i++) {
			ls.goOffset(i);
			destList[i][0] = ls.getByte2();
			destList[i][1] = ls.getByte2();
		}

		ls.close();

	}

	/**
	 * Counts road tiles (base value above 9) in a 22-by-12 window around fx/50, fy/50 and sizes
	 * traffic from it. For example, 100 road tiles gives a level of 6, or 3 when cash item 0 is
	 * on. It then tries to place half that many cars near the player, with up to 10 random spots
	 * each.
	 */
	@Override
	public void initMap() {
		int sx = fx / 50 - 11;
		int sy = fy / 50 - 6;
		int px = fx / 50 + 11;
		int py = fy / 50 + 6;
		roadSize = 0;
		for (int iy = sy; iy < py; iy++) {
			for (int ix = sx; ix < px; ix++) {
				if (getTileBase(0, ix, iy) > 9)
					roadSize++;
			}
		}
		if (!var_.isCashItemEnabled(0))
			trafficLevel = (int) (roadSize / 20) + 1;
		else
			trafficLevel = (int) (roadSize / 46) + 1;

		if (!var_.isCashItemEnabled(3))
			var_.boost = var_.maxBoost;

		for (int i = 0; i < trafficLevel >> 1; i++) {
			for (int j = 0; j < 10; j++) {
				popPos.y = myCar.y / SIZESEG + MathEx.rand(-5, 5);
				popPos.x = myCar.x / SIZESEG + MathEx.rand(-9, 9);
				if (popCar(popPos, 0)) {
					break;
				}
			}
		}

		int temp;
		// The car is turned to the tile's direction when the tile has one (value at or above 0).
		if ((temp = getTileDir(0, myCar.sx, myCar.sy)) >= 0)
			myCar.setDir(temp);
		myCar.lockedSpeed = 400;
	}

	/**
	 * Freezes driving input, spawn timers, the traffic signal and looping sounds; a car in state 4
	 * or 5 is put back to state 2.
	 */
	@Override
	void pause() {
		super.pause();
		MainView.bCanvasEnable = true;
		signalTimer.pause();
		myCar.backTimer = null;
		if (myCar.state == 4 || myCar.state == 5)
			myCar.state = 2;

		sp.prsAccl = false;
		sp.prsBrake = false;
		if (var_.bControlType == 1)
			sp.agl = -1;
		else
			sp.agl = 0;

		VATimer.pause();
		PATimer.pause();

		Sound.stop(0);
		Sound.stop(3);
		Sound.stop(26);
		Sound.stop(17);

	}

	/**
	 * Resets the FPS window so the first second after resume is not counted against paused time.
	 */
	@Override
	void resume() {
		super.resume();
		MainView.bCanvasEnable = false;
		signalTimer.resume();
		VATimer.resume();
		PATimer.resume();
		lastFpsTime = System.currentTimeMillis();
		nFrameCount = 0;
	}

	/* 주행환경-------------------------------- */
	Vehicle tempV;

	/**
	 * Matches when tile (x, y) equals the column of either side edge and the row of either end
	 * edge of a car on except's floor. except is dereferenced, so it must not be null here.
	 */
	Vehicle isInCar(int x, int y, Vehicle except) {

		for (int i = 0; i < ve.size(); i++) {
			tempV = ve.get(i);
			if ((x == (tempV.x + tempV.size.x) / SIZESEG || x == (tempV.x - tempV.size.x)
					/ SIZESEG)
					&& (y == (tempV.y + tempV.size.y) / SIZESEG || y == (tempV.y - tempV.size.y)
							/ SIZESEG) && tempV != except && except.floor == tempV.floor)
				return tempV;
		}
		return null;
	}

	/**
	 * Finds a car whose extent overlaps the tile block starting at (tx, ty), width by height. A
	 * null except accepts any car on any floor.
	 */
	Vehicle isInCar(int tx, int ty, int width, int height, Vehicle except) {

		int px = tx + width, py = ty + height;
		for (int i = 0; i < ve.size(); i++) {
			tempV = ve.get(i);
			if (tx <= (tempV.x + tempV.size.x) / SIZESEG && px > (tempV.x - tempV.size.x) / SIZESEG
					&& ty <= (tempV.y + tempV.size.y) / SIZESEG
					&& py > (tempV.y - tempV.size.y) / SIZESEG) {
				if (except == null || (tempV != except && except.floor == tempV.floor))
					return tempV;
			}
		}
		return null;
	}

	/**
	 * Reports and resolves one pair overlap. Pairs more than 47000 world units apart on either
	 * axis, or involving a traffic car in state 6, are skipped before any size math.
	 */
	void testCollision(Vehicle v, Vehicle v2) {
		if (v.x <= v2.x - 47000 || v.x >= v2.x + 47000 || v.y <= v2.y - 47000
				|| v.y >= v2.y + 47000)
			return;

		if ((v.vCtrlType == 0 && v.state == 6) || (v2.vCtrlType == 0 && v2.state == 6))
			return;

		// Overlap means the centre distance is below the summed sizes on both axes; these sums
		// stay in px/py for setCrashCar.
		px = v.getXSize() + v2.getXSize();
		py = v.getYSize() + v2.getYSize();

		if (Math.abs(v2.x - v.x) < px && Math.abs(v2.y - v.y) < py) {
			v.nCrash++;
			v2.nCrash++;
			// Bounce physics applies only if the player is in the pair or neither car is chasing.
			// The ghost timer shields pairs that include the player, and both cars must have
			// height below 100.
			if (v.vCtrlType == 1 || v2.vCtrlType == 1 || (!v.bChase && !v2.bChase)) { // 플레이어가
																					  // 포함된
																					  // 충돌인
																					  // 경우
				if ((ghostTimer == null || (v2.vCtrlType != 1 && v.vCtrlType != 1))
						&& v2.height < 100 && v.height < 100) {
					setCrashCar(v, v2);
				}
			}
		}
	}

	/**
	 * Exact tile match; with bCall, only passengers in state 1 count.
	 */
	public boolean isInPerson(POS pos, Passenger except, boolean bCall) {
		for (int i = 0; i < PSize; i++) {
			tempP = pe.get(i);
			if (pos.x == tempP.sx && pos.y == tempP.sy && except != tempP) {
				if (!bCall || tempP.state == 1)
					return true;
			}
		}
		return false;
	}

	/**
	 * The rectangle bounds are inclusive on all four sides.
	 */
	public boolean isInPerson(RECT rt, Passenger except, boolean bCall) {
		for (int i = 0; i < PSize; i++) {
			tempP = pe.get(i);
			if (rt.x <= tempP.sx && rt.x + rt.w >= tempP.sx
					&& rt.y <= tempP.sy && rt.y + rt.h >= tempP.sy
					&& except != tempP) {
				if (!bCall || tempP.state == 1)
					return true;
			}
		}
		return false;
	}

	public int countCar(int carType) {
		int n = 0;
		for (Vehicle v : ve) {
			if (v.carType == carType)
				n++;
		}
		return n;
	}

	/**
	 * Steps carPopIndex around 56 slots on the border: slots 0-16 are row y-5 (x from -8 to +8),
	 * 17-27 are column x+8 (y from -5 to +5), 28-44 are row y+5 (x from +8 to -8), and 45-55 are
	 * column x-8 (y from +5 to -5). From each slot it pushes outward 1 to 3 tiles at a time and
	 * tries to spawn. At most 20 slots are tried.
	 */
	public boolean popCar(int carType) {
		iPopIndex = MathEx.rand(0, 55);
		for (int j = 0; j < 20; j++) {
			carPopIndex += 1;
			carPopIndex %= 56;

			if (carPopIndex < 17) { // 위
				popPos.x = carPopIndex - 8 + myCar.sx;
				popPos.y = myCar.sy - 5;
			} else if (carPopIndex < 28) { //우
				popPos.y = carPopIndex - 22 + myCar.sy;
				popPos.x = myCar.sx + 8;
			} else if (carPopIndex < 45) { //아래
				popPos.y = myCar.sy + 5;
				popPos.x = 36 - carPopIndex + myCar.sx;
			} else { //좌
				popPos.x = myCar.sx - 8;
				popPos.y = 50 - carPopIndex + myCar.sy;
			}

			for (int i = 0; i < 10; i += MathEx.rand(1, 3)) {
				if (carPopIndex < 17) {
					popPos.y--;
				} else if (carPopIndex < 28) {
					popPos.x++;
				} else if (carPopIndex < 45) {
					popPos.y++;
				} else {
					popPos.x--;
				}
				if (popCar(popPos, carType))
					return true;
			}

		}
		return false;
	}

	/**
	 * Needs a road direction on the tile, room under trafficLevel (type 9 ignores the cap), and no
	 * car in the 5-by-5 tile block centred on pos.
	 */
	public boolean popCar(POS pos, int type) {
		int temp = getTileDir(0, pos.x, pos.y);
		if (temp >= 0 && (type == 9 || ve.size() < trafficLevel)
				&& isInCar(pos.x - 2, pos.y - 2, 5, 5, null) == null) {
			int idx =0;
			if(type == 0){
				 idx = MathEx.rand(0, 13);
				 if (idx == 9) idx = 14;
			}else{
				idx = type;
			}
			ve.add(new Vehicle(pos, temp, imgVe[idx], idx));
			return true;
		}
		return false;
	}

	void allPsgWalk() {
		for (int i = 0; i < PSize; i++) {
			pe.get(i).setState(false);
		}
	}

	/**
	 * Passes the honk to passengers within range 3 of the car and reports whether any of them
	 * became angry.
	 */
	public boolean addPsgHonk(long timeDirect) {
		boolean bAngry = false;
		for (Passenger p : pe) {
			if (MathEx.inRange(p.sx - myCar.sx, p.sy - myCar.sy, 3))
				bAngry |= p.addHonkTime(timeDirect);
		}

		return bAngry;
	}

	/**
	 * At tutorial progress 1, one passenger is always placed on a fixed tile, waiting in state 1,
	 * and progress moves to 2. Otherwise up to 20 random border slots are tried.
	 */
	public boolean popPsg() {
		if (var_.progress == 1) {
			popPos.x = 416;
			popPos.y = 359;

			int nType = MathEx.rand(0, 2);
			pe.add(new Passenger(popPos, 1, mmrPeople[nType], nType, true));
			PSize++;
			var_.progress = 2;
			MainView.cq.show();
			return true;
		}

		tempRt.w = 7;
		tempRt.h = 7;
		for (int j = 0; j < 20; j++) {
			iPopIndex = MathEx.rand(0, 55);

			if (_addPsg(iPopIndex, MathEx.rand(0, 2)))
				return true;
		}
		return false;
	}

	/**
	 * Index -1 searches outward from the car's own tile for distances 0 to 4 in the four even
	 * directions. Other indexes use the same border slots as popCar and push outward away from
	 * that side, while PSize is below passengerNum.
	 */
	boolean _addPsg(int iPopIndex, int nType) {
		if (iPopIndex == -1) {
			popPos.x = myCar.sx;
			popPos.y = myCar.sy;
			for (int k = 0; k < 5; k++)
				for (int j = 0; j < 8; j += 2)
					if (_addPsgDir(j, k, nType))
						return true;

			return false;
		}

		if (passengerNum > PSize) {
			int extDir;
			if (iPopIndex < 17) { // 위
				popPos.x = iPopIndex - 8 + myCar.sx;
				popPos.y = myCar.sy - 5;
				extDir = 0;
			} else if (iPopIndex < 28) { //우
				popPos.y = iPopIndex - 22 + myCar.sy;
				popPos.x = myCar.sx + 8;
				extDir = 2;
			} else if (iPopIndex < 45) { //아래
				popPos.y = myCar.sy + 5;
				popPos.x = 36 - iPopIndex + myCar.sx;
				extDir = 4;
			} else { //좌
				popPos.x = myCar.sx - 8;
				popPos.y = 50 - iPopIndex + myCar.sy;
				extDir = 6;
			}

			for (int k = 0; k < 5; k++) {
				if (_addPsgDir(extDir, k, nType))
					return true;
			}

			return false;
		}
		return false;
	}

	/**
	 * A passenger appears only on tiles whose base value is 5, with a random starting state from 0
	 * to 3.
	 */
	boolean _addPsgDir(int extDir, int tryLength, int nType) {
		boolean bR = false;
		int x = popPos.x + _dx[extDir] * tryLength;
		int y = popPos.y + _dy[extDir] * tryLength;

		if (getTileBase(0, x, y) == 5) {
			tempRt.x = x - 3;
			tempRt.y = y - 3;

			pe.add(new Passenger(new POS(x, y),
					MathEx.rand(0, 3), mmrPeople[nType], nType, false));
			PSize++;
			bR = true;
		}
		return bR;
	}

	/**
	 * Draws passengers whose row is at or above yPos, in the sorted order of pe. A passenger whose
	 * draw returns true is removed, except the first one while tutorial progress is 3 or less.
	 */
	void drawPassenger(G g, int yPos) {
		while (cPsgY < PSize) {
			tempP = pe.get(cPsgY);
			if (tempP.sy > yPos)
				break;
			if (tempP.draw(g, isPaused())) {
				// the first passenger stays during the tutorial
				if (var_.progress <= 3 && cPsgY <= 0) {
					cPsgY++;
					continue;
				}
				pe.remove(cPsgY);
				PSize--;
				continue;
			}
			cPsgY++;
		}
	}

	/**
	 * Draws quest flags within 12 columns and 8 rows above to 10 rows below the car, with medal,
	 * badge and number. Meeting a visible quest whose predecessor has no medal stops the scan and
	 * returns false. Stopping within one tile starts the quest and returns true.
	 */
	boolean drawFlagQuest(G g) {
		for (int i = 0; i < eventDest.length; i++) {
			if (eventDest[i][0] > myCar.sx - 12 && eventDest[i][0] < myCar.sx + 12
					&& eventDest[i][1] > myCar.sy - 8 && eventDest[i][1] < myCar.sy + 10) {
				// a quest is shown only after the previous one got a medal
				if (i > 0 && var_.eventStar[i - 1] == 0)
					return false;
				int dx = getDrawXPos(eventDest[i][0] * SIZESEG) + 25;
				int dy = getDrawYPos(eventDest[i][1] * SIZESEG) + 30;
				eventImg[eventDest[i][3] - 2].draw(g, dx, dy);
				if (var_.eventStar[i] > 0)
					g.drawImageGL(imgMedal[var_.eventStar[i] - 1], dx, dy - 30, def.CENTER);
				g.drawImageGL(imgMedal[3], dx - 3, dy + 13, def.CENTER);
				number.drawNumberGL(g, i + 1, dx + 6, dy - 4, 0);
				if (Math.abs(myCar.sx - eventDest[i][0]) + Math.abs(myCar.sy - eventDest[i][1]) <= 1
						&& myCar.isStop()) {
					takeQuest(i);
					bPassenger = 0;
					ScenePLAY.idBGM = R.raw.s01_bg0;
					return true;
				}
			}
		}
		return false;
	}

	@Override
	void drawMiniMap(G g) {
		_drawMinimap(g, 620, 0, 180, 160, eventMap != null ? 4.0f : 3.0f);
	}

	/**
	 * r converts world units to minimap pixels: at zoom 3, a 100000-unit offset becomes 6 px. The
	 * map image is shifted by the car's position so the car marker stays centred.
	 */
	void _drawMinimap(G g, int l, int t, int w, int h, float nZoom) {
		int cx = l + w / 2;
		int cy = t + h / 2;
		float r = nZoom / 50000.0f;
		g.setAlpha(128);
		g.setColor(0xC0C0C0);
		if (eventMap != null) {
			g.setClip(l, t, w, h);
			g.drawImageGLScale(eventMap, (eventMapPos.x - myCar.x) * r + cx,
					(eventMapPos.y - myCar.y) * r + cy, nZoom, nZoom, 0);
			g.setAlpha(255);
			g.drawImageGL(navImage[1], cx, cy, def.CENTER);
			g.setColor(-1);
			g.resetClip();
		} else {
			g.setClip(l, t, w, h);
			g.drawImageGLScale(navImage[0], -myCar.x * r + cx, -myCar.y * r + cy, nZoom, nZoom, 0);
			g.setAlpha(255);
			g.drawImageGL(navImage[1], cx, cy, def.CENTER);
			if (destPos != null)
				g.drawImageGL(navImage[2], cx + (destPos[cDest].x - myCar.x) * r,
						cy + (destPos[cDest].y - myCar.y) * r, def.CENTER);
			g.resetClip();
			g.setColor(-1);
		}
	}

	/**
	 * Separates two overlapping cars, then exchanges momentum, triggers a hit effect for hard
	 * impacts, and notifies both cars.
	 */
	void setCrashCar(Vehicle v0, Vehicle v1) {
		float dVx = v0.vp.x - v1.vp.x;
		float dVy = v0.vp.y - v1.vp.y;
		int ox = px - Math.abs(v0.x - v1.x);
		int oy = py - Math.abs(v0.y - v1.y);
		float r = 0.125f;
		float d = 0;
		// move both cars back along their velocity until they no longer overlap
		for (; ox > 0 && oy > 0; ox = px - Math.abs(v0.x - v1.x), oy = py - Math.abs(v0.y - v1.y)) {
			// Each step backs both cars off by an eighth of their velocity. After eight steps (one
			// full frame of movement) that still overlap, the method returns without a bounce.
			d += r;
			if (d > 1)
				return;
			v0.x = (int) (v0.x - v0.vp.x * r);
			v0.y = (int) (v0.y - v0.vp.y * r);
			v1.x = (int) (v1.x - v1.vp.x * r);
			v1.y = (int) (v1.y - v1.vp.y * r);
		}
		v0.setPosStat();
		v1.setPosStat();

		// momentum exchange with restitution c
		float c = 0.75f;
		// Restitution 0.75 with equal masses: a car at 0 hit by one at 800 ends at 700, and the
		// hitter drops to 100.
		float vx = v0.vp.x;
		float vy = v0.vp.y;
		v0.vp.x = (int) (((1 + c) * v1.mass * v1.vp.x + v0.vp.x * (v0.mass - v1.mass * c)) / (v0.mass + v1.mass));
		v0.vp.y = (int) (((1 + c) * v1.mass * v1.vp.y + v0.vp.y * (v0.mass - v1.mass * c)) / (v0.mass + v1.mass));
		v1.vp.x = (int) (((1 + c) * v0.mass * vx + v1.vp.x * (v1.mass - v0.mass * c)) / (v0.mass + v1.mass));
		v1.vp.y = (int) (((1 + c) * v0.mass * vy + v1.vp.y * (v1.mass - v0.mass * c)) / (v0.mass + v1.mass));

		// The relative speed is scaled by frame time. Above 15 a hit effect plays, and above 30
		// the stronger effect (0) is used.
		int dV = (int) Math.hypot(dVx, dVy) / (itv * 2);
		if (dV > 15)
			setHit(dV > 30 ? 0 : 1, v0.x + v1.x >> 1, v0.y + v1.y >> 1);
		v0.onCarCrash(this, v1, dV);
		v1.onCarCrash(this, v0, dV);
		v0.speed = v0.getSpeed();
		v1.speed = v1.getSpeed();
	}

	MMR[] imgVe;
	long lastFpsTime;
	Timer signalTimer;

	/**
	 * After the car moves more than 6 columns, two candidates are placed 8 columns to each side at
	 * mirrored random rows. After more than 4 rows, two are placed 5 rows up and down at mirrored
	 * random columns.
	 */
	void setItem() {

		if (Math.abs(iPosx - myCar.sx) > 6) {
			iPosx = myCar.sx;

			for (int j = 0; j < 1; j++) {
				iPopIndex = MathEx.rand(0, 8);
				popPos.x = myCar.sx + 8;
				popPos.y = iPopIndex - 4 + myCar.sy;
				addItem(popPos, -1);

				popPos.x = myCar.sx - 8;
				popPos.y = 4 - iPopIndex + myCar.sy;
				addItem(popPos, -1);
			}

		}

		if (Math.abs(iPosy - myCar.sy) > 4) {
			iPosy = myCar.sy;
			for (int j = 0; j < 1; j++) {
				iPopIndex = MathEx.rand(0, 14);
				popPos.x = iPopIndex - 7 + myCar.sx;
				popPos.y = myCar.sy - 5;
				addItem(popPos, -1);
				popPos.x = 7 - iPopIndex + myCar.sx;
				popPos.y = myCar.sy + 5;
				addItem(popPos, -1);
			}

		}

	}

	void initItem() {

	}

	/**
	 * Only in-bounds tiles with low byte at least 10 take items. A random type is gold 60% of the
	 * time (two bands), type 2 for 20% and type 3 for 20%.
	 */
	@Override
	void addItem(POS pos, int type) {
		if (pos.x >= 0 && pos.y >= 0 && pos.x < x && pos.y < y) {
			int n = maparray[0][pos.y][pos.x];
			if ((n & 0xff) >= 10) {
				tempItem = new Traffic.Item();
				if (type < 0) {
					int rand = MathEx.rand(0, 99);
					if (rand < 50)
						tempItem.type = 0;
					else if (rand < 70)
						tempItem.type = 2;
					else if (rand < 90)
						tempItem.type = 3;
					else
						tempItem.type = 0;
				} else
					tempItem.type = type;

				tempItem.x = pos.x;
				tempItem.y = pos.y;
				itemv.add(tempItem);
			}
		}
	}

	/**
	 * nCrash counts collisions during one frame. Cars that had none save their position after the
	 * frame in updateCrash.
	 */
	void resetCrash() {
		for (Vehicle v : ve)
			v.nCrash = 0;
	}

	void updateCrash() {
		for (Vehicle v : ve)
			if (v.nCrash == 0)
				v.posSave();
	}

	Timer VATimer, PATimer, AutoDriveTimer; // 차량 출현을 잠시 딜레이 시킴

	int nFrameCount = 0;

	@Override
	void draw(G g) {
		// Counts frames over each one-second window for the FPS figure drawn at the top right.
		nFrameCount++;

		if (System.currentTimeMillis() - lastFpsTime > 1000) {
			nFPS = nFrameCount;
			nFrameCount = 0;
			lastFpsTime = System.currentTimeMillis();
		}

		// Frame time is capped at 33 so one long frame cannot move cars too far.
		itv = Math.min(33, (int) MainViewT._dt);

		// A 6-step signal cycle: walking is allowed on steps 4 and 5, StreetSignal runs from 5 to
		// 10, and signal doubles to 0-10.
		signal = signalTimer.getFrame() % 6;
		bWalkSignal = signal >= 4;
		StreetSignal = signal + 5;
		signal *= 2;

		Collections.sort(ve, vehicleComparator);
		Collections.sort(pe, passengerComparator);

		// Uses divisors 24 and 50, unlike initMap's 20 and 46.
		if (!var_.isCashItemEnabled(0))
			trafficLevel = (int) (roadSize / 24) + 1;
		else
			trafficLevel = (int) (roadSize / 50) + 1;

		// Paused frames draw everything and may still spawn passengers, but no car drives or
		// collides.
		if (isPaused()) {
			setFocus(myCar);
			int y = myCar.sy - 5;
			idxPsgY = y;
			drawTile(g);

			if (PATimer.getFrame() > 0) {
				if (popPsg())
					PATimer.reset();
			}

			cPsgY = 0;
			UpVNum = ve.size();
			int nVe = 0;
			for (; nVe < ve.size(); nVe++) {
				Vehicle v = ve.get(nVe);
				if (v.floor == 1) {
					UpVNum = nVe;
					break;
				} else {
					// Tile rows and passengers down to each car's row are drawn before the car, so
					// the car covers what is behind it.
					for (; y < v.sy; y++) {
						drawObjTile(g, y);
						drawPassenger(g, y);
					}

					switch (v.vCtrlType) {
					case 2:
						if (v.draw(g, true)) {
							ve.remove(nVe--);
							UpVNum--;
						}
						break;
					case 1:
						v.draw(g, true);
						break;
					default:
						if (v.draw(g, true)) {
							ve.remove(nVe--);
							UpVNum--;
						}
						break;
					}

				}

			}

			if (mapView != 0) {
				drawUpTile(g);
				for (nVe = UpVNum; nVe < ve.size(); nVe++) {
					Vehicle v = ve.get(nVe);
					switch (v.vCtrlType) {
					case 1:
						myCar.draw(g, true);
						break;
					case 2:
						if (v.draw(g, true))
							ve.remove(nVe--);
						break;
					default:
						if (v.draw(g, true))
							ve.remove(nVe--);
						break;
					}

				}

			}

			for (; y < myCar.sy + 13; y++) {
				drawObjTile(g, y);
				drawPassenger(g, y + 1);
			}


			drawUpEffect(g);
		} else {
			usedTime += itv;

			resetCrash();
			bonusState.set(0, 0, 0);
			// On tiles 36 and 37 the car is held at speed 100 and turned toward direction 6 on
			// each AutoDriveTimer tick. Once it faces 6 it stops in state 3, and this repeats only
			// after the car leaves those tiles.
			if ((myCar.cTile == 36 || myCar.cTile == 37)) {
				if(bAutoDriveEngaged) {
					myCar.speed = 100 * Math.signum(myCar.speed);
					if (AutoDriveTimer.isNextFrame()){
						myCar.setAimDir(6);
						if (myCar.dir == 6) {
							bAutoDriveEngaged = false;
							myCar.speed =0;
							myCar.state = 3;
						}
					}


				}
			} else
				bAutoDriveEngaged = true;


			myCar.drive();
			setFocus(myCar);
			int y = myCar.sy - 5;
			idxPsgY = y;

			drawTile(g);

			// Traffic spawns only outside quests. The spawn delay drops to 30 below half the cap
			// and to 80 below two thirds of it.
			if (eventType < 10 && ve.size() < trafficLevel) { // 이벤트 중에는 차량이 나오지 않는다.
				if (VATimer.getFrame() > 0 && popCar(0)) {
					if (ve.size() < (trafficLevel >> 1))
						VATimer.setDelay(30);
					else if (ve.size() < trafficLevel * 2 / 3)
						VATimer.setDelay(80);
					VATimer.reset();
				}
			}

			if (PATimer.getFrame() > 0) {
				if (popPsg()) {
					var_.bPoliceInScreen = false;
					PATimer.reset();
				}
			}

			if (PoliceTimer.getFrame() > 0) { //경찰차 소환 조건검사
				// Chasing cars allowed: level/20 clamped to 1-3, or to 1 when cash item 0 is on.
				// Level 45 allows 2, and none spawn below level 10.
				int polCount = (int)MathEx.clamp(var_.level/20,1, (var_.isCashItemEnabled(0) ? 1 : 3));// Max 3
				if(countCar(9) < polCount && var_.level > 9) { // 레벨 10부터 등장, 20단위마다 경찰 1명씩 추가
					if(eventType < 10 && popCar(9)) {
						PoliceTimer.reset();
					}
				}

			}

			drawPathLine(g, 0);
			myCar.drawSkidmark(g, 4);

			cPsgY = 0;
			UpVNum = ve.size();
			for (int nVe = 0; nVe < ve.size(); nVe++) {
				Vehicle v = ve.get(nVe);
				if (v.floor == 1) {
					UpVNum = nVe;
					break;
				}
				for (; y < v.sy; y++) {
					drawObjTile(g, y);
					drawPassenger(g, y);
				}

				// Each car is tested against earlier cars in the sorted list, so each floor-0 pair
				// is tested once per frame.
				for (int k = 0; k < nVe; k++) {
					Vehicle v2 = ve.get(k);

					testCollision(v, v2);
				}

				switch (v.vCtrlType) {
				case 2:
					v.drive();
					v.runPolice(this);
					if (v.testCollide())
						v.onCarCrash(this, null, (int) v.speed);

					if (v.draw(g, false)) {
						ve.remove(nVe--);
						UpVNum--;
					}
					break;
				case 1:
					if (myCar.testCollide())
						v.onCarCrash(this, null, (int) v.speed);
					drawDownEffect(g);
					int alphaN = 255;

					if (ghostTimer == null)
						v.draw(g, false);
					else {
						// The blinking alternates alpha 100 and 255 on even and odd ghost-timer
						// frames.
						alphaN = ((ghostTimer.getFrame() & 1) == 0) ? 100 : 255;
						g.setAlpha(alphaN);
						if (ghostTimer.getFrame() > 20)
							ghostTimer = null;
						v.draw(g, false);
						g.setAlpha(255);
					}
					break;
				default:
					v.control(this);
					v.drive();
					if (v.testCollide())
						v.onCarCrash(this, null, (int) v.speed);

					if (v.draw(g, false)) {
						ve.remove(nVe--);
						UpVNum--;
					}
					break;
				}

			}

			for (; y < myCar.sy + 13; y++) {
				drawObjTile(g, y);
				drawPassenger(g, y + 1);
			}

			if (mapView == 1) {
				drawUpTile(g);
				drawPathLine(g, 1);
			}

			for (int nVe = UpVNum; nVe < ve.size(); nVe++) {
				Vehicle v = ve.get(nVe);
				// Floor-1 cars are only tested against each other.
				for (int k = UpVNum; k < nVe; k++) {
					Vehicle v2 = ve.get(k);
					testCollision(v, v2);
				}

				switch (v.vCtrlType) {
				case 2:
					v.drive();
					v.runPolice(this);
					if (v.testCollide())
						v.onCarCrash(this, null, (int) v.speed);
					if (mapView == 1 && v.draw(g, false))
						ve.remove(nVe--);
					break;
				case 1:
					if (myCar.testCollide())
						v.onCarCrash(this, null, (int) v.speed);

					drawDownEffect(g);

					myCar.draw(g, false);
					break;
				default:
					v.control(this);
					v.drive();
					if (v.testCollide())
						v.onCarCrash(this, null, (int) v.speed);
					if (mapView == 1 && v.draw(g, false))
						ve.remove(nVe--);
					break;

				}

			}

			g.setColor(0xFFFFFFFF);
			setItem();
			drawItem(g);
			drawUpEffect(g);
			updateCrash();

			// During fares the price drops by itv/4 each frame, and drift points are added.
			if (eventType >= 1 && eventType < 10) {
				price -= itv >> 2;
				price += drawDrift(null);
			} else
				drawDrift(g);

			if (MainView.cq.cqVal[0] == 4)
				switch (MainView.cq.cqVal[1]) {
					case 0:
						MainView.cq.checkClear(4, 0, (int) sp.steadySpeed);
						break;
					case 1:
						MainView.cq.checkClear(4, 1, driftPt + driftCnt);
						break;
				}

			if (state == 2) {
				nRun += myCar.realLength;

				if (driftPt + driftCnt > 0 && myCar.crashTimer == null) {
					bonusState.y = 1;

					// Only the growth in drift points since the last frame is added to the fare.
					// If the total fell, the baseline is reset first so nothing is deducted.
					if (driftPt + driftCnt - bonusPrice.y < 0) {
						bonusPrice.y = driftPt + driftCnt;
					}
					if (eventType >= 1 && eventType < 10)
						price += (driftPt + driftCnt - bonusPrice.y);
					bonusPrice.y = driftPt + driftCnt;
				}

				// At steady speed 110 or more without a crash, speed times itv over 230 is added
				// to the speed bonus and to the fare each frame.
				if (sp.steadySpeed >= 110 && myCar.crashTimer == null) {
					bonusState.x = 1;
					bonusPrice.x += myCar.speed * itv / 230;
					if (eventType >= 1 && eventType < 10)
						price += myCar.speed * itv / 230;
				}
			}

			// bonusPrice.z counts down one per frame, and each of those frames adds 100 to a fare.
			if (bonusPrice.z > 0) {
				bonusState.z = 1;
				if (eventType >= 1 && eventType < 10) {
					price += 100;
					g.drawImageGLScale(imgBonus[2], MainView.cx, MainView.cy - 85, .8f, .8f, def.HC);
					number.drawNumberGL(g, bonusPrice.z, MainView.cx, MainView.cy - 60, def.HC);
				}

				bonusPrice.z--;
			} else if (bonusState.y > 0) {
				if (eventType >= 1 && eventType < 10) {
					g.drawImageGLScale(imgBonus[1], MainView.cx, MainView.cy - 85, .8f, .8f, def.HC);
					number.drawNumberGL(g, bonusPrice.y / 100, MainView.cx, MainView.cy - 60, def.HC);
				}
			} else if (bonusState.x > 0) {
				if (eventType >= 1 && eventType < 10) {
					g.drawImageGLScale(imgBonus[0], MainView.cx, MainView.cy - 85, .8f, .8f, def.HC);
					number.drawNumberGL(g, bonusPrice.x / 100, MainView.cx, MainView.cy - 60, def.HC);
				}
			}

			if (bonusState.y == 0)
				bonusPrice.y = 0;
			if (bonusState.x == 0)
				bonusPrice.x = 0;

			// Fuel costs one gold per 2000 units. Missing 50000 costs 25 gold; with less gold, all
			// of it is spent on as much fuel as it buys.
			if (myCar.cTile == 36) {
				if (var_.fuel < var_.maxFuel - 2000) {

					int temp = (var_.maxFuel - var_.fuel) / 2000;
					if (var_.getGold() > temp) {
						var_.addGold(-temp);
						var_.fuel = var_.maxFuel;
					} else {
						temp = var_.getGold();
						var_.fuel += temp * 2000;
						var_.addGold(-temp);
					}
					Sound.play(9, false);
					setPopupNumber(-temp, FontColor.Gold);
				}

				MainView.cq.checkClear(5, 1, 0);
				if (var_.progress == 5)
					var_.progress = 6;
			} else if (myCar.cTile == 37) {
				// Hull costs (missing * (level + 9)) / 20000 gold: missing 4000 at level 11 costs
				// 4 gold.
				if (var_.hull < var_.maxHull) {
					int temp = ((var_.maxHull - var_.hull) * (var_.level + 9))
							/ 20000;
					if (var_.getGold() > temp) {
						var_.addGold(-temp);
						var_.hull = var_.maxHull;
					} else {
						temp = var_.getGold();
						var_.hull += (temp * 20000) / (var_.level + 9);
						var_.addGold(-temp);
					}

					Sound.play(8, false);
					setPopupNumber(-temp, FontColor.Gold);
				}
				MainView.cq.checkClear(5, 0, 0);
				if (var_.progress == 4)
					var_.progress = 5;
			} else if (myCar.cTile == 35)
				myCar.floor = 0;
			else if (myCar.cTile == 34)
				myCar.floor = 1;
			else if (myCar.cTile == 32)
				mapView = 0;
			else if (myCar.cTile == 33)
				mapView = 1;

		}


		// Quest flags are checked only when no job is running and after tutorial step 3; the frame
		// ends early when a quest starts.
		if (state != 2 && var_.progress > 3 && drawFlagQuest(g))
			return;

		if (bPassenger > 0) { // 승객을 태운다.
			takePassenger();
			bPassenger = 0;
		}

		if (state == 4) {
			comboNum = 0;

			// The fail image rises one pixel and loses 9 alpha per frame. After 25 frames a failed
			// quest offers a retry, and answer 1 returns the car, stopped, to prePos.
			g.drawImageGLAlpha(showImage, MainView.cx - 100, MainView.cy - 100
							- showTimer.getFrame(), 255 - showTimer.getFrame()
							* 9);
			if (showTimer.getFrame() > 25) {
				state = 0;
				showTimer = null;
				ScenePLAY.idBGM = R.raw.s01_bg0;
					if (eventType >= 10) {
						eventType = 0;
						Scene.addCtrl(new CtrlPopup(CtrlPopup.NOYES, G.mC.getString(R.string.var23)) {
							@Override
							public void onClick(int index) {
								if (index == 1) {
									myCar.setPOS(prePos);
									myCar.speed = 0;
									myCar.vp.x = 0;
									myCar.vp.y = 0;
									myCar.dp.x = 0;
									myCar.dp.y = 0;

								}
							}
						});
					}
			}
		} else {
			if (state == 3) {
				if (imgMedal_L != null)
					g.drawImageGL(imgMedal_L, MainView.cx, MainView.cy + 120, def.CENTER);
				showMMR.draw(g, MainView.cx - 30, MainView.cy - 120);
				if (showTimer.getFrame() > 25) {
					state = 0;
					showTimer = null;

					ScenePLAY.idBGM = R.raw.s01_bg0;
					showMMR.close();
					showMMR = null;

					if (imgMedal_L != null) {
						imgMedal_L.recycle();
						imgMedal_L = null;
					}

				}

			}
			drawShowPrice(g);
		}

		if (comboNum > 0) {
			g.drawImageGL(imgBonus[3], MainView.cx + 0, MainView.cy - 120, 0);
			var_.lvNum.drawNumberGL(g, comboNum, MainView.cx - 9, MainView.cy - 122, def.R);
		}
		// Zone number is the upper nibble of the low byte of zoneImg at a tenth of the tile
		// coordinates: a low byte of 0x35 gives zone 3.
		cZoneNum = (zoneImg.getPixel(myCar.sx / 10, myCar.sy / 10) & 0xff) >> 4;
		if (cZoneNum > var_.zoneOpen)mapCheck();

		if ( destPos != null && !isPaused()) {
			drawDesArrow(g);
		}

		var_.num[1].drawNumberGL(g, nFPS, 800, 0, def.R);
	}


	POSV xyShowPrice = new POSV();

	/**
	 * A zero amount shows nothing; the colour comes from colorType by the enum's ordinal.
	 */
	void setPopupNumber(int n, FontColor eType) {
		if (n != 0) {
			showPrice = n;
			priceTimer = new Timer(40);
			xyShowPrice.set(myCar.x, myCar.y, colorType[eType.ordinal()]);
		}

	}

	void drawShowPrice(G g) {

		if (priceTimer != null) {
			if (showPrice != 0) {
		float timer = priceTimer.getExactFrame();
		// World position is converted through SEG relative to the focus fx, fy to screen space.
		float drawX = xyShowPrice.x / SEG - fx  + MainView.cx;
		float drawY = xyShowPrice.y / SEG - fy  + MainView.cy ;
			float scale = (float) Math.sqrt(timer)/ 2;
			g.setGLColor(xyShowPrice.z);
			// Alpha holds at 128 until about frame 23.6 and reaches 0 at frame 30, when the popup
			// is cleared.
			timer = MathEx.clamp(600 - timer * 20, 0, 128);
			g.setGLAlpha((int) timer);
			number.bForceSign = true;
				number.drawNumberGLScale(g, showPrice, drawX, drawY, scale, def.CENTER);
			number.bForceSign = false;
			g.setGLAlpha(255);
			}

			if (priceTimer.getFrame() > 30) {
				showPrice = 0;
				priceTimer = null;
			}
		}
	}

	Bitmap zoneImg;

	/**
	 * Also overwrites cZoneNum with the zone of the tested tile.
	 */
	boolean isOpenedArea(int mx, int my) {
		cZoneNum = (zoneImg.getPixel(mx / 10, my / 10) & 0xff) >> 4;
		return cZoneNum <= var_.zoneOpen;
	}

	void mapCheck() {
		// bMapInvalid keeps a second popup from stacking. OK moves the car to safe, or to tile
		// 412, 358 while safe.x is 0, and stops it.
		if (!bMapInvalid) {
			bMapInvalid = true;
			MainView.bCanvasEnable = true;

			Scene.addCtrl(new CtrlPopup(CtrlPopup.OK, G.getString(R.string.var11)) {
				@Override
				public void onClick(int index) {
					bMapInvalid = false;
					myCar.sx = 412;
					var_.sx = 412;
					myCar.sy = 358;
					var_.sy = 358;
					myCar.setPOS(safe.x == 0 ? new POS(412, 358) : safe);
					myCar.speed = 0;
					myCar.vp.x = 0;
					myCar.vp.y = 0;
					myCar.dp.x = 0;
					myCar.dp.y = 0;
				}
			});
		}
	}

	POS safe = new POS(412, 358);
	boolean bMapInvalid = false;
	/**
	 * Ignored while crashTimer runs. Power above 30 becomes (power-30) squared: 40 becomes 100,
	 * which removes 800 hull unless cash item 1 is on.
	 */
	void onMyCarCrash(float power) {
		comboNum = 0;
		if (power > 30)
			power = ((power-30) * (power-30));

		if (myCar.crashTimer == null) {
			if (!var_.isCashItemEnabled(1)) {
				if (power > 30) {
					var_.hull = (int) (var_.hull - power * 8);
					setPopupNumber(-(int) power * 8 * 100 / var_.maxHull,
							FontColor.Hull);
					if (var_.hull < 0)
						var_.hull = 0;
				}
			}
			if (state == 2) { // 이벤트 수행중
				if (power > 30) {
					if (eventType >= 1 && eventType < 10) {
						// During a fare, the penalty is power/3*itv/10 plus half of all bonuses:
						// power 100 at itv 30 costs 100 plus that half. Any job also gets 3000
						// added to usedTime.
						price += (int) -(power / 3 * itv / 10
								+ (bonusPrice.x + bonusPrice.y + bonusPrice.z) / 2);
						nRunDmg += (power * 8);
					}

					myCar.crashTimer = new Timer(100);
					usedTime += 3000;
				}
			}
            bonusPrice.set(0, 0, 0);
			myCar.bCrash = true;
		}
	}

	@Override
	void setState(int state) {

	}

	Timer PoliceTimer; //경찰차 트래픽용(자동출현)
	/**
	 * The first call makes PoliceTimer due and sends waiting passengers away.
	 */
	public void setChase() {
		if(!bChase) {
			removeOutofDuty();
			allPsgWalk();
		}
		bChase = true;

	}

	// A field, not a captured local, for the same reason as CtrlPauseMenu.total.
	int goldLost1;

	/**
	 * The loss is measured from the balance before and after the fine, so it reports what addGold
	 * actually removed. Both cars are stopped, progress is saved, and the chase is cleared. OK
	 * then shows the loss and starts a 500-frame ghost timer.
	 */
	public void onCaught(Vehicle police) {
		int oldGold = var_.getGold();
		var_.addGold(-var_.getTrafficFine());
		int goldLost = oldGold - var_.getGold();
		if (police != null) {
			police.vp.x = 0;
			police.vp.y = 0;
			police.cSpeed = 0;
		}
		myCar.vp.x = 0;
		myCar.vp.y = 0;
		myCar.cSpeed = 0;

		var_.saveUserData();
		ArmActivity.mInstance.saveDefault();

		resetChase();

		goldLost1 = goldLost;
		Scene.addCtrl(new CtrlPopup(CtrlPopup.OK, G.getString(R.string.var43, goldLost + " Gold")) {
			@Override
			public void onClick(int index) {
				setPopupNumber(-goldLost1, FontColor.Gold);
				ghostTimer = new Timer(500);
			}
		});
	}

	/**
	 * Stops every chasing car, clears the chase flags and resets var_.fIligal.
	 */
	public void resetChase() {
		for (Vehicle c : ve) {
			if (c.bChase) {
				c.bChase = false;
				c.speed = 0;
			}
		}
		bChase = false;
		var_.fIligal = 0;
	}

	public void removeOutofDuty() {
		// Frame 1 passes draw's PoliceTimer.getFrame() > 0 test on the next frame.
		PoliceTimer.setFrame(1);
	}

	class VposComparator implements Comparator<Vehicle> {
		@Override
		public int compare(Vehicle v1, Vehicle v2) {
			// Floor adds 1024 to the row, so floor-1 cars sort after all floor-0 cars while rows
			// stay below 1024; UpVNum relies on this.
			return (v1.sy + (v1.floor << 10)) - (v2.sy + (v2.floor << 10));
		}
	}

	class PposComparator implements Comparator<Passenger> {
		@Override
		public int compare(Passenger p1, Passenger p2) {
			return p1.y - p2.y;
		}
	}

	/**
	 * Ordinals index colorType, so both must stay in the same order.
	 */
	public enum FontColor {
		Genearal,
		Gold,
		Gas,
		NOS,
		Hull
	}
	/**
	 * Colours are 0x00RRGGBB with a zero alpha byte, passed to setGLColor in drawShowPrice.
	 */
	int[] colorType = {0x00FFFFFF, 0x00FFFF00, 0x000080FF, 0x00FF0000, 0x0000FF00};
}
