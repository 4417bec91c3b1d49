/*
 * Runs the start-up sequence as a small state machine on nScene. Scene 0 plays the intro animation
 * and sound for 2200 ms. Scene 1 shows the rating image for 2000 ms when def.bKr is set. Any later
 * value switches to scene 0 via MainViewT.nextScene and starts sign-in. A touch release advances
 * one step, and changeShot jumps directly.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import velnerel.game.Taxi.GG.ArmActivity;
import velnerel.game.Taxi.GG.R;
import velnerel.lib.G;
import velnerel.lib.MainViewT;
import velnerel.lib.MathEx;
import velnerel.lib.Scene;
import velnerel.lib.Sound;
import velnerel.lib.Wipi_Ranking;
import velnerel.lib.def;

public class SceneLOGO extends Scene
{
	final byte[] sin = { 0, 41, 63, 55, 21, -21, -55, -63, -41 };
	int cx, cy;
	long lastTime;

	Wipi_Ranking rank;
	Bitmap imgRate;

	public void ctrlEvent( int ev )
	{
	}

	int nScene;
	long tmStart;
	int nAniTicker;

	IntroVelnerel intro;

	public SceneLOGO()
	{
		MainViewT.bCanvasEnable = true;

		imgRate = G.loadPng( "img/allgr" );
		nScene = 0;
		nAniTicker = 0;
		cx = MainViewT.w / 2;
		cy = MainViewT.h / 2 - 73;

		intro = new IntroVelnerel();
		intro.reset();
	}

	@Override
	public void close()
	{
		imgRate.recycle();
		super.close();
	}

	@Override
	public void draw( G g )
	{
		switch( nScene )
		{
		case -1:
		{
			g.clearScreen( 0xFFFFFF );
		}
			break;

		case 0:
		{
			g.clearScreen( 0xFFFFFF );

			if( nAniTicker == 0 )
			{
				g.clearScreen( 0xFFFFFF );
				g.setColor( 0x000000 );

				// The intro runs 2200 ms from its first frame, then moves on to scene 1, the
				// rating image.
				tmStart = System.currentTimeMillis() + 2200;
				Sound.playbg( R.raw.fx_intro, false );

			}

			// Negative until the deadline set on the first frame.
			long t = System.currentTimeMillis() - tmStart;
			nAniTicker++;
			
			intro.paint(g);

			if( t > 0 )
			{
				nScene = 1;
				tmStart = System.currentTimeMillis();
			}

		}
			break;
		case 1:
			if( def.bKr )
			{
				g.clearScreen( 0xFFFFFF );
				g.drawImage( imgRate, MainViewT.cx, MainViewT.cy, def.CENTER );
				if( System.currentTimeMillis() - tmStart > 2000 )
					nScene++;
				break;
			}
		// Without def.bKr, case 1 falls through here and skips the rating image.
		default:
		{
			g.setColor( 0xFFFFFFFF );

			MainViewT.nextScene( 0 );
			ArmActivity.mInstance.signIn( null );

			// Returning skips resetClip for this final frame.
			return;
		}
		}
		g.resetClip();
	}

	void next()
	{
	}

	/**
	 * Joins points that alternate between radii r1 and r2 at random steps of 15 to 45 degrees,
	 * then closes the outline back to the first point. The first point uses r2, since r starts at
	 * r1 and flips before use. The >> 10 divides each product by 1024.
	 */
	public void drawFuzzyCircle( G g, int r1, int r2 )
	{
		int x = 0, y = 0, x1 = 0, y1 = 0, r = r1, x0 = 0, y0 = 0;
		g.setColor( 0x846EE4 );
		for( int deg = 0; deg < 360; deg += MathEx.rand( 15, 45 ), x = x1, y = y1 )
		{
			r = ( r == r1 ) ? r2 : r1;
			x1 = ( MathEx.cos( deg ) * r ) >> 10;
			y1 = ( MathEx.sin( deg ) * r ) >> 10;
			if( deg > 0 )
				g.drawLine( cx + x, cy + y, cx + x1, cy + y1 );
			else
			{
				x0 = x1;
				y0 = y1;
			}
		}
		g.drawLine( cx + x0, cy + y0, cx + x1, cy + y1 );
	}

	@Override
	public void changeShot( int screen )
	{
		// Negative values are ignored.
		if( screen >= 0 )
			nScene = screen;
	}

	@Override
	public void key( int type, int kCode )
	{
	}

	@Override
	public void touch( int type, int idThumb, int x, int y )
	{
		// Skipping the intro leaves tmStart at its deadline, so the rating image then stays until
		// 2000 ms past that deadline.
		if( type == MotionEvent.ACTION_UP )
			nScene++;
	}

}
