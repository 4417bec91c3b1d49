package velnerel.lib;

/**
 * A rectangle: x, y is the top-left corner, w and h the size.
 */
public class RECT
{
	public int x, y, w, h;

	public RECT()
	{
	}

	public RECT(RECT r)
	{
		x = r.x;
		y = r.y;
		w = r.w;
		h = r.h;
	}

	/**
	 * The right edge.
	 */
	public int r()
	{
		return x + w;
	}

	/**
	 * Whether (px, py) lies inside: x <= px < x + w and y <= py < y + h.
	 */
	public boolean isBound(int px, int py)
	{
		return px >= x && px < x + w && py >= y && py < y + h;
	}
}
