package velnerel.lib;

public class CtrlTextBox extends Ctrl
{
	String[] text;
	/** M 현재 scroll 포커스 */
	int scrollPos;
	POS prePos = new POS();
	int len;
	CtrlScrollBar csb;
	static final int TEXT_HEIGHT = 18;

	public CtrlTextBox(int sx, int sy, int w, int h, String str)
	{
		this.x = sx;
		this.y = sy;
		this.w = w;
		this.h = h;
		// Runs before csb exists, hence the null check in setString; the scroll length is then set
		// here as (len + 1) lines.
		setString(str);
		csb = new CtrlScrollBar(sx + w - 13, sy, h, (len + 1)
				* (TEXT_HEIGHT + 3), true);
		csb.setTouchArea(sx, sy, w, h);
	}

	public void setString(String str)
	{
		scrollPos = 0;
		notifyEvent = -1;
		// A null string keeps the previous text.
		if (str != null)
		{
			text = G.getMultiString(str, w - 15, TEXT_HEIGHT);
			len = text.length;
			if (csb != null)
				csb.setMaxLength((len + 1) * (TEXT_HEIGHT + 3));
		}
	}

	public void draw(G g)
	{
		if (text != null)
		{
			g.setFontColor(0xffffffff);
			g.setFontSize(TEXT_HEIGHT);
			g.setClip(this);
			for (int i = 0; i < len; i++)
				g.drawString(text[i], x, y + i * (TEXT_HEIGHT + 3) + csb.getFocus(), 0);
			g.resetClip();
		}
		csb.draw(g);
	}

	@Override
	public int key(int keycode, int flags)
	{
		return 0;
	}

	public boolean point(int type, int idPointer, int px, int py)
	{
		return csb.point(type, idPointer, px, py);
	}

	@Override
	public void ctrlEvent(int event, int buttonIndex)
	{
	}

}
