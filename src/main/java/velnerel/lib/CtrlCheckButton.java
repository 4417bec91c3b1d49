/*
 * Makes a toggle from CtrlButton: each touch down inside the bounds flips bFocus and reports the
 * down event. bFocus then stays set as the checked state and picks which image draw shows. The
 * title is drawn at x+50, level with the middle of the button.
 */
package velnerel.lib;

import android.graphics.Bitmap;
import android.view.MotionEvent;

public abstract class CtrlCheckButton extends CtrlButton{

	public CtrlCheckButton(int x, int y, Bitmap imgDown, Bitmap imgUp) {
		// imgDown becomes the base image and imgUp the focus image, so imgUp is drawn while
		// checked.
		super(x, y, imgDown, imgUp);
	}

	@Override
	public boolean point(int type, int id, int xx, int yy) {

		boolean returnValue = false;
		
		if (!bHide && (this.idPointer == -1 || this.idPointer == id)) {
			if (isBound(xx, yy)) {
				switch (type) {
				case MotionEvent.ACTION_DOWN:
					if (bFocus) {
						bFocus = false;
					} 
					else{
						bFocus = true;
					}
					this.idPointer = id;
					ctrlEvent(type, ID);
					
					break;
				case MotionEvent.ACTION_UP:
					this.idPointer = -1;
					break;
				case MotionEvent.ACTION_MOVE:
					break;
				}
				returnValue = true;
			
			} 
			else {
				// Unlike CtrlButton, leaving the bounds keeps bFocus, so the checked state
				// survives.
				this.idPointer = -1;
			}
		}
		return returnValue;
	}
	
	@Override
	public void drawTitle(G g) {
		if (strTitle != null && !strTitle.isEmpty()) {
			g.setFontSize(18);
			if (bDisable) {
				g.setFontColor(0xa0a0a0);
				g.drawString(strTitle, x+50, y + (h / 2) - 2, def.VC);
				g.setFontColor(0x404040);
				g.drawString(strTitle, x+49, y + (h / 2) - 3, def.VC);
			} else {
				g.setFontColor(0xffffffff);
				g.drawString(strTitle, x+50, y + (h / 2) - 2, def.VC);
			}
		}
	}
}
