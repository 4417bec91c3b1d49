/*
 * Shows a modal progress dialog with a title, a bar filled in proportion to nStep over nTotal, and
 * a cancel button. Pressing the button sets bCanceled, removes the dialog from the Scene and calls
 * the optional callback with false. point forwards every touch to the button and always returns
 * true.
 */
package velnerel.game.Taxi;

import android.graphics.Paint;

import velnerel.lib.Ctrl;
import velnerel.lib.CtrlButton;
import velnerel.lib.G;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;
import velnerel.lib.SimpleCallBack;
import velnerel.lib.def;

public class CtrlLoading extends Ctrl
{
	private String strTitle;
	int nStep = 0, nTotal = 1;
	SimpleCallBack onCanceled = null;
	public boolean bCanceled = false;
	CtrlButton cb1;
	CtrlLoading(SimpleCallBack onCancel){
		onCanceled = onCancel;
		// Centres the 467 by 150 box on the screen centre.
		x = MainViewT.cx-467/2;
		y = MainViewT.cy-150/2;
		w = 467;
		h = 150;
		cb1 = new CtrlButton(0,0,150, 50){
			public void ctrlEvent(int event, int val) {
				switch (event) {
				case 1:
					bCanceled = true;
					Scene.removeCtrl(CtrlLoading.this);
					if(onCanceled!=null)onCanceled.onResult(false);
					break;
				}
			}
		};
		cb1.setText(G.getString(android.R.string.cancel));
	}
	public void close(){
		if (cb1!=null)cb1.close();
		System.gc();
	}
	public void setProgress(int _nStep){
		nStep = _nStep;
	}
	public void addProgress(){
		// Clamps at nTotal so the fill never exceeds its outline.
		if(++nStep > nTotal)nStep = nTotal;
	}
	/**
	 * Must stay above zero, because draw divides by it.
	 */
	public void setTotal(int _nTotal){
		nTotal = _nTotal;
	}
	public void setTitle(String msg){
		strTitle = msg;
	}
	public void draw(G g)
	{
		int x = this.x, y = this.y;
		g.clearScreen(0xa0000000);
		g.drawPaint.setStyle(Paint.Style.FILL);
		g.setColor(0x80000000);
		g.drawRoundRect(x+10, y+10, w, h, 10, 10);
		g.setColor(0xff0970ab);
		g.drawRoundRect(x, y, w, h, 10, 10);
		g.setColor(-1);
		x+=10;
		y+=10;
		g.setFontColor(-1);
		g.setFontSize(20);
		g.drawString2(strTitle, x, y+5, def.LC);
		y+=22+10;
		g.setColor(0xff58c1fe);
		g.drawPaint.setStyle(Paint.Style.STROKE);
		g.drawPaint.setStrokeWidth(1.0f);
		g.drawRoundRect(x, y, w-32, 30, 10,10);
		g.setColor(-1);
		g.drawPaint.setStyle(Paint.Style.FILL);
		// Width uses integer scaling: with w 467 the track is 435 pixels, so step 1 of 2 fills
		// 217.
		g.drawRoundRect(x, y, (w-32)*nStep/nTotal, 30, 10, 10);
		y+=50;
		// Recomputed every frame to sit centred below the bar, half the button's 150 width left of
		// middle.
		cb1.setPos(this.x+w/2-75, y);
		cb1.draw(g);
	}
	@Override
	public void ctrlEvent(int event, int val) {}
	@Override
	public boolean point(int type, int idPointer, int px, int py){
		cb1.point(type, idPointer, px, py);
		return true;
	}
}
