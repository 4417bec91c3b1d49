/*
 * Simulates one car on a tile grid, either ordinary traffic or a police car that can chase.
 * Position is x/y in fine units, sx/sy is the cell, and dir is one of eight 45-degree headings.
 * control or runPolice sets the target speed cSpeed and the heading. drive then moves the car,
 * limiting the velocity change by grip, and refreshes sx, sy and cTile, which _testCollide reads
 * to bounce off walls. draw animates the sprite and reports when the car may be dropped. The map
 * reference, the honk cooldown and the siren cooldown are static, so every vehicle shares them.
 */
package velnerel.game.Taxi;

import java.util.LinkedList;

import velnerel.lib.G;
import velnerel.lib.Image;
import velnerel.lib.MMR;
import velnerel.lib.MainViewT;
import velnerel.lib.MathEx;
import velnerel.lib.POS;
import velnerel.lib.POSV;
import velnerel.lib.SimpleCallBack;
import velnerel.lib.Sound;
import velnerel.lib.Timer;

public class Vehicle extends POS {
	/**
	 * State codes stored in state. In this class only ACCEL and CRASH are ever assigned. CRASH
	 * zeroes the target speed and weakens grip in drive.
	 */
	static final int DRIFT = 0;
	static final int ACCEL = 1;
	static final int CRUISE = 2;
	static final int IDLE = 3;
	static final int BRAKE = 4;
	static final int REVERSE = 5;
	static final int CRASH = 6;
	static final int BOOST = 7;
	static final int GRIP = 1;
	/**
	 * Minimum gap in milliseconds between two one-step heading changes while a police car pursues.
	 */
	static final int POLICE_MANUVEARLITY = 100;

	/**
	 * Shared by every vehicle; canGo casts it to Traffic, so it must hold a Traffic instance.
	 */
	public static Map map;
	/**
	 * Static scratch slot for the car found by the look-ahead in control, overwritten by every
	 * vehicle in turn.
	 */
	static Vehicle tv;
	/**
	 * Earliest time any vehicle may honk again; set to 1 to 2 seconds ahead after each honk.
	 */
	static long tHonkGlobalCool = 0l;

	/**
	 * Value 1 sends crashes through the VeTaxi / onMyCarCrash path. The constructor sets 2 for
	 * carType 9. Value 3 ignores the signal stops and shortens the look-ahead in control.
	 */
	public int vCtrlType = 0;
	boolean bChase = false;
	public int dir;
	float mass = 1500;
	int nCrash = 0;
	POS ap = new POS();
	/**
	 * Target cell of a lane switch in progress; (0,0) means no switch is active, and both
	 * coordinates must be non-zero to count as active.
	 */
	POS tPos = new POS();
	float lockedSpeed = 0;
	long collideCool = 0;
	long tHonkCool = 0;
	/**
	 * Cell indices, recomputed by setPosStat as x and y divided by Map.SIZESEG.
	 */
	int sx, sy;
	int drawX, drawY;
	/**
	 * Collision half-extent in fine units, derived from the sprite in setDir.
	 */
	POS size = new POS();
	/**
	 * Actual displacement applied each drive; getMV also writes into it, so calling getMV replaces
	 * the live velocity.
	 */
	POS vp = new POS();
	/**
	 * Displacement drive would like to apply before the grip limit.
	 */
	POS dp = new POS();
	/**
	 * Snapshot taken by posSave; z carries dir. cdSolidWall rolls back to it.
	 */
	private POSV safe = new POSV();

	/**
	 * Horn sound index, either 20 or 22; nHornType + 1 is the stronger horn.
	 */
	int nHornType = MathEx.rand(0, 1) * 2 + 20;
	/**
	 * Offset of the last 16 sprite frames; setDir selects frame (dir << 1) + _idxImg.
	 */
	int _idxImg = 0;
	int floor;
	MMR img;
	/**
	 * Speeds: mSpeed is the cruise maximum, cSpeed the target chosen for this frame, and speed the
	 * current scalar that drive eases toward cSpeed.
	 */
	float mSpeed;
	float cSpeed;
	float speed;
	int state;
	int acc;
	int grip;
	/**
	 * Per-axis velocity change allowed in one drive step; recomputed at the end of drive, so it is
	 * 0 before the first call.
	 */
	int gr;
	int carType;
	Image imgName;
	public float realSpeed;
	public float realLength;

	// Police AI
	boolean bOldChase = false;
	/**
	 * Cell the police car steers toward: the next path corner, or the target car itself.
	 */
	POS dst = new POS();
	Ghost log;
	AStarPathFind pathfind;
	/**
	 * Path corners nearest-first. Access is synchronized because extractCorners runs from the Find
	 * callback.
	 */
	LinkedList<POS> corners = new LinkedList<POS>();
	/**
	 * Earliest time pursuit sound 24 may play again; static, so all police cars share it.
	 */
	static long sndSilenCool = 0;

	boolean bCrash;
	Timer crashTimer;
	/**
	 * Base tile under the car from setPosStat. _testCollide may rewrite it until the next refresh.
	 */
	int cTile;
	int height;

	/**
	 * Leaves img null, so setDir and draw cannot be used on a vehicle built this way.
	 */
	public Vehicle(POS pos) {
	}

	public Vehicle(POS pos, int d, MMR imgVe, int type) {
		carType = type;
		acc = 10;
		speed = 0;
		floor = 0;
		mass = Traffic.mass[type];
		// Wraps the shared frame set under this type's name and loops it for the driving
		// animation.
		img = new MMR(Traffic.mmrName[type], imgVe);
		img.setLoop(true);
		if (pos != null) {
			// Puts the car at the centre of the given cell, for example cell (3,4) gives x = 175 *
			// Map.SEG and y = 225 * Map.SEG.
			x = (pos.x * 50 + 25) * Map.SEG;
			y = (pos.y * 50 + 25) * Map.SEG;
		}
		// The last 16 frames of imgVe are the eight headings, two frames each.
		_idxImg = imgVe.img.length - 16;
		// Must be set before setDrive, which adds the lane bonus to the cruise speed.
		bSwitchLane = MathEx.rate(100);
		if (carType == 9)
			vCtrlType = 2;
		setDrive();
		// Runs after img is set, because setDir reads the sprite size.
		setDir(d);
		// Preferred turn choice, one of 0, 2, 4 or 6.
		aiDrive = MathEx.rand(0, 3)*2;
	}

