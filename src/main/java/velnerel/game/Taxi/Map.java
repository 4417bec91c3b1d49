/*
 * Holds a two-floor tile map and draws it around a camera that follows a vehicle. The constructor
 * reads both floors from asset files. Each frame the caller sets the focus with setFocus, then
 * draws tiles with drawTile before drawUpTile and drawObjTile, which reuse the visible range
 * sx..ey that drawTile computes. Items and effects are drawn offset by the same focus. World
 * positions are fixed-point: dividing by SEG gives pixels, and SIZE pixels make one tile. Drift
 * scoring, path markers, area blocking and clickable objects also live here, while subclasses
 * supply the mini map, state changes, items and setup.
 */
package velnerel.game.Taxi;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Vector;

import velnerel.game.Taxi.GG.ArmActivity;
import velnerel.game.Taxi.GG.R;
import velnerel.lib.G;
import velnerel.lib.Image;
import velnerel.lib.LoadScript;
import velnerel.lib.MMR;
import velnerel.lib.MathEx;
import velnerel.lib.Num;
import velnerel.lib.POS;
import velnerel.lib.POSV;
import velnerel.lib.Sound;
import velnerel.lib.Timer;
import velnerel.lib.def;

public abstract class Map extends POS {
	/**
	 * Tile edge in pixels; tile column ix starts at pixel ix * SIZE.
	 */
	static int SIZE = 50;
	/**
	 * World units per pixel: a world x of 125000 is pixel 125.
	 */
	static int SEG = 1000;
	static int SIZESEG = SIZE * SEG;
	static int gameType;
	static final int TIMEATTACK = 0;
	static final int DRIFT = 1;
	static final int TRANS = 2;
	static final int TUTOR = 3;
	static final int T_RACE = 4;
	static final int T_DRIFT = 5;
	static String mapFileName;
	static String trackName;
	private static Image[][] tileImg;
	static int OBJNUM = 40;
	/**
	 * Eight step offsets indexed clockwise from up: index 0 is (0,-1), 2 is (1,0), 4 is (0,1), 6
	 * is (-1,0).
	 */
	public final static int _dx[] = { 0, 1, 1, 1, 0, -1, -1, -1 };
	public final static int _dy[] = { -1, -1, 0, 1, 1, 1, 0, -1 };
	static final int STREET = 2;
	static final int RUN = 0;
	static final int READY = 1;
	static final int FINISING = 5;
	static final int COIN = 6;
	int driftDist, vfx, vfy;
	int[][] eventDest = new int[1][2];
	float nRun, nRunGas, nRunDmg;
	public int itv;
	static final int CLEAR = 3;
	static final int FAIL = 4;
	int sx, sy, ex, ey, roadSize, mapView = 0;
	Image[] itemImg = new Image[5];
	ScenePLAY sp;
	int[] objIdx = new int[OBJNUM];
	Image imgWMM;
	POSV bonusPrice = new POSV(), bonusState = new POSV();
	POSV mousePos = new POSV(), clickedPos = new POSV();
	int objOft = 0, DftCombo;
	private boolean bPause = false;
	MMR[] hit = new MMR[7];
	ArrayList<Effect> pev = new ArrayList<Effect>(20), rev = new ArrayList<Effect>(
			20);
	int cDest;
	POS[] destPos;
	/**
	 * Camera centre in pixels, set by setFocus; a pixel px lands on screen at px - fx +
	 * MainView.cx.
	 */
	int fx, fy;
	POS posDft = new POS();
	boolean cDrft;
	Timer tDftCnt;
	int driftPt, driftCnt;
	/**
	 * Object id of the street signal drawn green in TRANS mode; -1 matches none of 5 to 8.
	 */
	int StreetSignal = -1;
	boolean bWalkSignal = false;
	EffMMR tempMmr;
	int state;
	String[] appLink = { "com.example.game.td_google",
			"com.example.game.wcc.Google" },
			landmark = { "v8MBWT", "PzPMRr", "TEFoAd", "QZdphU", "Afcd7B",
					"PQtrRI", "iOouFe", "Vual6i" };
	public POS tempPos = new POS();
	POS popPos = new POS();
	Vector<Item> itemv = new Vector<Item>();
	Item tempItem;
	// Per floor: low byte = base tile, then background image, foreground image, object
	int[][][] maparray = new int[2][][];
	VeTaxi myCar;
	
