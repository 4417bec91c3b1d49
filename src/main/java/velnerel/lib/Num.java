package velnerel.lib;

/**
 * Draws whole numbers. There is no digit art: each glyph is made from text with G.creatString the
 * first time it is drawn with GL. Every digit set looks the same, so the set's name is not used;
 * size is the glyph height in pixels, 0 for the default 20.
 */
public class Num
{
	static final String CHARS = "0123456789+-";
	float size;
	Image[] glyph;
	/**
	 * Puts a '+' before positive values.
	 */
	public boolean bForceSign;

	public Num(String name, int size)
	{
		this.size = size > 0 ? size : 20;
	}

	String text(int value)
	{
		return (bForceSign && value > 0 ? "+" : "") + value;
	}

	void load(G g)
	{
		if (glyph == null)
		{
			// creatString leaves its size in g's text paint, and making a texture resets the GL
			// colour mode, so the caller's size and colour are put back.
			float fs = g.textPaint.getTextSize();
			glyph = new Image[CHARS.length()];
			for (int i = 0; i < glyph.length; i++)
				glyph[i] = g.creatString(CHARS.substring(i, i + 1), size, 0xFFFFFFFF);
			g.setFontSize(fs);
			g.setGLColor(g.getLastColor());
		}
	}

	public void drawNumberGL(G g, int value, float x, float y, int anchor)
	{
		draw(g, value, x, y, 1, anchor, false);
	}

	public void drawNumberGLScale(G g, int value, float x, float y, float scale, int anchor)
	{
		draw(g, value, x, y, scale, anchor, true);
	}

	/**
	 * Anchor bits as in G.drawImageGL: def.R right edge, def.HC horizontal centre, def.VC vertical
	 * centre, def.B bottom.
	 */
	void draw(G g, int value, float x, float y, float scale, int anchor, boolean bScale)
	{
		load(g);
		String s = text(value);
		float w = 0;
		for (int i = 0; i < s.length(); i++)
		{
			Image img = glyph[CHARS.indexOf(s.charAt(i))];
			if (img != null)
				w += img.getWidth() * scale;
		}
		if ((anchor & def.R) != 0)
			x -= w;
		else if ((anchor & def.HC) != 0)
			x -= w / 2;
		anchor &= ~(def.R | def.HC);
		for (int i = 0; i < s.length(); i++)
		{
			Image img = glyph[CHARS.indexOf(s.charAt(i))];
			if (img == null)
				continue;
			if (bScale)
				g.drawImageGLScale(img, x, y, scale, scale, anchor);
			else
				g.drawImageGL(img, x, y, anchor);
			x += img.getWidth() * scale;
		}
	}

	/**
	 * Canvas drawing: the same text drawn as a string. Anchor bits as in Gcanvas.drawString.
	 */
	public void drawNumber(Gcanvas g, int value, int x, int y, int anchor)
	{
		float fs = g.textPaint.getTextSize();
		int color = g.textPaint.getColor();
		g.setFontSize(size);
		g.setFontColor(0xFFFFFFFF);
		g.drawString2(text(value), x, y, anchor);
		g.setFontSize(fs);
		g.textPaint.setColor(color);
	}

	public void close()
	{
		G.recycle(glyph);
		glyph = null;
	}
}
