package velnerel.lib;

/**
 * A point. Two plain POS are equal when x and y are. Subclasses (cars, passengers, maps) stay
 * equal only to themselves, since lists of them are searched with indexOf and remove while
 * several may stand on the same spot (Lap's ghosts at the start).
 */
public class POS
{
	public int x, y;

	public POS()
	{
	}

	public POS(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public void set(POS p)
	{
		x = p.x;
		y = p.y;
	}

	@Override
	public boolean equals(Object o)
	{
		if (getClass() != POS.class || o == null || o.getClass() != POS.class)
			return this == o;
		return ((POS) o).x == x && ((POS) o).y == y;
	}

	@Override
	public int hashCode()
	{
		return getClass() == POS.class ? x * 31 + y : System.identityHashCode(this);
	}
}
