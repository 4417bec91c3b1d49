package velnerel.lib;

import java.util.Random;

/**
 * Integer math for the game. Angles are compass bearings in degrees on a y-down screen: 0 is up,
 * 90 right, 180 down, 270 left. sin and cos are scaled by 1000 and give the x and y steps of a
 * heading, so cos(0) is -1000 (up) and sin(90) is 1000 (right).
 */
public class MathEx
{
	static final Random rnd = new Random();
	static final int[] SIN = new int[360];

	static
	{
		for(int i = 0; i < 360; i++)
			SIN[i] = (int) Math.round(1000 * Math.sin(Math.toRadians(i)));
	}

	/**
	 * Both ends are included: rand(0, 2) gives 0, 1 or 2.
	 */
	public static int rand(int a, int b)
	{
		return a + (int) (rnd.nextDouble() * (b - a + 1));
	}

	public static float rand(float a, float b)
	{
		return a + rnd.nextFloat() * (b - a);
	}

	/**
	 * True with a chance of percent in 100, so rate(100) is always true.
	 */
	public static boolean rate(int percent)
	{
		return rand(0, 99) < percent;
	}

	/**
	 * x step of heading deg, times 1000.
	 */
	public static int sin(int deg)
	{
		return SIN[((deg % 360) + 360) % 360];
	}

	/**
	 * y step of heading deg on a y-down screen, times 1000: -1000 for 0 (up), 1000 for 180.
	 */
	public static int cos(int deg)
	{
		return -SIN[((deg % 360 + 90) % 360 + 360) % 360];
	}

	/**
	 * Bearing of (dx, dy) in 0..359: 0 for (0, -1) up, 90 for (1, 0) right.
	 */
	public static int getAngle(int dx, int dy)
	{
		int a = (int) Math.round(Math.toDegrees(Math.atan2(dx, -dy)));
		return (a + 360) % 360;
	}

	public static int getLength(int x, int y)
	{
		return (int) Math.sqrt((double) x * x + (double) y * y);
	}

	public static float getLength(float x, float y)
	{
		return (float) Math.sqrt(x * x + y * y);
	}

	public static float clamp(float v, float min, float max)
	{
		return v < min ? min : v > max ? max : v;
	}

	/**
	 * Whether the offset (dx, dy) lies within distance r.
	 */
	public static boolean inRange(int dx, int dy, int r)
	{
		return (long) dx * dx + (long) dy * dy <= (long) r * r;
	}
}
