/*
 * Runs the in-game driving scene. It loads the UI images, builds the on-screen buttons, and
 * creates the player taxi plus a Traffic or Lap map depending on Map.gameType. Each draw call
 * updates the music, pauses or resumes the map when overlay controls open or close, then draws the
 * map, HUD and controls. Touches go first to the RectUI buttons, then to onPress, onRelease or
 * onDrag. Those set vTaxi.state, the steering value agl and the pedal flags that drawControl
 * renders, while buttonTimer keeps steering going while a finger is held. onLoaded must run before
 * draw or touch, because it creates map, vTaxi and UIs.
 */
package velnerel.game.Taxi;

import android.graphics.Rect;
import android.view.MotionEvent;

import javax.microedition.khronos.opengles.GL10;

import velnerel.game.Taxi.GG.ArmActivity;
import velnerel.game.Taxi.GG.R;
import velnerel.lib.G;
import velnerel.lib.Image;
import velnerel.lib.MMR;
import velnerel.lib.MainViewT;
import velnerel.lib.MathEx;
import velnerel.lib.Num;
import velnerel.lib.POS;
import velnerel.lib.POSV;
import velnerel.lib.Scene;
import velnerel.lib.Sound;
import velnerel.lib.Timer;
import velnerel.lib.def;

public class ScenePLAY extends Scene {
	public static boolean bTestRun = false;
	/**
	 * When set, replay player-switch buttons replace the driving buttons, and drawControl and
	 * drawInfo are skipped. Touches that no button consumes are dropped.
	 */
	public static boolean bReplay = false;
	/**
	 * Static, so the minimap-or-gauges choice carries over to the next instance of this scene.
	 */
	static boolean bMinimap = true;
	MMR effect;
	boolean bHorn = false, bClose = false;
	/**
	 * Ten speed-line particles, each holding x, y, length factor, remaining life, x step and y
	 * step; drawHighSpeedRunLine spawns and advances them.
	 */
	float[][] vec = new float[10][6];
	int dx, dy, px, py;
	/**
	 * For control type 0 this is a turn step of -1, 0 or 1. For other types it is a direction
	 * sector 0..7 from setAngle, or -1 when no direction is held.
	 */
	int agl;
	Image[] button, mainUI;
	Num wnum = null;
	Map map;
	CtrlWorldMap ctrlWorldMap;
	RectUI[] UIs;
	Timer buttonTimer;
	boolean bHoldCar, goGarage = false;
	/**
	 * Index of the horn button in UIs; it stays -1 when that button is not created, and
	 * drawControl moves the button per control type.
	 */
	int nHornButton = -1;
	public static int idBGM;
	/**
	 * _idBGM is the last track handed to Sound.playbg, and normalBGM is the track to restore after
	 * the fast-driving music.
	 */
	int _idBGM = -1, normalBGM = -1;
	/**
	 * steadySpeed is the smoothed taxi speed used by the HUD and speed lines; oldIlegal is last
	 * frame's var_.fIligal, used to spot a rise.
	 */
	float steadySpeed = 0, oldIlegal = 0;
	/**
	 * Time in milliseconds before which the violation warning sound is not played again.
	 */
	long sndWarnCool = 0;
	ScriptHandler sh;
	VeTaxi vTaxi;
	int prsDir = -1;
	/**
	 * Pedal states set by touch handling and cleared on release; drawControl draws the pressed
	 * pedal images from them.
	 */
	boolean prsAccl = false, prsBrake = false;
	Rect leaderboardRect;
	Rect questRect;
	ScenePLAY() {
	}

	@Override
	public void close() {
		// Releases the map, images, effect, number font and script, stops sound channel 0 and
		// saves options; wnum and map are created in onLoaded.
		map.close();
		G.recycle(button);
		G.recycle(mainUI);
		G.recycle(effect);
		wnum.close();

		Sound.stop(0);

		if (sh != null) sh.close();

		if (ctrlWorldMap != null) {
			ctrlWorldMap.release();
		}
		ArmActivity.mInstance.ShowFBNativeAds(8);
		var_.saveOption();
	}

	void backMenu() {
		// In TRANS mode the position is saved with floor packed into bits 16..19 and mapView into
		// bits 20 and up, which onLoaded unpacks. For example, sy 300, floor 2 and mapView 1 give
		// 300 + 131072 + 1048576 = 1179948.
		if (Map.gameType == Map.TRANS) {
			var_.sx = vTaxi.sx;
			var_.sy = vTaxi.sy + (vTaxi.floor << 16) + (map.mapView << 20);
			var_.saveCar();
			var_.saveUserData();
		}
		// The garage request wins; otherwise the next scene follows the game type.
		if (goGarage)
			MainViewT.nextScene(Scene.GARAGE);
		else if (Map.gameType == Map.TRANS)
			MainViewT.nextScene(Scene.TITLE);
		else if (Map.gameType == Map.TIMEATTACK || Map.gameType == Map.DRIFT)
			MainViewT.nextScene(Scene.TIMEATTACK);
		else
			MainViewT.nextScene(Scene.TUTORIAL);
	}

