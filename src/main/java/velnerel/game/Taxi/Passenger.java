/*
 * Models one pedestrian on the traffic map. A walking passenger moves each frame by speed times
 * map.itv, and changeDir steers it onto neighbouring tiles whose base is 5. A calling passenger
 * stands still, faces a neighbour whose tile base is above 9, and shows a bubble until the stopped
 * car is close enough for a pickup. addHonkTime and draw share the tAngry counter, which decides
 * when the passenger stops, walks again or takes the angry pose. draw returns true when the
 * passenger should be removed.
 */
package velnerel.game.Taxi;

import velnerel.lib.G;
import velnerel.lib.Image;
import velnerel.lib.MMR;
import velnerel.lib.MathEx;
import velnerel.lib.POS;
import velnerel.lib.Sound;
import velnerel.lib.Timer;
import velnerel.lib.def;

public class Passenger extends POS
{
	public static final int WALK = 0;
	public static final int CALL = WALK + 1;

	/**
	 * Shared by every passenger; draw, setState, changeDir and addHonkTime all dereference it, so
	 * it must be assigned before any of them runs.
	 */
	public static Traffic map;
	public static Image[] callImg = new Image[CALL + 1];

	/**
	 * Tile coordinates, recomputed in draw as x and y divided by Map.SIZESEG; changeDir and
	 * addHonkTime read them.
	 */
	int sx, sy;
	int callType = WALK;
	/**
	 * Offsets added to dir, mod 4, in the order changeDir tries them: from dir 0 they give 1, 3,
	 * then 2, the reverse direction.
	 */
	int[] turnOffsets = { 1, 3, 2 };

	/**
	 * Copied to map.nLastPsgType on pickup.
	 */
	int nType;

	/**
	 * Milliseconds of honking, added by addHonkTime and drained in draw at half of map.itv per
	 * frame.
	 */
	int tAngry = 0;
	/**
	 * Only a callable walker may switch to calling in draw.
	 */
	boolean bCallable;
	int state;
	MMR img;
	int speed;
	public int dir;

	public Passenger( POS pTile, int nToDir, MMR mmrP, int nP, boolean isNight )
	{
		nType = nP;
		
		if(callImg[WALK] == null)
		{
			callImg[WALK] = Image.loadPng("img/ui/call0");
			callImg[CALL] = Image.loadPng("img/ui/call1");
		}
		int waitRate = 0;
		bCallable = MathEx.rate(50);
		
		if( var_.progress == 1)
			state = CALL;
		else if( waitRate != 0 && !map.bChase && map.state == Map.RUN && MathEx.rate(50) )
			state = CALL;
		else 
			state = WALK;
		
		img = new MMR("p0", mmrP);
		if( state == CALL )
		{
			speed = 0;
			// A caller faces the first neighbour, checked up, down, right, left, whose tile base
			// is above 9. With no tile, or no such neighbour, it walks instead.
			if( pTile == null )
				state = WALK;
			else if( map.getTileBase( 0, pTile.x, pTile.y - 1 ) > 9 )
				dir = 0;
			else if( map.getTileBase( 0, pTile.x, pTile.y + 1 ) > 9 )
				dir = 2;
			else if( map.getTileBase( 0, pTile.x + 1, pTile.y ) > 9 )
				dir = 1;
			else if( map.getTileBase( 0, pTile.x - 1, pTile.y ) > 9 )
				dir = 3;
			else
				state = WALK;
			// If the search above fell back to WALK, the WALK block below overrides this motion;
			// dir + 4 is the calling pose for each facing.
			img.setMotion( dir + 4 );
			img.setDelay(100);
		}
		
		if( state == WALK )
		{
			speed = MathEx.rand( 8, 24 );
			dir = nToDir;
			img.setMotion( dir );
			// Faster walkers animate faster: speed 8 gives 100 + 12 = 112 ms, and speed 24 gives
			// 100 - 84 = 16 ms.
			img.setDelay( 100 - ( speed - 10 ) * 6 );
		}
		else
			Sound.playRate( MathEx.rand(0,1) + 11, false, 0.7f + 0.1f*MathEx.rand(0, 3));
		img.setLoop(true);

		if( pTile != null )
		{
			// Centre of the tile, with tiles 50 units wide scaled by Map.SEG; tile (2, 3) gives
			// (125 * SEG, 175 * SEG).
			x = ( pTile.x * 50 + 25 ) * Map.SEG;
			y = ( pTile.y * 50 + 25 ) * Map.SEG;
		}
	}