	int getXSize() {
		return size.x;
	}

	int getYSize() {
		return size.y;
	}

	/**
	 * Releases the previous tag image first; a null or empty name leaves no tag.
	 */
	public void setNameTag(String strName, float size, int color) {
		if (imgName != null) {
			imgName.recycle();
		}
		if (strName == null || strName.length() == 0)
			imgName = null;
		else
			imgName = MainViewT.mG.creatString(strName, size, color);
	}

	void setPOS(POS pos) {
		x = (pos.x * 50 + 25) * Map.SEG;
		y = (pos.y * 50 + 25) * Map.SEG;
	}

	public void setPOS(int newX, int newY) {
		x = newX;
		y = newY;
	}

	/**
	 * Returns the map's single tempPos, which the next getPOS call on any vehicle overwrites;
	 * callers must copy it to keep it.
	 */
	public POS getPOS() {
		map.tempPos.x = sx;
		map.tempPos.y = sy;
		return map.tempPos;
	}

	boolean bSwitchLane;

	/**
	 * Resets to a standing start. Cruise speed is rand(80,160), plus 50 for lane switchers. Police
	 * get acc 30, or 180 with a cruise of rand(160,240) plus the same bonus once chasing; other
	 * cars get acc 120.
	 */
	void setDrive() {
		final int laneBonus = 50;
		state = ACCEL;
		speed = 0;
		cSpeed = mSpeed = MathEx.rand(80, 160) + (bSwitchLane ? laneBonus : 0);
		grip = 70;
		if (carType == 9) {
			acc = 30;
			if (bChase) {
				acc = 180;
				cSpeed = mSpeed = MathEx.rand(160, 240)+(!bSwitchLane ? 0
						: laneBonus);
			}
		} else
			acc = 120;
	}

	/**
	 * Writes the result into vp itself, dividing by 500 where drive divides by 700.
	 */
	POS getMV(int angle) {
		vp.x = ((int) (speed * map.itv) * MathEx.sin(angle) / 500);
		vp.y = ((int) (speed * map.itv) * MathEx.cos(angle) / 500);
		return vp;
	}

	/**
	 * Compares vp with the heading, flipped by four steps when speed is negative. Returns 0 when
	 * aligned, 1 when off-axis and 2 when crossing or opposed. For example, dir 0 with vp (0,-5)
	 * gives 0, because dir 0 moves toward negative y.
	 */
	int getAngleDif() {
		int angleDif = 0;
		if (vp.y == 0 && vp.x == 0);
		else {
			int tempDir = dir;
			if (speed < 0) {
				tempDir = (dir + 4) % 8;
			}
			switch (tempDir) {
				case 0:
					if (vp.y > 0 || vp.x != 0
							&& -vp.y < Math.abs(vp.x)) angleDif = 2;
					else angleDif = vp.x == 0 ? 0 : 1;
					break;
				case 1:
					if (vp.x < 0 || vp.y > 0) angleDif = 2;
					else if (-vp.x != vp.y) angleDif = 1;
					break;
				case 2:
					if (vp.x < 0 || vp.y != 0)
						angleDif = vp.x < Math.abs(vp.y) ? 2 : 1;
					break;
				case 3:
					if (vp.x < 0 || vp.y < 0) angleDif = 2;
					else if (vp.x != vp.y) angleDif = 1;
					break;
				case 4:
					if (vp.y < 0 || vp.x != 0
							&& vp.y < Math.abs(vp.x)) angleDif = 2;
					else angleDif = vp.x == 0 ? 0 : 1;
					break;
				case 5:
					if (vp.x > 0 || vp.y < 0) angleDif = 2;
					else if (-vp.x != vp.y) angleDif = 1;
					break;
				case 6:
					if (vp.x > 0 || vp.y != 0)
						angleDif = -vp.x < Math.abs(vp.y) ? 2 : 1;
					break;
				case 7:
					if (vp.x > 0 || vp.y > 0) angleDif = 2;
					else if (vp.x != vp.y) angleDif = 1;
					break;
				default:
					angleDif = 2;
					break;
			}
		}
		return angleDif;
	}

	// collect the turning points of the found path
	void extractCorners() {
		// The end cell is the police car's own cell and the start is the target. Walking parents
		// from the end therefore yields corners nearest-first. A cell is added only where the
		// stored direction changes.
		if (pathfind != null) {
			AStarPathFind.Cell nav = pathfind.getEndCell();
			synchronized (corners) {
				corners.clear();
				if (nav != null) {
					int d = nav.direction();
					while (true) {
						nav = nav.parent;
						if (nav == null) break;
						int nd = nav.direction();
						if (d != nd) {
							d = nd;
							corners.add(new POS(nav.i, nav.j));
						}

					}
				}
			}
		}
	}

	/**
	 * Does nothing on tiles 0 and 5. Drops front corners that canSweep cannot reach straight,
	 * unless smoothEdge can push a one-step detour to try next.
	 */
	void peekNextCorner() {
		if (cTile == 0 || cTile == 5) return;
		synchronized (corners) {
			while (!corners.isEmpty()) {
				dst.set(corners.peek());
				if (canSweep(dst)) break;
				if (!smoothEdge()) corners.pop();
			}
			// Keeps the current corner until the car stands on its cell.
			if (dst.x != sx || dst.y != sy) return;
			if (!corners.isEmpty()) corners.pop();
			// dst now refers to the popped list element instead of its own object.
			if (!corners.isEmpty()) dst = corners.pop();
			int nSize = corners.size();
			// Finds the first corner reachable in a straight line and deletes every corner after
			// it.
			for (int i = 0; i < nSize; i++)
				if (canSweep(corners.get(i))) {
					for (int j = i + 1; j < nSize; j++)
						corners.remove(i + 1);
					break;
				}
		}
	}

