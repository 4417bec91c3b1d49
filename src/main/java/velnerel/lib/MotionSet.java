package velnerel.lib;

/**
 * One motion of an MMR sprite. For each frame: nCount pieces, each an image index + 1 (nIdx) drawn
 * at offset (cx, cy). The timer steps the frames.
 */
public class MotionSet
{
	byte[] nCount;
	int maxFrame;
	byte[][] nIdx;
	short[][] cx, cy;
	Timer timer;
}
