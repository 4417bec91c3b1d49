/*
 * Shared constants and static settings: alignment bit flags combined with OR, touch and key event
 * codes, popup IDs, the server host, and mutable language and debug flags.
 */
package velnerel.lib;

public class def
{
	/**
	 * H and V are not final, so any code can change them at run time.
	 */
	public static int H = 0;
	public static int V = 1;
	public static boolean bDebug = false;
	public static final int NONE = 0;
	public static final int	HC = 0x1;
	public static final int	VC = 0x2;
	/**
	 * GAME has the same value as VC.
	 */
	public static final int GAME = 0x2;
	/**
	 * CENTER is 0x3, BC is 0x21 and LC is 0x6.
	 */
	public static final int CENTER = VC | HC;
	public static final int L = 0x4;
	public static final int R = 0x8;
	public static final int T = 0x10;
	public static final int B = 0x20;
	public static final int	BC = B | HC;
	public static final int LC = L | VC;
	
	//------------------------------------------------------------------------------------------------------------//
	// 서버에 접속하기 위한 주소
	//------------------------------------------------------------------------------------------------------------//
	public static final String GAMESERVER_IP = "charge.server.example";
	public static String lang;	
	public static boolean bKr;
	
	/**
	 * Several codes share values: SELECT, RELEASE and TITLE are all 1, DRAG and MOVECURSOR are 2,
	 * and CLOSE and CHANGE are 4. Only context tells them apart.
	 */
	public final static int SELECT = 1;
	public final static int RELEASE = 1;
	public final static int PRESS = 0;
	public final static int DRAG = 2;
	public final static int MOVECURSOR = 2;
	public final static int CLICK = 3;
	public final static int CLOSE = 4;
	public final static int CHANGE = 4;
	public final static int TITLE = 1;

	public static final int MC_KEY_SELECT = 1;
	public static final int MC_KEY_LEFT   = 2;
	public static final int MC_KEY_RIGHT  = 3;
	public static final int MC_KEY_UP     = 4;
	public static final int MC_KEY_DOWN   = 5;
	/**
	 * This evaluates to 6.
	 */
	public static final int MC_KEY_CLEAR  = NONE+6;
	
	public static final int ID_POPUP = 1;
	public static final int ID_AD = 2;
	public static final int ID_OPTION = 3;
	public static final int ID_HELP = 4;
}
