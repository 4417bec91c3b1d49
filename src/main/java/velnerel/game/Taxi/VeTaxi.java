package velnerel.game.Taxi;

import java.util.LinkedList;

import velnerel.lib.G;
import velnerel.lib.MMR;
import velnerel.lib.MainViewT;
import velnerel.lib.POS;
import velnerel.lib.POSV;
import velnerel.lib.Sound;
import velnerel.lib.Timer;
import velnerel.lib.def;

/**
 * The player's taxi, driven from state, dir and bBoost. Ghost cars use the same class and are
 * moved by Ghost instead of drive(). speed is four times the speed shown in the HUD: getSpeed()
 * is speed / 4 when the car runs straight, so var_.speed 150 gives mSpeed 600 and lockedSpeed 400
 * holds the car at 100.
 */
public class VeTaxi extends Vehicle {
	static final int UNKNOWN = -1;
	// Speed lost per ms while coasting or idling
	static final float FRICTION = 0.06f;

	int nType;
	byte[] eqItem;
	int MARK_NUM = 40;
	boolean bHold, bBoost, bSkid, bCrashEffect, bSndBoost, bSndDrift, bLDrf;
	int gripState = GRIP;
	Timer backTimer;
	// Skid marks in world units; z is the heading + 1 when joined to the mark before, else 0.
	LinkedList<POSV> marks = new LinkedList<POSV>();
	boolean bMarking;

	public VeTaxi(int type, POS tilePos, byte[] eqItem) {
		super(tilePos);
		this.eqItem = eqItem;
		setPOS(tilePos);
		// The start cell, which Traffic.initMap reads for the lane's heading before the first drive.
		sx = tilePos.x;
		sy = tilePos.y;
		mSpeed = var_.speed * 4;
		reload(type);
	}

	/**
	 * Loads the sprite mmr/taxi_<type>. UNKNOWN leaves the car without one.
	 */
	void reload(int type) {
		nType = type;
		if (img != null)
			img.close();
		img = null;
		if (type == UNKNOWN)
			return;
		img = new MMR("taxi_" + type);
		img.setLoop(true);
		_idxImg = img.img.length - 16;
		setDir(dir);
	}

	@Override
	void drive() {
		int itv = map.itv;
		bCrash = false;
		if (crashTimer != null && crashTimer.getFrame() > 20)
			crashTimer = null;

		mSpeed = var_.speed * 4;
		float top = mSpeed;
		float ac = (var_.acc + 30) / 500f, br = (var_.brake + 50) / 250f;
		int st = bHold ? BRAKE : state;
		if (bBoost && (st != ACCEL || var_.boost <= 0))
			bBoost = false;
		if (bBoost) {
			top = top * 3 / 2;
			ac *= 2;
			var_.boost = Math.max(0, var_.boost - 100 * itv);
		} else if (lockedSpeed > 0)
			top = Math.min(top, lockedSpeed);
		// Out of fuel or with a broken hull the car only crawls.
		if (var_.fuel <= 0 || var_.hull <= 0)
			top = Math.min(top, mSpeed / 4);

		if (st != BRAKE)
			backTimer = null;
		switch (st) {
		case ACCEL:
			if (speed < top)
				speed = Math.min(top, speed + (speed < 0 ? br : ac) * itv);
			else
				speed = Math.max(top, speed - br * itv);
			break;
		case BRAKE:
			if (speed > 0)
				speed = Math.max(0, speed - br * itv);
			else if (speed < 0)
				speed = Math.min(0, speed + br * itv);
			else if (!bHold) {
				// Holding the brake at a standstill for half a second engages reverse.
				if (backTimer == null)
					backTimer = new Timer(500);
				else if (backTimer.getFrame() > 0) {
					backTimer = null;
					state = REVERSE;
				}
			}
			break;
		case REVERSE:
			if (speed > 0)
				speed = Math.max(0, speed - br * itv);
			else
				speed = Math.max(-top / 4, speed - ac * itv);
			break;
		default:
			if (speed > 0)
				speed = Math.max(0, speed - FRICTION * itv);
			else
				speed = Math.min(0, speed + FRICTION * itv);
			break;
		}

		// dp is this frame's move along the heading. vp follows it by at most gr per axis, and
		// the lag after a turn is the slide.
		float f = speed * itv / 2;
		if ((dir & 1) != 0)
			f *= 0.7071f;
		dp.x = (int) (f * Map._dx[dir]);
		dp.y = (int) (f * Map._dy[dir]);
		int gr = Math.max(1, var_.grip * itv * itv / 200);
		vp.x += Math.max(-gr, Math.min(gr, dp.x - vp.x));
		vp.y += Math.max(-gr, Math.min(gr, dp.y - vp.y));
		x += vp.x;
		y += vp.y;
		setPosStat();
		realLength = (float) Math.hypot(vp.x, vp.y);
		realSpeed = realLength / (2 * itv);

		// Drifting: moving forward above 40 with the motion still a sixth off the heading
		int lag = Math.abs(dp.x - vp.x) + Math.abs(dp.y - vp.y);
		int side = Map._dx[dir] * vp.y - Map._dy[dir] * vp.x;
		if (speed > 0 && realSpeed > 40 && Map._dx[dir] * vp.x + Map._dy[dir] * vp.y > 0
				&& lag * 6 > Math.abs(vp.x) + Math.abs(vp.y)) {
			gripState = DRIFT;
			bLDrf = side > 0;
		} else
			gripState = GRIP;
		bSkid = gripState == DRIFT || st == BRAKE && realSpeed > 50;
		addMark();

		if (bBoost != bSndBoost) {
			if (bBoost)
				Sound.play(0, true);
			else
				Sound.stop(0);
			bSndBoost = bBoost;
		}
		if (bSkid != bSndDrift) {
			if (bSkid)
				Sound.play(3, true);
			else
				Sound.stop(3);
			bSndDrift = bSkid;
		}

		if (!var_.isCashItemEnabled(2) && var_.fuel > 0) {
			int used = (int) realLength / 25;
			var_.fuel = Math.max(0, var_.fuel - used);
			map.nRunGas -= used;
		}

		// The illegal meter drains while no police car has been seen, and a chase ends when it
		// is empty.
		if (Map.gameType == Map.TRANS && var_.fIligal > 0 && !var_.bPoliceInScreen) {
			var_.fIligal -= itv / 200f;
			if (var_.fIligal <= 0)
				((Traffic) map).resetChase();
		}
	}

