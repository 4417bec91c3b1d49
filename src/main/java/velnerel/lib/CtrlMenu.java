/*
 * Lays out a grid of buttons in the control's bounds and routes touches to them. It keeps one
 * selected index in row-major order (row = index / nW) and can draw an optional cursor over it.
 * setButtonList builds the grid and alignButton spreads it over the bounds. point captures one
 * pointer id, hands the touch to the first enabled, visible button under it and reports a release
 * as ctrlEvent(1, select) for subclasses. With bMultiSelect, setSelect toggles each button's focus
 * instead of moving a single focus. draw and point expect every grid cell to hold a button.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.view.MotionEvent;

public abstract class CtrlMenu extends Ctrl
{
	/** M button[row][column]; */
	CtrlButton[][] button;
	public Bitmap baseImage;
	public MMR cursor;
	/** M 여러 button 을 동시에 선택할 수 있는지 */
	public boolean bMultiSelect = false;
	/** M 선택된 button 의 index */
	public int select;
	boolean isSel;
	int lastEvent;
	/** M total row */
	int nH;
	/** M total column */
	int nW;

	public CtrlMenu(int _x, int _y, int _w, int _h, int _nw, int _nh)
	{
		x = _x;
		y = _y;
		w = _w;
		h = _h;
		bFocus = false;
		bLock = false;
		lastEvent = -1;
		setButtonList(_nw, _nh);
		// Only this constructor calls init(); the one below does not.
		init();
	}

	public abstract void init();

	public void setBaseImage(String nameImage)
	{
	}

	public void close()
	{
		for (int i = 0; i < button.length; i++)
		{
			for (int j = 0; j < button[i].length; j++)
			{
				if (button[i][j] != null)
					button[i][j].close();
			}
		}
	}

	public CtrlMenu(int sx, int sy, int _w, int _h, int _n, boolean bV)
	{
		x = sx;
		y = sy;
		w = _w;
		h = _h;
		bFocus = false;
		bLock = false;
		lastEvent = -1;
		if (bV)
		{
			setButtonList(1, _n);
		}
		else
		{
			setButtonList(_n, 1);
		}
	}

	/**
	 * Replaces the grid and resets select to 0. Placeholders start at even fractions of the
	 * bounds, e.g. w=300 and _nw=2 put the columns at x+100 and x+200.
	 */
	void setButtonList(int _nw, int _nh)
	{
		nW = _nw;
		nH = _nh;
		select = 0;
		button = new CtrlButton[_nh][];
		for (int iy = 0; iy < _nh; iy++)
		{
			button[iy] = new CtrlButton[_nw];
			for (int ix = 0; ix < _nw; ix++)
			{
				button[iy][ix] = new ButtonList(x
						+ w * (ix + 1) / (_nw + 1), y + h * (iy + 1)
						/ (_nh + 1));
			}
		}
	}

	public int getButtonNumber()
	{
		return nW * nH;
	}

	/**
	 * Returns isSel once and clears it, so the next call returns false.
	 */
	boolean checkSelect()
	{
		boolean ret = false;
		if (isSel == true)
		{
			isSel = false;
			ret = true;
		}
		return ret;
	}

	public void alignButton()
	{
		for (int iy = 0; iy < nH; iy++)
		{
			for (int ix = 0; ix < nW; ix++)
			{
				if (button[iy][ix] == null)
					continue;
				// One column is centred; more columns run from edge to edge, e.g. w=428, button
				// width 100 and nW=2 give x and x+328.
				if (nW <= 1)
					button[iy][ix].x = x + w / 2
							- button[iy][ix].w / 2;
				else
					button[iy][ix].x = x
							+ (w - button[iy][ix].w) * ix / (nW - 1);
				if (nH <= 1)
					button[iy][ix].y = y + h / 2
							- button[iy][ix].h / 2;
				else
					button[iy][ix].y = y
							+ (h - button[iy][ix].h) * iy / (nH - 1);
			}
		}
	}

	public void setPos(int px, int py)
	{
		x = px;
		y = py;
		alignButton();
	}

	CtrlButton getButton(int index, boolean columeFirst)
	{
		if (index >= nH * nW || index < 0)
			return null;
		// Column-major with nH=2 and nW=3: index 3 is row 1, column 1, while row-major it is row
		// 1, column 0.
		return columeFirst ? button[index % nH][index / nH]
				: button[index / nW][index % nW];
	}

	public CtrlButton getButton(int index)
	{
		if (index >= nH * nW || index < 0)
			return null;
		return button[index / nW][index % nW];
	}

	public void draw(G g)
	{
		if (baseImage != null)
			g.drawImage(baseImage, x, y, 0);
		for (int iy = 0; iy < nH; iy++)
		{
			for (int ix = 0; ix < nW; ix++)
				button[iy][ix].draw(g);
		}
		RECT rt = getButton(select, false);
		if (bFocus && cursor != null)
			cursor.draw(g, rt.x + (rt.w >> 1),
					rt.y + (rt.h >> 1));
	}

	public void showBox(boolean show, int index)
	{
	}

	public void setSelect(int index)
	{
		boolean on = true;
		CtrlButton prev = button[select / nW][select % nW];
		CtrlButton next = button[index / nW][index % nW];
		select = index;
		// Multi-select toggles only the new button; single-select moves focus from the old button
		// to the new one.
		if (bMultiSelect)
			next.bFocus = next.bFocus ? false : on;
		else
		{
			prev.bFocus = false;
			next.bFocus = true;
		}
	}

	public void deSelectAll()
	{
		for (int i = 0; i < button.length; i++)
		{
			for (int j = 0; j < button[i].length; j++)
				if (button[i][j] != null)
					button[i][j].bFocus = false;
		}
	}

	public void deSelect()
	{
		CtrlButton cb = button[select / nW][select % nW];
		if (!cb.bDisable) cb.bFocus = false;
	}

	public void performClick(int index)
	{
		notifyEvent = 1;
		setSelect(index);
		ctrlEvent(1, select);
		bFocus = false;
	}

	synchronized public boolean point(int type, int idPointer, int px, int py)
	{
		boolean ret = false;

		if (bHide) return ret;

		// A touch from a second pointer is ignored while the first pointer owns the menu.
		if (this.idPointer != -1 && this.idPointer != idPointer)
			return ret;
		if (isBound(px, py))
		{
			this.idPointer = idPointer;
			for (int iy = 0; iy < nH; iy++)
			{
				for (int ix = 0; ix < nW; ix++)
				{
					if (button[iy][ix].isBound(px, py) && !button[iy][ix].bDisable && !button[iy][ix].bHide)
					{
						notifyEvent = type;
						if (bMultiSelect == true)
						{
							switch (type)
							{
								case MotionEvent.ACTION_DOWN:
									// Only a down while the menu is unfocused toggles a button and
									// reports event 0.
									if (bFocus == false)
									{
										this.idPointer = idPointer;
										bFocus = true;
										setSelect(nW * iy + ix);
										ctrlEvent(0,
												select);
									}
									break;
								case MotionEvent.ACTION_UP:
									if (bFocus == true)
									{
										this.idPointer = -1;
										bFocus = false;
										ctrlEvent(
												1,
												select);
									}
									break;
							}
						}
						else
						{
							switch (type)
							{
								case MotionEvent.ACTION_DOWN:
									bFocus = true;
									setSelect(nW * iy + ix);
									break;
								case MotionEvent.ACTION_UP:
									// An up counts as a click only after a down focused the menu,
									// and it selects the button under the release.
									if (bFocus == true)
									{
										this.idPointer = -1;
										bFocus = false;
										setSelect(nW * iy + ix);
										ctrlEvent(
												1,
												select);
									}
									break;
								default:
									break;
							}
						}
						ret = true;
						return ret;
					}
				}
			}// for( iy )
		}// if( ptInRt )
		// A touch that misses every usable button releases the pointer and, unless the menu is
		// locked or multi-select, clears the highlight.
		this.idPointer = -1;
		if (bLock == false && bMultiSelect == false)
		{
			button[select / nW][select % nW].bFocus = false;
			bFocus = false;
		}
		return ret;
	}

	/**
	 * Placeholder cell with no images and no event handling.
	 */
	class ButtonList extends CtrlButton
	{
		public ButtonList(int px, int py)
		{
			super(px, py, null, null, 0, 0, 0);
		}

		@Override
		public void ctrlEvent(int event, int buttonIndex)
		{

		}

		@Override
		public void init()
		{
		}
	}
}