	// when the next corner is close, push a one-step corner toward it on a free neighbour
	boolean smoothEdge() {
		boolean result = false;
		int dx = dst.x - sx;
		int dy = dst.y - sy;
		// Acts only when dst is at most one cell away on either axis. Each blocked axis is zeroed.
		// For example, from (5,5) toward (6,9) with (5,6) blocked, it tries corner (6,5).
		if (Math.abs(dx) <= 1 || Math.abs(dy) <= 1) {
			if (dy < 0 && map.isBlocked(floor, sx, sy - 1)) dy = 0;
			if (dy > 0 && map.isBlocked(floor, sx, sy + 1)) dy = 0;
			if (dx > 0 && map.isBlocked(floor, sx + 1, sy)) dx = 0;
			if (dx < 0 && map.isBlocked(floor, sx - 1, sy)) dx = 0;
			// No free neighbour toward dst, so a fresh search is requested.
			if (dx == 0 && dy == 0) pathfind.bNeedRecalc = true;
			else {
				result = addCorner(new POS((int) (sx + Math.signum(dx)), (int) (sy + Math
						.signum(dy))));
			}
		}
		return result;
	}

	/**
	 * Refuses a duplicate of the front corner or one not sweepable from here. Otherwise it pushes
	 * to the front, so the new corner becomes the next target.
	 */
	boolean addCorner(POS pos) {
		boolean result;
		synchronized (corners) {
			if (corners.size() != 0 && corners.peek().equals(pos) || !canSweep(pos))
				result = false;
			else {
				corners.push(pos);
				result = true;
			}
		}
		return result;
	}

	boolean isReadyForPursuit() {
		return bChase && pathfind != null && !pathfind.bHasNoPath;
	}

	int aiDrive;

	/**
	 * Outside a chase the car drives as traffic and starts chasing once tf.bChase is set and no
	 * failed search is recorded. setDrive re-runs on that edge, and again on the call after the
	 * chase ends (bOldChase), restoring normal speeds.
	 */
	void runPolice(Traffic tf) {
		if (!bChase) {
			control(tf);
			if (tf.bChase && (pathfind == null || !pathfind.bHasNoPath))
				bChase = true;
			if (bChase || bOldChase) {
				setDrive();
				sndSilenCool = System.currentTimeMillis() + 3000l;
			}
			bOldChase = bChase;
		} else if (!bChase || var_.fIligal != 0) {
			if (pathfind == null) {
				pathfind = new AStarPathFind(map.x, map.y, 2, map);
				pathfind.bIllegal = true;
				pathfind.bNeedRecalc = true;
				pathfind.bUserMode = false;
			}
			if (sndSilenCool < System.currentTimeMillis()) {
				sndSilenCool = System.currentTimeMillis() + 3000l;
				play2DSound(24, false);
			}
			if (state == CRASH) cSpeed = 0;
			else {
				cSpeed = mSpeed;
				int s = (int) (speed / 40);
				if (pathfind != null && !pathfind.isFinding()) {
					if (pathfind.bHasNoPath) {
						bChase = false;
						return;
					}
					// Sets the search end to our own cell. The start is the target's cell,
					// refreshed only when a recalculation is flagged or the target's heuristic
					// cost from the old start exceeds 4.
					if (cTile != 0 && cTile != 5) pathfind.setEndCell(sx, sy, floor);
					if (tf.myCar.cTile != 0 && tf.myCar.cTile != 5
							&& (pathfind.bNeedRecalc
							|| pathfind.getHCostFromStart(tf.myCar.sx, tf.myCar.sy,
							tf.myCar.floor) > 4)) {
						pathfind.setStartCell(tf.myCar.sx, tf.myCar.sy, tf.myCar.floor);
						corners.clear();
						pathfind.Find(new SimpleCallBack() {

							@Override
							public void onResult(boolean result) {
								extractCorners();
							}

						});
					} else
						peekNextCorner();
				}
				// With no corners left, or a straight line to the target, the car heads for the
				// target cell directly and flags a recalculation.
				if (corners.size() == 0 || canSweep(tf.myCar.sx, tf.myCar.sy)) {
					dst.x = tf.myCar.sx;
					dst.y = tf.myCar.sy;
					synchronized (corners) {
						corners.clear();
						pathfind.bNeedRecalc = true;
					}
				}
				// Rounds the bearing to an octant with a +27 offset, so octant k covers 45k-27 up
				// to 45k+18; for example 100 becomes 127/45 = 2.
				int tempDir = ((MathEx.getAngle(dst.x - sx, dst.y - sy) + 27) / 45) & 7;
				if (tempDir != dir && tNextManeuver < System.currentTimeMillis()) {
					int nAdd = 1;
					int d = tempDir - dir;
					// Turns the shorter way by one step. For example dir 1 toward 6 gives d = 5,
					// so it steps to 0; dir 6 toward 1 gives d = -5, so it steps to 7.
					if (d >= 4 || d >= -4 && d < 0) nAdd = -1;
					setDir(dir + nAdd);
					tNextManeuver = System.currentTimeMillis() + POLICE_MANUVEARLITY;
				}
			}
		} else {
			bChase = false;
		}
	}

	long tNextManeuver = 0;

	/**
	 * Tests the cell l steps along direction d from the given cell; parameter sx and sy shadow the
	 * fields. True only if the base tile is 10 or more and no other car is there.
	 */
	boolean canGo(int sx, int sy, int d, int l) {
		int tx = sx + Map._dx[d] * l;
		int ty = sy + Map._dy[d] * l;
		if (map.getTileBase(floor, tx, ty) >= 10) return ((Traffic) map).isInCar(
				tx, ty, this) == null;
		return false;
	}

