/*
 * Equal triples give the same hash, since hashCode mixes x, y and z just as equals compares them.
 */
package velnerel.lib;

/**
 * Three ints, compared by value.
 */
public class POSV
{
	/**
	 * Shared and still writable, so calling set on it changes it for every user.
	 */
	public static final POSV zero = new POSV();
	public int x, y, z;

	public void set(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof POSV && ((POSV) o).x == x && ((POSV) o).y == y && ((POSV) o).z == z;
	}

	@Override
	public int hashCode()
	{
		return (x * 31 + y) * 31 + z;
	}
}
