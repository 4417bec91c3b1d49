/*
 * Runs the tutorial track-selection screen. Three catalogue tabs each load a "tulist" script whose
 * entries fill a scrolling track menu. Picking a track reads its entry into the shared var_ and
 * Map state that the play scene uses. The constructor builds the controls and calls
 * prepareMapListMenu last, so undermenu exists before onLoaded calls setSelectTrack. Each track
 * change clears the ghosts and asks cn for the ranking, after which the ghost menu can download or
 * drop other players' ghost files. A locked track offers an in-app purchase instead of starting
 * play.
 */
package velnerel.game.Taxi;

import android.graphics.Bitmap;

import java.util.Arrays;

import velnerel.game.Taxi.GG.ArmActivity;
import velnerel.game.Taxi.GG.MSStoreProxy;
import velnerel.game.Taxi.GG.R;
import velnerel.lib.CtrlButton;
import velnerel.lib.CtrlMenu;
import velnerel.lib.CtrlPopup;
import velnerel.lib.CtrlScrollMenu;
import velnerel.lib.CtrlTextBox;
import velnerel.lib.FileTransfer;
import velnerel.lib.G;
import velnerel.lib.Gcanvas;
import velnerel.lib.LoadScript;
import velnerel.lib.MS_RMS;
import velnerel.lib.MainViewT;
import velnerel.lib.Scene;
import velnerel.lib.Sound;
import velnerel.lib._ranker;
import velnerel.lib.def;

public class SceneTUTORIAL extends Scene {
	/**
	 * Title of the selected track, set by setSelectTrack and shown in the purchase prompt and the
	 * description box.
	 */
	String strMapTitle = "";
	LoadScript ls = new LoadScript();
	CtrlNetwork cn;
	CtrlMenu menuGhost;
	CtrlTextBox ctb;
	/**
	 * Unlock flag per entry of the current track list, indexed like the undermenu buttons; it is
	 * filled while the menu is built and read by the start button.
	 */
	boolean[] bOpen = new boolean[20];
	Bitmap trackImg;
	