	Num number;
	Image shadow, tempBitmap, imgArr;

	public Map() {
		try {
			InputStream ins = G.mC.getAssets().open(
					mapFileName + ".map");
			// Width and height go into the inherited x and y, which every bounds check below
			// treats as map size; the second file overwrites them.
			x = LoadScript.getInt(ins);
			y = LoadScript.getInt(ins);
			maparray[0] = new int[y][x];
			for (int j = 0; j < y; j++)
				for (int i = 0; i < x; i++)
					maparray[0][j][i] = LoadScript.getInt(ins);
			ins.close();
		} catch (Exception e) {
		}
		// If the upper-floor file cannot be opened, maparray[1] stays null and drawUpTile draws
		// nothing.
		try {
			InputStream ins = G.mC.getAssets().open(
					mapFileName + "h.map"); 
			x = LoadScript.getInt(ins);
			y = LoadScript.getInt(ins);
			maparray[1] = new int[y][x];
			for (int j = 0; j < y; j++)
				for (int i = 0; i < x; i++)
					maparray[1][j][i] = LoadScript.getInt(ins);
			ins.close();
		} catch (Exception e) {
		}

		loadMapImg();
		// Slot 5 holds the landing animation; setHit picks slots 0 to 4 and 6 for hits.
		for (int i = 0; i < 7; i++) {
			if (i == 5)
				hit[i] = new MMR("land");
			else
				hit[i] = new MMR("hit/h" + i);
		}
		resetDrift();
		number = new Num("d", 13);
		for (int i = 0; i < itemImg.length; i++)
			itemImg[i] = Image.loadPng("img/item" + i);
		shadow = Image.loadPng("img/shadow");
		imgArr = Image.load("map/bf/121.png");
	}

	void close() {
		G.recycle(itemImg);
		G.recycle(imgArr);
		G.recycle(hit);
		number.close();
		eventDest = null;
		maparray = null;
		objIdx = null;
		pev.clear();
		rev.clear();
		G.recycle(shadow);

		Sound.stop();
		itemv.clear();
		myCar.close();
	}

	/**
	 * Types 0 and 2 use a random slot from MathEx.rand(0, 2) and type 1 one from MathEx.rand(3,
	 * 4), all in the upper list; type 3 puts slot 5 in the lower list and type 4 puts slot 6 with
	 * a random motion in the upper list, both shifted by (-10, +25); other types add nothing.
	 */
	void setHit(int type, int x, int y) {
		if (type == 0) {
			Sound.play(1, false);
			rev.add(new EffMMR(hit[MathEx.rand(0, 2)], x, y));
		} else if (type == 1) {
			Sound.play(2, false);
			rev.add(new EffMMR(hit[MathEx.rand(3, 4)], x, y));
		} else if (type == 2) {
			rev.add(new EffMMR(hit[MathEx.rand(0, 2)], x, y));
		} else if (type == 3) {
			Sound.play(2, false);
			pev.add(new EffMMR(hit[5], x - 10, y + 25));
		} else if (type == 4) {
			tempMmr = new EffMMR(hit[6], x - 10, y + 25);
			tempMmr.mmr.setMotion(MathEx.rand(0, 1));
			rev.add(tempMmr);
		}
	}

