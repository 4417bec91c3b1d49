/*
 * Tracks a scroll offset scPos for content of length mh seen through a viewport of length vh, and
 * draws a fading bar for it. point moves scPos by dragging the bar itself, scaled up to content
 * distance, or by dragging anywhere in tRt, which also leaves momentum in accel. draw then decays
 * that momentum, clamps scPos and fades the bar. Owners call point for touches, call draw each
 * frame and read getFocus as a draw offset.
 */
package velnerel.lib;

import android.view.MotionEvent;

public class CtrlScrollBar extends Ctrl
{
	int mh;
	int vh;
	int scrollShow;
	int scPos;
	public boolean bV;
	boolean bOverS;
	/** M scroll bar 터치이벤트를 받는 영역 */
	RECT tRt;
	int scBarLen;
	int preP = -1;
	int preA = 0;
	int accel = 0;
	int focus;
	boolean isDrag = false;

	public CtrlScrollBar(int x, int y, int l,
			int maxLength, boolean isVertical)
	{
		bV = isVertical;
		this.x = x;
		this.y = y;
		if (bV)
		{
			// The control is a 55-pixel strip starting 21 pixels before the given line, and the
			// bar is drawn 13 pixels wide inside it.
			this.x -= 21;
			w = 55;
			h = l;
		}
		else
		{
			this.y -= 21;
			w = l;
			h = 55;
		}
		tRt = new RECT(this);
		mh = maxLength;
		vh = l;
		if (mh < vh)
		{
			mh = vh;
		}
		// mh is at least vh, so the bar is never longer than l: l=200 and mh=800 give a 50-pixel
		// bar.
		scBarLen = (vh * l) / mh;
		scrollShow = 30;
		scPos = 0;
		accel = 0;
	}

	public void setRect(int _x, int _y, int l)
	{
		x = _x;
		y = _y;
		if (bV)
		{
			x -= 21;
			w = 55;
			h = l;
		}
		else
		{
			y -= 21;
			w = l;
			h = 55;
		}
		scBarLen = (vh * l) / mh;
		scPos = 0;
	}

	public void setMaxLength(int maxl)
	{
		mh = maxl;
		if (mh < vh)
		{
			mh = vh;
		}
		scPos = 0;
		accel = 0;
		if (bV)
			scBarLen = (h * vh) / mh;
		else
			scBarLen = (w * vh) / mh;
	}

	public void setFocus(int v)
	{
		accel = 0;
		scPos = ((vh - scBarLen) * v) / mh;
	}

	public int getFocus()
	{
		if (bV)
		{
			return -scPos;
		}
		return -scPos;
	}

	public void setTouchArea(int px, int py, int w, int h)
	{
		tRt.x = px;
		tRt.y = py;
		if (bV)
		{
			tRt.w = w;
			vh = tRt.h = h;
		}
		else
		{
			vh = tRt.w = w;
			tRt.h = h;
		}
	}

	public void draw(G g)
	{
		if (isDrag == false)
		{
			// Momentum shrinks by one per frame until its size is 2 or less, and the bar stays
			// shown meanwhile.
			if (accel > 2)
			{
				accel--;
				scrollShow = 30;
			}
			else if (accel < -2)
			{
				accel++;
				scrollShow = 30;
			}
			else
			{
				accel = 0;
			}
			scPos += accel;
			if (bV)
			{
				if (scPos < 0)
				{
					scPos = 0;
				}
				else if (scPos >= (mh - h))
				{
					scPos = (mh - h);
				}
			}
			else
			{
				if (scPos < 0)
				{
					// A horizontal overshoot eases back by half each frame, e.g. -40, -20, -10,
					// instead of snapping to the edge.
					if (bOverS)
					{
						scPos /= 2;
					}
					else
					{
						scPos = 0;
					}
				}
				else if (scPos >= (mh - w))
				{
					if (bOverS)
					{
						scPos -= (scPos - (mh - w)) >> 1;
					}
					else
					{
						scPos = (mh - w);
					}
				}
			}
		}
		if (bHide || scrollShow < 1)
			return;
		// scrollShow 30 gives alpha 0x79, and the bar fades as scrollShow counts down.
		g.setColor(0x01a1a1a1 + (scrollShow << 26));
		scrollShow--;
		if (bV)
		{
			g.drawRoundRect(x + 21, y + (scPos * vh) / mh, 13, scBarLen, 5, 5);
		}
		else
		{
			g.drawRoundRect(x + (scPos * vh) / mh, y + 21, scBarLen, 13, 5, 5);
		}
		g.setColor(0xffffffff);
	}

	public void ctrlEvent(int event, int buttonIndex)
	{
	}

	@Override
	public int key(int keycode, int flags)
	{
		return -1;
	}

	@Override
	public boolean point(int type, int idPointer, int px, int py)
	{
		boolean ret = false;
		if (this.idPointer != -1 && this.idPointer != idPointer)
			return ret;
		this.idPointer = (type == MotionEvent.ACTION_UP) ? -1 : idPointer;
		switch (type)
		{
			case MotionEvent.ACTION_MOVE:
				isDrag = false;
				accel = 0;
				if (!bHide && isBound(px, py))
				{
					if (bV)
					{
						if (preP >= 0)
							scPos += (py - preP) * mh / vh;
						preP = py;
					}
					else
					{
						if (preP >= 0)
							scPos += (px - preP) * mh / vh;
						preP = px;
					}
					ret = true;
					break;
				}
				else if (tRt.isBound(px, py))
				{
					// A drag in the touch area starts only after the finger moves more than 15
					// pixels from the down point; setting preA to -1000 then lets every later move
					// through.
					if (Math.abs(preA - (bV ? py : px)) > 15)
					{
						preA = -1000;
						if (bV)
						{
							if (preP >= 0)
							{
								accel = preP - py;
								scPos += accel;
								if (scPos < 0)
									bOverS = true;
								else if (scPos >= (mh - h))
									bOverS = true;
								else
									bOverS = false;
							}
							preP = py;
						}
						else
						{
							if (preP >= 0)
							{
								accel = preP - px;
								scPos += accel;
								if (scPos < 0)
									bOverS = true;
								else if (scPos >= (mh - w))
									bOverS = true;
								else
									bOverS = false;
							}
							preP = px;
						}
						scrollShow = 30;
						isDrag = true;
					}
					ret = true;
					break;
				}
				// outside both areas: handled like a touch down
			case MotionEvent.ACTION_DOWN:
				preA = bV ? py : px;
				break;
			case MotionEvent.ACTION_UP:
				isDrag = false;
				if (preP > 0)
				{
					preP = -1;
					ret = true;
					break;
				}
				break;
		}
		return ret;
	}
}
