/*
 * Base for game screens: subclasses draw and handle touch, while a static, lock-guarded list of
 * Ctrl overlays is shared by every scene. Controls are drawn in list order and get touches in
 * reverse order, so the most recently added control paints on top and is asked first. The int
 * constants name the scene kinds.
 */
package velnerel.lib;

import java.util.ArrayList;

public abstract class Scene{
	public static MainViewT m;
	public static final int TIMEATTACK 	=1;
	public static final int PLAY 		=2;
	public static final int ITEMSHOP 	=3;
	public static final int MAINMENU 	=4;
	public static final int VELNEREL 	=5;
	public static final int ACHIEVE 	=6;
	public static final int LOGO 		=7;
	public static final int FREE 		=1000;
	public static final int GARAGE 		=8;
	public static final int TUTORIAL 	=9;
	public static final int TITLE 		=0;
	public int preEventType;
	public int nShot=0;
	public int shotCounter=0;

	public abstract void draw(G g);
	public abstract void touch(int event, int idPointer, int x, int y);
	
	private static ArrayList<Ctrl> ctrl = new ArrayList<Ctrl>();
	int pdx;	// pre down x
	int pdy;	// pre down y
	
	public static void addCtrl(Ctrl c) {
		synchronized (ctrl) {
			ctrl.add(c);
		}
	}
	/**
	 * Puts cNew into the slot of the last occurrence of cOld and closes cOld; if cOld is not in
	 * the list, cNew is appended at the end instead.
	 */
	public static void replaceCtrl(Ctrl cOld, Ctrl cNew) {
		int idx=-1;
		synchronized (ctrl) {
			if(cNew != null)
				idx = ctrl.lastIndexOf(cOld);
			if(idx >= 0) {
				cOld.close();
				ctrl.set(idx, cNew);
			} else {
				ctrl.add(cNew);
			}
		}
	}
	public static void removeCtrl(Ctrl rc) {
		if(rc != null) {
			synchronized (ctrl) {
				ctrl.remove(rc);
				rc.close();
			}
		}
	}
	public static void clearCtrls() {
		synchronized (ctrl) {
			for(Ctrl c : ctrl) {
				c.close();
			}
			ctrl.clear();
		}
	}
	public static boolean hasCtrl() {
		synchronized (ctrl) {
			return ctrl.size() > 0;
		}
	}
	
	public static Ctrl isExist(Class obj) {
		synchronized (ctrl) {
			for(Ctrl c : ctrl) {
				if(obj.isInstance(c)) {
					return c;
				}
			}
			return null;
		}
	}
	
	/**
	 * Removes only the first control that is an instance of obj and reports whether one was found.
	 */
	public static boolean removeCtrl(Class obj) {
		synchronized (ctrl) {
			for(Ctrl c : ctrl) {
				if(obj.isInstance(c)) {
					ctrl.remove(c); 
					return true;
				}
			}
			return false;
		}
	}
	
	public void onLoaded() {};
	
	public void close() {};
	
	public void key(int evt, int keyCode) {}; 
	
	/**
	 * Walks from the newest control down to the oldest and returns true as soon as one consumes
	 * the event; a null entry ends the walk with false.
	 */
	public static boolean ctrlTouch(int type, int idPointer, int x, int y) {
		synchronized (ctrl) {
			Ctrl c;
			for(int i=ctrl.size() - 1;i >= 0;i--) {
				c = ctrl.get(i);
				if(c == null)
					return false;
				
				if(c.point(type, idPointer, x, y)) {
					return true;
				}
			}
			return false;
		}
	}

	public static void ctrlDraw(G g) {
		synchronized (ctrl) {
			Ctrl c;
			for(int i=0;i < ctrl.size();i++) {
				c = ctrl.get(i);
				if(c != null) {
					c.draw(g);
				}
			}
		}
	}
	public void changeShot(int cShot){
		nShot=cShot;
	}

	public boolean pause() {
		return false;
	}
	
	public boolean onBackPressed() {
		return false;
	}
	public void resume() {
	}
}