	void drawDownEffect(G g) {
		Effect ef;
		float px, py;
		// Finished effects are removed in place; i and len step back so the next one is not
		// skipped.
		for (int i = 0, len = pev.size(); i < len; i++) {
			ef = pev.get(i);
			px = ef.x / SEG - fx + MainView.cx;
			py = ef.y / SEG - fy + MainView.cy;
			if (ef.draw(g, px, py)) {
				pev.remove(i);
				i--;
				len--;
			}
		}
	}

	void drawUpEffect(G g) {
		Effect ef;
		float px, py;
		for (int i = 0, len = rev.size(); i < len; i++) {
			ef = rev.get(i);
			px = ef.x / SEG - fx + MainView.cx;
			py = ef.y / SEG - fy + MainView.cy;
			if (ef.draw(g, px, py)) {
				rev.remove(i);
				i--;
				len--;
			}
		}
	}

	abstract void drawMiniMap(G g);

	/**
	 * posDft.x of 0 marks no drift anchor; drawDrift treats posDft.x > 0 as a drift in progress.
	 */
	void resetDrift() {
		driftPt = 0;
		posDft.x = 0;
		DftCombo = 1;
		posDft.x = 0;
		driftCnt = 0;
	}

	/**
	 * Runs drift scoring once per frame; g may be null to update scores without drawing. A set
	 * tDftCnt means a drift has ended and its score is fading; posDft.x > 0 means a drift is being
	 * scored; otherwise it waits for gripState 0 to anchor a new one.
	 */
	int drawDrift(G g) {
		// Points of a finished drift; 0 while no drift has ended
		int points = 0;
		if (tDftCnt != null) {
			// After 50 frames the total is returned once; the alpha falls from 250 to 50 over that
			// span.
			if (tDftCnt.getFrame() > 50) {
				tDftCnt = null;
				points = driftPt + driftCnt;
				resetDrift();
				
			} else {
				if (g != null) {
					g.setGLColor(0xffffff);
					g.setGLAlpha(250 - tDftCnt.getFrame() * 4);
					number.drawNumberGL(g, driftPt + driftCnt, MainView.cx,
							MainView.cy - 60, def.HC);
					g.setGLAlpha(255);
				}
				// Drifting again while the score fades cancels the fade without resetting, so the
				// new drift adds to the same total.
				if (myCar.gripState==0) {
					posDft.x = myCar.x;
					posDft.y = myCar.y;
					cDrft = myCar.bLDrf;
					tDftCnt = null;
				}
			}
		} else {
			if (posDft.x > 0) {
				// A crash ends the drift with its score zeroed, so the fade shows and later
				// returns 0.
				if (myCar.bCrash) {
					tDftCnt = new Timer(10);
					myCar.bCrash = false;
					resetDrift();
				} else if (myCar.gripState==0) {
					// Straight distance from the anchor; shifting each axis right by 9 divides
					// world units by 512.
					this.driftDist = MathEx.getLength(myCar.x - posDft.x >> 9,
							myCar.y - posDft.y >> 9);
					// Switching drift side banks the current distance into driftPt, raises the
					// combo and re-anchors at the car.
					if (cDrft != myCar.bLDrf) {
						cDrft = myCar.bLDrf;
						DftCombo++;
						posDft.x = myCar.x;
						posDft.y = myCar.y;
						driftPt += driftCnt;
						driftCnt = 0;
					}
					else if (this.driftDist < driftCnt) {
						if (this.driftDist < (driftCnt * 8 / 10))
							tDftCnt = new Timer(10);
					} else {
						driftCnt = this.driftDist;
					}

					// Speed also earns points and fills the boost meter each frame, both scaled by
					// itv.
					driftPt += myCar.getSpeed() * itv / 100f;
					GameVars.boost += myCar.getSpeed() * itv / 2f;
					if (GameVars.boost > GameVars.maxBoost)
						GameVars.boost = GameVars.maxBoost;

				} else {
					// Any gripState other than 0 ends the drift.
					tDftCnt = new Timer(10);
				}
				if (g != null)
					number.drawNumberGL(g, driftPt + driftCnt, MainView.cx,
							MainView.cy - 60, def.HC);
			} else if (myCar.gripState == 0) {
				posDft.x = myCar.x;
				posDft.y = myCar.y;
				cDrft = myCar.bLDrf;
			}
		}
		return points;
	}