	/**
	 * Raises the illegal meter (0 to 100, counted from level 10); a full meter starts the police
	 * chase.
	 */
	void addIlegal(float amount) {
		if (var_.level < 10)
			return;
		var_.fIligal = Math.min(100, var_.fIligal + amount);
		if (var_.fIligal >= 100)
			((Traffic) map).setChase();
	}

	void addMark() {
		if (!bSkid) {
			bMarking = false;
			return;
		}
		if (bMarking && Math.abs(x - marks.getLast().x) + Math.abs(y - marks.getLast().y) < 8000)
			return;
		POSV m = marks.size() >= MARK_NUM ? marks.removeFirst() : new POSV();
		m.set(x, y, bMarking ? dir + 1 : 0);
		marks.addLast(m);
		bMarking = true;
	}

	/**
	 * Draws two tyre tracks between joined marks, n pixels wide.
	 */
	void drawSkidmark(G g, int n) {
		int c = g.getLastColor();
		g.setGLColor(0x50000000);
		g.setGLStrokeWidth(n * G.scaleW);
		POSV p = null;
		for (POSV m : marks) {
			if (p != null && m.z > 0) {
				int ox = -Map._dy[m.z - 1] * 9, oy = Map._dx[m.z - 1] * 9;
				float x0 = p.x / Map.SEG - map.fx + MainViewT.cx, y0 = p.y / Map.SEG - map.fy + MainViewT.cy;
				float x1 = m.x / Map.SEG - map.fx + MainViewT.cx, y1 = m.y / Map.SEG - map.fy + MainViewT.cy;
				g.drawLineGL(x0 + ox, y0 + oy, x1 + ox, y1 + oy);
				g.drawLineGL(x0 - ox, y0 - oy, x1 - ox, y1 - oy);
			}
			p = m;
		}
		g.setGLColor(c);
	}

	/**
	 * A ghost leaves the tracks of its replayed skids.
	 */
	void drawGhostEffect(G g) {
		addMark();
		drawSkidmark(g, 2);
	}

	@Override
	public boolean draw(G g, boolean bP) {
		// The loops stop while the game is paused or the car is held.
		if (vCtrlType == 1 && (bP || bHold)) {
			if (bSndBoost)
				Sound.stop(0);
			if (bSndDrift)
				Sound.stop(3);
			bSndBoost = bSndDrift = false;
		}
		boolean result = super.draw(g, bP);
		if (imgName != null)
			g.drawImageGL(imgName, drawX, drawY - 30, def.BC);
		return result;
	}
}