	boolean addHonkTime( long tm )
	{
		int tOld = tAngry;
		tAngry += tm;

		if( tAngry < 2000 && state == WALK )
		{
			// (angle + 45) / 90 & 3 sorts the angle to the car into four indices; 350 gives 395 /
			// 90 = 4, masked to 0.
			img.setMotion( (MathEx.getAngle( map.myCar.sx - sx, map.myCar.sy - sy ) + 45 ) / 90 & 3 );
			img.setDelay(100);
			img.setLoop(true);
			speed = 0;
		}

		// Comparing the old and new totals fires each threshold once. Crossing 1000 calls
		// setState(false), which sets the walker off again at a new random speed.
		if( tOld < 1000 && tAngry >= 1000 )
		{
			setState(false);
		}

		if( tOld < 2000 && tAngry >= 2000 )
		{
			speed = 0;
			// Motion 8 lies outside the directional poses 0 to 7.
			img.setMotion( 8 );
			img.setDelay(100);
			img.setLoop(true);
		}

		return ( tAngry >= 2000 );
	}

	/**
	 * With true, the passenger may become a caller if no chase is on and the map is running. With
	 * false it always walks on in its current direction.
	 */
	void setState( boolean isNight )
	{
		if( isNight && !map.bChase && map.state == Map.RUN )
			state = CALL;
		else
			state = WALK;

		if( state == CALL )
		{
			speed = 0;
			if( map.getTileBase( 0, x / Map.SIZESEG, y / Map.SIZESEG - 1 ) > 9 )
				dir = 0;
			else if( map.getTileBase( 0, x / Map.SIZESEG, y / Map.SIZESEG + 1 ) > 9 )
				dir = 2;
			else if( map.getTileBase( 0, x / Map.SIZESEG + 1, y / Map.SIZESEG ) > 9 )
				dir = 1;
			else if( map.getTileBase( 0, x / Map.SIZESEG - 1, y / Map.SIZESEG ) > 9 )
				dir = 3;
			else
				state = WALK;
			img.setMotion( dir + 4 );
			img.setDelay(100);
			if( state == CALL )
			{
				Sound.play(MathEx.rand(11, 12), false);
				// The special bubble, callImg[CALL], needs an opened zone count that covers the
				// current zone, and either a zone above 4 or a 12% roll.
				if( var_.zoneOpen > 0 && map.cZoneNum <= var_.zoneOpen
						&& ( map.cZoneNum > 4 || MathEx.rate(12) ) )
					callType = CALL;
			}
		}

		if( state == WALK )
		{
			speed = MathEx.rand( 8, 24 );
			img.setMotion( dir );
			img.setDelay( 100 - ( speed - 10 ) * 6 );
		}
		img.setLoop(true);
	}

	/**
	 * Takes the first of three candidate directions whose neighbour tile base is 5. If none
	 * qualifies, dir is left at temp + 2 mod 4.
	 */
	void changeDir()
	{
		int temp = dir;

		if( MathEx.rate(50) )
		{
			// 4 - 1 = 3 and 4 - 3 = 1 swap the first two tries; from temp 1, {3, 1, 2} tries 0, 2,
			// then 3.
			turnOffsets[0] = 4 - turnOffsets[0];
			turnOffsets[1] = 4 - turnOffsets[1];
		}

		for( int i = 0; i < 3; i++ )
		{
			dir = ( turnOffsets[i] + temp ) % 4;
			switch( dir )
			{
			case 0:
				if( map.getTileBase( 0, sx, sy - 1 ) == 5 )
				{
					img.setMotion( dir );
					img.setDelay( 100 - ( speed - 10 ) * 6 );
					return;
				}
				break;
			case 1:
				if( map.getTileBase( 0, sx + 1, sy ) == 5 )
				{
					img.setMotion( dir );
					img.setDelay( 100 - ( speed - 10 ) * 6 );
					return;
				}
				break;
			case 2:
				if( map.getTileBase( 0, sx, sy + 1 ) == 5 )
				{
					img.setMotion( dir );
					img.setDelay( 100 - ( speed - 10 ) * 6 );
					return;
				}
				break;
			case 3:
				if( map.getTileBase( 0, sx - 1, sy ) == 5 )
				{
					img.setMotion( dir );
					img.setDelay( 100 - ( speed - 10 ) * 6 );
					return;
				}
				break;
			}
		}
	}