	Bitmap[] img = new Bitmap[5];
	Bitmap[] imgMedal = new Bitmap[4];
	int ftIdx = 0;
	CtrlMenu undermenu;
	/**
	 * On a successful purchase, the selected track's key is opened and undermenu.init() redraws
	 * the buttons so that the track shows as open; if opening fails, popup 23 is shown.
	 */
	MSStoreProxy.InAppResult onPurchaseDone = new MSStoreProxy.InAppResult() {
		@Override public void onPurchased(MSStoreProxy purchase, boolean result) {
			var_.onGeneralPurchaseDone(purchase, strMapTitle, result);
			if(result){
				if(var_.openWithVelneRel(var_.strMapKey)){
					Sound.play(14, false);
					undermenu.init();
				}
				else MainViewT.simplePopup(23);
			}
		}
	};
	
	
	SceneTUTORIAL() {
		MainViewT.bCanvasEnable = true;
		img[0] = G.loadImg("img/title/t0.jpg");
		imgLv = G.loadPng("img/ui/m11");
		
		addCtrl(cn = new CtrlNetwork(CtrlNetwork.RANKING));
		// After a new record while logged in, the local ghost file for this track and game type is
		// uploaded into the track's server folder under the player's id. Only a failed transfer
		// gives feedback.
		if(var_.bNewRecord && var_.bLogged){
			MainView.cq.checkClear(2, var_.selCtlg + 3, var_.selMenu);
			String src, dst;
			src = Map.trackName + "_" + Map.gameType + "_.gcd.ms";
			dst = Map.trackName + "/" + Map.trackName + "_"
					+ Map.gameType + "_" + var_.id + ".gcd.ms";
			FileTransfer.uploadFile(src, dst, new FileTransfer.FileTransferResult() {
				public boolean nextFile(int filesize, boolean bResult) {
					
					if(!bResult) MainViewT.simplePopup(27);
					return false;
				}
			});
		}
		
		// There are five ghost buttons, one per ranking row drawn by drawRankingList; button i
		// stands for rank i + 1, because rank 0 is drawn apart at the bottom of the list.
		menuGhost = new CtrlMenu(220, 142, 80, 160, 1, 5) {
			@Override public void init() {
				bLock = true;
    			for(int i=0;i<5;i++){
    				getButton(i).setBaseImage("img/ta/ghost.png");
    				getButton(i).setFocusImage("img/ta/ghostf.png");
    			}
    			alignButton();
			}
			@Override public void ctrlEvent(int event, int val) {
    			// With bMultiSelect set, each button's bFocus tells whether its ghost is wanted: a
    			// focused button downloads that ranker's ghost and an unfocused one removes it.
    			if(event == 1){
    				_ranker r = cn.rank(val + 1);
    				if(r != null){
    					final String strName = r.strName;
					    if(getButton(val).bFocus){
	    					String src = Map.trackName + "/" + Map.trackName + "_" + Map.gameType + "_" + strName + ".gcd";
	    					String dst = Map.trackName + "_" + Map.gameType + "_" + strName + ".gcd";

	    					FileTransfer.downloadZip(src, dst, new FileTransfer.FileTransferResult() {
								public boolean nextFile(int filesize, boolean bResult) {
									if(!bResult) Scene.addCtrl(new CtrlPopup(CtrlPopup.OK, G.getString(R.string.var27)));
									else if(filesize > 0){ 
										var_.addGhost(strName);
	    								ArmActivity.showBriefMsg(strName + " " + G.getString(R.string.hello));
	    								Sound.play(4, false);
									}
									else {
	    								ArmActivity.showBriefMsg(strName + "'s Ghost is not found.");
	    								Sound.play(25, false);
	    								getButton(val).bFocus = false;
	    							}
									return false;
								}
							});
					    }
					    else {
    						Sound.play(0, false);
					    	var_.removeGhost(strName);
					    }
    				}
    				else {
    					// An empty ranking row has nothing to load, so its focus is cleared.
    					Sound.play(25, false);
    					getButton(val).bFocus = false;
    				}
				}
    		}
		};
		menuGhost.bMultiSelect = true;
		// Drops ghosts left from before; setSelectTrack clears them again on every track change.
		var_.clearGhosts();
		
		img[1] = G.loadPng("img/ta/t0");
		img[2] = G.loadPng("img/ta/e1");
		img[3] = G.loadPng("img/grg/e4");
		img[4] = G.loadPng("img/grg/e7");
		// Index 0 is bronze, 1 silver and 2 gold, matching the var_.medal order; slot 3 loads md4
		// rather than md3.
		for (int i = 0; i < imgMedal.length; i++) {
			if (i == 3)
				imgMedal[i] = G.loadPng("img/md4");
			else
				imgMedal[i] = G.loadPng("img/md" + i);
		}
		// Catalogue tabs: choosing one loads that catalogue's track list, rebuilds undermenu and
		// selects its first track.
		addCtrl(new CtrlMenu(172, 0, 456, 76, 3, 1
		) {
			@Override
			public void init() {
				bLock = true;
				for (int i = 0; i < 3; i++)
					getButton(i).setFocusImage("img/ta/tb" + i + ".png");
				setSelect(var_.selCtlg);
				alignButton();
			}
			@Override public void ctrlEvent(int event, int val) {
				if(event == 1){
					prepareMapListMenu(val);
					var_.selMenu = 0;
					setSelectTrack(0);
				}
			}
		});
		// Back button in the top right corner, which does the same as the system back key.
		addCtrl(new CtrlButton(MainViewT.w - 130, 0, null, "img/title/bc.png", 130, 76, 0){
			@Override public void ctrlEvent(int event, int val) {
				if(event == 1) SceneTUTORIAL.this.onBackPressed();
			}});
		
		addCtrl(ctb = new CtrlTextBox(310, 114, 240, 148, ""));

		addCtrl(new CtrlButton(409, 270, G.loadPng("img/ta/start"), 
				G.loadPng("img/ta/start1")) {
			@Override public void init(){}
			@Override public void ctrlEvent(int event, int val) {
				if(event == 1){
					hideFocus();
					// A locked track asks the player to buy item 6; an open track starts the PLAY
					// scene with the state that setSelectTrack left in var_ and Map.
					if(!bOpen[var_.selMenu]){
						Scene.addCtrl(new CtrlPopup(CtrlPopup.CANCELBUY, ArmActivity.mInstance.getString(R.string.var37, strMapTitle)) {
							public void onClick(int n) {
								if (n == 1)
									var_.processInApp(6, onPurchaseDone);
							}
						});
					}
					else MainViewT.nextScene(Scene.PLAY);
				}
			}
		});
		
		// Creates undermenu, which onLoaded, close and onPurchaseDone all use, so this call must
		// stay in the constructor.
		prepareMapListMenu(var_.selCtlg);
	}
	@Override
	public void close() {
		G.recycle(img);
		G.recycle(imgMedal);
		if (trackImg != null)
			trackImg.recycle();
		if (imgLv != null)
			imgLv.recycle();
		menuGhost.close();
		undermenu.close();
		ls.close();
	}
	@Override
	public boolean onBackPressed() {
		MainViewT.nextScene(Scene.TITLE);
		return true;
	}
	@Override
	public void onLoaded(){
		// A medalPrize of 0 or more means a medal is waiting to be paid. The gold scales with the
		// medal and the catalogue: medalPrize 2 in catalogue 1 gives 3*100*2 = 600. The value is
		// reset to -1 after saving so the prize is paid once.
		if(var_.medalPrize >= 0){
			int gold = (var_.medalPrize + 1) * 100 * (var_.selCtlg + 1);
			addCtrl(new CtrlPopup(CtrlPopup.IMAGE | CtrlPopup.GOLD | CtrlPopup.OK,
					"img/md" + var_.medalPrize + ".png",
					ArmActivity.mInstance.getString(R.string.var20, gold)));
			var_.addGold(gold);
			var_.saveUserData();
			var_.medalPrize = -1;
		}
		setSelectTrack(var_.selMenu);
		
		// When var_.id is empty, the player is offered registration.
		if(var_.id.equals("")){
			addCtrl(new CtrlPopup(CtrlPopup.NOYES, G.getString(R.string.var19)) {
				public void onClick(int val) {
					if(val == 1) Scene.addCtrl(new CtrlNetwork(CtrlNetwork.REG));
				}
			});
		}
		
	}
	
