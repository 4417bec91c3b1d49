/*
 * Shows a modal message box: a fading dim over the screen, a shadowed box with a title, an
 * optional gold or mana bar, the buttons of the chosen layout, and wrapped text, optionally beside
 * an image. The constructor builds the buttons from the low byte of the type, then moves the
 * bounds to the box and formats the message through setString. A button release calls ctrlEvent(1,
 * index), which removes the popup from Scene before onClick receives the index. close frees the
 * bitmaps and reports to cbOnClose.
 */
package velnerel.lib;

import android.graphics.Bitmap;

import velnerel.game.Taxi.GG.R;
import velnerel.game.Taxi.var_;

/**
 * Popup whose type holds a button layout in the low byte, OR-ed with the flags IMAGE, GOLD and
 * VELNEREL. For example, OK | IMAGE gives 0x0102.
 */
public class CtrlPopup extends CtrlMenu
{
	public static final int NOYES = 0x01;
	public static final int OK = 0x02;
	public static final int CANCELBUY = 0x03;
	public static final int CANCELEQUIP = 0x04;
	public static final int CANCELOK = 0x05;

	public static final int IMAGE = 0x0100;
	public static final int GOLD = 0x0200;
	public static final int VELNEREL = 0x0400;

	Timer dimm;
	/**
	 * Separate from CtrlMenu's select, so the -1 set in the constructor leaves the index used by
	 * CtrlMenu's methods unchanged.
	 */
	int select;
	int type;
	int index;

	String strTitle;
	String[] textStr;
	int textSize;
	Bitmap box;
	Bitmap image;

	SimpleCallBack cbOnClose;

	public void close()
	{
		if (box != null)
		{
			box.recycle();
			box = null;
		}
		if (image != null)
		{
			image.recycle();
			image = null;
		}

		textStr = null;

		if (cbOnClose != null)
			cbOnClose.onResult(true);

		super.close();
	}

	CtrlPopup setTitle(String title)
	{
		strTitle = title;
		return this;
	}

	void setString(String... args)
	{
		dimm.reset();
		int ii;
		if ((type & IMAGE) != 0)
		{
			// With IMAGE, args[0] is the image path, args[1] is the message, and args[2] onwards
			// replace %1, %2 and so on, each placeholder taken as two characters. args is
			// rewritten in place, e.g. "Pay %1" with "50" becomes "Pay 50".
			for (int a = 0; a < args.length - 2; a++)
			{
				while ((ii = args[1].indexOf("%" + (a + 1))) >= 0)
				{
					args[1] = args[1].substring(0, ii)
							+ args[a + 2]
							+ args[1].substring(ii + 2,
									args[1].length());
				}
			}
			// Wraps at size 20 first and rewraps at 24 when that gives fewer than three lines.
			// Beside an image, the width is 400 minus the image width.
			textSize = 20;
			textStr = G.getMultiString(args[1], (400
					- image.getWidth()), textSize);
			if (textStr.length < 3)
			{
				textSize = 24;
				textStr = G.getMultiString(args[1], (400
						- image.getWidth()), textSize);
			}
		}
		else
		{
			for (int a = 0; a < args.length - 1; a++)
			{
				while ((ii = args[0].indexOf("%" + (a + 1))) >= 0)
				{
					args[0] = args[0].substring(0, ii)
							+ args[a + 1]
							+ args[0].substring(ii + 2,
									args[0].length());
				}
			}
			textSize = 20;
			textStr = G.getMultiString(args[0], 400, textSize);
			if (textStr.length < 3)
			{
				textSize = 24;
				textStr = G.getMultiString(args[0], 400, textSize);
			}
		}
	}

