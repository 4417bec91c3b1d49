/*
 * Paints an animated intro logo: the name in bold, four coloured bars that rotate open around a
 * shared origin, and a squashed mirror image faded by a gradient. Animation time counts from the
 * first paint after construction or reset.
 */
package velnerel.game.Taxi;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.SystemClock;

import velnerel.lib.Gcanvas;
import velnerel.lib.def;

public class IntroVelnerel {
	int x, y, tick;
	float fBarSize;
	long tStartTime = -1;
	int[] rgbBar = new int[] { 0xEDF0F9, 0x8DF4E9, 0x04D2FC, 0x0463BC };
	float[] rBar = new float[] { 0.6f, 0.8f, 1, 1 };
	float[] degBar = new float[] { 10, 55, 90, 120 };

	public IntroVelnerel(){
		tick = 0;
		tStartTime = -1;
	}
	
	public void reset(){
		tStartTime = -1;
	}

	public void paint(Gcanvas g){
		int i;
		long now = SystemClock.uptimeMillis();
		if(tStartTime == -1) tStartTime = now;
		// One tick per 30 ms; after 600 ms tick is 20.
		tick = (int)(now - tStartTime) / 30;

		g.clearScreen(0);

		float rx = x + MainView.w*0.3f;
		float ry = y + MainView.h*0.5f;
		float fs = MainView.w/9f;
		fBarSize = 1.2f * fs;

		float ox = rx - MainView.w*0.1f;
		float oy = ry + fBarSize*.5f;

		g.setFontSize(fs);
		g.setFontColor(0xffffffff);
		g.textPaint.setFakeBoldText(true);
		g.drawString("VelneRel", rx, oy - fs*.2f, def.B);
		for(i=0; i<4; i++) drawBar(g, i, ox, oy);

		// Draw the reflection
		g.save();
		// Flips vertically at half height around oy+10, so the next drawing calls produce the
		// reflection below the logo.
		g.scale(1, -0.5f, 0, oy + 10);
		g.setFontColor(0xffffffff);
		g.drawString("VelneRel", rx, oy - fs*.2f, def.B);
		for(i=0; i<4; i++) drawBar(g, i, ox, oy);

		g.textPaint.setFakeBoldText(false);
		// The rectangle is drawn inside the flipped transform, so it covers the reflection:
		// half-transparent black at the mirror line, turning opaque toward the far end.
		LinearGradient linear = new LinearGradient(0, oy-fBarSize-1, 0,
					oy+10,
			        0xFF000000,
			        0x80000000,
					Shader.TileMode.CLAMP);
		g.drawPaint.setShader(linear);
		g.fillRect(0, oy-fBarSize-1, MainView.w, 11+fBarSize);
		g.drawPaint.setShader(null);
		g.setFontSize(20);
		g.restore();
		
	}
	
	private void drawBar(Gcanvas g, int nIndex, float ox, float oy){
		g.save();
		g.setColor(rgbBar[nIndex]);
		g.translate(ox, oy);
		// Bar n turns tick·(n+1) degrees up to its cap in degBar; bar 0 stops at 10° from tick 10,
		// and bar 3 reaches 120° at tick 30.
		float deg = tick * (nIndex + 1);
		g.rotate(-Math.min(deg, degBar[nIndex]));
		g.fillRect(0, -fBarSize*0.125f, fBarSize*rBar[nIndex], fBarSize*0.25f);
		g.restore();
	}
}