	/**
	 * Reads track entry idx of ls in a fixed field order and copies it into Map and var_: track
	 * name, title, map file, one skipped int, game type, limit time, three medal values,
	 * description, four skipped 2-byte values, then the boost percent. Reading a field out of this
	 * order would shift every later field.
	 */
	void setSelectTrack(int idx){
		var_.selMenu = idx;
		ls.goOffset(idx);
		
		Map.trackName = ls.getVString();
		menuGhost.deSelectAll();
		var_.clearGhosts();
		
		strMapTitle = ls.getVUTF8();
		Map.mapFileName = ls.getVString();
		G.recycle(trackImg);
		trackImg = G.loadPng("img/cs/" + Map.mapFileName);
		
		ls.getInt();
		Map.gameType = ls.getInt();
		
		var_.limitTime = ls.getInt();
		var_.limitScore = 0;
		var_.strMapKey = Map.trackName + "_" + Map.gameType;
		FileTransfer.deleteTracksAllOthersGhost(var_.strMapKey);
		Lap.hiScore = var_.getHiScore(var_.strMapKey);
		var_.medal[0] = ls.getInt(); //bronze
		var_.medal[1] = ls.getInt(); //silver
		var_.medal[2] = ls.getInt();

		
		// Drift modes count points, so the bronze value becomes the target score; other modes keep
		// limitScore at 0.
		if(Map.gameType == Map.T_DRIFT || Map.gameType == Map.DRIFT)
			var_.limitScore = var_.medal[0]; //bronze

		// In time modes a lower score is better and any recorded time earns at least bronze; in
		// drift modes a higher score is better and can earn nothing. Example in a time mode with
		// medals 90/80/70: hiScore 75 fails <= 70 but passes <= 80, so getMedal is 2.
		if(Lap.hiScore > 0){
			if(Map.gameType != Map.T_DRIFT && Map.gameType != Map.DRIFT){
				if(Lap.hiScore <= var_.medal[2]) var_.getMedal = 3;
				else if(Lap.hiScore <= var_.medal[1]) var_.getMedal = 2;
				else var_.getMedal = 1;
			}
			else {
				if(Lap.hiScore >= var_.medal[2]) var_.getMedal = 3;
				else if(Lap.hiScore >= var_.medal[1]) var_.getMedal = 2;
				else var_.getMedal = Lap.hiScore >= var_.medal[0] ? 1 : 0;
			}
		}
		else var_.getMedal = 0;
		
		String str = strMapTitle + "\n" + ls.getVUTF8();
		ls.getByte2();
		ls.getByte2();
		ls.getByte2();
		ls.getByte2();
		
		// Boost is stored as a percent of 1000000, so 150 gives 1500000; boost, fuel and hull then
		// start full.
		var_.maxBoost = 1000000*ls.getByte2()/100;
		var_.boost = var_.maxBoost;
		var_.fuel = var_.maxFuel;
		var_.hull = var_.maxHull;
		

		// A new record while logged in sends hiScore with the ranking request and saves; otherwise
		// 0 is sent. The second argument is 1 only for T_DRIFT.
		if(var_.bNewRecord && var_.bLogged){
			MainView.cq.checkClear(2, var_.selCtlg + 3, var_.selMenu);
			if(var_.bLogged){
				cn.getRank(Map.trackName + Map.gameType, Map.gameType == Map.T_DRIFT ? 1 : 0, Lap.hiScore);
				var_.saveGetPrice();
			}
		}
		else{
			cn.getRank(Map.trackName + Map.gameType, Map.gameType == Map.T_DRIFT ? 1 : 0, 0);
		}
		
		
		// Cleared after the constructor's upload and this report, so later track changes do not
		// repeat them.
		var_.bNewRecord = false;
		
		ctb.setString(str);
		
		undermenu.setSelect(idx);
		
	}
	