	/**
	 * Traffic driving. s is the look-ahead in cells, for example speed 95 gives 3 (capped at 6, or
	 * speed/60 capped at 2 for type 3). Cardinal headings cap cSpeed from the tiles ahead and
	 * steer by the tile underneath. Diagonal headings finish a lane switch or turn back onto the
	 * tile direction. Finally the look-ahead brakes for, honks at, or overtakes the car in front.
	 */
	void control(Traffic tf) {
		if (state == CRASH) cSpeed = 0;
		else {
			// Offset inside the 50-unit cell, 0..49 for non-negative x and y; outside 20..30 the
			// car is nudged diagonally back toward the lane middle.
			int ox = x / Map.SEG % 50, oy = y / Map.SEG % 50, s;
			if (vCtrlType == 3) {
				s = (int) (speed / 60);
				if (s > 2) s = 2;
			} else {
				s = (int) (speed / 30);
				if (s > 6) s = 6;
			}
			cSpeed = mSpeed;
			if (dir == 0) {
				// On tile 15 the cap is 80 when tf.signal equals this heading (0) or for type 3,
				// and 50 otherwise. Every other non-skipped tile caps at 80.
				for (int i = 1; i <= s + 1; i++)
					if (cSpeed > 50) {
						int tile = map.getTileBase(floor, sx, sy - i);
						if (tile == 11 || tile == 10);
						else if (tile == 15) {
							if (tf.signal == 0 || vCtrlType == 3) {
								if (cSpeed > 80) cSpeed = 80;
							} else {
								if (cSpeed > 50) cSpeed = 50;
							}
						} else if ((tile == 19) && aiDrive == 2 || tile == 23) {
							if (cSpeed > 80) cSpeed = 80;
						} else {
							if (cSpeed > 80) cSpeed = 80;
						}
					}
				int tile = map.getTileBase(floor,sx, sy);
				if( tile == 23 )
					{ aiDrive=7;
					setDir( 7 );
					}
				else if (tile == 12 || tile == 16|| (tile==19&&aiDrive==2))
				{
					setDir( 1 );
				} else if (tile == 14 || tile == 18) {
					setDir( 7 );
				} else if (tile == 15) {
					// Stops on this tile unless the signal matches the heading. In the dir 6
					// branch the stop also needs ox below 40.
					if (tf.signal != 0 && vCtrlType != 3)
						cSpeed = 0;
					if (ox < 20) {
						setDir( 1 );
					} else if (ox > 30) {
						setDir( 7 );
					}
				} else { // front straight
					if (ox < 20) {
						setDir( 1 );
					} else if (ox > 30) {
						setDir( 7 );
					}
				}
			} else if (dir == 2) {
				for (int i = 1; i < s; i++) {
					if (cSpeed > 50) {
						int tile = map.getTileBase(floor, sx + i, sy);
						if (tile == 12 || tile == 10);
						else if (tile == 16) {
							if (tf.signal == 2 || vCtrlType == 3) {
								if (cSpeed > 80) cSpeed = 80;
							} else {
								if (cSpeed > 50) cSpeed = 50;
							}
						} else if ((tile == 20) && aiDrive == 4 || tile == 24) {
							if (cSpeed > 80) cSpeed = 80;
						} else {
							if (cSpeed > 80) cSpeed = 80;
						}
					}
				}
				int tile = map.getTileBase(floor,sx, sy);
				if( tile == 24 )
					{ aiDrive=1;
					setDir( 1 );
					}
				else if (tile == 13 || tile == 17|| (tile==20&&aiDrive==4))
				{
					setDir( 3 );
				} else if (tile == 11 || tile == 15) {
					setDir( 1 );
				} else if (tile == 16) {
					if (tf.signal != 2 && vCtrlType != 3)
						cSpeed = 0;
					if (oy < 20) {
						setDir( 3 );
					} else if (oy > 30) {
						setDir( 1 );
					}
				} else // right
				{
					if (oy < 20) {
						setDir( 3 );
					} else if (oy > 30) {
						setDir( 1 );
					}
				}
			} else if (dir == 4) {
				for (int i = 1; i < s; i++) {
					if (cSpeed > 50) {
						int tile = map.getTileBase(floor, sx, sy + i);
						if (tile == 13 || tile == 10);
						else if (tile == 17) {
							if (tf.signal == 4 || vCtrlType == 3) {
								if (cSpeed > 80) cSpeed = 80;
							} else {
								if (cSpeed > 50) cSpeed = 50;
							}
						} else if ((tile == 21) && aiDrive == 6 || tile == 25) {
							if (cSpeed > 80) cSpeed = 80;
						} else {
							if (cSpeed > 80) cSpeed = 80;
						}
					}
				}
				int tile = map.getTileBase(floor,sx, sy);
				if( tile == 25 )
					{ aiDrive=3;
					setDir( 3 );
					}
				else if (tile == 14 || tile == 18|| (tile==21&&aiDrive==6))
				{
					setDir( 5 );
				} else if (tile == 12 || tile == 16) {
					setDir( 3 );
				} else if (tile == 17) {
					if (tf.signal != 4 && vCtrlType != 3)
						cSpeed = 0;
					if (ox < 20) {
						setDir( 3 );
					} else if (ox > 30) {
						setDir( 5 );
					}
				} else // down
				{
					if (ox < 20) {
						setDir( 3 );
					} else if (ox > 30) {
						setDir( 5 );
					}
				}
			} else if (dir == 6) {
				for (int i = 1; i < s; i++) {
					if (cSpeed > 50) {
						int tile = map.getTileBase(floor, sx - i, sy);
						if (tile == 14 || tile == 10);
						else if (tile == 18) {
							if (tf.signal == 6 || vCtrlType == 3) {
								if (cSpeed > 80) cSpeed = 80;
							} else {
								if (cSpeed > 50) cSpeed = 50;
							}
						} else if ((tile == 22) && aiDrive == 0 || tile == 26) {
							if (cSpeed > 80) cSpeed = 80;
						} else {
							if (cSpeed > 80) cSpeed = 80;
						}
					}
				}
				int tile = map.getTileBase(floor,sx, sy);
				if( tile == 26 )
					{ aiDrive=5;
					setDir( 5 );
					}
				else if (tile == 11 || tile == 15|| (tile==22&&aiDrive==0))
				{
					setDir( 7 );
				} else if (tile == 13 || tile == 17) {
					setDir( 5 );
				} else if (tile == 18) {
					if (tf.signal != 6 && vCtrlType != 3 && ox < 40)
						cSpeed = 0;
					if (oy < 20) {
						setDir( 5 );
					} else if (oy > 30) {
						setDir( 7 );
					}
				} else // left
				{
					if (oy < 20) {
						setDir( 5 );
					} else if (oy > 30) {
						setDir( 7 );
					}
				}
			} else if (dir == 1) {
				// Diagonal moves cap cSpeed at 50. A lane switch ends when the car reaches the row
				// or column of tPos.
				if (cSpeed > 50) cSpeed = 50;
				if (tPos.x != 0 && tPos.y != 0) {
					if (tPos.x == sx || tPos.y == sy) {
						tPos.x = 0;
						tPos.y = 0;
					}
				} else {
					int tile = map.getTileDir(floor, sx, sy);
					// Negative getTileDir values turn the car only when aiDrive holds the matching
					// choice, after it passes the in-cell offset.
					if( (tile==-19&&aiDrive==2) )
					{
						if( oy<30)
						{
							cSpeed = mSpeed;
							setDir(2);
						}
						
					}else
					if (tile == 0) {
						if (ox > 20) {
							cSpeed = mSpeed;
							setDir( tile );
						}
					} else if (tile == 2) {
						if (oy < 30) {
							cSpeed = mSpeed;
							setDir( tile );
						}
					} else {
						if (aiDrive == 1 && ox > 20) {
							// Scans up to 10 cells ahead for the first non-negative tile direction
							// and turns only if it is 0. aiDrive is then re-rolled, with 0
							// replaced by 2.
							for (int i = 0; i < 10; i++) {
								tile = map.getTileDir(floor, sx, sy - i);
								if (tile >= 0) {
									if (tile == 0) {
										setDir( tile );
										aiDrive = MathEx.rand(0, 3) * 2;
										if (aiDrive == 0) aiDrive = 2;
									}
									break;
								}
							}
						}
					}
				}
			} else if (dir == 3) {
				if (cSpeed > 50) cSpeed = 50;
				if (tPos.x != 0 && tPos.y != 0) {
					if (tPos.x == sx || tPos.y == sy) {
						tPos.x = 0;
						tPos.y = 0;
					}
				} else {
					int tile = map.getTileDir(floor, sx, sy);
					if( (tile==-20&&aiDrive==4) )
					{
						if( ox>20)
						{
							cSpeed = mSpeed;
							setDir(4);
						}
						
					}else
					if (tile == 2) {
						if (oy > 20) {
							cSpeed = mSpeed;
							setDir( tile );
						}
					} else if (tile == 4) {
						if (ox > 20) {
							cSpeed = mSpeed;
							setDir( tile );
						}
					} else {
						if (aiDrive == 3 && oy > 20) {
							for (int i = 0; i < 10; i++) {
								tile = map.getTileDir(floor, sx + i, sy);
								if (tile >= 0) {
									if (tile == 2) {
										setDir( tile );
										aiDrive = MathEx.rand(0, 3) * 2;
										if (aiDrive == 2) aiDrive = 4;
									}
									break;
								}
							}
						}
					}
				}
			} else if (dir == 5) {
				if (cSpeed > 50) cSpeed = 50;
				if (tPos.x != 0 && tPos.y != 0) {
					if (tPos.x == sx || tPos.y == sy) {
						tPos.x = 0;
						tPos.y = 0;
					}
				} else {
					int tile = map.getTileDir(floor, sx, sy);
					if( (tile==-21&&aiDrive==6) )
					{
						if( oy>20)
						{
							cSpeed = mSpeed;
							setDir(aiDrive);
						}
						
					}else
					if (tile == 4) {
						if (ox < 30) {
							cSpeed = mSpeed;
							setDir( tile );
						}
					} else if (tile == 6) {
						if (oy > 20) {
							cSpeed = mSpeed;
							setDir( tile );
						}
					} else {
						if (aiDrive == 5 && ox < 30) {
							for (int i = 0; i < 10; i++) {
								tile = map.getTileDir(floor, sx, sy + i);
								if (tile >= 0) {
									if (tile == 4) {
										setDir( tile );
										aiDrive = MathEx.rand(0, 3) * 2;
										if (aiDrive == 4) aiDrive = 6;
									}
									break;
								}
							}
						}
					}
				}
			} else if (dir == 7) {
				if (cSpeed > 50) cSpeed = 50;
				if (tPos.x != 0 && tPos.y != 0) {
					if (tPos.x == sx || tPos.y == sy) {
						tPos.x = 0;
						tPos.y = 0;
					}
				} else {
					int tile = map.getTileDir(floor, sx, sy);
					if( (tile==-22&&aiDrive==0) )
					{
						if( ox<30)
						{
							cSpeed = mSpeed;
							setDir(0);
						}
						
					}else
					if (tile == 0) {
						if (ox < 30) setDir( tile );
					} else if (tile == 6) {
						if (oy < 30) {
							setDir( tile );
							cSpeed = mSpeed;
						}
					} else {
						if (aiDrive == 7 && oy < 30) {
							for (int i = 0; i < 10; i++) {
								tile = map.getTileDir(floor, sx - i, sy);
								if (tile >= 0) {
									if (tile == 6) {
										setDir( tile );
										aiDrive = MathEx.rand(0, 3) * 2;
										if (aiDrive == 6) aiDrive = 0;
									}
									break;
								}
							}
						}
					}
				}
			}
			int tx = 0, ty = 0, td = dir;
			// Walks s+2 cells along the tile directions. On the first step of a lane switch it
			// bends toward tPos. It stops at the first other car it finds.
			for (int i = 0; i <= s + 1; i++) {
				tv = tf.isInCar(sx + tx, sy + ty, this);
				found: if (tv != null) {
					// Overtaking is tried only within the first three cells and when no switch is
					// active. It needs the diagonal cell to have the same base tile and a clear
					// strip of i+5 cells in the target lane. It returns before any braking this
					// frame.
					if (bSwitchLane && tPos.x == 0 && tPos.y == 0 && i < 3) {
						// switch lanes
						if (cTile == 11) {
							if (map.getTileBase(floor, sx - 1, sy - 1) == 11) if (tf.isInCar(sx - 1, sy
									- i - 3, 1, i + 5, this) == null) {
								tPos.x = sx - 1;
								tPos.y = sy - 1;
								setDir( 7 );
								return;
							}
							if (map.getTileBase(floor, sx + 1, sy - 1) == 11) {
								if (tf.isInCar(sx + 1, sy - i - 3, 1, i + 5, this) == null) {
									tPos.x = sx + 1;
									tPos.y = sy - 1;
									setDir( 1 );
									return;
								}
							}
						} else if (cTile == 12) {
							if (map.getTileBase(floor, sx + 1, sy - 1) == 12) {
								if (tf.isInCar(sx - 2, sy - 1, i + 5, 1, this) == null) {
									tPos.x = sx + 1;
									tPos.y = sy - 1;
									setDir( 1 );
									return;
								}
							}
							if (map.getTileBase(floor, sx + 1, sy + 1) == 12) {
								if (tf.isInCar(sx - 2, sy + 1, i + 5, 1, this) == null) {
									tPos.x = sx + 1;
									tPos.y = sy + 1;
									setDir( 3 );
									return;
								}
							}
						} else if (cTile == 13) {
							if (map.getTileBase(floor, sx - 1, sy + 1) == 13) {
								if (tf.isInCar(sx - 1, sy - 2, 1, i + 5, this) == null) {
									tPos.x = sx - 1;
									tPos.y = sy + 1;
									setDir( 5 );
									return;
								}
							}
							if (map.getTileBase(floor, sx + 1, sy + 1) == 13) {
								if (tf.isInCar(sx + 1, sy - 2, 1, i + 5, this) == null) {
									tPos.x = sx + 1;
									tPos.y = sy + 1;
									setDir( 3 );
									return;
								}
							}
						} else if (cTile == 14) {
							if (map.getTileBase(floor, sx - 1, sy - 1) == 14) {
								if (tf.isInCar(sx - i - 3, sy - 1, i + 5, 1, this) == null) {
									tPos.x = sx - 1;
									tPos.y = sy - 1;
									setDir(7);
									return;
								}
							}
							if (map.getTileBase(floor, sx - 1, sy + 1) == 14) {
								if (tf.isInCar(sx - i - 3, sy + 1, i + 5, 1, this) == null) {
									tPos.x = sx - 1;
									tPos.y = sy + 1;
									setDir(5);
									return;
								}
							}
						}
					}
					// Within the first two steps, a car that is level with or behind us on the
					// heading axis is skipped rather than braked for; the look-ahead moves on.
					if (i < 2) switch (dir) {
						case 0:
							if (tv.y >= y) break found;
							break;
						case 1:
							if (tv.y >= y || tv.x <= x) break found;
							break;
						case 2:
							if (tv.x <= x) break found;
							break;
						case 3:
							if (tv.y <= y || tv.x <= x) break found;
							break;
						case 4:
							if (tv.y <= y) break found;
							break;
						case 5:
							if (tv.y <= y || tv.x >= x) break found;
							break;
						case 6:
							if (tv.x >= x) break found;
							break;
						case 7:
							if (tv.y >= y || tv.x >= x) break found;
							break;
					}
					// Manhattan gap in fine units minus 71000, divided by 1500. For example, a gap
					// of 101000 gives 20, so cSpeed is capped at 20.
					int ds = (Math.abs(tv.x - x)
							+ Math.abs(tv.y - y) - 71000) / 1500;
					int nHonkLevel = 0;
					if (ds <= 0) {
						ds = 0;
						nHonkLevel = 3;
					}
					if (cSpeed > ds) {
						// The level grows as the gap shrinks. For example cSpeed 80 and ds 20 give
						// 3 - 0.25, truncated to 2. A gap of 0 or less is level 3.
						nHonkLevel = Math.max(
								nHonkLevel,
								(int) (3 - ds / cSpeed));
						cSpeed = ds;
					}
					// Silences the horn when the car ahead stands still and tf.signal differs from
					// our heading.
					if (tv.isStop()) if (tf.signal != dir) nHonkLevel = 0;
					// Needs traffic noise enabled, the car within nHonkLevel*120 by nHonkLevel*80
					// of map.fx/fy, both cooldowns elapsed and level 2 or more. Level 3 police use
					// sound 24. The personal cooldown is divided by the level.
					if (var_.m_bTrafficNoise && isInScreen(nHonkLevel * 120, nHonkLevel * 80)
							&& (tHonkGlobalCool < System.currentTimeMillis())
							&& (tHonkCool < System.currentTimeMillis()) && (nHonkLevel > 1)) {
						play2DSound(nHonkLevel < 3 ?
								nHornType : carType == 9 ? 24 : nHornType + 1, false);
						tHonkCool = System.currentTimeMillis() + MathEx.rand(3000, 10000)
								/ nHonkLevel;
						tHonkGlobalCool = System.currentTimeMillis() + MathEx.rand(1000, 2000);
					}
					break;
				}
				int temp = map.getTileDir(floor, sx + tx, sy + ty);
				// Negative tile directions keep the previous step direction.
				if (temp >= 0) td = temp;
				if (i == 0 && tPos.x != 0 && tPos.y != 0) switch (td) {
					case 0:
						if (tPos.x < sx) tx--;
						else if (tPos.x > sx) tx++;
						else ty--;
						break;
					case 2:
						if (tPos.y < sy) ty--;
						else if (tPos.y > sy) ty++;
						else tx++;
						break;
					case 4:
						if (tPos.x < sx) tx--;
						else if (tPos.x > sx) tx++;
						else ty++;
						break;
					case 6:
						if (tPos.y < sy) ty--;
						else if (tPos.y > sy) ty++;
						else tx--;
						break;
				}
				else switch (td) {
					case 0:
						ty--;
						break;
					case 2:
						tx++;
						break;
					case 4:
						ty++;
						break;
					case 6:
						tx--;
						break;
				}
			}
		}
	}