	abstract void draw(G g);

	boolean inScreen(int x, int y, int margin) {

		// Screen-space check against an 800 by 480 area widened by margin on every side.
		return (x >= -margin) && (x <= 800 + margin) && (y >= -margin)
				&& (y <= 480 + margin);
	}

	boolean inScreen(POS xy) {
		// True when a world position lies within MainView.cx and MainView.cy pixels of the focus.
		return Math.abs(xy.x / Map.SEG - fx) <= MainView.cx
				&& Math.abs(xy.y / Map.SEG - fy) <= MainView.cy;
	}

	boolean isBlocked(int f, int easyX, int easyY) {
		// Cells outside the map read as base 0, so they count as blocked too.
		int tile = getTileBase(f, easyX, easyY);
		return tile == 0 || tile == 5;
	}

	void drawPathLine(G g, int floor) {
		// Nothing is drawn until a path exists and no recalculation is pending.
		if (myCar.pathfind == null || myCar.pathfind.bNeedRecalc)
			return;
		int c = g.getLastColor();
		g.drawPaint.setStrokeWidth(5.0f * (G.scaleW + G.scaleH));

		g.setColor(0x80d0ff);
		// Requests a recalculation once the search has finished, unless a marker below lands on
		// screen and clears the request again.
		myCar.pathfind.bNeedRecalc = !myCar.pathfind.isFinding();
		AStarPathFind.Cell nav = myCar.pathfind.getEndCell();
		if (nav != null) {
			int px1 = -fx + MainView.cx + nav.i * SIZE + 30, py1 = -fy
					+ MainView.cy + nav.j * SIZE + 30, pz1 = nav.floor, px, py, pz;
			// Walks from the end cell back through parents and stops before the cell with no
			// parent; each step draws a marker at the previous cell, 30 pixels into it.
			for (nav = nav.parent; nav != null && nav.parent != null; nav = nav.parent) {

				px = -fx + MainView.cx + nav.i * SIZE + 30;
				py = -fy + MainView.cy + nav.j * SIZE + 30;
				pz = nav.floor;
				if (inScreen(px1, py1, 0) || inScreen(px, py, 0)) {
					// Markers show only when either end of the step is on the given floor.
					if (pz == floor || pz1 == floor)
						g.drawImageGL(sp.mainUI[19], px1, py1, def.CENTER);
					myCar.pathfind.bNeedRecalc = false;
				}
				px1 = px;
				py1 = py;
				pz1 = pz;
			}
		}
		g.setColor(c);
	}

	// Blocks the tiles listed in the area script, reopening the previous area first
	void loadArea(int n) {
		// Reopening area n - 1 first restores the tiles its script blocked.
		if (n > 0)
			openMap(n - 1);
		int px, py, idx;
		LoadScript ls = new LoadScript("block" + n);
		int len = ls.getLength();
		for (int i = 0; i < len; i++) {
			ls.goOffset(i);
			px = ls.getByte2();
			py = ls.getByte2();
			idx = ls.getByte2();
			// Keeps the background and foreground bytes, sets base tile 9 and object id 132 + idx;
			// e.g. idx 2 gives object 134.
			maparray[0][py][px] = (maparray[0][py][px] & 0xffff00) + 9
					+ ((132 + idx) << 24);
		}
		ls.close();
	}

	void closeMap(int tar[][]) {
		// Same blocking as loadArea, taken from rows of {x, y, idx}.
		int len = tar.length;
		for (int i = 0; i < len; i++) {
			maparray[0][tar[i][1]][tar[i][0]] = (maparray[0][tar[i][1]][tar[i][0]] & 0xffff00)
					+ 9 + ((132 + tar[i][2]) << 24);
		}
	}