	/**
	 * Tells whether catalogue idx is unlocked. Catalogue 0 always is. Any other needs the last
	 * track of the previous catalogue beaten at bronze with a recorded score (T_DRIFT needs
	 * hiScore >= bronze, other types hiScore <= bronze), or that track's key opened by purchase.
	 */
	boolean chkOpen(int idx){
		boolean open = false;
		if(idx == 0) open = true;
		else {
			LoadScript ls = new LoadScript("tulist" + (idx - 1));
			// Skips the two strings after the key and the int before the type, matching the entry
			// layout.
			ls.goOffset(ls.getLength() - 1);
			String key = ls.getVString();
			ls.getVString();
			ls.getVString();
			ls.getInt();
			int type = ls.getInt();
			key += "_" + type;
			int hiScore = var_.getHiScore(key);
			ls.getInt(); // limit time
			int bronze = ls.getInt(); //bronze
			
			if(hiScore > 0){
				if(type == Map.T_DRIFT){
					if(hiScore >= bronze) open = true;
				}
				else {
					if(hiScore <= bronze) open = true;
				}
			}
			ls.close();
			if(!open) open = var_.isOpenedWithVelneRel(key);
		}
		return open;
	}
	
	/**
	 * Switches to catalogue lv: closes the old list, opens "tulist" lv, clears bOpen, swaps in a
	 * new undermenu with one button per entry, then selects entry 0.
	 */
	void prepareMapListMenu(int lv){
		var_.selCtlg = lv;
		if(ls != null) ls.close();
		ls = new LoadScript("tulist" + lv);
		Arrays.fill(bOpen, false);
		replaceCtrl(undermenu,
		undermenu = new CtrlScrollMenu(0, MainViewT.h - 119, MainViewT.w, 61, ls.getLength(), false
		) {
			@Override
			public void init() {
				// Draws each button's images off screen. getMedal carries the previous entry's
				// medal, so entry i opens if entry i-1 earned a medal and entry i's level is
				// within var_.level, if its key was bought, or, for entry 0, if the catalogue is
				// open.
				Bitmap[] tempbfImg = new Bitmap[2];
				Bitmap[] img = new Bitmap[4];
				img[0] = G.loadPng("img/grg/e21");
				img[1] = G.loadPng("img/grg/e22");
				img[3] = G.loadPng("img/grg/e7");
				int level, type, hiScore, getMedal = 0;
				for (int i = 0; i < ls.getLength(); i++) {
					ls.goOffset(i);
					CtrlButton cb = getButton(i);
					tempbfImg[0] = Bitmap.createBitmap(173, 61,
							Bitmap.Config.ARGB_8888);
					float f = Gcanvas.H;
					Gcanvas tg = new Gcanvas(tempbfImg[0]);
					tg.drawImage(img[0], 0, 0, 0);
					cb.bDisable = false;
					bOpen[i] = false;
					String trackName = ls.getVString();
					String str = ls.getVUTF8();
					
					ls.getVString();
					
					level =  ls.getInt();
					
					type = ls.getInt();
					
					String strKey = trackName + "_" + type;
					if((getMedal > 0 && level <= var_.level) || 
							var_.isOpenedWithVelneRel(strKey) ||
							(i == 0 && chkOpen(var_.selCtlg))
							){ //open!
						// Reset before this entry is scored, so the next entry sees only this
						// entry's medal.
						getMedal = 0;
						bOpen[i] = true;
						 hiScore = var_.getHiScore(strKey);
						ls.getInt();
						int t0 = ls.getInt(); //bronze
						int t1 = ls.getInt(); //silver
						int t2 = ls.getInt();
						
						// Only T_DRIFT counts a higher score as better here; every other type is
						// scored as a time, and a time above bronze earns no medal.
						if(type == Map.T_DRIFT){
							if(hiScore > 0){
								if(hiScore >= t2) getMedal = 3;
								else if(hiScore >= t1) getMedal = 2;
								else if(hiScore >= t0) getMedal = 1;
							}
						}
						else {
							if(hiScore > 0){
								if(hiScore <= t2) getMedal = 3;
								else if(hiScore <= t1) getMedal = 2;
								else if(hiScore <= t0) getMedal = 1;
							}
						}

						if(getMedal > 0)
							tg.drawImage(imgMedal[getMedal - 1], 82, 43, def.CENTER);
						
						// The title is drawn black two pixels down and right, then white on top,
						// to give it a shadow.
						tg.setFakeBoldText(true);
						tg.setFontSize(20f);
						tg.setFontColor(0);
						tg.drawString(str, 86f, 14f, def.CENTER);
						tg.setFontColor(0xffffffff);
						tg.drawString(str, 84f, 12f, def.CENTER);
						tg.setFakeBoldText(false);

						cb.setBaseImage(tempbfImg[0]);
	
						// The focused image is built the same way on the e22 background.
						tempbfImg[1] = Bitmap.createBitmap(173, 61,
								Bitmap.Config.ARGB_8888);
						tg.setBuffer(tempbfImg[1]);
						tg.drawImage(img[1], 0, 0, 0);
						if(getMedal > 0)
							tg.drawImage(imgMedal[getMedal - 1], 82, 43, def.CENTER);
						
						tg.setFakeBoldText(true);
						tg.setFontColor(0);
						tg.drawString(str, 86f, 14f, def.CENTER);
						tg.setFontColor(0xffffffff);
						tg.drawString(str, 84f, 12f, def.CENTER);
						tg.setFakeBoldText(false);
	
						cb.setFocusImage(tempbfImg[1]);
	
					}
					else {
						// A locked entry gets only a base image, showing the e7 picture and, when
						// level > 0, the entry's level.
						getMedal = 0;
						bOpen[i] = false;
						tg.drawImage(img[3], 84, 32, def.CENTER);
						if (level > 0) {
							var_.lvNum.drawNumber(tg, level, 90, 14, def.R);
							tg.drawImage(imgLv, 91, 13, 0);
						}
						cb.setBaseImage(tempbfImg[0]);
					}
				}
				bLock = true;
				// Frees the template images loaded at the top of this method.
				G.recycle(img);
				alignButton();
			}
			@Override
			public void ctrlEvent(int event, int val) {
				if(event == 1) setSelectTrack(val);
			}
		});
		undermenu.setSelect(0);
	}
	
