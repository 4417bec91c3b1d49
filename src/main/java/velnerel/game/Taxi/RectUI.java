/*
 * A rectangular touch button drawn at its top-left corner, tinted while pressed. touch tracks a
 * single pointer and reports through onPushed and onClick, which subclasses override.
 */
package velnerel.game.Taxi;

import android.graphics.Rect;
import android.view.MotionEvent;

import velnerel.lib.G;
import velnerel.lib.Image;
import velnerel.lib.def;

class RectUI
{
	Image image;
	Rect rc;

	int idThumb = -1;
	boolean bPushed = false, bOpaque = true;

	RectUI( Image img, int x, int y, int w, int h )
	{
		image = img;
		rc = new Rect( x, y, x + w, y + h );
	}

	void draw( G g )
	{
		if( bPushed )
			g.drawImageGLColor( image, rc.left, rc.top, 0xFF00FF00 );
		else
			g.drawImageGL( image, rc.left, rc.top, def.L );
	}

	/**
	 * A click fires only when a release lands inside while pressed; dragging out cancels the
	 * press. Returns true while the button is pushed and bOpaque is set, so a transparent button
	 * never reports a press.
	 */
	boolean touch( int nType, int idT, int x, int y )
	{
		// Once pressed, only the pointer id that pressed the button reaches it, until it is
		// released.
		if( idThumb >= 0 && idT != idThumb )
			return false;

		if( rc.contains( x, y ) )
		{
			if( nType == MotionEvent.ACTION_UP )
			{
				if( bPushed ) 
					onClick();
				bPushed = false;
			}
			else
			{
				bPushed = true;
				idThumb = idT;
			}
			onPushed( bPushed );
		}
		else
		{
			if( bPushed ) onPushed( false );
			bPushed = false;
		}
		// Any release, inside or outside, frees the pointer lock.
		if( nType == MotionEvent.ACTION_UP )
			idThumb = -1;

		return ( bPushed && bOpaque );
	}

	void onPushed( boolean bPushed )
	{
	}

	void onClick()
	{
	}
}
