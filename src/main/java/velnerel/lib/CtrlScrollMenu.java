/*
 * Scrolls a single row or column of menu buttons inside a clip rectangle owned by a hidden
 * CtrlScrollBar. Every touch goes to the scroll bar first and then to the menu's button hit test.
 * Each draw moves the menu origin and all buttons by the change in scroll offset since the
 * previous frame.
 */
package velnerel.lib;

public class CtrlScrollMenu extends CtrlMenu
{
	POS pt = new POS();
	CtrlScrollBar csb;
	public RECT drawRt;
	int scrollDraw;

	/**
	 * Scrolls the menu so the selected button lies fully in the visible area, then lays the buttons
	 * out again.
	 */
	void setSelectAlign()
	{
		CtrlButton cb = button[select / nW][select % nW];
		if (cb.y < csb.tRt.y)
			csb.scPos += cb.y - csb.tRt.y;
		else if (cb.y + cb.h > csb.tRt.y + csb.tRt.h)
			csb.scPos += (cb.y + cb.h) - (csb.tRt.y + csb.tRt.h);
		alignButton();
	}

	public CtrlScrollMenu(int sx, int sy, int sw, int sh,
			int n, boolean bV)
	{
		super(sx, sy, sw, sh, n, bV);
		x = sx;
		y = sy;
		bFocus = true;
		bLock = false;
		scrollDraw = 0;
		pt.x = -1;
		pt.y = -1;
		// The bar-style base constructor does not call init, so it is called here, before the
		// first button's size sets the content length.
		init();
		if (bV)
		{
			w = sw;
			h = button[0][0].h * n;
			csb = new CtrlScrollBar(sx, sy, sh, n * button[0][0].h, bV);
		}
		else
		{
			w = button[0][0].w * n;
			h = sh; 
			csb = new CtrlScrollBar(sx, sy, sw, n * button[0][0].w, bV);
		}
		// While hidden, the bar is never drawn and never takes bar drags, so only drags in the
		// touch area scroll; drawRt is the same RECT object as that touch area.
		csb.bHide = true;
		csb.setTouchArea(sx, sy, sw, sh);
		drawRt = csb.tRt;
		alignButton();
	}

	public void setSelect(int a)
	{
		if (button[select / nW][select % nW].bDisable == false)
		{
			button[select / nW][select % nW].bFocus = false;
			select = a;
			button[select / nW][select % nW].bFocus = true;
			CtrlButton cb = button[select / nW][select % nW];
			// Scrolls forward only, when the new button ends past the visible area.
			if (csb.bV && cb.y + cb.h > csb.tRt.y + csb.tRt.h)
				csb.scPos += (cb.y + cb.h) - (csb.tRt.y + csb.tRt.h);
			else if (!csb.bV && button[select / nW][select % nW].r() > csb.tRt
					.r())
				csb.scPos += (button[select / nW][select % nW]
						.r() - csb.tRt.r());
		}
	}

	public void draw(G g)
	{
		g.setClip(csb.tRt);
		if (csb.bV)
		{
			int preH = y;
			// E.g. y was 100, drawRt.y is 100 and scPos is 30: y becomes 70, preH is 30, and every
			// button moves up 30.
			y = drawRt.y + csb.getFocus();
			preH -= y;
			for (int iy = 0; iy < nH; iy++)
			{
				for (int ix = 0; ix < nW; ix++)
				{
					button[iy][ix].y -= preH;
					button[iy][ix].draw(g);
				}
			}
		}
		else
		{
			int preH = x;
			x = drawRt.x + csb.getFocus();
			preH -= x;
			for (int iy = 0; iy < nH; iy++)
			{
				for (int ix = 0; ix < nW; ix++)
				{
					button[iy][ix].x -= preH;
					button[iy][ix].draw(g);
				}
			}
		}
		if (bFocus && cursor != null)
			cursor.draw(g, x + (w >> 1), y
					+ (h >> 1));
		g.resetClip();
		csb.draw(g);
	}

	@Override
	public boolean point(int type, int idPointer, int px, int py)
	{
		csb.point(type, idPointer, px, py);
		return super.point(type, idPointer, px, py);
	}

	public void setDrawRect(int x, int y, int w, int h)
	{
		csb.setTouchArea(x, y, w, h);
		csb.setRect(x, y, csb.bV ? h : w);
	}

	public void setScrollPos(int x, int y, int l)
	{
		csb.setRect(x, y, l);
	}

	public RECT getDrawRect()
	{
		return csb.tRt;
	}

	@Override
	public void init()
	{
	}

	@Override
	public void ctrlEvent(int event, int buttonIndex)
	{
	}
}