	@Override
	public void draw(G g) {
		// The ranking and the ghost menu are drawn only when logged in; modified stored data is
		// saved here whenever no wait is active.
		Sound.playbg(R.raw.s02_bg0, true);
		g.drawImage(img[0], 0, 0, 0);
		g.drawImage(img[1], 0, 0, 0);
		
		g.setFontSize(18f);

		if (var_.bLogged) {
			drawRankingList(g, 5, 102);
			if(MS_RMS.bModified && !ArmActivity.isWaiting()) ArmActivity.mInstance.saveDefault();
		}
		
		g.drawImageSize(img[3], 290, 102, 510, 254);
		drawTrackInfo(g, 600, 105);
		MainView.theInstance.drawTip(g);
	}

	Bitmap imgLv;
	public void drawRankingList(G g, int x, int y) {
		g.drawImage(img[2], x, y, 0);
		int i;
		String strScore;
		// Rows 1 to 5 list the top rankers 33 pixels apart; entry 0 is shown on its own at the
		// bottom with its rank number and best value.
		for (i = 1; i < 6; i++) {
			_ranker r = cn.rank(i);
			if(r != null){
				if(Map.gameType == Map.T_DRIFT)
					g.drawString(String.valueOf(r.nScore), x + 45, y + 6 + i * 33, 0);
				else var_.drawTimeString(g, r.nScore, x + 45, y + 6 + i * 33);

				var_.drawID(g, r.strName, x + 105, y + 6 + i * 33, 120);
			}
		}
		
		i = 0;
		_ranker r = cn.rank(i);
		if(r != null){

			g.drawString(G.getString(R.string.strRank) + " " + r.nRank,
					x + 15, y + 216, 0);
			if(Map.gameType == Map.T_DRIFT) strScore = String.valueOf(r.nScore);
			else strScore = var_.getTimeString(r.nScore);
			g.drawString(G.getString(R.string.strBestLap) + " " + strScore,
					x + 280, y + 216, def.R);
		}
		cn.drawStatus(g, x + 146, y + 128);
		// Ghost buttons appear only once the ranking result is at least -1.
		if(cn.getResult() >= -1) menuGhost.draw(g);
	}

	public void drawTrackInfo(G g, int x, int y) {

		g.drawImageSize(trackImg, x + 20, y, 130, 130);
		y += 120;
		g.setFontSize(18f);
		g.setFontColor(0xffffffff);
		if (Map.gameType == Map.T_DRIFT) {
			g.drawString(Gcanvas.getString(R.string.limitTime) + " " + var_.getTimeString(var_.limitTime), x + 190, y, def.R);
		}

		y += 20;
		g.setFontSize(24f);
		
		// Medals run from gold at the top down to bronze, 30 pixels apart; time modes print each
		// threshold as a time and T_DRIFT prints it as a number.
		for(int i=0;i<3; y += 30, i++){
			g.drawImage(imgMedal[2 - i], x, y + 2, 0);
			if(Map.gameType != Map.T_DRIFT)
				var_.drawTimeString(g, var_.medal[2 - i], x + 87, y);
			else g.drawString(String.valueOf(var_.medal[2 - i]), x + 87, y, 0);
		}
	}
	@Override
	public void touch(int event, int idPointer, int x, int y) {
		// Touches from here reach only the ghost menu.
		if(menuGhost != null) menuGhost.point(event, idPointer, x, y);
	}
	
}