	@Override
	public boolean onBackPressed() {
		if (map == null)
			return false;
		// Each back press closes only one overlay, checked in the order options, pause menu, world
		// map. The pause menu opens only when none was removed and no other control is open.
		if (!removeCtrl(CtrlOption.class))
			if (!removeCtrl(CtrlPauseMenu.class))
				if (!removeCtrl(CtrlWorldMap.class))
					if (!hasCtrl())
						showPauseMenu();
		return true;
	}
	public void showPauseMenu() {
		// Refuses to stack a pause menu on any open control, and clears the boost and drift sound
		// flags so those sounds end while paused.
		if (!Scene.hasCtrl()) {
			Scene.addCtrl(new CtrlPauseMenu(map));
			this.vTaxi.bSndBoost = this.vTaxi.bSndDrift = false;
		}
	}
	public void closeWorldMapOrPauseMenu() {
		Scene.removeCtrl(CtrlWorldMap.class);
		Scene.removeCtrl(CtrlPauseMenu.class);
	}
	@Override
	public void changeShot(int cShot) {
		if (cShot == 0)
			closeWorldMapOrPauseMenu();
	}

	void initWorldMap() {
		// A single CtrlWorldMap is created lazily and reused on later openings; sound channels 0
		// and 5 are stopped while it shows.
		if (ctrlWorldMap == null)
			this.ctrlWorldMap = new CtrlWorldMap(map);
		this.addCtrl(this.ctrlWorldMap);
		Sound.stop(0);
		Sound.stop(5);
		this.vTaxi.bSndBoost = this.vTaxi.bSndDrift = false;
	}

	void addButtons() {
		// Fills the 11-slot UIs array in order: at most 9 entries outside replay and 3 in replay.
		// The unused slots stay null, and draw and touch skip them. dx starts at 6 and moves to 71
		// after the pause button; the world map button uses 71, the quest button 136 and the
		// leaderboard button 206.
		int idButton = 0;
		int dx = 6;
		int bw = 65;
		UIs = new RectUI[11];
		UIs[idButton++] = new RectUI(this.mainUI[7], dx, 6, 73, 66) {
			void onClick() {
				if (map.isPaused())
					closeWorldMapOrPauseMenu();
				else
					showPauseMenu();
			}
		};
		dx += bw;
		if (bReplay) {
			int x = 20, y = 400;
			UIs[idButton++] = new RectUI(this.mainUI[22], x,
					y, 73, 66) {
				void onClick() {
					if (Lap.class.isInstance(map))
						((Lap) map).nextPlayer(true);
				}
			};
			x += 80;
			UIs[idButton++] = new RectUI(this.mainUI[23],
					x, y, 73, 66) {
				void onClick() {
					if (Lap.class.isInstance(map))
						((Lap) map).nextPlayer(false);
				}
			};
			x += 80;
		} else {
			if (var_.maxBoost > 0) {
				UIs[idButton++] = new RectUI(
						this.button[3], MainViewT.w - 110, MainViewT.h-225, 73, 66) {
					void onClick() {
						// A click with an empty boost tank only plays sound 2.
						if (var_.boost == 0)
							Sound.play(2, false);
					}
					// Boost starts only while boost remains, and sets the same state 1 that the
					// accelerator uses; releasing the button always ends boost.
					void onPushed(boolean bPressed) {
						if (bPressed) {
							if (var_.boost > 0) {
								vTaxi.bBoost = true;
								vTaxi.state = 1;
							}
						} else {
							vTaxi.bBoost = false;
						}
					}
				};
			}
			UIs[idButton++] = new RectUI(this.mainUI[25],
					MainViewT.w - 260, 6, 73, 66) {
				void onClick() {
					bMinimap = true;
				}
				// The currently chosen view's button is drawn greyed with the 0x80808080 tint,
				// marking it as active.
				void draw(G g) {
					if (bMinimap)
						g.drawImageGLColor(ScenePLAY.this.mainUI[25],
								this.rc.left, this.rc.top, 0x80808080);
					else
						super.draw(g);
				}
			};
			UIs[idButton++] = new RectUI(this.mainUI[26],
					MainViewT.w - 260, 66, 73, 66) {
				void onClick() {
					bMinimap = false;
				}
				void draw(G g) {
					if (!bMinimap)
						g.drawImageGLColor(ScenePLAY.this.mainUI[26],
								this.rc.left, this.rc.top, 0x80808080);
					else
						super.draw(g);
				}
			};
			if (Map.gameType == Map.TRANS) {
				UIs[idButton++] = new RectUI(this.mainUI[7],
						MainViewT.w - 200, MainViewT.h-200, 73, 66) {
					// Toggles the speed lock between 0 and 400. draw copies var_.lockedSpeed into
					// the taxi every frame and tints the icon green while locked.
					void onClick() {
						if (var_.lockedSpeed == 0) {
							var_.lockedSpeed = 400;
						} else {
							var_.lockedSpeed = 0;
						}
						vTaxi.lockedSpeed = var_.lockedSpeed;
					}
					void draw(G g) {
						vTaxi.lockedSpeed = var_.lockedSpeed;
						g.drawImageGLColor(button[10], this.rc.left, this.rc.top, 
								vTaxi.lockedSpeed > 0 ? 0xff00ff00 : 0xff808080);
					}
				};
				nHornButton = idButton;
				UIs[idButton++] = new RectUI(
						this.button[11], 98, MainViewT.h-156, 64, 66) {
					// The looping horn sound 26 starts only on the change to pressed and stops on
					// release; bHorn also feeds passenger honking in draw.
					void onPushed(boolean bPressed) {
						if (bPressed && !bHorn) {
							Sound.play(26, true);
						}
						if (!bPressed) {
							Sound.stop(26);
						}
						bHorn = bPressed;
					}
				};
				UIs[idButton++] = new RectUI(
					this.mainUI[8], dx, 6, 73, 66) {
					void onClick() {
						initWorldMap();
					}
				};
				dx = bw+71;
				UIs[idButton++] = new RectUI(
						this.mainUI[16], dx, 3, 73, 66) {
					void onClick() {
						if (MainView.cq.bQuest){
							MainView.cq.show();
						}
					}
					void draw(G g) {
						if (MainView.cq.bQuest) {
							super.draw(g);
							// Progress text userVal / cqVal[1] is shown only when cqVal[0] is 0 or
							// 10.
							if (MainView.cq.cqVal[0] == 0 || MainView.cq.cqVal[0] == 10) {
								g.drawImageGL(mainUI[17], 
										this.rc.centerX(), this.rc.bottom - 10, def.HC);
								map.number.drawNumberGL(g, MainView.cq.userVal, this.rc.centerX()-5, this.rc.bottom-10, 
										def.R);
								map.number.drawNumberGL(g, MainView.cq.cqVal[1], this.rc.centerX()+5, this.rc.bottom-10, 
										def.L);
							}
						}
					}
				};
				dx += 70;
				UIs[idButton++] = new RectUI(
						this.mainUI[21], 
						dx, 3, 73, 66) {
					void onClick() {
						ArmActivity.mInstance.showLeaderboard(G.getString(R.string.leaderboard_passenger_score));					
					}
				};
			}
		}
	}

