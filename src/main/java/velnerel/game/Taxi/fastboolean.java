package velnerel.game.Taxi;

import java.util.Arrays;

/**
 * A 3-D grid of flags in one flat array, indexed (i * y + j) * z + k.
 */
class fastboolean
{
	final int y, z;
	final boolean[] flag;

	fastboolean(int x, int y, int z)
	{
		this.y = y;
		this.z = z;
		flag = new boolean[x * y * z];
	}

	boolean get(int i, int j, int k)
	{
		return flag[(i * y + j) * z + k];
	}

	void set(int i, int j, int k, boolean v)
	{
		flag[(i * y + j) * z + k] = v;
	}

	/**
	 * Clears every flag.
	 */
	void reset()
	{
		Arrays.fill(flag, false);
	}
}
