/*
 * Shows a modal options panel of six check buttons over a dimmed screen. The constructor reloads
 * saved options, builds each button and sets its checked state from var_. Each button's ctrlEvent
 * writes its new state back to var_. The sound, control-type and auto-accel buttons also save at
 * once, while traffic noise and the video-ad choice are written only when close runs. point sends
 * touches inside the panel to every button and closes the panel on any touch outside it.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import velnerel.game.Taxi.GG.ArmActivity;
import velnerel.game.Taxi.GG.R;
import velnerel.lib.Ctrl;
import velnerel.lib.CtrlCheckButton;
import velnerel.lib.CtrlPopup;
import velnerel.lib.G;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;
import velnerel.lib.SimpleCallBack;
import velnerel.lib.Sound;
import velnerel.lib.def;

public class CtrlOption extends Ctrl
{
	String imgDir = "img/opt/";
	CtrlCheckButton cm[] = new CtrlCheckButton[6];
	/**
	 * Video-ad setting as it was when the panel opened, so close can tell whether the player
	 * switched ads back on.
	 */
	boolean bShowVideo;
	
	CtrlOption()
	{
		x = MainView.cx - 180;
		y = MainView.cy - 189;
		w = 360;
		h = 378;
		
		// dx is the right-hand column for on/off switches. dy starts at the first row and grows by
		// the row pitch before each later button, matching the label offsets used in draw.
		int dx = MainView.cx + 110, dy = MainView.cy - 123 - 20;
		var_.loadOption();
		bShowVideo = var_.m_bVideoShow;
		
		bg = G.loadPng("img/opt/bg");
		
		// Setting Sound 
		cm[0] = new CtrlCheckButton(dx, dy, G.loadPng(imgDir + "off"), G.loadPng(imgDir + "on"))
		{
			@Override
			public void ctrlEvent(int cmd, int id)
			{
				var_.bSnd = bFocus;
				var_.saveOption();
				// Turning sound off also stops background music that is already playing.
				if(var_.bSnd == false)
					Sound.stopbg();
			}
		};
		cm[0].bFocus = var_.bSnd;
		
		dy += 50;
		cm[1] = new CtrlCheckButton(MainView.cx - 110, dy, G.loadPng(imgDir + "sign_box"), G.loadPng(imgDir + "signed"))
		{
			@Override
			public void ctrlEvent(int cmd, int id)
			{
				var_.m_bTrafficNoise = bFocus;
			}
		};
		cm[1].bFocus = var_.m_bTrafficNoise;
		cm[1].setText(G.mC.getString(R.string.strTrafficNoise));
		
		dy += 40;
		// Setting Handle Type
		cm[2] = new CtrlCheckButton(dx, dy, G.loadPng(imgDir + "2_1"), G.loadPng(imgDir + "3_1"))
		{
			@Override
			public void ctrlEvent(int cmd, int id)
			{
				var_.bControlType = bFocus ? 1 : 0;
				var_.saveOption();
			}
		};
		// bControlType is stored as 0 or 1, and the checked image selects 1.
		cm[2].bFocus = (var_.bControlType == 1);
		
		dy += 62;
		// Setting Gas Auto Accel.
		cm[3] = new CtrlCheckButton(dx, dy, G.loadPng(imgDir + "off"), G.loadPng(imgDir + "on"))
		{
			@Override
			public void ctrlEvent(int cmd, int id)
			{
				var_.bAutoAccel = bFocus;
				var_.saveOption();
			}
		};
		cm[3].bFocus = var_.bAutoAccel;
		
		dy += 62;
		// Google Play Services Connect
		cm[4] = new CtrlCheckButton(dx, dy, G.loadPng(imgDir + "off"), G.loadPng(imgDir + "on"))
		{
			@Override
			public void ctrlEvent(int cmd, int id)
			{
				// Not connected: the panel is removed first, and signIn is called with null.
				if (!ArmActivity.isGameConnected())
				{
					Scene.removeCtrl(CtrlOption.this);
					ArmActivity.mInstance.signIn(null);
				}
				else
				{
					// Connected: a tap asks for confirmation. On OK (ret 1) the panel closes and
					// the player is signed out, then sent to the title scene if not already there.
					// On cancel, the checked state, already flipped by the tap, is set back to the
					// real connection state.
					Scene.addCtrl(new CtrlPopup(CtrlPopup.CANCELOK, G.getString(R.string.common_google_play_services_enable_text, G.getString(R.string.strSaved))) {
						@Override public void onClick(int ret) {
							if(ret == 1) {
								Scene.removeCtrl(CtrlOption.this);
								ArmActivity.mInstance.signOut(new SimpleCallBack()
								{
									@Override
									public void onResult(boolean success)
									{
										if(MainView.getCurrentScene() != Scene.TITLE) MainView.nextScene(Scene.TITLE);
									}
								});
							} else {
								cm[4].bFocus = ArmActivity.isGameConnected();
							}
						}
					});
				}
			}
		};
		cm[4].bFocus = ArmActivity.isGameConnected();
		// The sign-in switch works only on the title scene; elsewhere it is hidden and draw greys
		// out its label.
		if (MainViewT.getCurrentScene() != Scene.TITLE) cm[4].bHide = true;
		
		dy += 50;
		// Setting VideoAd
		cm[5] = new CtrlCheckButton(MainView.cx - 110, dy, G.loadPng(imgDir + "sign_box"), G.loadPng(imgDir + "signed"))
		{
			@Override
			public void ctrlEvent(int cmd, int id)
			{
				// Inverted: a checked box means video ads are off.
				var_.m_bVideoShow = !bFocus;
			}
		};
		cm[5].bFocus = !var_.m_bVideoShow;
		cm[5].setText(G.mC.getString(R.string.var39));
	}
	
	Bitmap bg;
	
	@Override public void draw(G g)
	{
		g.clearScreen(0xA0000000);
		g.setAlpha(255);
		g.drawImage(bg, MainView.cx, MainView.cy, def.CENTER);
		
		for(int i = 0; i < cm.length; i++) cm[i].draw(g);
		
		// Label rows follow the button rows: 118 for sound, then 90 (the 50 and 40 gaps around the
		// traffic-noise row, which draws its own text) to control type, then 62 per row.
		int x = 303, y = 118;
		g.setFontSize(20);
		g.drawString(G.getString(R.string.strSound), x, y, def.LC);
		
		y += 50 + 40;
		g.drawString(G.getString(R.string.strHandle), x, y, def.LC);
		
		y += 62;
		g.drawString(G.getString(R.string.strAutoAccel), x, y, def.LC);
		
		y += 62;
		if(MainViewT.getCurrentScene() != Scene.TITLE)
			g.drawStringDisable(G.getString(R.string.common_signin_button_text_long), x, y, def.LC);
		else
			g.drawString(G.getString(R.string.common_signin_button_text_long), x, y, def.LC);
		
		g.setFontSize(24);
		g.drawString2(G.getString(R.string.strOption), MainView.cx, MainView.cy - 170, def.CENTER);
	}
	
	@Override public boolean point(int what, int idx, int x, int y)
	{
		// Returns true in every case, so touches never reach controls beneath the panel.
		if(isBound(x, y)) {
			for(int i = 0; i < cm.length; i++) cm[i].point(what, idx, x, y);
		} else Scene.removeCtrl(this);
		return true;
	}
	
	@Override public void close()
	{
		if(var_.bSnd == false) Sound.stopbg();
		// Reward ads are re-initialised only when video was off on open and is on now, e.g. opened
		// false and closed true. A closing state of false is saved as well, and true-to-true needs
		// no save.
		if(var_.m_bVideoShow) {
			if(var_.m_bVideoShow != bShowVideo) {
				var_.saveVideoAd();
				ArmActivity.mInstance.initializeRewardAds(false);
			}
		} else var_.saveVideoAd();
		
		var_.saveOption();
		super.close();
	}

	@Override public void ctrlEvent(int cmd, int id)	{ }
}