	@Override
	public void onLoaded() {
		// Images b0..b11 and m0..m26 load before addButtons, because the buttons keep references
		// to them.
		MainViewT.bCanvasEnable = false;
		var_.loadUserData();
		wnum = new Num("w", 10);
		button = new Image[12];
		mainUI = new Image[27];
		int i;
		for (i = 0; i < button.length; i++) {
			button[i] = Image.load("img/ui/b" + i + ".png");
		}
		for (i = 0; i < mainUI.length; i++) {
			mainUI[i] = Image.load("img/ui/m" + i + ".png");
		}
		bHoldCar = false;
		addButtons();

		// Only the low 16 bits of the saved sy are the y position; floor and mapView are unpacked
		// from the higher bits below in TRANS mode.
		this.vTaxi = new VeTaxi(var_.carItem - 1, new POS(var_.sx,
				var_.sy & 0xffff), var_.eqItem);
		if (Map.gameType == Map.TRANS) {
			ArmActivity.mInstance.reloadNativeAds();
			map = new Traffic(vTaxi);
			vTaxi.floor = (var_.sy >> 16) & 0xf;
			map.mapView = ((var_.sy >> 20) & 0xf);
		} else
			map = new Lap(vTaxi);
		// Back-reference that drawViolation uses through map.sp to reach this scene's images.
		map.sp = this;
		map.setFocus(vTaxi);
		MainView.cq.map = map;
		try{
			sh = new ScriptHandler(Map.trackName, this);
		} catch (Exception e) {
			e.printStackTrace();
			sh = null;
		}
		// A script with zero length is treated the same as having no script.
		if (sh != null && sh.getLength() == 0)
			sh = null;

		vTaxi.vCtrlType = 1;
		Vehicle.map = map;
		if (Map.gameType == Map.TRANS) {
			map.loadArea(var_.zoneOpen);
		} else
			Sound.stopbg();
		if (var_.bControlType == 1) {
			// Control type 1 starts with no direction sector highlighted.
			agl = -1;
		}
		map.initMap();
		normalBGM = R.raw.s01_bg0;
		idBGM = R.raw.s01_bg0;
		super.onLoaded();
	}

