/*
 * Keeps an ordered list of Ctrl objects and lets callers add, fetch or remove them by index, by
 * object or by their ID field. getCtrlID returns the first match, or null if none.
 */
package velnerel.lib;

import java.util.Vector;

public class Controller {
	Vector<Ctrl> vc=new Vector<Ctrl>();
	
	public void addCtrl(Ctrl c) {vc.add(c);}
	
	public void removeAt(int no) {
		vc.removeElementAt(no);
	}
	
	public int getLength() {
		return vc.size();
	}
	
	public void removeAllElement() {
		vc.removeAllElements();
	}
	
	public void removeID(int id) {
		int size=vc.size();
		for(int i=0;i<size;i++) {
			// Stepping i and size back after a removal rechecks the element that slid into slot i,
			// so consecutive matches are all removed.
			if(vc.get(i).ID==id) {vc.removeElementAt(i); i--; size--;}
		}
	}

	public void removeCtrl(Ctrl c) {
		 vc.removeElement(c);
	}
	
	public Ctrl getCtrlAt(int no) {
		return vc.get(no);
	}
	
	public Ctrl getCtrlID(int id){
		int size=vc.size();
		for(int i=0;i<size;i++){if(vc.get(i).ID==id) return(vc.get(i));}
		return null;
	}
}