	/**
	 * Above target, speed drops by gr/40 and stops at cSpeed. Below it, speed eases up
	 * proportionally; for example cSpeed 100, speed 0, acc 120 and itv 30 add 100*120*30/90000 =
	 * 40. vp then moves toward dp by at most gr per axis.
	 */
	void drive() {
		int angle = dir * 45;
		if (speed >= cSpeed) {
			speed -= gr / 40;
			if (speed < cSpeed) speed = cSpeed;
		} else {
			speed += (cSpeed - speed) * acc * map.itv / (900 * cSpeed);
		}
		dp.x = (int) speed * MathEx.sin(angle) / 700* map.itv;
		dp.y = (int) speed * MathEx.cos(angle) / 700* map.itv;
		int ox = dp.x - vp.x;
		int oy = dp.y - vp.y;
		if (ox > gr) vp.x += gr;
		else if (ox < -gr) vp.x -= gr;
		else vp.x = dp.x;
		if (oy > gr) vp.y += gr;
		else if (oy < -gr) vp.y -= gr;
		else vp.y = dp.y;
		x += vp.x;
		y += vp.y;
		setPosStat();
		if (state == CRASH) {
			// gr is computed after the move and used on the next call. For example grip 70 with
			// itv 30 gives 315, or 126 while crashed.
			gr = grip * map.itv * map.itv / 500;
			speed = 0;
		} else gr = grip * map.itv * map.itv / 200;
		// Tiles 35 and 34 switch the layer the car is on.
		if (cTile == 35) floor = 0;
		else if (cTile == 34) floor = 1;
		realLength = MathEx.getLength((float) vp.x, (float) vp.y);
		// Per-frame length over twice the interval; cdSolidWall and the slope bounces reuse it as
		// speed.
		realSpeed = realLength / (2*map.itv);
	}