	@Override
	public void draw(G g) {
		g.setColor(0xffffffff);
		g.setFontColor(0xffffffff);
		// A change to idBGM is noticed by comparing it with _idBGM. The new track then starts on
		// the UI thread, so other methods only need to assign idBGM.
		if (_idBGM != idBGM) {
			_idBGM = idBGM;
			ArmActivity.mInstance.runOnUiThread(new Runnable() {
				public void run() {
					Sound.playbg(idBGM, true);
				}
			});
		}
		if (bHorn && Map.gameType == Map.TRANS) {
			// Holding the horn in TRANS mode adds violation in proportion to frame time when
			// addPsgHonk reports true; a 50 ms frame adds 1.0.
			if (Passenger.map.addPsgHonk(MainViewT._dt)) {
				map.myCar.addIlegal(MainViewT._dt / 50.0f);
			}
		}
		g.setAlpha(255);
		// On the closing frame the map is drawn once more under its lock, a thumbnail is taken (in
		// TRANS mode, or when a medal prize exists), and the scene leaves through backMenu.
		if (bClose) {
			synchronized (map) {
				map.draw(g);
				if (Map.gameType == Map.TRANS) {
					g.getScreenThumbnail(500, 250, 0.75f);
				} else if (var_.medalPrize >= 0) {
					g.getScreenThumbnail(500, 250, 0.66f);
				}
				backMenu();
			}
		} else if (sh != null && sh.read() == 1) {
			bClose = true;
		} else {
			// Any open control pauses the map. While the world map is open, the rest of the scene
			// drawing is skipped for the frame.
			if (Scene.hasCtrl()) {
				if (!map.isPaused()) {
					if (Map.gameType == Map.TRANS) {
						ArmActivity.mInstance.ShowFBNativeAds(8);
					}
					map.pause();
				}
				if (Scene.isExist(CtrlWorldMap.class) != null)
					return;
			} else {
				if (map.isPaused()) {
					map.resume();
					if (Map.gameType == Map.TRANS) {
						ArmActivity.mInstance.ShowFBNativeAds(0);
					}
				}
				// Exponential smoothing over about one second: with old value 20, speed 30 and dt
				// 100 the result is (20*900 + 30*100)/1000 = 21.
				steadySpeed = (steadySpeed * (1000L - MainView._dt) + this.vTaxi
						.getSpeed() * MainView._dt) / 1000.0f;
			}
			map.draw(g);

			// When fuel and hull are both empty, the fuel warning is right-anchored and the hull
			// warning left-anchored at the centre, so they sit side by side.
			if (var_.fuel <= 0)
				g.drawImageGL(this.mainUI[12
						+ Timer.getFrame(0, 1, 120)], MainViewT.cx, MainViewT.cy
						- 45 + Timer.getFrameLoop(0, 5, 60),
						(var_.hull > 0) ? def.HC
								: def.R);
			if (var_.hull <= 0)
				g.drawImageGL(this.mainUI[14
						+ Timer.getFrame(0, 1, 120)], MainViewT.cx, MainViewT.cy
						- 45 + Timer.getFrameLoop(0, 5, 60),
						(var_.fuel <= 0) ? def.L
								: def.HC);
			if (map.state == Map.RUN) {
				drawHighSpeedRunLine(g);
			}
			if (sh != null)
				sh.draw(g);

			if (!bReplay) {
				drawControl(g);
				drawInfo(g);
			}
			for (RectUI ui : UIs)
				if (ui != null)
					ui.draw(g);
			// Played time and quest popups advance only while the map runs.
			if (!map.isPaused()){
				SaveFile.updatePlayedTime();
				if (MainView.cq.bModified && Map.gameType == Map.TRANS)
					MainView.cq.show();
			}
		}
	}
	void drawHighSpeedRunLine(G g) {
		// Speed lines fade out below 70% of top speed. The normal music comes back only below 30%,
		// so speeds between those bounds do not swap tracks back and forth.
		if (steadySpeed * 4 < map.myCar.mSpeed * 0.7f) {
			for (int i = 0; i < this.vec.length; i++) {
				--this.vec[i][3];
			}
			if (steadySpeed * 4 < map.myCar.mSpeed * 0.3f
					&& idBGM == R.raw.s00_title)
				idBGM = normalBGM;
			return;
		}
		// Switches to the fast-driving track and remembers the current one, unless the title track
		// or s03_bg0 is already selected.
		if (idBGM != R.raw.s00_title && idBGM != R.raw.s03_bg0) {
			normalBGM = idBGM;
			idBGM = R.raw.s00_title;
		}
		// New lines move opposite to the taxi's velocity vector, at a step scaled by speedRatio
		// (steadySpeed/30).
		float speedRatio = this.steadySpeed / 30.0f, len, vx, vy;
		vx = vTaxi.vp.x;
		vy = vTaxi.vp.y;
		len = (float) Math.hypot(vx, vy);
		vx /= -len;
		vy /= -len;
		vx *= speedRatio;
		vy *= speedRatio;
		int iLastColor;
		for (int i = 0; i < this.vec.length; i++) {
			// Expired particles respawn within 20 px of the screen centre, with a life that grows
			// with speed.
			if (this.vec[i][3] <= 0) {
				this.vec[i][0] = MainViewT.cx + MathEx.rand(-20, 20) + vx;
				this.vec[i][1] = MainViewT.cy + MathEx.rand(-20, 20) + vy;
				this.vec[i][2] = MathEx.rand(1.0f, 3.0f);
				this.vec[i][3] = MathEx.rand(4.0f, 7.0f) * speedRatio / 15.0f;
				this.vec[i][4] = vx;
				this.vec[i][5] = vy;
			}
			float px = this.vec[i][0];
			float py = this.vec[i][1];
			float px1 = px + this.vec[i][2] * this.vec[i][4];
			float py1 = py + this.vec[i][2] * this.vec[i][5];
			g.setGLStrokeWidth(0.8f * G.scaleW);
			// The current colour is saved and restored around the translucent black line so later
			// drawing keeps its colour.
			iLastColor = g.getLastColor();
			g.setGLColor(0xa0000000);
			g.drawLineGL(px, py, px1, py1);
			g.setGLColor(iLastColor);
			this.vec[i][3] -= 1;
			this.vec[i][0] += this.vec[i][4];
			this.vec[i][1] += this.vec[i][5];
		}
		g.setGLAlpha(255);
	}
	void drawInfo(G g) {

		if (Map.gameType == Map.TRANS) {
			// The violation meter appears only in TRANS mode from level 10.
			if (var_.level >= 10)
				drawViolation(g, 320, 10);
		}
		if (bMinimap)
			map.drawMiniMap(g);
		else {
			g.drawImageGL(this.mainUI[0],
					MainViewT.w - 3, 3, def.R);
			MainViewT.number[0].drawNumberGL(g, (int) steadySpeed, MainViewT.w
					- 79, 40, def.HC);
			// Needle angle is clamp(steadySpeed*4*252/mSpeed, 0, 252) - 33, which spans -33 to
			// 219. For example, steadySpeed 25 with mSpeed 200 gives 126 - 33 = 93.
			g.drawImageGLAngle(this.mainUI[1],
					MainViewT.w - 78.5f, 55, MathEx.clamp(steadySpeed * 4 * 252
							/ this.vTaxi.mSpeed, 0, 252) - 33,
					def.CENTER);

			// The clip top moves down as hull drops, so only the lower part of the gauge image
			// shows: at half hull the top is 106 - 50 = 56. Integer division rounds the level
			// down.
			g.setClip(MainViewT.w - 151, 106 - var_.hull * 100
					/ var_.maxHull, 59, 100);
			g.drawImageGL(this.mainUI[2], MainViewT.w - 151,
					6, def.L);
			g.setClip(MainViewT.w - 67,
					106 - var_.fuel * 100 / var_.maxFuel, 59, 100);
			g.drawImageGL(this.mainUI[3], MainViewT.w - 67,
					6, def.L);
			g.resetClip();
			if (var_.maxBoost > 0) {
				g.drawImageGL(this.mainUI[4],
						MainViewT.w - 118, 3, def.R);
				g.setClip(MainViewT.w - 186,
						111 - var_.boost * 106 / var_.maxBoost, 100,
						106);
				g.drawImageGL(this.mainUI[5],
						MainViewT.w - 186, 5, 0);
				g.resetClip();
			}
			// Gauge is in tenths, so hull 15 of 100 gives 1. At 2 or below the warning blinks,
			// with alpha used for both the alpha and red channels.
			int gauge = var_.hull * 10 / var_.maxHull;
			if (gauge <= 2) {
				int alpha = Timer.getFrameLoop(0, 0xff, gauge + 1);
				g.drawImageGLColor(this.mainUI[20],
						MainViewT.w - 128, 94, (alpha << 24) | (alpha << 16));
			}
			gauge = var_.fuel * 10 / var_.maxFuel;
			if (gauge <= 2) {
				int alpha = Timer.getFrameLoop(0, 0xff, gauge + 1);
				g.drawImageGLColor(this.mainUI[20],
						MainViewT.w - 65, 94, (alpha << 24) | (alpha << 16));
			}
		}
	}
	void drawAimingImage(G g, Image img, POS v, int preRotate,
			boolean bRotate, boolean bOnEdge, int anc) {
		// The target is located relative to the player's car. With bOnEdge the image is drawn only
		// for an off-screen target, where the line from the centre (400, 240) of an 800x480 layout
		// meets the screen edge.
		int px = v.x - map.myCar.x;
		int py = v.y - map.myCar.y;
		int ang = MathEx.getAngle(px, py);
		if (bOnEdge) {
			if (!map.inScreen(v)) {
				int x = -1, y = -1, tmp;

				int w = img.getWidth() / 2;
				int h = img.getHeight() / 2;

				if (px != 0) {
					if (px < 0) { // left
						// Example: px -1000, py 500, half width 20 gives (20-400)*500/-1000 + 240
						// = 430, which lies inside the edge range, so the image sits at (20, 430).
						tmp = (w - 400) * py / px + 240;
						if (tmp > -h && tmp < 480 + h) {
							x = w;
							y = tmp;
						}
					} else { // right
						tmp = (800 - w - 400) * py / px + 240;
						if (tmp > -h && tmp < 480 + h) {
							x = 800 - w;
							y = tmp;
						}
					}
				}
				// Top and bottom edges are tried only when no side-edge hit was found.
				if (py != 0 && y == -1) {
					if (py < 0) { // top
						tmp = (h - 240) * px / py + 400;
						if (tmp > -w && tmp < 800 + w) {
							x = tmp;
							y = h;
						}
					} else { // bottom
						tmp = (480 - h - 240) * px / py + 400;
						if (tmp > -w && tmp < 800 + w) {
							x = tmp;
							y = 480 - h;
						}
					}
				}
				float fx = x, fy = y;
				if (!bRotate)
					ang = 0;
				g.drawImageGLAngle(img, fx, fy, ang + preRotate, anc);
			}
		} else {
			// Without bOnEdge the marker orbits the screen centre at a radius that nears 150 for
			// far targets and shrinks toward the clamp of 50 as the target approaches.
			float radius = MathEx.clamp(150
					- (float) (Map.SIZESEG * 150)
					/ (float) (Math.hypot(px, py) + 1), 50, 150);
			float fx = MainView.cx + MathEx.sin(ang) * radius / 1000;
			float fy = MainView.cy + MathEx.cos(ang) * radius / 1000;
			if (!bRotate)
				ang = 0;
			g.drawImageGLAngle(img, fx, fy, ang + preRotate, anc);
		}
	}
	void drawViolation(G g, int x, int y) {
		g.drawImageGL(this.mainUI[9], x, y,
				0);
		// During a chase the bar pulses red and the warning sound repeats every 500 ms. Pursuing
		// vehicles get markers drawn in GL_MODULATE mode so the set colour and alpha tint them,
		// and the mode is then restored to GL_REPLACE.
		if (Passenger.map.bChase) {
			int aColor = 0xff000000 | (Timer.getFrameLoop(0, 0xff, 1) << 16);
			g.drawImageGLColor(this.mainUI[18],
					x - 32, y, aColor);
			g.setClip(x + 5, y + 3, (int) (var_.fIligal
					* 187.0f / 100.0f), 27);
			g.drawImageGLColor(this.mainUI[10], x + 5, y + 3,
					0xffff0000);
			g.resetClip();
			if (sndWarnCool < System.currentTimeMillis()) {
				sndWarnCool = System.currentTimeMillis() + 500;
				if (!map.isPaused()) {
					Sound.play(25, false);
				}
			}
			g.setColor(aColor);
			g.setAlpha(0x80);
			G.gl.glTexEnvf(GL10.GL_TEXTURE_ENV,
					GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
			for (Vehicle v : Passenger.map.ve) {
				if (v.isReadyForPursuit()) {
					drawAimingImage(g, map.sp.mainUI[18], v, 0,
							false, false, 3);
				}
			}
			G.gl.glTexEnvf(GL10.GL_TEXTURE_ENV,
					GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
			g.setColor(0xffffffff);
		} else {
			g.drawImageGL(this.mainUI[18], x - 32,
					y, 0);
			g.setClip(x + 5, y + 3, (int) (var_.fIligal
					* 187.0f / 100.0f), 27);
			// Outside a chase the bar blinks and warns, at most once per second, only in frames
			// where violation rose since the last frame; otherwise it is drawn yellow.
			if (oldIlegal < var_.fIligal) {
				if (sndWarnCool < System.currentTimeMillis()) {
					sndWarnCool = System.currentTimeMillis() + 1000;
					if (!map.isPaused()) {
						Sound.play(25, false);
					}
				}
				g.drawImageGLColor(this.mainUI[10], x + 5, y + 3,
						0xff000000 | (Timer.getFrameLoop(0, 0xff, 1) << 16));
			} else
				g.drawImageGLColor(this.mainUI[10], x + 5, y + 3,
						0xffffd900);
			g.resetClip();
		}
		oldIlegal = var_.fIligal;
	}
	void drawLevel_Resources(G g) {
		g.drawImageGL(this.mainUI[9], 420, 443,
				0);
		g.drawImageGL(this.mainUI[11], 400, 444,
				0);
		// Experience bar uses the same clip-width scaling as the violation bar, with 187 px for a
		// full bar.
		g.setClip(425, 446, var_.exp * 187 / var_.maxExp, 27);
		if (!map.bonusState.equals(POSV.zero)) {
			if (!map.isPaused())
				Sound.play(17, true);
		} else
			Sound.stop(17);

		g.drawImageGLColor(this.mainUI[10], 425, 446,
				0xff80ff80);
		g.resetClip();
		// The level-up flag is consumed once: a one-shot effect is created, defaults are saved,
		// and a sound and popup are shown.
		if (var_.bLvup) {
			var_.bLvup = false;
			effect = new MMR("eff");
			effect.setLoop(false);
			ArmActivity.mInstance.saveDefault();
			Sound.play(13, false);
			MainViewT.simplePopup(30);
		}
		var_.lvNum.drawNumberGL(g, var_.level, 400, 445,
				def.R);
		if (effect != null)
			if (effect.draw(g, 400, 445 + 20)) {
				effect.close();
				effect = null;
			}
		var_.drawGoldGL(g, 144, 432);
	}

	void drawControl(G g) {
		// Control type 0 lights the left or right half of the turn pad from agl. Type 1 clips the
		// 8-way pad highlight to the sector in agl. The horn button is moved to suit each layout.
		if (!bHoldCar)
			if (var_.bControlType == 0) {
				g.drawImageGL((this.button[4]),
						130, MainViewT.h-70, def.CENTER);
				if (agl == -1) {
					g.setClip(130 - 107, MainViewT.h-170, 100, 170);
					g.drawImageGL((this.button[9]), 130, MainViewT.h-70,
							def.CENTER);
					g.resetClip();
				} else if (agl == 1) {
					g.setClip(130, MainViewT.h-170, 82 + 130, 170);
					g.drawImageGL((this.button[9]), 130, MainViewT.h-70,
							def.CENTER);
					g.resetClip();
				}
				if (nHornButton >= 0)
					UIs[nHornButton].rc.offsetTo(98, MainViewT.h-200);
			} else if (var_.bControlType == 1) {
				g.drawImageGL((this.button[0]),
						130, MainViewT.h-130, def.CENTER);
				if (agl != -1) {
					switch (agl) {
					case 0:
						g.setClip(95, MainViewT.h-255, 70, 90);
						break;
					case 1:
						g.setClip(165, MainViewT.h-255, 92, 88);
						break;
					case 2:
						g.setClip(165, MainViewT.h-165, 70, 66);
						break;
					case 3:
						g.setClip(165, MainViewT.h-100, 70, 90);
						break;
					case 4:
						g.setClip(95, MainViewT.h-100, 70, 90);
						break;
					case 5:
						g.setClip(5, MainViewT.h-100, 93, 90);
						break;
					case 6:
						g.setClip(5, MainViewT.h-165, 93, 66);
						break;
					case 7:
						g.setClip(5, MainViewT.h-255, 93, 90);
						break;
					}
					g.drawImageGL(
							(this.button[5]), 130,
							MainViewT.h-130, def.CENTER);
					g.resetClip();
				}
				if (nHornButton >= 0)
					UIs[nHornButton].rc.offsetTo(5, MainViewT.h-300);
			}
		// Type 2 draws its image in both bottom corners, matching the corner brake zones that
		// onPress and onDrag use.
		if (var_.bControlType == 2)
		{
			g.drawImageGL(this.button[1], 0, MainViewT.h, def.B);
			g.drawImageGL(this.button[1], MainViewT.w, MainViewT.h, def.R | def.B);
		} else {
			g.drawImageGL(this.button[1], MainViewT.w-200, MainViewT.h-80, def.CENTER);
			g.drawImageGL(this.button[2], MainViewT.w-60, MainViewT.h-88, def.CENTER);
			if (prsBrake)
				g.drawImageGL(this.button[6], MainViewT.w-200, MainViewT.h-80, def.CENTER);
			if (prsAccl)
				g.drawImageGL(this.button[7], MainViewT.w-60, MainViewT.h-88, def.CENTER);
		}
		{
			// While a finger is held, each timer tick keeps steering. Type 0 adds agl to the
			// direction; other types step one toward agl the short way round 8 directions. For
			// example, dir 7 with agl 1 goes +1, dir 2 with agl 5 goes +1, and a gap of exactly 4
			// goes -1.
			if (buttonTimer != null && buttonTimer.isNextFrame()) {
				if (var_.bControlType == 0) {
					if (!bHoldCar && !vTaxi.bHold)
						if (agl != 0) {
							vTaxi.setDir(vTaxi.dir + agl);
						}
				} else {
					if (agl != vTaxi.dir) {
						if ((agl > vTaxi.dir && agl - vTaxi.dir < 4)
								|| (agl < vTaxi.dir && vTaxi.dir - agl > 4)) {
							if (!bHoldCar && !vTaxi.bHold)
								vTaxi.setDir(vTaxi.dir + 1);
						} else if (!bHoldCar && !vTaxi.bHold)
							vTaxi.setDir(vTaxi.dir - 1);
					}
				}
			}
		}
	}

	void setAngle(int x, int y) {
		// Type 2 measures from the screen centre: within 14 px it sets state 4 and returns without
		// changing agl. Other types measure from the pad centre (130, h-130).
		if (!bHoldCar) {
			if (var_.bControlType == 2)
			{
				x -= MainViewT.cx;
				y -= MainViewT.cy;
				if (MathEx.getLength(x, y) < 14) {
					vTaxi.state = 4;
					return;
				} else {
					vTaxi.state = 1;
				}
			} else {
				x -= 130;
				y -= (MainViewT.h-130);
			}
			agl = MathEx.getAngle(x, y);

			// map the angle in degrees to one of 8 direction sectors
			if (agl <= 330 && agl >= 30) {
				if (agl <= 60)
					agl = 1;
				else if (agl < 120)
					agl = 2;
				else if (agl <= 150)
					agl = 3;
				else if (agl < 210)
					agl = 4;
				else if (agl <= 240)
					agl = 5;
				else if (agl < 300)
					agl = 6;
				else
					agl = 7;
			} else {
				agl = 0;
			}
			prsDir = this.agl;
		}
	}
	void onDrag(int x, int y) {
		// Type 2 brakes in the bottom corners, using state 5 when moving backward and state 4
		// otherwise. Elsewhere it steers toward the finger.
		if (var_.bControlType == 2) {
			if (y > MainViewT.h-100 && (x < 130 || x > MainViewT.w-130)) {
				if (vTaxi.speed < 0)
					vTaxi.state = 5;
				else
					vTaxi.state = 4;
				prsBrake = true;
			} else {
				setAngle(x, y);
				if (buttonTimer != null) {
					if (buttonTimer.isNextFrame() && agl != this.vTaxi.dir) {
						if ((agl > vTaxi.dir && agl - vTaxi.dir < 4)
								|| (agl < vTaxi.dir && vTaxi.dir - agl > 4)) {
							if (!bHoldCar && !vTaxi.bHold)
								vTaxi.setDir(vTaxi.dir + 1);
						} else if (!bHoldCar && !vTaxi.bHold)
							vTaxi.setDir(vTaxi.dir - 1);
					}
				} else {
					buttonTimer = new Timer(200);
				}
			}
		} else if (x > 0 && x < 260 && y > MainViewT.h-260) {
			// Type 0 turns left or right by pad half on each 300 ms timer tick; the first drag
			// only creates the timer.
			if (var_.bControlType == 0) {
				if (buttonTimer != null) {
					if (buttonTimer.isNextFrame()) {
						if (x < 130) {
							if (!bHoldCar && !vTaxi.bHold) {
								this.agl = -1;
								vTaxi.setDir(vTaxi.dir - 1);
								prsDir = 0;
							}
						} else {
							if (!bHoldCar && !vTaxi.bHold) {
								this.agl = 1;
								prsDir = 1;
								vTaxi.setDir(vTaxi.dir + 1);
							}
						}
					}
				} else {
					buttonTimer = new Timer(300);
				}
			} else {
				setAngle(x, y);
				if (buttonTimer != null) {
					if (buttonTimer.isNextFrame() && agl != this.vTaxi.dir) {
						if ((agl > vTaxi.dir && agl - vTaxi.dir < 4)
								|| (agl < vTaxi.dir && vTaxi.dir - agl > 4)) {
							if (!bHoldCar && !vTaxi.bHold)
								vTaxi.setDir(vTaxi.dir + 1);
						} else if (!bHoldCar && !vTaxi.bHold)
							vTaxi.setDir(vTaxi.dir - 1);
					}
				} else {
					buttonTimer = new Timer(200);
				}
			}
		} else if (x > MainViewT.w-300 && y > MainViewT.h-140) {
			// The rightmost 120 px of the pedal zone accelerate, and the rest brakes or reverses;
			// setting one pedal flag clears the other.
			if (x > MainViewT.w-120) {
				vTaxi.state = 1;
				prsAccl = true;
				prsBrake = false;
			} else {
				if (vTaxi.speed < 0)
					vTaxi.state = 5;
				else
					vTaxi.state = 4;
				prsBrake = true;
				prsAccl = false;
			}
		}
	}
	void onPress(int x, int y) {
		// Touches in the top-left 140x70 area are ignored here. Touches that fall in no control
		// zone are recorded in map.mousePos as pressed.
		if (x < 140 && y < 70) {
		} else {
			if (var_.bControlType == 2)
			{
				if (y > MainViewT.h-100 && (x < 130 || x > MainViewT.w-130)) {
					if (vTaxi.speed < 0)
						vTaxi.state = 5;
					else
						vTaxi.state = 4;
				} else {
					setAngle(x, y);
					if (agl != this.vTaxi.dir) {
						if ((agl > vTaxi.dir && agl - vTaxi.dir < 4)
								|| (agl < vTaxi.dir && vTaxi.dir - agl > 4)) {
							if (!bHoldCar && !vTaxi.bHold)
								vTaxi.setDir(vTaxi.dir + 1);
						} else if (!bHoldCar && !vTaxi.bHold)
							vTaxi.setDir(vTaxi.dir - 1);
					}
					buttonTimer = new Timer(200);
				}
				return;
			} else if (x > 0 && x < 300 && y > MainViewT.h-300) {
				// The press zone is 300 px wide while the drag zone is 260. Type 0 only reacts in
				// the lowest 160 px, and other presses in the zone fall through to mousePos.
				if (var_.bControlType != 0) {
					setAngle(x, y);
					if (agl != this.vTaxi.dir) {
						if ((agl > vTaxi.dir && agl - vTaxi.dir < 4)
								|| (agl < vTaxi.dir && vTaxi.dir - agl > 4)) {
							if (!bHoldCar && !vTaxi.bHold)
								vTaxi.setDir(vTaxi.dir + 1);
						} else if (!bHoldCar && !vTaxi.bHold)
							vTaxi.setDir(vTaxi.dir - 1);
					}
					buttonTimer = new Timer(200);
					return;
				} else {
					if (y > MainViewT.h-160) {
						if (x < 130) {
							if (!bHoldCar && !vTaxi.bHold) {
								this.agl = -1;
								vTaxi.setDir(vTaxi.dir - 1);
							}
						} else {
							if (!bHoldCar && !vTaxi.bHold) {
								this.agl = 1;
								vTaxi.setDir(vTaxi.dir + 1);
							}
						}
						buttonTimer = new Timer(300);
						return;
					}
				}
			} else if (x > MainViewT.w-300 && y > MainViewT.h-140) {
				if (x > MainViewT.w-120) {
					vTaxi.state = 1;
					prsAccl = true;
				} else {
					// On press, braking is chosen when speed is above 0, and any other speed
					// selects state 5.
					if (vTaxi.speed > 0)
						vTaxi.state = 4;
					else
						vTaxi.state = 5;
					prsBrake = true;
				}
				// Touching either pedal cancels boost.
				vTaxi.bBoost = false;
				return;
			}
			this.map.mousePos.set(x, y, 1);
		}
	}
	void onRelease(int x, int y) {
		// Every release clears the pressed flag in map.mousePos.
		this.map.mousePos.set(x, y, 0);
		if (var_.bControlType == 2) {
			buttonTimer = null;
			// After release the taxi goes to state 2 when stopped or not moving forward. Forward
			// motion continues in state 1 only with auto-acceleration on.
			if (this.vTaxi.vp.x == 0 && this.vTaxi.vp.y == 0
					&& this.vTaxi.speed == 0) {
				this.vTaxi.state = 2;
			} else if (this.vTaxi.speed <= 0) {
				this.vTaxi.state = 2;
			} else {
				if (var_.bAutoAccel)
					this.vTaxi.state = 1;
				else
					this.vTaxi.state = 2;
			}
		} else {
			// Releasing on the pad stops timed steering and resets agl to its neutral value (0 for
			// type 0, -1 otherwise). The early return leaves the pedal flags unchanged.
			if (x > 0 && x < 300 && y > MainViewT.h-300) {
				buttonTimer = null;
				if (var_.bControlType == 0)
					this.agl = 0;
				else
					this.agl = -1;
				return;
			}
			if (x > MainViewT.w-300 && y > MainViewT.h-160) {
				if (this.vTaxi.vp.x == 0 && this.vTaxi.vp.y == 0
						&& this.vTaxi.speed == 0) {
					this.vTaxi.state = 2;
				} else if (this.vTaxi.speed <= 0) {
					this.vTaxi.state = 2;
				} else {
					if (var_.bAutoAccel)
						this.vTaxi.state = 1;
					else
						this.vTaxi.state = 2;
				}
			}
		}
		prsBrake = false;
		prsAccl = false;
	}
	@Override
	public void touch(int type, int idPointer, int x, int y) {
		// Touches are ignored while the map is paused, and a button that consumes the event stops
		// further handling.
		if (map.isPaused()) {
			return;
		}
		for (RectUI ui : UIs)
			if (ui != null)
				if (ui.touch(type, idPointer, x, y))
					return;
		if (bReplay)
			return;

		// Only when a lap ended in CLEAR or FAIL does a tap after drawTimer passes frame 5 close
		// the scene. The cast holds because onLoaded builds a Lap for every non-TRANS game type.
		if (Map.gameType == Map.TRANS || (map.state != Map.CLEAR && map.state != Map.FAIL)) {

		} else if (type == MotionEvent.ACTION_DOWN) {
			if (((Lap) map).drawTimer.getFrame() > 5) {
				bClose = true;
				return;
			}
		}

		switch (type) {
		case MotionEvent.ACTION_DOWN:
			this.onPress(x, y);
			break;
		case MotionEvent.ACTION_UP:
			this.onRelease(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			this.onDrag(x, y);
			break;
		}
		// Records the last touch position for every event that reaches this point.
		px = x;
		py = y;
	}
}