	/**
	 * bP pauses the animation and freezes movement and tAngry decay. Returns true on a pickup, or
	 * once the passenger is more than 100 px off screen.
	 */
	public boolean draw( G g, boolean bP )
	{
		if(bP)
			img.pause();
		else
			img.resume();

		if( bP == false ) 
		{
			if( tAngry > 0 )
			{
				tAngry -= map.itv / 2;
				if( tAngry <= 0 )
				{
					tAngry = 0;
					// Once fully calm, the passenger walks again.
					setState(false);
				}
			}

			switch( dir )
			{
			case 0:
				y -= speed * map.itv;
				sx = x / Map.SIZESEG;
				sy = y / Map.SIZESEG;

				// The turn check runs once the passenger is past the middle of its tile and the
				// next tile in its direction is not walkable.
				if( ( y % Map.SIZESEG ) < ( Map.SIZESEG >> 1 ) && map.getTileBase( 0, sx, sy - 1 ) != 5 )
					changeDir();
				break;
			case 1:
				x += speed * map.itv;
				sx = x / Map.SIZESEG;
				sy = y / Map.SIZESEG;

				if( ( x % Map.SIZESEG ) > ( Map.SIZESEG >> 1 ) && map.getTileBase( 0, sx + 1, sy ) != 5 )
					changeDir();
				break;
			case 2:
				y += speed * map.itv;
				sx = x / Map.SIZESEG;
				sy = y / Map.SIZESEG;

				if( ( y % Map.SIZESEG ) > ( Map.SIZESEG >> 1 ) && map.getTileBase( 0, sx, sy + 1 ) != 5 )
					changeDir();
				break;
			case 3:
				x -= speed * map.itv;
				sx = x / Map.SIZESEG;
				sy = y / Map.SIZESEG;

				if( ( x % Map.SIZESEG ) < ( Map.SIZESEG >> 1 ) && map.getTileBase( 0, sx - 1, sy ) != 5 )
					changeDir();
				break;
			}
		}

		// World units divided by SEG give pixels, shifted by the camera (fx, fy) and the screen
		// centre.
		int px = x / Map.SEG - map.fx + MainView.cx, py = y / Map.SEG - map.fy + MainView.cy;
		img.draw( g, px, py );

		if( state == CALL )
		{
			float sc = 1.2f - Timer.getFrameLoop( 0, 40, 10 ) * 0.01f;
			// The bubble sits on the side the caller faces: right for dir 1, left otherwise.
			if(dir==1)
				g.drawImageGLScale( callImg[callType], px + 20, py - 55 , sc, sc, def.CENTER);
			else
				g.drawImageGLScale( callImg[callType], px - 20, py - 55 , sc, sc, def.CENTER);
			// 픽업 체크
			if( px >= MainView.cx - 60 && px <= MainView.cx + 60 && py >= MainView.cy - 60 && py <= MainView.cy + 60
					&& map.myCar.vp.x == 0 && map.myCar.vp.y == 0 )
			{
				// 1 for an ordinary call and 2 for the special one.
				map.bPassenger = callType+1;
				map.nLastPsgType = this.nType;
				return true;
			}
		}
		else
		{
			// A walker 100 to 350 px from centre horizontally and 100 to 240 px vertically may
			// start calling. It does so only if isInPerson finds no other passenger in the 7x7
			// tile box around it, held in map's shared tempRt.
			int tx = Math.abs( px - MainView.cx ), ty = Math.abs( py - MainView.cy );
			if( bCallable && tx > 100 && tx < 350 && ty > 100 && ty < 240 )
			{
				map.tempRt.x = sx - 3;
				map.tempRt.y = sy - 3;
				map.tempRt.w = 7;
				map.tempRt.h = 7;
				if( !map.isInPerson( map.tempRt, this, true ) ) setState(true);
			}
		}
		return ( px < -100 || px > MainView.w + 100 || py < -100 || py > MainView.h + 100 );
	}
}
