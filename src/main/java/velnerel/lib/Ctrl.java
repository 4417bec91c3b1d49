/*
 * Base for on-screen controls, adding to RECT an ID, state flags and a pointer id. Drawing,
 * closing, key and touch handlers default to doing nothing, and only ctrlEvent must be
 * implemented.
 */
package velnerel.lib;

public abstract class Ctrl extends RECT{

	public int ID;
	public static Scene s;

	
	public boolean bFocus=false;
	public boolean bLock=false;
	public boolean bHide=false;
	public boolean bDisable=false;
	public int notifyEvent;

	/**
	 * -1 means no pointer currently owns the control; subclasses claim and release it in point.
	 */
	protected int idPointer=-1;

	abstract public void ctrlEvent(int event, int ID);
	public void draw(G g) {}
	public void close() {}
	public int key(int type,int kc) {return -1;}
	public boolean point(int type, int idPointer, int xx, int yy) { return false; }
	
}