	float getSpeed() {
		return realSpeed;
	}

	void setPosStat() {
		sx = x / Map.SIZESEG;
		sy = y / Map.SIZESEG;
		cTile = map.getTileBase(floor, sx, sy);
	}

	void posRestore() {
		x = safe.x;
		y = safe.y;
		dir = safe.z;
	}

	void posSave() {
		safe.x = x;
		safe.y = y;
		safe.z = dir;
	}

	/**
	 * Needs an earlier posSave. The car is rolled back, and the velocity on each axis with a
	 * non-road neighbour (base tile below 10) is reversed and halved; with no such neighbour, both
	 * axes are. speed becomes the unsigned realSpeed of the last drive.
	 */
	void cdSolidWall() {
		boolean bNoWall = true;
		onCollide();
		posRestore();
		setPosStat();
		if (map.getTileBase(floor, sx, sy - 1) < 10
				|| map.getTileBase(floor, sx, sy + 1) < 10) {
			vp.y = -vp.y / 2;
			bNoWall = false;
		}
		if (map.getTileBase(floor, sx - 1, sy) < 10
				|| map.getTileBase(floor, sx + 1, sy) < 10) {
			vp.x = -vp.x / 2;
			bNoWall = false;
		}
		if (bNoWall) {
			vp.x = -vp.x / 2;
			vp.y = -vp.y / 2;
		}
		speed = getSpeed();
	}
	void onCollide() {
		// Reports a hit at most every 300 ms, and only when MathEx.inRange(vp.x, vp.y, 6000) is
		// false.
		if (collideCool < System.currentTimeMillis() && !MathEx.inRange(vp.x, vp.y, 6000)) {
			map.setHit(0, x, y);
			collideCool = System.currentTimeMillis() + 300;
		}
	}

