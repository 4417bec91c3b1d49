/*
 * Runs the game's title screen. The constructor loads the title art, resets menu selection, loads
 * the car, checks four item timers and, when an id is stored, marks the player logged in and saves
 * modified data. draw is called every frame: it shakes the background, plays random sounds, slides
 * two images in, and once timer[0] reaches frame 137 it switches nShot to 1, adds the menus and
 * slides in the games-service menu while connected. touch and onBackPressed handle the account
 * area and the option popup, and close releases the bitmaps.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.Random;

import velnerel.game.Taxi.GG.ArmActivity;
import velnerel.game.Taxi.GG.R;
import velnerel.lib.Ctrl;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlPopup;
import velnerel.lib.G;
import velnerel.lib.Gcanvas;
import velnerel.lib.Image;
import velnerel.lib.MS_RMS;
import velnerel.lib.MainViewT;
import velnerel.lib.MathEx;
import velnerel.lib.Scene;
import velnerel.lib.Sound;
import velnerel.lib.Timer;
import velnerel.lib.def;

public class SceneTITLE extends Scene
{
	/**
	 * Slots 1 to 6 are loaded from t1 to t6; slot 0 stays null because the background goes into
	 * imgTitle.
	 */
	Bitmap title[] = new Bitmap[7];
	Timer timer[] = new Timer[2];
	Bitmap loginback = null;
	Random rand = new Random();
	/**
	 * Countdown to the next random sound, lowered by the frame time in draw and reset to 2500 to
	 * 2999.
	 */
	long tIdle = 2500;
	Image imgTitle;
	
	SceneTITLE()
	{		
		MainViewT.bCanvasEnable = true;
		var_.selMenu = 0;
		var_.selCtlg = 0;
		imgTitle = Image.load("img/title/t0.jpg");
		for (int i=1; i<title.length; i++)
			title[i] = G.loadPng("img/title/t"+i);

		loginback = G.loadPng("img/title/t4_2");
		timer[0] = new Timer(5);
		var_.loadCar();
		for (int i=0; i<4; i++)
			var_.checkItemTime(i);
		
		// A non-empty id counts as logged in.
		if (!var_.id.isEmpty())
		{
			var_.bLogged = true;
			if (MS_RMS.bModified)
			{
				// Saving is skipped while the activity is waiting, so the data stays marked
				// modified.
				if (!ArmActivity.isWaiting())
					ArmActivity.mInstance.saveDefault();
			}
		}
	}

	/**
	 * Frees every bitmap this scene loaded and nulls the fields.
	 */
	@Override
	public void close()
	{		
		G.recycle(title);
		title = null;

		if (loginback!=null)
		{
			loginback.recycle();
			loginback=null;
		}
		if(imgTitle!=null) {
			imgTitle.recycle();
			imgTitle = null;
		}
	}

	/**
	 * Called only once, from draw, when the intro slide ends and nShot becomes 1.
	 */
	void addMenu()
	{
		addCtrl(new CtrlMenu(0, 0, MainViewT.w, 106, 4,1)
		{
			@Override
			public void init()
			{
				// With zero progress only the first entry keeps its focus image; entries 1 to 3
				// show a locked image.
				if (var_.progress!=0)
				{
					for (int i=0; i<4; i++)
					{
						getButton(i).setFocusImage("img/title/u"+(i+1)+".png");
						getButton(i).setSize(200,106);
					}					
				}
				else
				{
					// Locked entries until the first progress is made
					for (int i=1; i<4; i++)
					{
						getButton(i).setBaseImage("img/grg/e7.png");
						getButton(i).setSize(200,106);
					}
					getButton(0).setFocusImage("img/title/u"+1+".png");
					getButton(0).setSize(200,106);
				}
				alignButton();
			}
			@Override
			public void ctrlEvent(int event, int val)
			{
				// Only event 1 is acted on; val is the index of the pressed button.
				if(event == 1)
					switch (val)
					{
					case 0:
						MainViewT.nextScene(Scene.TUTORIAL);
						break;
					case 1:
						if (var_.progress!=0)
						{
							Map.gameType = Map.TRANS;
							Map.trackName="map";
							Map.mapFileName = "map";
							MainViewT.nextScene(Scene.PLAY);
						}
						else
						{
							Scene.addCtrl(new CtrlPopup(CtrlPopup.OK, Gcanvas.getString(R.string.var3)));
							// Clears the selection after the locked-entry popup.
							deSelect();							
						}
						break;
					case 2:
						if (var_.progress!=0)
							MainViewT.nextScene(Scene.TIMEATTACK);
						else
						{
							Scene.addCtrl(new CtrlPopup(CtrlPopup.OK, Gcanvas.getString(R.string.var3)));
							deSelect();							
						}
						break;
					case 3:
						if (var_.progress!=0)
							MainViewT.nextScene(Scene.GARAGE);
						else
						{
							Scene.addCtrl(new CtrlPopup(CtrlPopup.OK, Gcanvas.getString(R.string.var3)));
							deSelect();							
						}
					}
			}
		});
		addCtrl(new CtrlMenu(46, MainViewT.h-84, 280, 84, 3,1)
		{
			@Override
			public void init()
			{
				for (int i=0; i<3; i++)
				{
					getButton(i).setFocusImage("img/title/bc.png");
					getButton(i).setSize(80,84);
				}
				alignButton();
			}
			@Override
			public void ctrlEvent(int event, int index)
			{
				if(event == 1)
				{
					getButton(index).hideFocus();
					switch(index)
					{
					case 0:						
						ArmActivity.goWebDialog(G.getString(R.string.help_url));
						break;
					case 1:
						Scene.addCtrl(new CtrlOption());
						break;
					case 2:						
						ArmActivity.sendEmail();
					}
				}
			}
		});
	}

	CtrlMenu gpgs;
	float gpgs_x;

	/**
	 * Returns true once the menu exists, so the every-frame call from draw adds it at most once;
	 * returns false and adds nothing until the service is connected.
	 */
	boolean addGooglePlayMenu()
	{
		if (gpgs!=null)
			return true;
		if (!ArmActivity.isGameConnected())
			return false;

		timer[0].reset();
		ArmActivity.mInstance.UpdateLeaderBoard(G.getString(R.string.leaderboard_level), var_.level);
		var_.onNewAreaOpen();
		// The menu starts at the right screen edge, fully off screen, and draw slides it left.
		gpgs_x = MainViewT.w;
		addCtrl(gpgs = new CtrlMenu(MainViewT.w, 180, 255, 42, 4, 1)
		{
			@Override
			public void init()
			{						
				getButton(0).setBaseImage("img/gpgs_a.png");
				getButton(0).setSize(75,54);
				getButton(1).setBaseImage("img/gpgs_l.png");
				getButton(1).setSize(75,54);
				getButton(2).setBaseImage("img/gpgs_c.png");
				getButton(2).setSize(75,54);
				getButton(3).setBaseImage("img/gpgs_g.png");
				getButton(3).setSize(75,54);
				alignButton();
			}
			@Override
			public void ctrlEvent(int event, int idx)
			{
				if (event == 1)
				{
					getButton(idx).hideFocus();
					switch (idx)
					{
					case 0:
						ArmActivity.mInstance.showAchievementsUI();
						break;
					case 1:
						ArmActivity.mInstance.showLeaderboard(G.getString(R.string.leaderboard_level));
						break;
					case 2:
						ArmActivity.mInstance.showSavedGamesUI();
						break;
					case 3:
						ArmActivity.mInstance.showRewardAD(null);
						break;
					}
				}
			}			
		});
		gpgs.baseImage = title[4];
		return true;
	}

	@Override
	public void draw(G g)
	{
		Sound.playbg(R.raw.s00_title, true);		
		// A new scale between 1.0 and 1.1 every frame makes the background jitter.
		float scale = 1.0f + rand.nextFloat()*0.1f;
		g.drawImageGLScale(imgTitle, MainViewT.cx, MainViewT.cy, scale, scale, def.CENTER);
		tIdle -= MainViewT._dt;
		if (tIdle < 0)
		{
			// Picks one of sounds 0 to 4.
			Sound.play(rand.nextInt(5), false);
			tIdle = 2500 + rand.nextInt(500);
		}
		
		if (nShot == 0)
		{		
			// The top image is drawn at frame minus 138 and the bottom one mirrored, so at frame 0
			// both sit 138 px off screen and at 137 they are 1 px from rest.
			if (timer[0].getFrame() >= 137)
			{	
				nShot++;
				timer[1] = new Timer(1);
				addMenu();
			}
			else
			{
				g.drawImage(title[2], 0, timer[0].getFrame() - 138, 0);
				g.drawImage(title[3], 0, MainViewT.h - timer[0].getFrame() + 138, def.B);
			}
		}
		if (nShot == 1)					
		{
			g.drawImage(title[2], 0, 0, 0);
			g.drawImage(title[3], 0, MainViewT.h, def.B);
			
			// For the first 400 frames the image is offset 800 minus twice the frame, e.g. 600 px
			// right at frame 100, reaching rest at 400.
			if (timer[1].getFrame() < 400)
				g.drawImage(title[1], MainViewT.w - 20 + 800 - timer[1].getFrame()*2, MainViewT.h - 30, def.R | def.B);
			else 
				g.drawImage(title[1], MainViewT.w - 20, MainViewT.h - 30, def.R | def.B);
			
			addGooglePlayMenu();
			if (gpgs!=null)
			{
				// Slide the Google Play menu in while connected, out otherwise
				float f = ArmActivity.isGameConnected() ? -4.f : 4.f;
				// Moves 0.4 px per ms of frame time, e.g. 6.4 px at 16 ms, kept between w minus
				// 261 and w.
				gpgs_x = MathEx.clamp(gpgs_x + (MainView._dt*f/10.0f),MainViewT.w - 235 - 26, MainViewT.w);
				gpgs.setPos((int)gpgs_x, 180);
			}
		}
		g.setFontColor(0xFFFFFFFF);
		g.setFontSize(20.f);
		if (var_.bLogged)
		{
			if (ArmActivity.bmpUserIcon==null)
			{
				g.drawImage(loginback, MainViewT.w - 10, 130, def.R);
				var_.drawID(g, var_.id, MainViewT.w - 190, 142, 160);
				g.drawImage(title[6], MainViewT.w - 235, 154, def.CENTER);
			}
			else
				drawIDBox(g, MainViewT.w - 235 - 22, 130, 242, 44);
		}
		else
		{
			g.drawImage(title[4], MainViewT.w - 10, 130, def.R);
			g.drawString(G.getString(R.string.strMakeID), MainViewT.w - 20, 140, def.R);
			g.drawImage(title[5], MainViewT.w - 235, 154, def.CENTER);
		}
		g.setFontSize(14.f);
		g.setFontColor(0xffffffff);
		g.drawString(MainView.getVersionCode(), MainViewT.w - 230, MainViewT.h - 30, def.CENTER);
		g.drawString("Copyright(c) Example Studio,Inc.", MainViewT.w - 230, MainViewT.h - 15, def.CENTER);
	}
	
	/**
	 * The icon fills an h by h square at the left, and the id text starts one pixel past it with
	 * width w minus h minus 12.
	 */
	void drawIDBox(G g, int x, int y, int w, int h)
	{
		g.setColor(0xffffffff);
		g.drawRoundRect(x, y, w, h, 5, 5);
		g.setFontColor(0);
		var_.drawID(g, var_.id, x + h + 1, y + 10, w - h - 12);
		
		g.drawBitmap(ArmActivity.bmpUserIcon, null, new Rect(x, y, x + h, y + h), g.drawPaint);
		g.resetClip();
	}
	

	@Override
	public void touch(int event, int idPointer, int x, int y)
	{
		// Tapping the account area opens login or the saved games
		if (isExist(CtrlOption.class) == null && x > MainViewT.w - 200 && y > 100 && y < 180 && event == MotionEvent.ACTION_UP)
		{
			
			if (!var_.bLogged)
				addCtrl(new CtrlNetwork(2));
			else
			{
				ArmActivity.mInstance.showSavedGamesUI();
			}
		}
	}

	@Override
	public boolean onBackPressed() 
	{
		// Returns true only when an option popup was found and removed.
		boolean result = false;
		Ctrl opt = isExist(CtrlOption.class);
		if (opt!=null)
		{
			removeCtrl(opt);
			result = true;
		}
		return result;
	}
}