	// Restores the original tiles of an area from the map file
	void openMap(int n) {
		int[][] tar;
		String temp = mapFileName + ".map";
		int focus = 0, stack;
		try {
			LoadScript ls = new LoadScript("block" + n);
			int len = ls.getLength();
			tar = new int[len][2];
			InputStream input = G.mC.getAssets().open(temp);
			// Skips the 8-byte header of width and height ints.
			LoadScript.skip(8, input);
			for (int i = 0; i < len; i++) {
				ls.goOffset(i);
				tar[i][0] = ls.getByte2();
				tar[i][1] = ls.getByte2();
			}
			// Sorts the cells by row-major index so the forward-only stream reaches each in one
			// pass.
			for (int i = 0; i < len; i++) {
				for (int j = i + 1; j < len; j++) {
					if (tar[i][0] + tar[i][1] * x > tar[j][0] + tar[j][1] * x) {
						stack = tar[i][0];
						tar[i][0] = tar[j][0];
						tar[j][0] = stack;
						stack = tar[i][1];
						tar[i][1] = tar[j][1];
						tar[j][1] = stack;
					}
				}
			}
			for (int i = 0; i < len; i++) {
				// focus counts bytes consumed after the header: the skip is the cell's offset
				// minus focus, plus 4 for the int read. With width 10, cell (3,2) skips 92 and, if
				// skip returns what it moved, sets focus to 96; cell (5,2) then skips 4.
				focus += LoadScript.skip((tar[i][0] + tar[i][1] * x) * 4
						- focus, input)
						+ 4;
				maparray[0][tar[i][1]][tar[i][0]] = LoadScript.getInt(input);
			}
			input.close();
			ls.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Same restore as openMap(int) for a caller-given cell list, which is sorted in place.
	 */
	void openMap(int tar[][]) {
		int len = tar.length;
		String temp = mapFileName + ".map";
		int focus = 0, stack;
		try {

			InputStream input = G.mC.getAssets().open(temp);
			LoadScript.skip(8, input);
			for (int i = 0; i < len; i++) {
				for (int j = i + 1; j < len; j++) {
					if (tar[i][0] + tar[i][1] * x > tar[j][0] + tar[j][1] * x) {
						stack = tar[i][0];
						tar[i][0] = tar[j][0];
						tar[j][0] = stack;
						stack = tar[i][1];
						tar[i][1] = tar[j][1];
						tar[j][1] = stack;
					}
				}
			}
			for (int i = 0; i < len; i++) {
				focus += LoadScript.skip((tar[i][0] + tar[i][1] * x) * 4
						- focus, input)
						+ 4;

				maparray[0][tar[i][1]][tar[i][0]] = LoadScript.getInt(input);
			}
			input.close();
		} catch (Exception e) {
		}
	}

	void loadMapImg() {
		// Tile images are static and load once for every map; ids in maparray are 1-based indexes
		// into these arrays.
		if (tileImg == null) {
			tileImg = new Image[3][];
			tileImg[0] = new Image[137];
			tileImg[1] = new Image[180];
			tileImg[2] = new Image[133];

			for (int i = 0; i < tileImg[0].length; i++) {
				tileImg[0][i] = Image.load(String.format("map/bg/%03d.png", i));
			}
			for (int i = 0; i < tileImg[1].length; i++) {
				tileImg[1][i] = Image.load(String.format("map/bf/%03d.png", i));
			}
			for (int i = 0; i < tileImg[2].length; i++) {
				tileImg[2][i] = Image.loadPng("map/obj/" + i);
			}

		}
	}

	/**
	 * vfx and vfy end as the camera's pixel movement since the previous call.
	 */
	void setFocus(Vehicle v) {
		vfx = fx;
		vfy = fy;
		fx = v.x / SEG;
		fy = v.y / SEG;
		vfx = fx - vfx;
		vfy = fy - vfy;
	}

	void drawObjTile(G g, int line) {
		Image obj;
		// Starts two columns left of the view because objects are anchored by their left edge and
		// may reach into it; each object in row line stands on the row's bottom edge.
		int px = -fx + MainView.cx + (sx - 2) * SIZE;
		int py = -fy + MainView.cy + (line + 1) * SIZE;
		for (int ix = sx - 2; ix <= ex; ix++) {
			int idx = getTileObj(ix, line);
			if (idx > 0 && idx <= tileImg[2].length) {
				obj = tileImg[2][idx - 1];
				// In TRANS mode, objects 45, 46 and 59 to 66 respond to the pointer, drawing
				// tinted green while mousePos.z is 1 over them.
				if (gameType == TRANS
						&& (idx == 45 || idx == 46 || (idx >= 59 && idx <= 66))
						&& isMouseRect(obj, px, py)) {
					if (mousePos.z == 1) {
						g.drawImageGLColor(obj, px, py - obj.getHeight(),
								0xff00ff00);
					} else {
						g.drawImageGL(obj, px, py, def.L | def.B);
						// clickedPos holds last frame's tile and z, so the action fires when a
						// press ends over the same object.
						if (clickedPos.x == ix && clickedPos.y == line
								&& clickedPos.z == 1) {
							if (idx == 45 || idx == 46) {
								// Objects 45 and 46 map to appLink entries 0 and 1 and achievement
								// strings 5 and 6; 59 to 66 map to landmark entries 0 to 7 and
								// achievement strings 7 to 14.
								ArmActivity.goGoogleDownload( appLink[idx - 45]);
								MainView.strAchievementOnResume = G.mC
										.getResources().getStringArray(
												R.array.achievement)[idx - 45+5];
							} else {
								ArmActivity.goWebDialog("https://g.co/kgs/"
										+ landmark[idx - 59]);
								MainView.strAchievementOnResume = G.mC
										.getResources().getStringArray(
												R.array.achievement)[idx - 59+7];
							}
						}
					}
					clickedPos.set(ix, line, mousePos.z);
				} else if (gameType == TRANS && idx >= 5 && idx <= 8) {
					// Street signals 5 to 8 draw green only for the id in StreetSignal, red
					// otherwise.
					g.drawImageGLColor(obj, px, py - obj.getHeight(),
							idx == StreetSignal ? 0xff00ff00 : 0xffff0000);
				} else if (gameType == TRANS && idx >= 84 && idx <= 87) {
					// Walk signals 84 to 87 are all green or all red, following bWalkSignal.
					g.drawImageGLColor(obj, px, py - obj.getHeight(),
							bWalkSignal ? 0xff00ff00 : 0xffff0000);
				} else {
					g.drawImageGL(obj, px, py, def.L | def.B);
				}
			}
			px += SIZE;
		}
	}

	boolean isMouseRect(Image img, int left, int bottom) {
		return mousePos.x > left && mousePos.x < img.getWidth() + left
				&& mousePos.y < bottom
				&& mousePos.y > bottom - img.getHeight();
	}

	int getDrawXPos(int x) {
		return x / SEG - fx + MainView.cx;
	}

	int getDrawYPos(int y) {
		return y / SEG - fy + MainView.cy;
	}

	void drawTile(G g) {
		// Visible tile range with a margin; e.g. fx 1000 and MainView.cx 400 give sx =
		// (1000-400-50)/50-1 = 10 and ex = (1000+400+50)/50-1 = 28.
		sx = (fx - MainView.cx - SIZE) / SIZE - 1;
		sy = (fy - MainView.cy - SIZE) / SIZE - 1;
		ex = (fx + MainView.cx + SIZE) / SIZE - 1;
		ey = (fy + MainView.cy + SIZE) / SIZE - 1;
		roadSize = 0;
		int idx, px = -fx + MainView.cx + ex * SIZE, spx = px, py = -fy
				+ MainView.cy + ey * SIZE;
		// Background draws opaque with blending off; empty or out-of-range ids fall back to image
		// 99.
		g.setBlend(false);
		// Rows go bottom to top and columns right to left, starting from the bottom-right cell.
		for (int iy = ey; iy >= sy; iy--) {
			for (int ix = ex; ix >= sx; ix--) {
				// roadSize counts visible cells whose base tile is above 9.
				if (getTileBase(0, ix, iy) > 9)
					roadSize++;
				idx = getTileBgImg(ix, iy);
				if (idx > 0 && idx <= tileImg[0].length) {
					g.drawImageGLSolid(tileImg[0][idx - 1], px, py);
				} else {
					g.drawImageGLSolid(tileImg[0][99], px, py);
				}
				px -= SIZE;

			}
			px = spx;
			py -= SIZE;
		}
		px = -fx + MainView.cx + ex * SIZE;
		spx = px;
		py = -fy + MainView.cy + ey * SIZE;
		// Foreground images draw with blending on, over the background.
		g.setBlend(true);
		for (int iy = ey; iy >= sy; iy--) {
			for (int ix = ex; ix >= sx; ix--) {
				idx = getTileFgImg(ix, iy);
				if (idx > 0 && idx <= tileImg[1].length)
					g.drawImageGLSolid(tileImg[1][idx - 1], px, py);
				px -= SIZE;
			}
			px = spx;
			py -= SIZE;
		}
	}

	/**
	 * Reuses the range drawTile computed, so it must run after it; the upper floor's background
	 * and foreground draw over the ground.
	 */
	void drawUpTile(G g) {
		int idx;
		if (maparray[1] != null) {
			int px = -fx + MainView.cx + ex * SIZE, spx = px, py = -fy
					+ MainView.cy + ey * SIZE;
			for (int iy = ey; iy >= sy; iy--) {
				for (int ix = ex; ix >= sx; ix--) {
					if (getTileBase(0, ix, iy) > 9)
						roadSize++;
					idx = getUpTileBgImg(ix, iy);
					if (idx > 0 && idx <= tileImg[0].length) {
						g.drawImageGL(tileImg[0][idx - 1], px, py, 0);
					}
					idx = getUpTileFgImg(ix, iy);
					if (idx > 0 && idx <= tileImg[1].length)
						g.drawImageGL(tileImg[1][idx - 1], px, py, 0);
					px -= SIZE;
				}
				px = spx;
				py -= SIZE;
			}
		}
	}

	int getUpTileBgImg(int ix, int iy) {
		if (ix >= 0 && iy >= 0 && ix < x && iy < y)
			return (maparray[1][iy][ix] >> 8) & 0xff;
		else
			return 0;
	}

	int getUpTileFgImg(int ix, int iy) {
		if (ix >= 0 && iy >= 0 && ix < x && iy < y)
			return (maparray[1][iy][ix] >> 16) & 0xff;
		else
			return 0;
	}

	/**
	 * Returns the shared tempPos, overwritten by the next call, for the first cell in row-major
	 * order with base t, or null if none.
	 */
	public POS getPOSBaseTile(int t) {

		for (tempPos.y = 0; tempPos.y < y; tempPos.y++)
			for (tempPos.x = 0; tempPos.x < x; tempPos.x++)
				if (getTileBase(0, tempPos.x, tempPos.y) == t)
					return tempPos;
		return null;

	}

	public int getTileBase(int floor, float easyX, float easyY) {
		if (easyX >= 0 && easyY >= 0 && easyX < x && easyY < y)
			return maparray[floor][(int) easyY][(int) easyX] & 0xff;
		else
			return 0;
	}

	/**
	 * Reads the cell len steps away in direction dir; e.g. dir 2 and len 3 from (4,5) read (7,5).
	 */
	public int getTileBase(int floor, float easyX, float easyY, int dir, int len) {
		easyX += _dx[dir] * len;
		easyY += _dy[dir] * len;
		if (easyX >= 0 && easyY >= 0 && easyX < x && easyY < y)
			return maparray[floor][(int) easyY][(int) easyX] & 0xff;
		else
			return 0;
	}

	/**
	 * Maps arrow tiles to _dx/_dy indexes: 11 and 15 up (0), 12 and 16 right (2), 13 and 17 down
	 * (4), 14 and 18 left (6). Tiles 19 and above return their id negated; anything else, and
	 * cells off the map, return -1.
	 */
	public int getTileDir(int floor, float easyX, float easyY) {
		int t, i = -1;
		if (easyX >= 0 && easyY >= 0 && easyX < x && easyY < y) {
			t = maparray[floor][(int) easyY][(int) easyX] & 0xff;
			if (t == 11 || t == 15)
				i = 0;
			else if (t == 12 || t == 16)
				i = 2;
			else if (t == 13 || t == 17)
				i = 4;
			else if (t == 14 || t == 18)
				i = 6;
			else if (t != 10 && t >= 19)
				i = -t;
		}
		return i;
	}

	abstract void setState(int state);

	boolean isPaused() {
		return bPause;
	}

	void pause() {
		bPause = true;
	}

	void resume() {
		bPause = false;
	}

	public int getTileBgImg(int ix, int iy) {
		return ix >= 0 && iy >= 0 && ix < x && iy < y ? (maparray[0][iy][ix] & 0xff00) >> 8: 0;
	}

	public int getTileFgImg(int ix, int iy) {
		return ix >= 0 && iy >= 0 && ix < x && iy < y ? (maparray[0][iy][ix] & 0xff0000) >> 16: 0;
	}

	public int getTileObj(int ix, int iy) {
		return ix >= 0 && iy >= 0 && ix < x && iy < y ? (maparray[0][iy][ix] >> 24) & 0xff: 0;
	}

	void drawItem(G g) {
		// Items whose draw returns true, via ctrl, are removed; i and s step back to keep the walk
		// in step.
		int s = itemv.size();
		for (int i = 0; i < s; i++) {
			tempItem = itemv.get(i);
			if (tempItem.draw(g)) {
				itemv.remove(i);
				i--;
				s--;
			}
		}

	}

	abstract void addItem(POS pos, int type);

	abstract void initMap();


	abstract class Effect extends POS {
		abstract boolean draw(G g, float x, float y);
	}

	/**
	 * Each effect builds its own MMR from the shared one and turns looping off, so draw reports
	 * when it is done.
	 */
	class EffMMR extends Effect {

		MMR mmr;

		public EffMMR(MMR ani, int x, int y) {
			mmr = new MMR(ani);
			this.x = x;
			this.y = y;
			mmr.setLoop(false);
		}

		@Override
		boolean draw(G g, float x, float y) {
			return mmr.draw(g, x, y);
		}

	}

	abstract class Item extends POS {
		int h;
		int drawX, drawY;
		int type = -1;

		abstract boolean ctrl();

		boolean draw(G g) {
			// Item x and y are tile coordinates; the image is centred in the cell and raised h /
			// 60 pixels.
			drawX = x * SIZE + (SIZE >> 1) - fx + MainView.cx;
			drawY = y * SIZE + (SIZE >> 1) - fy + MainView.cy - h / 60;
			if (h > 0)
			{
				// Shadow scale is 4000 / (h + 800): h 1200 gives 2 and h 3200 gives 1, so it
				// shrinks as the item rises, while staying at ground level plus 9 pixels.
				float size = 1f / ((h + 800) / 4000f);
				g.drawImageGLScale(shadow, drawX, drawY + (h / 60) + 9, size, size, def.CENTER);
				
			}
				
			g.drawImageGL(itemImg[type], drawX, drawY, def.CENTER);
			return ctrl();
		}
	}

}