	void onCarCrash(final Traffic city, final Vehicle opponent, int dV) {
		// Other cars enter CRASH only when dV exceeds 30. For vCtrlType 1, touching a police car
		// during a chase calls onCaught and skips onMyCarCrash.
		if (vCtrlType != 1) {
			if (dV > 30) {
				state = CRASH;
				crashTimer = new Timer(50);
			}
		} else {
			if (opponent != null) {
				// get caught
				if (city.bChase && opponent.carType == 9) {
					city.onCaught(opponent);
					return;
				}
				// ILLEGAL driving
				if (Math.abs(opponent.speed) < Math.abs(speed))
					((VeTaxi) this)
							.addIlegal(opponent.carType == 9 ? 50.0F : 30.0F);
			}
			city.onMyCarCrash(dV);
		}
	}

	boolean canSweep(POS dst) {
		return canSweep2(sx, sy, dst.x, dst.y, floor, false);
	}

	boolean canSweep(int tx, int ty) {
		return canSweep2(sx, sy, tx, ty, floor, false);
	}

	/**
	 * Steps cell by cell toward the target, moving along the axis with the larger remaining gap.
	 * Tiles 0, 5 and 8 block, and 35/34 switch the local floor without touching the field. For
	 * example, (0,0) to (3,1) visits (1,0), (2,0), (2,1) and (3,1). A non-straight path must also
	 * sweep back, and bLast stops further recursion.
	 */
	boolean canSweep2(int x, int y, final int dstx, final int dsty,
			int floor, boolean bLast) {
		int ox = x, oy = y;
		boolean result;
		while (true) {
			if (x == dstx && y == dsty) {
				result = bLast || dstx == ox || dsty == oy || canSweep2(dstx, dsty,
						ox, oy, floor, true);
				break;
			}
			int dx = dstx - x, dy = dsty - y;
			if (dx > 0) if (-dy >= dx) y--;
			else if (dy >= dx) y++;
			else x++;
			else if (dy <= dx) y--;
			else if (dy >= -dx) y++;
			else x--;
			int tile = map.getTileBase(floor, x, y);
			if (tile == 0 || tile == 5 || tile == 8) {
				result = false;
				break;
			}
			if (tile == 35) floor = 0;
			else if (tile == 34) floor = 1;
		}
		return result;
	}

	boolean testCollide() {
		if (_testCollide()) {
			nCrash++;
			return true;
		}
		return false;
	}

	/**
	 * Base tiles below 10 may block. Tile 9 blocks only vCtrlType 1, and tile 8 only when height
	 * is 0 or less. Tiles 5 to 7 fold onto 0 to 2, and the rewritten cTile stays until the next
	 * setPosStat.
	 */
	boolean _testCollide() {
		boolean result = false;
		if (cTile < 10) {
			if (cTile == 9) {
				if (vCtrlType != 1) return result;
				cTile = 0;
			} else if (cTile == 8) {
				if (height > 0) return result;
				cTile = 0;
			}
			if (cTile > 4) cTile -= 5;
			if (cTile == 0) {
				cdSolidWall();
				result = true;
			} else {
				int ox = x / Map.SEG % 50, oy = y / Map.SEG % 50;
				if (cTile == 1) {
					// Tiles 1 to 4 block half a cell split on a diagonal. Here the half is where
					// ox+oy exceeds 50. Velocity with a negative sum goes through cdSolidWall;
					// otherwise the move is undone and vp reversed and halved.
					if (ox + oy > 50) {
						if (vp.x + vp.y < 0) cdSolidWall();
						else {
							onCollide();
							x -= vp.x;
							y -= vp.y;
							vp.x = -vp.x / 2;
							vp.y = -vp.y / 2;
							setPosStat();
							speed = getSpeed();
						}
						result = true;
					}
				} else if (cTile == 2) {
					// 50 - ox + oy > 50 reduces to oy > ox.
					if (50 - ox + oy > 50) {
						if (-vp.x + vp.y < 0) cdSolidWall();
						else {
							onCollide();
							x -= vp.x;
							y -= vp.y;
							vp.x = -vp.x / 2;
							vp.y = -vp.y / 2;
							setPosStat();
							speed = getSpeed();
						}
						result = true;
					}
				} else if (cTile == 3) {
					if (ox + oy < 50) {
						if (-vp.x + -vp.y < 0) cdSolidWall();
						else {
							onCollide();
							x -= vp.x;
							y -= vp.y;
							vp.x = -vp.x / 2;
							vp.y = -vp.y / 2;
							setPosStat();
							speed = getSpeed();
						}
						result = true;
					}
				} else if (cTile == 4) {
					if (50 - ox + oy < 50) {
						if (vp.x + -vp.y < 0) cdSolidWall();
						else {
							onCollide();
							x -= vp.x;
							y -= vp.y;
							vp.x = -vp.x / 2;
							vp.y = -vp.y / 2;
							setPosStat();
							speed = getSpeed();
						}
						result = true;
					}
				}
			}
		}
		return result;
	}
	void draw( G g, int x, int y )
		{

		if ( speed == 0 )
			img.pause();
		else
			{
			// Faster cars animate with shorter frame delays; for example speed 80 gives 150.
			int i = ( int ) ( 3000 * 5 / ( speed + 20 ) );
			img.resume();
			img.setDelay( i );
			}
		if ( mSpeed == 50 )
			g.fillRect( x - 30, y - 30, x + 30, y + 30 );
		else img.draw( g, x, y );

		}

