/*
 * Shows the track-selection screen for time-attack and drift races, awards the result of the last
 * race, and starts a new race with downloaded ghosts. The constructor builds the controls and then
 * selects a category. That selection goes through prepareTrackList and then setSelectTrack. Both
 * read from the LoadScript cursor `ls`, so any goOffset call moves the one cursor they share.
 * startRace reads the ranking, then either enters PLAY directly or goes through
 * Wipi_Ranking.getRace and loadGhosts. loadGhosts downloads one ghost file at a time before
 * switching to PLAY.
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
import velnerel.lib.SimpleCallBack;
import velnerel.lib.Sound;
import velnerel.lib.Wipi_Ranking;
import velnerel.lib._ranker;
import velnerel.lib.def;

public class SceneTIMEATTACK extends Scene
{
	CtrlButton btnBuy;
	CtrlButton btnStart;
	CtrlButton btnTestPlay;
	CtrlMenu	topmenu;
	CtrlMenu	undermenu;
	CtrlTextBox ctb;
	CtrlLoading ctrlLoading;
	
	LoadScript ls = new LoadScript();
	/**
	 * Unlock flag per track row of the current list, filled by the scroll menu's init; it is
	 * indexed by var_.selMenu, so a list longer than 20 would overflow it.
	 */
	boolean[] bOpen = new boolean[20];
	
	Bitmap[] img = new Bitmap[5];
	Bitmap trackImg;
	Bitmap imgMedals[] = new Bitmap[3];
	
	static String 	strMapTitle = "";
	/**
	 * Medal counts for the selected track, kept static so they survive scene switches. They are
	 * loaded from and saved to the record strMapKey + "_rec". Index 2 is the level summed as gold
	 * and used for unlocks.
	 */
	static int[] 	nMedals = new int[3];
	
	CtrlNetwork cn;
	
	@Override
	public void close()
	{
		if (trackImg != null)
			trackImg.recycle();
		G.recycle(img);
		G.recycle(imgMedals);
		undermenu.close();
		ctb.close();
		ls.close();
	}
	
	@Override
	public boolean onBackPressed()
	{
		MainViewT.nextScene(Scene.TITLE);
		return true;
	}
	
	@Override
	public void onLoaded()
	{
		// A test run never earns a prize, so the pending medal is discarded before the reward
		// check.
		if (ScenePLAY.bTestRun)
		{
			var_.medalPrize = -1;
			ScenePLAY.bTestRun = false;
		}
		ScenePLAY.bReplay = false;
		if (var_.medalPrize >= 0)
		{
			// Rewards are only given when the challenge bonus is positive and the user is logged
			// in.
			int c = var_.calcChallengeBonus(var_.medalPrize, var_.selMenu);
			if (c > 0 && var_.bLogged)
			{
				var_.addExp(new int[] {500, 1000, 3000 } [var_.medalPrize]);
				// Division binds tighter than shift, so the bonus halves for every ten medals
				// already won at this level. With 23 medals, 23 / 10 = 2 and a bonus of 400
				// becomes 400 >> 2 = 100. From 10 medals up, small bonuses can drop to 0 and skip
				// the popup.
				c = c >> nMedals[var_.medalPrize] / 10;
				if (c > 0)
				{
					var_.addVelnerel(c);
					if (var_.medalPrize == 2) {
						ArmActivity.mInstance.UnlockAchievement(G.getString(R.string.achievement_newbie_racer));
						ArmActivity.mInstance.IncrementAchievement(G.getString(R.string.achievement_pro_racer),1);
						ArmActivity.mInstance.IncrementAchievement(G.getString(R.string.achievement_legendary_racer),1);
					}
					ArmActivity.mInstance.submitEvent(G.getString(R.string.event_earned_velnerel_by_winning_the_race),c);
					addCtrl(new CtrlPopup(CtrlPopup.IMAGE | CtrlPopup.OK, "img/race/t"+var_.medalPrize+".png", G.getString(R.string.var21,c)));
				}
				var_.saveUserData();
				
				// The count is incremented after the reward, so the shift above uses the count
				// before this race.
				nMedals[var_.medalPrize]++;
				MS_RMS f = new MS_RMS();
				if (f.open(var_.strMapKey+"_rec", true))
				{
					f.writeIntArray(nMedals);
					f.close();
				}
				// The scroll menu is rebuilt because a new gold count can unlock the next track.
				undermenu.init();
			}
			var_.medalPrize = -1;
		}
		// This reloads track data, ranking and medal counts for the current selection, after
		// strMapKey has already been used above.
		setSelectTrack(var_.selMenu);
		if (countTotalGoldMedals()>0) {
			ArmActivity.mInstance.UpdateLeaderBoard(G.getString(R.string.leaderboard_victory), nTotalGoldMedals);
		}
		if (var_.id.equals(""))
		{
			addCtrl(new CtrlPopup(CtrlPopup.NOYES, G.getString(R.string.var19)) {
				@Override
				public void onClick(int ret)
				{
					if (ret == 1) {
						Scene.addCtrl(new CtrlNetwork(CtrlNetwork.REG));
					}
				}
			});
		}
	}
	
	void reselectTrack()
	{
		setSelectTrack(var_.selMenu);
	}
	int checkMedalCount(int idx)
	{
		// A local array shadows the static nMedals, so probing another track does not disturb the
		// displayed counts; a missing record yields 0.
		int[] nMedals = new int[3];
		// This moves the shared script cursor, so the caller must have finished reading the
		// current row first.
		ls.goOffset(idx);
		MS_RMS f = new MS_RMS();
		if (f.open(ls.getVString() + "_" + var_.selCtlg+"_rec", false))
		{
			f.readIntArray(nMedals);
			f.close();
		}
		return nMedals[2];
	}
	
	int nTotalGoldMedals = 0;
	int countTotalGoldMedals()
	{
		nTotalGoldMedals = 0;
		int[] nMedals = new int[3];
		
		MS_RMS f = new MS_RMS();
		// Indices 11 through 22 inclusive, twelve record files in total; files that fail to open
		// add nothing.
		for (int i = 11; i < 22+1; i++)
		{
			if (f.open(SaveFile.rms_files[i], false))
			{
				f.readIntArray(nMedals);
				f.close();
				nTotalGoldMedals += nMedals[2];
			}
		}
		return nTotalGoldMedals;
	}
	
	void setSelectTrack(int idx)
	{
		var_.selMenu = idx;
		// The fields below are read in script order: key name, title, map image file, lap count,
		// time limit, a score limit only for category 1, then the description. Reordering the
		// reads would shift every value.
		ls.goOffset(idx);
		
		Map.trackName = ls.getVString();
		var_.strMapKey = Map.trackName+"_"+var_.selCtlg;
		Map.gameType = var_.selCtlg == 0 ? Map.TIMEATTACK : Map.DRIFT;
		
		var_.clearGhosts();
		strMapTitle = ls.getVUTF8();
		
		String str = strMapTitle;

		Map.mapFileName = ls.getVString();

		G.recycle(trackImg);
		trackImg = G.loadPng("img/cs/" + Map.mapFileName);
		
		// The lap count is clamped to at least 1 even if the script holds 0.
		var_.lap = Math.max(1, ls.getInt());
		var_.limitTime = ls.getInt();
		if (var_.selCtlg == 1)
			var_.limitScore = ls.getInt();
		else
			var_.limitScore = 0;
		Lap.hiScore = var_.getHiScore(var_.strMapKey);
		
		str = str + "\n\n" + ls.getVUTF8();

		// A new record from a logged-in user is submitted as the rank score; otherwise 0 is sent,
		// which only fetches the ranking.
		if (var_.bNewRecord && var_.bLogged) {
			MainView.cq.checkClear(2, var_.selCtlg, var_.selMenu);
			if (var_.bLogged)
			{
				cn.getRank(var_.strMapKey, var_.selCtlg, Lap.hiScore);
				var_.saveGetPrice();
			}
		} else {
			cn.getRank(var_.strMapKey, var_.selCtlg, 0);
		}
		// The record and medal flags are consumed here, so they apply only to the first selection
		// after a race.
		var_.getMedal = 0;
		var_.bNewRecord = false;
	
		MS_RMS f = new MS_RMS();
		if (f.open(var_.strMapKey+"_rec", false))
		{
			f.readIntArray(nMedals);
			f.close();
		}	
		else
		{
			// A track without a saved record shows zero medals rather than the previous track's
			// counts.
			Arrays.fill(nMedals,0);
		}
		
		ctb.setString(str);
		undermenu.setSelect(idx);
		// Test play is hidden for category 1, which selects Map.DRIFT.
		btnTestPlay.bHide = var_.selCtlg == 1;
		btnTestPlay.setText(G.getString(bOpen[idx] ? R.string.strRePlay : R.string.strAdsPlay));
		btnStart.setText(G.getString(bOpen[idx] ? R.string.strPlay : R.string.strUnlock));
	}
	
	void startRace(final boolean bFreePlay, final boolean bReplay)
	{
		// Rank 0 is the player's own server entry; a nonzero server score overrides the local or
		// limit value chosen below.
		_ranker myrank = cn.rank(0);
		ScenePLAY.bTestRun = bFreePlay;
		ScenePLAY.bReplay = bReplay;
		if (bFreePlay)
		{
			// A free play uses the track limit (the score limit for drift, the time limit
			// otherwise) as the target.
			Lap.hiScore = var_.selCtlg == 1 ? var_.limitScore : var_.limitTime;
		}
		else
		{
			Lap.hiScore = var_.getHiScore(var_.strMapKey);
		}
		if (myrank != null && myrank.nScore != 0) 
		{
			if (Lap.hiScore != myrank.nScore) 
			{
				Lap.hiScore = myrank.nScore;
			}
		}
		// Replay skips the download when more than one ghost can be gathered locally for this key.
		if (bReplay && var_.gatherGhost(var_.strMapKey) > 1)
		{
			MainViewT.nextScene(Scene.PLAY);
		}
		else
		{
			ctrlLoading = new CtrlLoading(null);
			addCtrl(ctrlLoading);
			ctrlLoading.setProgress(0);
			ctrlLoading.setTotal(1);
			ctrlLoading.setTitle(strMapTitle);
			var_.clearGhosts();
			// Other players' ghost files for this track are deleted before new ones are fetched.
			FileTransfer.deleteTracksAllOthersGhost(var_.strMapKey);
			new Wipi_Ranking().getRace(var_.strMapKey, var_.id, var_.selCtlg, nMedals[2], new Wipi_Ranking.Response() {

				@Override
				public void onClose(Wipi_Ranking r)
				{
					if (!ctrlLoading.bCanceled) 
					{
						// More than one ranking row means there are ghosts to fetch; otherwise the
						// race starts with none, unless the result is an error.
						if (r.nReadRank > 1) 
						{
							ctrlLoading.setTotal(r.nReadRank);
							ctrlLoading.setProgress(1);
							loadGhosts(r.RankList);
						}
						else
						{
							ctrlLoading.setTotal(1);
							ctrlLoading.setProgress(1);
							Scene.removeCtrl(ctrlLoading);
							if (r.getResult() < 0)
							{
								// Result -102 selects one message and every other negative result
								// selects the other.
								Scene.addCtrl(new CtrlPopup(CtrlPopup.OK, ArmActivity.mInstance.getString(r.getResult() == -102 ? R.string.InAppResult2 : R.string.InAppResult3)));
							}
							else
								MainViewT.nextScene(Scene.PLAY);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Downloads ghosts starting at RankList[1]. Each finished transfer calls nextFile, which
	 * starts the next one and returns true, until row 9 is passed, then enters PLAY.
	 */
	void loadGhosts(final _ranker[] RankList)
	{
		var_.clearGhosts();
		final FileTransfer ft = new FileTransfer();
		ft.nReadRank = 1;
		String src = Map.trackName + "/" + var_.strMapKey +"_" + RankList[1].strName +".gcd.ms";
		String dst = var_.strMapKey+"_" + RankList[1].strName +".gcd.ms";
		// The player's own ghost is saved under the key with an empty name, and it is registered
		// under "" rather than the id.
		if (RankList[1].strName.equals(var_.id))
		{
			dst = var_.strMapKey+"_.gcd.ms";
			var_.addGhost("");
			var_.removeGhost(RankList[1].strName);
		}
		ctrlLoading.setTitle(RankList[1].strName +" " + G.getString(R.string.hello));
		ft.download(src, dst, new FileTransfer.FileTransferResult()
		{
			@Override
			public boolean nextFile(int filesize, boolean bResult)
			{
				if (!ctrlLoading.bCanceled)
				{
					if (bResult)
					{
						// ft.nReadRank still points at the file that just finished, so that row's
						// name is the one registered.
						String strName = RankList[ft.nReadRank].strName;
						var_.addGhost(strName.equals(var_.id) ? "" : strName);
						ctrlLoading.addProgress();
						Sound.play(4, false);
						// skip empty and already loaded entries, then fetch the next ghost
						do 
						{
							// Rows whose name is null or whose ghost already exists are skipped
							// without a download.
							if (++ft.nReadRank < 10)
							{
								strName = RankList[ft.nReadRank].strName;
								if (strName != null && !var_.isExist(strName))
								{
									String src = Map.trackName + "/" + var_.strMapKey+"_" + strName +".gcd.ms";
									String dst = var_.strMapKey+"_" + strName +".gcd.ms";
									ctrlLoading.setTitle(strName + " " + G.getString(R.string.hello));
									if (strName.equals(var_.id))
									{
										dst = var_.strMapKey+"_.gcd.ms";
										var_.addGhost("");
										var_.removeGhost(strName);
									}
									ft.download(src, dst, this);
									return true;
								}
							}
							else
								break;
						} while (true);
					}
					// This is reached when the list is exhausted or a transfer fails; either way
					// the race starts with the ghosts loaded so far.
					if (!ctrlLoading.bCanceled)
					{
						ctrlLoading.addProgress();
						MainViewT.nextScene(Scene.PLAY);
					}
				}
				return false;
			}
		});
	}

	void prepareTrackList(int lv)
	{
		// The category index picks the script file "talist" + lv and is later appended to every
		// record key.
		var_.selCtlg = lv;
		
		if (ls != null)
			ls.close();
		ls = new LoadScript("talist"+lv);
		
		Arrays.fill(bOpen, false);
		// The old scroll menu is replaced in place; one 61-pixel-high row per script entry sits
		// 119 pixels above the bottom edge.
		replaceCtrl(undermenu, undermenu = new CtrlScrollMenu(0, MainViewT.h-119, MainViewT.w, 61, ls.getLength(), false) 
		{
			@Override
			public void 	init()
			{
				final Bitmap img[] = new Bitmap[4];
				img[0] = G.loadPng("img/grg/e21");
				img[1] = G.loadPng("img/grg/e22");
				img[3] = G.loadPng("img/grg/e7");
				for (int i = 0; i < ls.getLength(); i++)
				{
					ls.goOffset(i);
					CtrlButton cb = getButton(i);
					Bitmap tempbfImg[] = new Bitmap[2];
					// Each button gets its own 173x61 bitmap drawn from the shared background
					// image.
					tempbfImg[0] = Bitmap.createBitmap(173, 61, Bitmap.Config.ARGB_8888);
					Gcanvas tg = new Gcanvas(tempbfImg[0]);
					tg.drawImage(img[0], 0, 0, 0);
					
					cb.bDisable = false;
					bOpen[i] = false;
					String strKey = ls.getVString() + "_" + var_.selCtlg;
					// The return value is unused; the score is fetched per key here.
					var_.getHiScore(strKey);
					String str = ls.getVUTF8();
					img[2] = G.loadPng("img/cs/" + ls.getVString());

					// A track is open if it is the first one, was bought, or the previous track
					// has at least 5 gold medals. checkMedalCount moves `ls`, so it must stay last
					// in the condition, after all reads for row i.
					if (i == 0 || var_.isOpenedWithVelneRel(strKey) || checkMedalCount(i-1) >= 5)
					{
						bOpen[i] = true;
						tg.setFakeBoldText(true);
						tg.setFontSize(20);
						tg.setFontColor(0);
						// The title is drawn twice, black offset by 2 pixels and then white, to
						// give it a shadow.
						tg.drawString(str, 86, 28, def.CENTER);
						tg.setFontColor(0xFFFFFFFF);
						tg.drawString(str, 84, 26, def.CENTER);
						tg.setFakeBoldText(false);
						
						cb.setBaseImage(tempbfImg[0]);
						tempbfImg[1] = Bitmap.createBitmap(173, 61, Bitmap.Config.ARGB_8888);
						tg.setBuffer(tempbfImg[1]);
						tg.drawImage(img[1], 0, 0, 0); //focus
						tg.setFakeBoldText(true);
						tg.setFontColor(0);
						tg.drawString(str, 86, 28, def.CENTER);
						tg.setFontColor(0xFFFFFFFF);
						tg.drawString(str, 84, 26, def.CENTER);
						tg.setFakeBoldText(false);
		
						cb.setFocusImage(tempbfImg[1]);
					}
					else
					{
						// Locked rows show only the lock image and get no focus image.
						tg.drawImage(img[3], 84, 32, def.CENTER);
						cb.setBaseImage(tempbfImg[0]);
					}
				}
				bLock = true;
				// The shared images are recycled once all buttons have been drawn.
				G.recycle(img);
				alignButton();
			}
			
			@Override
			public void ctrlEvent(int event, int val)
			{
				if (event == 1)
				{
					setSelectTrack(val);
				}
			}
		});
		undermenu.setSelect(0);
	}

	SceneTIMEATTACK()
	{
		MainViewT.bCanvasEnable = true;
		img[0] = G.loadImg("img/title/t0.jpg");
		img[1] = G.loadPng("img/ta/e0");
		img[2] = G.loadPng("img/ta/e1");
		img[3] = G.loadPng("img/grg/e4");
		img[4] = G.loadPng("img/grg/e7");
		for (int i = 0; i < 3; i++)
		{
			imgMedals[i] = G.loadPng("img/race/t"+i);
		}
		// The ranking control must exist before any setSelectTrack call, because that calls
		// cn.getRank.
		addCtrl(cn = new CtrlNetwork(CtrlNetwork.RANKING));
		if (var_.bNewRecord && var_.bLogged)
		{
			// After a new record from a real race, the local ghost file is uploaded under the
			// player's id for others to download.
			if (!ScenePLAY.bTestRun)
			{
				String src = var_.strMapKey+"_.gcd.ms";
				String dst = Map.trackName + "/" + var_.strMapKey+"_" + var_.id +".gcd.ms";
				FileTransfer.uploadFile(src, dst, new FileTransfer.FileTransferResult()
				{
					@Override
					public boolean nextFile(int filesize, boolean bResult)
					{
						if (!bResult)
						{
							MainViewT.simplePopup(27);
						}
						return false;
					}
				});
			}
		}
		
		var_.clearGhosts();
		
		addCtrl(topmenu = new CtrlMenu(172, 0, 456, 75, 2, 1)
		{
			@Override
			public void 	init()
			{
				bLock = true;
				for (int i = 0; i < 2; i++)
				{
					getButton(i).setFocusImage("img/ta/ta"+i+".png");
				}
				setSelect(0);
				alignButton();
			}
			@Override
			public void 	ctrlEvent(int event, int val)
			{
				if (event == 1)
				{
					prepareTrackList(val);
					// Changing category always resets the selection to the first track.
					setSelectTrack(var_.selMenu = 0);
				}
			}
		});
		addCtrl(new CtrlButton(MainViewT.w - 130, 0, null, "img/title/bc.png", 130, 76, 0)
		{
			@Override
			public void 	init()
			{
			}

			@Override
			public void 	ctrlEvent(int event, int val)
			{
				if (event == 1)
				{
					SceneTIMEATTACK.this.onBackPressed();
				}
			}
		});
		addCtrl(ctb = new CtrlTextBox(310, 114, 240, 148, ""));
		
		btnStart = new CtrlButton(430, 270, G.loadPng("img/ta/btn"), G.loadPng("img/ta/btn1"))
		{
			@Override
			public void 	init() {}
			@Override
			public void 	ctrlEvent(int event, int val)
			{
				if (event == 1)
				{
					var_.bNewRecord = false;
					var_.bQualified = false;
					// Locked tracks offer a purchase, and onPurchaseDone unlocks them if it
					// succeeds.
					if (!bOpen[var_.selMenu])
					{
						Scene.addCtrl(new CtrlPopup(CtrlPopup.CANCELBUY, G.getString(R.string.var37, strMapTitle)) {
							@Override
							public void onClick(int n)
							{
								if (n == 1)
									var_.processInApp(6,onPurchaseDone);
							}
						});
					}
					else 
					{
						startRace(false, false);
					}
				}
			}
		} ;
		btnStart.setTextMargin(0, -8);
		addCtrl(btnStart);
		
		btnTestPlay = new CtrlButton(290, 270, G.loadPng("img/ta/btn"), G.loadPng("img/ta/btn1"))
		{
			@Override
			public void 	init() {}
			@Override
			public void 	ctrlEvent(int event, int val)
			{
				if (event == 1)
				{
					// Open tracks replay with local ghosts; locked ones allow a free play after a
					// rewarded ad.
					if (bOpen[var_.selMenu])
						startRace(true, true);
					else {
						Scene.addCtrl(new CtrlPopup(CtrlPopup.NOYES, ArmActivity.mInstance.getString(R.string.var41,strMapTitle)) {
							@Override
							public void onClick(int n)
							{
								if (n == 1) {
									ArmActivity.mInstance.showRewardAD(new SimpleCallBack() {

										@Override
										public void onResult(boolean result) {
											if (result)
												startRace(true, false);
										}

									});

								}
							}
						});
					}

				}
			}
		} ;
		btnTestPlay.setTextMargin(0, -8);
		btnTestPlay.setText(G.getString(R.string.strAdsPlay));
		addCtrl(btnTestPlay);

		addCtrl(new CtrlButton(725, 105, G.loadPng("img/ui/m21"))
		{
			@Override
			public void ctrlEvent(int event, int val)
			{
				if (event == 1)
				{
					ArmActivity.mInstance.showLeaderboard(G.getString(R.string.leaderboard_victory));
				}
			}
		});

		// The selection is done last, after ctb and both buttons exist, because setSelectTrack
		// writes to them. Coming from the title screen, performClick goes through the top menu's
		// ctrlEvent, which resets the track to 0.
		if (MainViewT.getPrevScene() != Scene.TITLE)
		{
			topmenu.setSelect(var_.selCtlg);
			prepareTrackList(var_.selCtlg);
			setSelectTrack(var_.selMenu);
		}
		else
		{
			topmenu.performClick(var_.selCtlg);
		}
	}
	MSStoreProxy.InAppResult onPurchaseDone = new MSStoreProxy.InAppResult() {

		@Override
		public void onPurchased(MSStoreProxy purchase, boolean success)
		{
			var_.onGeneralPurchaseDone(purchase,strMapTitle,success);
			// The track only unlocks when the purchase succeeds and the unlock call also returns
			// true; the menu is then rebuilt and the selection reloaded.
			if (success && var_.openWithVelneRel(Map.trackName+"_"+Map.gameType))
			{
				bOpen[var_.selMenu] = true;
				Sound.play(14, false);
				undermenu.init();
				reselectTrack();
			}
		}
	};
	@Override
	public void 	draw(G g)
	{
		Sound.playbg(R.raw.s02_bg0, true);
		g.drawImage(img[0], 0, 0, 0);
		g.drawImage(img[1], 0, 0, 0);
		g.drawImageSize(img[3], 290, 102, 510, 254);
		if (var_.bLogged)
		{
			drawRankingList(g,5,102);
			if (isExist(CtrlPopup.class) == null)
			{
				// Level-up popups and the deferred save wait until no popup is showing.
				if (var_.bLvup)
				{
					var_.bLvup = false;
					Sound.play(13, false);
					MainViewT.simplePopup(30);
				}				
				else if (MS_RMS.bModified && !ArmActivity.isWaiting())
				{
					ArmActivity.mInstance.saveDefault();
				}
			}
		}

		var_.drawExpBar(g, 262, 76);
		var_.drawManaBar(g, 418, 76);
		
		drawTrackInfo(g, 600, 115);

		MainView.theInstance.drawTip(g);
	}
	@Override
	public void 	touch(int event, int idPointer, int x, int y)
	{
	}
	public void   drawRankingList(G g,int x,int y)
	{
		g.setFontSize(18);
		g.drawImage(img[2], x, y, 0);
		_ranker r;
		// Rows 1 to 5 are 33 pixels apart: row 1 at y + 39 and row 5 at y + 171. Missing entries
		// are skipped.
		for (int i = 1; i < 5+1; i++)
		{
			r = cn.rank(i);
			
			if (r == null)
				continue;
			// Category 1 shows raw scores, and the other category shows formatted times.
			if (var_.selCtlg == 1) 
			{
				g.drawString(String.valueOf(r.nScore), x + 45, y + 6+i*33, 0);
			}
			else 
			{
				var_.drawTimeString(g, r.nScore, x + 45, y + 6+i*33);
			}
			var_.drawID(g, r.strName, x + 105, y + 6+i*33,170);
		}
		String strScore;
		r = cn.rank(0);
		if (r != null)
		{
			g.drawString(G.getString(R.string.strRank)+" "+r.nRank, x + 15, y + 216, 0);
			if (var_.selCtlg == 1) 
			{
				strScore = String.valueOf(r.nScore);
			}
			else
			{
				strScore = var_.getTimeString(r.nScore);
			}
			g.drawString(G.getString(R.string.strBestLap)+" "+strScore, x + 280 , y + 216, def.R);
		}

		cn.drawStatus(g, x + 146, y + 128);
	}
	
	public void   drawTrackInfo(G g,int x,int y)
	{
		g.drawImageSize(trackImg, x + 10, y, 120, 120);
		g.setFontSize(18);
		g.setFontColor(0xffffffff);
		g.drawString(ArmActivity.mInstance.getString(R.string.TotalLap, var_.lap), x + 180, y + 90, def.R);
		g.drawString(G.getString(R.string.limitTime)+" "+var_.getTimeString(var_.limitTime), x + 180, y + 110, def.R);
		if (var_.selCtlg == 1) 
		{
			g.drawString(G.getString(R.string.limitScore)+" "+String.format("%,d", var_.limitScore), x + 180, y + 130, def.R);
		}
		x += 30;
		y += 215;
		// Medals are drawn from index 2 down, 60 pixels apart. The scale shrinks from 0.7 to 0.5,
		// and a count of 10 or more shows "MAX" instead of the number.
		for (int i = 2; i >= 0; i--)
		{
			float scale = 0.5f + i * 0.1f;
			g.drawImageScale(imgMedals[i], x, y-3, scale, scale, def.BC);
			if (nMedals[i] >= 10)
			{
				g.setFontSize(16);
				g.setFakeBoldText(true);
				g.setFontColor(0);
				g.drawString("MAX", x+1, y+1, def.CENTER);
				g.setFontColor(0xFF8000);
				g.drawString("MAX", x, y, def.CENTER);
				g.setFakeBoldText(false);
			}
			else
			{
				var_.lvNum.drawNumber(g, nMedals[i], x, y - 20, def.CENTER);
			}
			x += 60;
		}
	}
}