	public CtrlPopup(int typeButton, String... args)
	{
		// Starts as a 428 by 50 strip below the screen centre, which is the area the buttons are
		// laid across.
		super((MainViewT.cx - 214), (MainViewT.cy + 70),
				428 , 50, 1, false);
		type = typeButton;
		dimm = new Timer(20);
		CtrlButton cb;
		switch (type & 255)
		{
			case NOYES:
				setButtonList(2, 1);
				cb = getButton(0);
				cb.setBaseImage("img/pb2.png");
				cb.setFocusImage("img/pb3.png");
				cb = getButton(1);
				cb.setBaseImage("img/pb0.png");
				cb.setFocusImage("img/pb1.png");
				strTitle = G.getString(R.string.strAlert);
				break;
			case OK:
				setButtonList(1, 1);
				cb = getButton(0);
				cb.setBaseImage("img/pb4.png");
				cb.setFocusImage("img/pb5.png");
				strTitle = G.getString(R.string.strInformation);
				break;
			case CANCELBUY:
				setButtonList(2, 1);
				cb = getButton(0);
				cb.setBaseImage("img/title/b2.png");
				cb.setFocusImage("img/title/b2f.png");
				cb = getButton(1);
				cb.setBaseImage("img/grg/buy.png");
				cb.setFocusImage("img/grg/buy1.png");
				strTitle = G.getString(R.string.strAlert);
				break;
			case CANCELEQUIP:
				setButtonList(2, 1);
				cb = getButton(0);
				cb.setBaseImage("img/title/b2.png");
				cb.setFocusImage("img/title/b2f.png");
				cb = getButton(1);
				cb.setBaseImage("img/grg/set.png");
				cb.setFocusImage("img/grg/set1.png");
				strTitle = G.getString(R.string.strInformation);
				break;
			case CANCELOK:
				setButtonList(2, 1);
				cb = getButton(0);
				cb.setBaseImage("img/title/b2.png");
				cb.setFocusImage("img/title/b2f.png");
				cb = getButton(1);
				cb.setBaseImage("img/pb4.png");
				cb.setFocusImage("img/pb5.png");
				strTitle = G.getString(R.string.strAlert);
				break;
			default:
				break;
		}
		if ((type & IMAGE) != 0)
		{
			image = G.loadImg(args[0]);
			// Images taller than 180 move the buttons to fixed spots right of centre; shorter
			// images leave the buttons at their setButtonList positions.
			if (image.getHeight() > 180)
			{
				switch (getButtonNumber())
				{
					case 1:
						getButton(0).setPos(MainViewT.cx + 50, MainViewT.cy + 80);
						break;
					case 2:
						getButton(0).setPos(MainViewT.cx - 10, MainViewT.cy + 80);
						getButton(1).setPos(MainViewT.cx + 110, MainViewT.cy + 80);
						break;
				}
			}
		}
		else
			alignButton();
		box = G.loadImg("img/p0.png");
		// Switching to the 468 by 278 box only after placing the buttons keeps the alignment on
		// the strip, while point and draw use the box.
		x = MainViewT.cx - 234;
		y = MainViewT.cy - 139;
		w = 468;
		h = 278;
		ID = def.ID_POPUP;
		setString(args);
		select = -1;
	}

	public void draw(G g)
	{
		int i;
		// Dim alpha is 5 per timer frame, clamped to 32..160: frame 10 gives 50 and frame 40 gives
		// 160.
		g.clearScreen(Math.min(160, Math.max(32,
						(dimm.getFrame() * 5))) << 24
		);
		// Ten outlines with alpha falling from 50 to 5 widen by one pixel per step to the sides
		// and bottom.
		for (i = 0; i < 10; i++)
		{
			g.setColor(((10 - i) * 5) << 24);
			g.drawRect(x - i, y, w + (i << 1), h + i);
		}
		g.setColor(0xcc000000);
		g.fillRect(x, y, w, h);
		g.setColor(0xffffffff);
		g.drawImage(box, x, y);
		if ((type & GOLD) != 0)
			var_.drawGoldBar(g, x + w - 124, y + 6);
		if ((type & VELNEREL) != 0)
			var_.drawManaBar(g, x + w - 124, y + 6);
		g.setFontColor(0xffffffff);
		g.setFontSize(28);
		g.drawString(strTitle, x + 6, y + 16, def.LC);
		super.draw(g);
		g.setFontColor(0xffffffff);
		g.setFontSize(textSize);
		if ((type & IMAGE) != 0)
		{
			g.drawImage(image, x + 18, y + 55, 0);
			for (i = 0; i < textStr.length; i++)
			{
				if (textStr[i] != null)
					g.drawString(textStr[i],
							x + 28 + image.getWidth(), y
									+ ((textSize + 9) * i) + 50, 0);
			}
		}
		else
		{
			for (i = 0; i < textStr.length; i++)
			{
				if (textStr[i] != null)
					g.drawString(textStr[i], x + 24, y
							+ ((textSize + 9) * i) + 50, 0);
			}
		}
	}

	public void init()
	{
	}

	public final void ctrlEvent(int event, int buttonIndex)
	{
		if (event == 1)
		{
			Scene.removeCtrl(this);
			onClick(buttonIndex);
		}
	}

	public void onClick(int buttonIndex)
	{
	}

	/**
	 * Returns true for every touch, inside the box or not, and passes only touches inside the box
	 * to the menu.
	 */
	public boolean point(int type, int idPointer, int px, int py)
	{
		if (isBound(px, py))
			super.point(type, idPointer, px, py);
		return true;
	}
}