	public void setDir( int newDir )
		{
		// Wraps any value from -8 upward into 0..7, so -1 becomes 7. The size comes from the
		// chosen frame, and diagonals use half of size.x on both axes.
		dir = ( newDir + 8 ) % 8;
		size.y = ( ( ( img.img[ ( dir << 1 ) + _idxImg ].getHeight() * 3 ) / 5 ) >> 1 ) * Map.SEG;
		size.x = ( ( ( img.img[ ( dir << 1 ) + _idxImg ].getWidth() - 15 ) >> 1 ) ) * Map.SEG;
		if ( dir % 2 == 1 ) size.x= size.y = size.x >> 1;
		img.setMotion( dir );
		}

	public void setAimDir(int aim)
		{
			int step = 1;
			if( aim != dir )
			{
		    // Steps one way round toward aim; for example dir 0 with aim 6 gives (14 & 4) != 0, so
		    // it steps to 7.
		    dir+=((( aim - dir + 8 ) & 4)!=0?-1:step);
		    setDir( dir );
			}
		}

	public boolean isStop( )
		{
		return vp.x==0 && vp.y == 0 && speed == 0;
		}

	boolean isInScreen(int dx, int dy) {
		return Math.abs(x / Map.SEG - map.fx) < dx
				&& Math.abs(y / Map.SEG - map.fy) < dy;
	}

	void play2DSound(int index, boolean loop) {
		// Each channel fades with the cell distance to map.myCar, offset 10 cells left or right,
		// and is clamped to 0..1. A car on the same cell gives 20/11, clamped to 1.
		float lv = MathEx.clamp(20 / (MathEx.getLength((map.myCar.sx - sx) - 10, map.myCar.sy - sy) + 1), 0.0F, 1.0F);
		float rv = MathEx.clamp(20 / (MathEx.getLength((map.myCar.sx - sx) + 10, map.myCar.sy - sy) + 1), 0.0F, 1.0F);
		Sound.play2D(index, false, lv, rv);
	}

	/**
	 * Returns true when the car may be dropped: its crash ended while not chasing, or it drifted
	 * far off-screen. bP pauses the animation.
	 */
	public boolean draw(G g, boolean bP) {
		boolean result = false;
		drawX = x / Map.SEG - map.fx + MainView.cx;
		drawY = y / Map.SEG - map.fy + MainView.cy;
		if (speed == 0 || bP) img.pause();else {
			int i = (int) (15000 / (speed + 20));
			img.resume();
			img.setDelay(i);
		}
		// draw crash action anim
		if (state == CRASH && crashTimer.isNextFrame()) {
			// The first crash step lasts 50 ms, after which the delay becomes 2000 minus a tenth
			// of the velocity sum, kept at 30 or more.
			if (crashTimer.getDelay() >= 3000) {
				if (!bChase) result = true;
				return result;
			}
			int del = 2000 - (Math.abs(vp.x) + Math.abs(vp.y)) / 10;
			if (del < 30) del = 30;
			// Slow impacts over 1400 let police resume at once. Other cars honk and wait 5000 ms,
			// so their next crash step reaches the 3000 limit and reports removal.
			if (del > 1400) {
				if (carType == 9) state = ACCEL;else {
					if (var_.m_bTrafficNoise) play2DSound(nHornType + 1, false);
					del = 5000;
				}
			}
			crashTimer.setDelay(del);
			crashTimer.reset();
		}
		if (map.inScreen(drawX, drawY, 30)) {
			if (state == CRASH) {
				int c = g.getLastColor();
				// Crashed cars are drawn with a colour whose bits 16-23 cycle through
				// Timer.getFrameLoop.
				g.setColor(0x80000000 | (Timer.getFrameLoop(0, 255, 1) << 16));
				img.draw(g, drawX, drawY);
				g.setColor(c);
			} else {
				img.draw(g, drawX, drawY);
			}
			if(carType == 9)var_.bPoliceInScreen = true;
		}
		// exceptional cases
		if (!bChase
				&& (drawX < -50 || drawX > MainView.w + 50 || drawY < -50 || drawY > MainView.h + 50))
		{
			if (drawX >= -500 && (drawX >= -50 || map.vfx - vp.x / Map.SEG <= 0)) if (drawY >= -500
					&& (drawY >= -50 || map.vfy - vp.y / Map.SEG <= 0)) if (drawX <= MainView.w + 500
					&& (drawX <= MainView.w + 50 || map.vfx - vp.x / Map.SEG >= 0)) if (drawY <= MainView.h + 500
					&& (drawY <= MainView.h + 50 || map.vfy - vp.y / Map.SEG >= 0)) ;
			else result = true;
			else result = true;
			else result = true;
			else result = true;
		}
		return result;
	}

	/**
	 * Frees the frames and the name tag and nulls them, so a second call does nothing.
	 */
	public void close() {
		if (img != null) {
			img.close();
			img = null;
		}
		if (imgName != null) {
			imgName.recycle();
			imgName = null;
		}
	}
}
