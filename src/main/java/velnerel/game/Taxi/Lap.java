/*
 * Runs a lap race against recorded ghost cars. The constructor loads ghost logs and assets and
 * starts in the countdown state. initMap places the player on the finish line and, for time
 * attack, builds a pathfinding grid. draw is called each frame: it drives or replays the player's
 * car, moves the ghosts to the lap timer, draws the layered scene and runs the state machine.
 * checkLap and getProgress turn checkpoint tiles and path costs into a progress number that ranks
 * cars while racing. onGoal turns the finish into a score, a qualification flag, a record, a medal
 * and the CLEAR or FAIL state, and close awards experience, saves a new record and releases the
 * loaded images and animations.
 */
package velnerel.game.Taxi;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import velnerel.game.Taxi.GG.ArmActivity;
import velnerel.game.Taxi.GG.R;
import velnerel.lib.G;
import velnerel.lib.Image;
import velnerel.lib.MMR;
import velnerel.lib.MainViewT;
import velnerel.lib.MathEx;
import velnerel.lib.POS;
import velnerel.lib.Scene;
import velnerel.lib.Sound;
import velnerel.lib.Timer;
import velnerel.lib.def;

public class Lap extends Map {
	
	/**
	 * Static, so the best result survives across Lap instances; onGoal treats it as a lowest time
	 * in the time cases and a highest score in the score cases.
	 */
	static int hiScore=0;

	Image imgScore[]=new Image[3],imgArr,imgMedals[]=new Image[3],imgMedal;
	Timer lapTimer, drawTimer;
	Vector<VeTaxi> ghosts= new Vector<VeTaxi>();
	/**
	 * ghostScore is the best loaded ghost result, DftPoint accumulates drift points during the
	 * run, nThisScore is the finished result (zero until the goal), and dirGoal is the start
	 * direction handed to setPostPosition.
	 */
	int ghostScore,nThisScore=0,nNewBGM=R.raw.s03_bg0,driveType,DftPoint,dirGoal;
	/**
	 * maxSeg is the number of checkpoint segments found by initMap; nMaxLap is the highest lap
	 * count reached by any car so far.
	 */
	int maxSeg,nMaxLap=0;
	boolean bLoadSig=true;
	/**
	 * Time in milliseconds before which another crash effect is suppressed.
	 */
	long crashCool=0L;
	/**
	 * The car the camera follows, the minimap centres its colours on, and the lap counter reads;
	 * it may be the player or any ghost.
	 */
	VeTaxi carFocused;
	MMR mmrNewR,mmrClear,mmrSig,mmrIndicator;
	
	public Lap(VeTaxi car) {

		// Clearing the music id here keeps the countdown silent until stateREADY selects the race
		// track on countdown frame 3.
		ScenePLAY.idBGM=0;
		bLoadSig=true;

		myCar=car;
		state=1;
		GameVars.medalPrize = -1;
		myCar.bHold=true;
		nMaxLap=0;

		//-- create ghost
		myCar.log=new Ghost(myCar);
		carFocused=myCar;
		// Needs myCar.log to exist first, because the ghost list is ranked and positioned relative
		// to the player's own log.
		createCompetingGhosts();
		
		for(int i=0;i<imgScore.length;i++)
			imgScore[i]=Image.loadPng("img/sc"+i);
		
		for(int i=0;i<3;i++)
			imgMedals[i]=Image.loadPng("img/ta/"+i);

		eventMap=Image.loadPng("img/"+mapFileName);
		imgMarker=Image.loadPng("img/map1");
		imgFail=Image.loadPng("img/fail");
		imgRankBoard=Image.loadPng("img/ta/e3");

		mmrNewR=new MMR("newr");
		mmrClear=new MMR("clear");
		mmrSig=new MMR("sig");
		
		// Each race starts with fuel, hull and boost refilled; setCrash later drains the hull from
		// this maximum.
		GameVars.fuel=GameVars.maxFuel;
		GameVars.hull=GameVars.maxHull;
		GameVars.boost=GameVars.maxBoost;
		
		mmrIndicator = mmrSig;
	}

	// ---------------------------------------------------

	@Override
	public void close(){
		super.close();
		
		// Rewards and saving are skipped for test runs and when no user is logged in; a new record
		// also writes the player's log as the saved ghost for nThisScore.
		if( !ScenePLAY.bTestRun && GameVars.bLogged ) {
			if( GameVars.bQualified )
				GameVars.addExp(100);
			if( GameVars.bNewRecord ) {
				GameVars.addExp(500);
				//--- save the record
				myCar.log.save(nThisScore);
			}

			GameVars.saveUserData();
		}

		// Ghosts are closed before the list is cleared so each releases its own resources.
		for(VeTaxi ghost:ghosts){
			ghost.close();
		}
		ghosts.clear();
		myCar.log=null;
		G.recycle(imgRankBoard);
		G.recycle(mmrSig);
		G.recycle(mmrNewR);
		G.recycle(mmrClear);
		G.recycle(eventMap);
		G.recycle(imgMarker);
		G.recycle(imgFail);
		G.recycle(imgScore);
		G.recycle(imgMedals);
		ArmActivity.mInstance.showInterstitial(null);
	}
	
	// ---------------------------------------------------
	//		Functional Methods
	// ---------------------------------------------------
	class RankComparator implements Comparator<VeTaxi> {
		@Override
		public int compare(VeTaxi v1, VeTaxi v2) {
			// Before the start and after the timer is paused at game over, cars sort by ascending
			// final score; while racing they sort by descending lap progress, so the leader comes
			// first.
			if(lapTimer==null || lapTimer.isPause())
				return v1.log.nScore-v2.log.nScore;
			else
				return v2.log.nLapProgress-v1.log.nLapProgress;
		}	 
	}
	RankComparator rc=new RankComparator();

	void createCompetingGhosts() {
		
		// When not replaying and the current user has no stored record, an entry with an empty id
		// is added, which the loop below treats as the server ghost.
		ghosts.clear();

		//-- check if current user already made a record
		if( !ScenePLAY.bReplay )
			if( !GameVars.isExist(GameVars.id) )
				GameVars.addGhost("");

		//-- Bring up the performance of ghosts on the server
		VeTaxi myBest = null,myLast=null,myServer=null;

		try{
		// Each id is loaded into a fresh ghost; ids that fail to load are skipped. ghostScore
		// keeps the highest score in drift modes and the lowest nonzero time otherwise. An
		// ArrayIndexOutOfBoundsException ends loading, keeping the ghosts already added.
		for(int i=0; i < GameVars.ghostIds.size(); i++) {
			String id=GameVars.ghostIds.elementAt(i);

			VeTaxi ghost = new VeTaxi(VeTaxi.UNKNOWN, new POS(), null);
			ghost.log=new Ghost(ghost);
			
			if( ghost.log.load(id) ) {
				if(gameType==DRIFT || gameType==T_DRIFT)
					ghostScore = Math.max(ghostScore,ghost.log.nScore);
				else
					ghostScore = ghostScore==0? ghost.log.nScore : Math.min(ghostScore,ghost.log.nScore);
				ghosts.add(ghost);
			} else
				continue;

			if( id.equals(GameVars.id) )
				myBest=ghost;
			
			if( id.equals("") )//from server
				myServer=ghost;

			if( id.equals("_") )//self
				myLast=ghost;
		}
		}catch(ArrayIndexOutOfBoundsException e){}

		// Iterates over an array copy so that removing from the vector is allowed; any other ghost
		// whose log equals the player's last run ("_") is dropped as a duplicate.
		for(Object g:ghosts.toArray())
			if( myLast!=null && myLast != (VeTaxi)g )
				if( myLast.log.equals(((VeTaxi)g).log) )
					ghosts.remove(g);

		// The checks run in sequence, so the last run wins over the server ghost, which wins over
		// the user's best.
		if(ScenePLAY.bReplay){//pick best or server's or self-created for REPLAY
			if(myBest!=null)
				carFocused=myBest;
			if(myServer!=null)
				carFocused=myServer;
			if(myLast!=null)
				carFocused=myLast;

		}
		
		//-- push ghost to proper pos
		for(VeTaxi g:ghosts){
			// Ghosts are staged by rank: rank 1 gets slot 11, rank 2 slot 10, and so on. In replay
			// the camera moves to the rank 1 ghost only if nothing else was picked.
			int nOrder=calcOrder(g.log.nScore);
			g.log.setPostPosition(12-nOrder,dirGoal);
			if( carFocused==myCar && ScenePLAY.bReplay && nOrder==1 )//let #1 ghost attract focus
				carFocused=g;
		}
	}

	/**
	 * Counts ghosts at or above and at or below the given score; ties count both ways. Example:
	 * ghost scores 100, 200, 300 and score 200 give 2 and 2. For times, where lower is better, the
	 * result is the number of ghosts at or below the time.
	 */
	int calcOrder(int nThisScore){
		int nAheader=0,nBehind=0;
		for(VeTaxi g:ghosts){
			if(g.log.nScore >= nThisScore)
				nAheader += 1;// 低名次累加
			if(g.log.nScore <= nThisScore)
				nBehind += 1;// 高名次累加
		}

		// 由于分数越高名次越高,所以使用反序
		if(gameType==DRIFT || gameType==T_DRIFT)
			nBehind=nAheader;

		return nBehind;
	}

	/**
	 * Rank is one plus the number of ghosts strictly further ahead, so ties share the better
	 * place; the player is not in the ghost list.
	 */
	int getRuntimeRank(int nProgress) {
		int nRank = 1;
		for(VeTaxi ghost:ghosts) {
			if( ghost.log.nLapProgress > nProgress )
				nRank++;
		}
		return nRank;
	}

	// -----------------------------------------------------

	void updateGhosts() {
		// Ghosts replay against the exact lap timer frame, or frame 0 before the timer exists, so
		// they stay on the grid during the countdown.
		float t=lapTimer==null?0:lapTimer.getExactFrame();
		boolean bRun=false;
		
		for(VeTaxi ghost:ghosts) {
			// A ghost whose log has run out keeps its last position but drops boost, crash and
			// skid effects.
			if( !ghost.log.updatePosition(t) ) {
				ghost.bBoost = false;
				ghost.bCrash = false;
				ghost.bSkid = false;
			}
			else
				bRun=true;
			ghost.setPosStat();
			
			checkLap(ghost);
		}
		
		// Once every ghost has finished, the timer is paused (switching RankComparator to final
		// scores) and the ending music starts, but only in replay or after the player has reached
		// CLEAR or FAIL.
		if(!bRun && lapTimer!=null)
			if(ScenePLAY.bReplay || state >= 3) {//game over
				lapTimer.pause();
				ScenePLAY.idBGM = R.raw.s02_bg0;
			}
	}// func

	/**
	 * Called once per floor so ghosts are drawn between the matching tile layers; trail effects
	 * are drawn only while running.
	 */
	void drawGhosts(G g, int nLayer){
		// Draw ghost tracks
		if(state==RUN)
		for(VeTaxi ghost:ghosts)
			if(ghost.floor==nLayer)
				ghost.drawGhostEffect(g);

		for(VeTaxi ghost:ghosts){
			if(ghost.floor!=nLayer)
				continue;
			
			if( carFocused != ghost ){
				// Unfocused ghosts fade in with squared screen distance from the centre: 128 plus
				// distance squared shifted right by 8, capped at 255. At 100 pixels away: 128 + 39
				// = 167.
				int dx=ghost.drawX - MainView.cx, dy=ghost.drawY - MainView.cy;
				g.setGLAlpha( Math.min(255,(int)(128 + ((dx*dx+dy*dy)>>8))) );
			}
			else
				g.setGLAlpha(255);

			// Speed is derived from the ghost's velocity vector and the frame interval, since
			// ghost cars are not driven by physics.
			ghost.speed = (float)(Math.hypot(ghost.vp.x, ghost.vp.y) / (2*itv) );
			ghost.draw(g, isPaused());
		}// for
		
		// Alpha is restored so later drawing is not faded.
		g.setGLAlpha(255);
	}// func

	// -----------------------------------------------------
	void drawGhostList(G g) {
		// The shared ghosts vector is re-sorted in place, which also changes the order used by
		// nextPlayer and by drawRank in replay.
		int x=505,y=5,w=150,h=32;
		
		Collections.sort(ghosts, rc);
		g.drawImageGL(imgRankBoard,x,y,def.L);
		x+=50;
		y+=40;
		
		int i=0;
		for(VeTaxi ghost:ghosts) {
			// Only the first three ranked ghosts are listed.
			if(i>=3)break;
			g.setClip(x,0,w,480);
			// Names wider than the 150-pixel column scroll back and forth inside the clip
			// rectangle.
			if(ghost.imgName.getWidth()>w)
				g.drawImageGL(ghost.imgName,555-Timer.getFrameLoop(-5,ghost.imgName.getWidth()-w+5,40),y,def.L);
			else
				g.drawImageGL(ghost.imgName,x,y,def.L);

			g.resetClip();
			if(nMaxLap>0){
				// A ghost whose lap count, capped at the race length, equals the highest lap
				// reached shows its stored lap time; others show the running timer.
				int t=(Math.min(GameVars.lap,ghost.log.nLap)==nMaxLap)?ghost.log.tLapTime:lapTimer.getFrame();
				GameVars.drawTime(g,t, 707, y+4, 0.5f);
			}
			if(ghost==carFocused)
				g.drawImageGL(sp.mainUI[19],x,y+5,def.R);

			y+=h;
			i++;
		}// for
	}// func

	//-----------------------------------------------
	class Item extends Map.Item {
		@Override
		boolean ctrl()
		{
			// An item counts as caught when it is within 30 pixels of the screen centre, after
			// shifting its screen y by its height divided by 60, and its height is within 3000 of
			// the player's car.
			boolean bCaught=false;
			
			if(drawX>MainView.cx-30 && drawX<MainView.cx+30)
				if(drawY+h/60>MainView.cy-30 && drawY+h/60<MainView.cy+30)
				if( Math.abs(myCar.height-h)<3000 ){
					Sound.play(19,false);
					setHit(2,x*SIZESEG + (SIZESEG>>1),y*SIZESEG + (SIZESEG>>1)-h*17 );
					bCaught=true;
				}
			
			return bCaught;
		}
	}// item

	//-----------------------------------------------
	
	@Override
	void addItem(POS pos, int type) {
		// Items are placed only inside the map and on tiles whose layer 0 low byte is at least 10;
		// the requested type is stored in h, while the image index type is always 0.
		if( pos.x >= 0 && pos.y >=0 && pos.x < x && pos.y < y )
			if( (maparray[0][pos.y][pos.x]&0xFF) >= 10 ){
				tempItem = new Item();
				tempItem.type=0;//id
				tempItem.x=pos.x;
				tempItem.y=pos.y;
				tempItem.h=type;
				itemv.add(tempItem);
			}
	}

	//-----------------------------------------------

	public void nextPlayer(boolean bNext) {
		// Stepping past either end throws and wraps: forward goes to the first ghost, back to the
		// last. If the focus is not a ghost, index -1 makes forward pick the first ghost and back
		// pick the last.
		int idx=ghosts.indexOf(carFocused);
		try{
			carFocused=ghosts.get(idx+(bNext?1:-1));
		}catch(Exception e){
			if(ghosts.size()>0)
				carFocused=bNext?ghosts.firstElement():ghosts.lastElement();
		}
	}

	//-----------------------------------------------
	
	/**
	 * 绘制
	 * @param g
	 */
	@Override
	void draw(G g){
		
		// The frame interval is kept in itv for ghost speed and drift code.
		itv = (int) MainView._dt;
		
		// Drive myCar
		if( !isPaused() && !ScenePLAY.bReplay ) {
			// After CLEAR or FAIL the player's car stops taking input and instead replays its own
			// recorded log against the timer.
			if( state != CLEAR && state != FAIL )
				myCar.drive();
			else
				myCar.log.updatePosition(lapTimer.getExactFrame());
		}
		
		updateGhosts();
		
		setFocus(carFocused);

		// Draw tiles
		drawTile(g);

		//Skid Mark draw
		if( !ScenePLAY.bReplay ) {
			// In replay the player's car is neither driven, tested for collision nor drawn; only
			// the ghosts move.
			myCar.drawSkidmark(g, 4);

			//car crashing test
			if( myCar.testCollide() ) {
				// The previous position is saved only on collision-free frames, giving the
				// collision code a position to restore.
				setCrash(myCar.getSpeed());
				myCar.bCrash=true;
			}
			else
				myCar.posSave();
			
		}

		// With mapView 1 the upper tiles sit between floor 0 and floor 1 cars; otherwise the upper
		// tiles are drawn at alpha 64 on top of floor 0 cars so the lower floor stays visible.
		if( mapView == 1 ) {			
			drawGhosts(g,0);

			// car and obstacles
			drawUpTile(g);
			drawDownEffect(g);

			drawGhosts(g,1);
			if( !ScenePLAY.bReplay )
				myCar.draw(g, isPaused() );
		}
		else {
			// car and obstacles
			drawDownEffect(g);

			drawGhosts(g,0);
			if( !ScenePLAY.bReplay )
				myCar.draw(g, isPaused() );

			g.setAlpha(64);
			drawUpTile(g);
			drawGhosts(g,1);
			g.setAlpha(255);
		}
		
		// Object tiles are drawn for 15 rows around the focused car, from 6 above to 8 below.
		for(int i=carFocused.sy-6;i<carFocused.sy+9;i++)
			drawObjTile(g,i);
		
		drawItem(g);
		
		drawUpEffect(g);

		// -----------------------------------
		if(ScenePLAY.bReplay)
			drawGhostList(g);

		// States 1, 3 and 4 are countdown, CLEAR and FAIL; every other state is the running race,
		// which records the player's log, fails when the time limit is passed, scores drift and
		// checks laps.
		switch(state){
		case 1:
			stateREADY(g);
			break;
		case 3:
			stateCLEAR(g);
			break;
		case 4:
			stateFAIL(g);
			break;
		default:
			if(!ScenePLAY.bReplay){
				myCar.log.updateRecord(false,lapTimer.getFrame());
				if(GameVars.limitTime<lapTimer.getFrame())setState(FAIL);
				if(!isPaused())
				DftPoint += drawDrift(g);
				checkLap(myCar);
			}
			break;
		}// switch

		// The new music chosen at the goal or failure starts a few timer frames after drawTimer is
		// created.
		if(drawTimer!=null && drawTimer.getFrame() > 3)
			ScenePLAY.idBGM = nNewBGM;

		// score board
		if(gameType == TIMEATTACK){
			drawLap(g,100,0);
			drawRank(g,350,5);
		}

		if(gameType == DRIFT){
			drawLap(g,100,0);
		}

		drawInfo(g);
		
		// Indicators
		if(mmrIndicator!=null)
			mmrIndicator.draw(g, MainView.cx, MainView.cy-100);

	}//func

	/**
	 * The failure image is shown, and after 300 frames of drawTimer with no input the scene is
	 * closed.
	 */
	void stateFAIL(G g){
		g.drawImageGL(imgMedal,MainView.cx, MainView.cy - 10, def.CENTER);
		if(drawTimer!=null && drawTimer.getFrame() > 10)
			ScenePLAY.idBGM = nNewBGM;
		if(drawTimer.getFrame() > 300 && !Scene.hasCtrl())
			sp.bClose = true;
	}

	void stateCLEAR(G g){
		// The indicator is held at frame 6 so it stays on screen until the scene closes.
		if(mmrIndicator!=null)
		if(mmrIndicator.getFrame()>6) mmrIndicator.setFrame(6);

		if(imgMedal!=null)
			g.drawImageGL(imgMedal,MainView.cx, MainView.cy - 10, def.CENTER);

		if(drawTimer!=null && drawTimer.getFrame() > 10)
			ScenePLAY.idBGM = nNewBGM;
	
		if(drawTimer.getFrame() > 300 && !Scene.hasCtrl())
			sp.bClose = true;
	}

	/**
	 * On first entry the countdown animation is set up as a non-looping sequence and the lap timer
	 * is created paused, so ghosts wait at frame 0.
	 */
	void stateREADY(G g){
		//load seqframes
		if(bLoadSig){
			bLoadSig = false;
			mmrIndicator.setLoop(false);
			mmrIndicator.setDelay(1000);
			mmrIndicator.setFrame(0);
			lapTimer = new Timer(10);
			lapTimer.pause();
		}

		// When the countdown passes frame 3 the race starts: the car is released, the timer reset
		// and the log started at time zero. Each earlier new frame plays a beep, and frame 3 also
		// starts the race music.
		if(mmrIndicator.getFrame() > 3) {
			state = 0;
			myCar.bHold = false;
			Sound.play(7, false);
			lapTimer.reset();
			myCar.log.updateRecord(true,lapTimer.getFrame());
		}
		else if(mmrIndicator.isNextFrame()) {
			if(mmrIndicator.getFrame() == 3)
				ScenePLAY.idBGM = R.raw.s03_bg0;
			Sound.play(6 , false);
		}
	}

	//-----------------------------------------------
	
	int nGoaled=0;
	
	void checkLap(VeTaxi v){

		// Checkpoint tiles 28 to 31 must be crossed in order: with segLap 0, only tile 28 advances
		// it to 1, then only 29 advances it to 2. A lap counts on finish tile 27 only after all
		// maxSeg segments, so reversing or cutting across does not count.
		if(v.cTile == v.log.segLap + 28 && v.cTile < 32)
			v.log.segLap++;
		else if(v.cTile == 27) {//Finish
			if(v.log.segLap == maxSeg) {
				v.log.segLap = 0;
				v.log.nLap++;
				v.log.tLapTime = lapTimer.getFrame();
				nMaxLap=Math.max(nMaxLap,v.log.nLap);
				if( v.log.nLap >=GameVars.lap) {//goal
					if( v==myCar )
						onGoal();
					else
						Sound.play(4,false);
					// A finisher gets 12 extra laps minus the number of earlier finishers, so the
					// first adds 12 and the second 11, keeping finishers ranked above racers and
					// in finish order.
					v.log.nLap += 12-nGoaled++;
				}
				else if(v==carFocused)
					Sound.play(v.log.nLap==GameVars.lap-1 ? 7 : 6, false);
			}
		} else if( v.cTile == 35 ) {// !!WARPING!!
			// Tiles 35 and 34 move a car to floor 0 or 1; tiles 32 and 33 switch the drawing layer
			// order, but only for the focused car.
			v.floor=0;
		}
		else if( v.cTile == 34 ) {// !!WARPING!!
			v.floor=1;
		}
		else if( v== carFocused ) {
			if(v.cTile == 32) mapView = 0;
			if(v.cTile == 33) mapView = 1;
		}
		
		// Progress never decreases, so moving backwards along the path does not lower a car's
		// rank.
		v.log.nLapProgress = Math.max(getProgress(v), v.log.nLapProgress);
	}
	
	//-----------------------------------------------
	// Drawings
	
	Image eventMap=null,imgMarker,imgFail, imgRankBoard;
	float miniMapScale=5.0f,newScale=5.0f;
	
	/**
	 * The minimap is drawn only when the event map image loaded.
	 */
	@Override
	void drawMiniMap(G g){
		if(eventMap!=null){
			_drawMinimap1(g,600,-10,200);
		}
	}

	// center
	void _drawMinimap1(G g,int x,int y,int size){

		// The scale fits the larger map side into size pixels; rs maps world coordinates to
		// minimap pixels at 50000 world units per event map pixel.
		float fScale = Math.min((float)size / eventMap.getWidth(), (float)size / eventMap.getHeight());
		float r=size/2, rs=fScale/50000;

		float cx = x+r, cy = y+r;
		float mapleft = cx-eventMap.getWidth()/2*fScale, maptop  = cy-eventMap.getHeight()/2*fScale;

		// A map shorter than the box is pinned to the box's top edge instead of being centred
		// vertically.
		if(maptop>y) {
			maptop=y;
			cy=y+eventMap.getHeight()/2*fScale;
		}

		//Draw background
		g.setClip(x,y,size-1,size+10);
		g.setAlpha(170);
		g.drawImageGLScale( eventMap, cx, cy, fScale, fScale, def.CENTER);
		g.setAlpha(255);
		cy+=5;
		
		// avatars
		for(VeTaxi ghost:ghosts) {
			// The focused car's marker is white; other markers are green when the focused car is
			// level or ahead in progress and red when it is behind.
			int c=carFocused==ghost ?0xffffffff:(carFocused.log.nLapProgress>=ghost.log.nLapProgress?0xFF00FF00:0xFFFF0000);
			float dx = (ghost.x*rs), dy = (ghost.y*rs);
			g.drawImageGLColor(imgMarker,mapleft +dx - imgMarker.getWidth()/2 , maptop +dy - imgMarker.getHeight()/2 ,c);
		}

		// items
		if(gameType==6)
			for(Map.Item item:itemv){
				float dx = (item.x*SIZESEG*rs), dy = (item.y*SIZESEG*rs);
				g.drawImageGLScale( itemImg[item.type], mapleft + dx , maptop + dy, 1/fScale, 1/fScale, def.CENTER);
			}

		g.drawImageGL(imgMarker, myCar.x*rs + mapleft, myCar.y*rs + maptop, def.CENTER);
		g.setColor(-1);
		
		g.resetClip();
	}

	// focus carFocused always
	void _drawMinimap2(G g,int x,int y,int size){

		if(eventMap!=null){
			// This variant keeps the focused car at the box centre and adapts the zoom so the
			// furthest marker fits.
			float fScale = miniMapScale;
			float r=size/2, rs=miniMapScale / 50000f;
			float cx = x+r, cy = y+r;
	
			//Draw background
			g.setClip(x,y,size-1,size-1);
			g.setAlpha(170);
			g.drawImageGLScale( eventMap, cx - carFocused.x*rs, cy - carFocused.y*rs, fScale, fScale, 0);
			g.setAlpha(255);
			cy+=5;
			
			// calc scalefactor
			float max = 1.0f;
	
			// avatars
			for(VeTaxi ghost:ghosts) {
				int c=carFocused==ghost ?0xffffffff:(carFocused.log.nLapProgress>=ghost.log.nLapProgress?0xFF00FF00:0xFFFF0000);
				float dx = ((ghost.x - carFocused.x)*rs), dy = ((ghost.y - carFocused.y)*rs);
				max=Math.max(Math.abs(dx)+14,max);
				max=Math.max(Math.abs(dy)+14,max);
				g.drawImageGLColor(imgMarker,cx +dx - imgMarker.getWidth()/2 , cy +dy - imgMarker.getHeight()/2 ,c);
			}

			// items
			if(gameType==6)
				for(Map.Item item:itemv){
					float dx = ((item.x*SIZESEG - carFocused.x)*rs), dy = ((item.y*SIZESEG - carFocused.y)*rs);
					max=Math.max(Math.abs(dx),max);
					max=Math.max(Math.abs(dy),max);
					g.drawImageGLScale( itemImg[item.type], cx + dx, cy + dy, 0.5f/fScale, 0.5f/fScale, def.CENTER);
				}
			
			g.drawImageGL(imgMarker, cx, cy, def.CENTER);
			// newScale is the zoom that would place the furthest marker on the radius; it is
			// blended in by frame time and clamped to 2 to 4. Example: scale 3, newScale 4, _dt 16
			// gives (3*83 + 4*16)/100 = 3.13.
			newScale = r / max * miniMapScale;
			miniMapScale = MathEx.clamp( (miniMapScale*(99L-MainView._dt) + newScale*MainView._dt)/100.0f, 2.0f, 4.0f);
			g.setColor(-1);
			
			g.resetClip();
		}
	}
	
	//-----------------------------------------------

	void drawScore(G g,int x,int y){
		// Shows the running lap time under the first score image.
		g.drawImageGL(imgScore[0], x, y - 5, 0);
		GameVars.drawTime(g,lapTimer.getFrame(), x+2, y+17, false);
	}

	void drawScoreNumber(G g,int x,int y){
		g.drawImageGL(imgScore[0], x, y - 5, 0);
		GameVars.tnum.drawNumberGLScale(g, DftPoint, x+118, y+17, 0.6f, def.R);
	}

	void drawHighScore(G g,int x,int y){
		g.drawImageGL(imgScore[1], x, y, 0);
		GameVars.drawTime(g,hiScore, x+2, y+17,false);
	}

	void drawHighScoreNumber(G g,int x,int y){
		g.drawImageGL(imgScore[1], x, y, 0);
		GameVars.tnum.drawNumberGLScale(g, hiScore, x+118, y+17, 0.6f, def.R);
	}

	void drawGhostScore(G g,int x,int y){
		g.drawImageGL(imgScore[2], x, y, 0);
		GameVars.drawTime(g,ghostScore, x+2, y+17,false);
	}

	/**
	 * Shows the remaining time and switches to FAIL once it goes negative; setState ignores this
	 * after CLEAR or FAIL.
	 */
	void drawLimitTime(G g,int TotalTime,int x,int y){
		GameVars.drawTime(g,TotalTime -  lapTimer.getFrame(),x,y, true);
		if(TotalTime -  lapTimer.getFrame() <0)setState(FAIL);
	}
	//-----------------------------------------------
	
	void drawInfo(G g){
		// The HUD depends on the game type number. Case 6 counts remaining items and reaches CLEAR
		// when none are left; cases 0, 1, 4, 5 and 6 also fail on the general time limit, and case
		// 3 uses the first medal time instead.
		switch(gameType){
		case 0:
			GameVars.drawTime(g,lapTimer.getFrame(),10,60, true);
			if(GameVars.limitTime-lapTimer.getFrame()<0)setState(FAIL);
			drawHighScore(g,190,10);
			break;

		case 1:
		case 5:
			drawLimitTime(g,GameVars.limitTime,10,60);
			drawScoreNumber(g,340,10);
			drawHighScoreNumber(g,190,10);
			break;

		case 3:
			drawLimitTime(g,GameVars.medal[0],310,10);
			drawHighScore(g,190,10);
			if(ghostScore>0)
				drawGhostScore(g,70,10);
			break;

		case 4:
			drawLimitTime(g,GameVars.limitTime,10,60);
			drawScore(g,340,10);
			drawHighScore(g,190,10);
			if(ghostScore>0)
				drawGhostScore(g,70,10);
			break;

		case 6:
			
			drawLimitTime(g,GameVars.limitTime,10,60);
			drawScore(g,340,10);
			drawHighScore(g,190,10);
			if(ghostScore>0)
				drawGhostScore(g,70,10);

			//-Draw rest items --
			int n=itemv.size();
			if(n==0) setState(CLEAR);
			else
				GameVars.tnum.drawNumberGL( g,n, MainView.cx, 80.0f, def.CENTER);

			break;
		}// switch

		// After the goal the final result is shown as a point count in drift modes and as a time
		// otherwise.
		if(nThisScore>0)
			if(gameType==DRIFT || gameType==T_DRIFT)
				GameVars.tnum.drawNumberGL(g, nThisScore,400.0f,70.0f, def.HC);
			else
				GameVars.drawTime(g, nThisScore,325,70, true);
	}

	void drawLap(G g,float x,float y) {
		// The lap shown is capped at the race length because finishers get extra laps added in
		// checkLap.
		GameVars.lvNum.drawNumberGL(g,Math.min(carFocused.log.nLap + 1, GameVars.lap),x - 18,y + 15,def.HC);
		g.drawImageGL(sp.mainUI[17],x,y +20,def.HC);
		GameVars.lvNum.drawNumberGL(g,GameVars.lap,x +20,y +15,def.HC);
	}

	void drawRank(G g,float x, float y) {
		int n = ghosts.size();
		int r;
		// In replay the rank is the focused car's position in the list last sorted by
		// drawGhostList; otherwise n is incremented to count the player with the ghosts, and the
		// rank comes from lap progress.
		if(ScenePLAY.bReplay) {
			r = ghosts.indexOf(carFocused) +1;
		}
		else {
			r = ++n;
			r = getRuntimeRank(carFocused.log.nLapProgress);
		}
		GameVars.tnum.drawNumberGLScale( g,r, x, y, 1.75f, def.T);
		x += 70;
		g.drawImageGL( sp.mainUI[17],x+5,y+35,def.T);
		GameVars.lvNum.drawNumberGL( g,n,x+20,y+28,def.T);
	}

	//-----------------------------------------------
	
	/**
	 * 判定竞争成绩的奖牌
	 * @param nThisScore
	 * @param bScore
	 */
	boolean rateCompetition(int nThisScore, boolean bScore){
		// Ghosts strictly better and strictly worse are counted, then swapped for times where
		// lower wins. Example: ghost times 90, 110, 120, 130 and a time of 100 give 1 ahead and 3
		// behind, so medal 1.
		int nAheader = 0, nBehind = 0, rate = -1;
		// check ghosts record
		for(VeTaxi g:ghosts){
			if(g.log.nScore > nThisScore) nAheader++;
			if(g.log.nScore < nThisScore) nBehind++;
		}
		// reverse the order for time mode
		if(!bScore) {int t = nAheader; nAheader = nBehind; nBehind = t;}
		// Later checks override earlier ones, so the highest matching tier is kept.
		if(nAheader <= 2 && nBehind >= 1) rate = 0;
		if(nAheader <= 1 && nBehind >= 3) rate = 1;
		if(nAheader == 0 && nBehind >= 5) rate = 2;

		GameVars.medalPrize = rate;

		return prepareMedal(rate);
	}

	/**
	 * Compares hiScore, which onGoal has just set to this run's result, with the three medal
	 * thresholds; in time mode any finish earns at least medal 0.
	 */
	boolean rateMedal(boolean bScore) {
		int rate=-1;

		if(bScore) {
			if(hiScore >= GameVars.medal[2])		 rate = 2;
			else if(hiScore >= GameVars.medal[1])	 rate = 1;
			else if(hiScore >= GameVars.medal[0])	 rate = 0;
		}
		else {
			if(hiScore <= GameVars.medal[2])		 rate = 2;
			else if(hiScore <= GameVars.medal[1])	 rate = 1;
			else 								 	 rate = 0;
		}

		// The prize is withheld (-1) when the medal is below GameVars.getMedal.
		GameVars.medalPrize = rate<GameVars.getMedal ? -1 : rate;

		return prepareMedal(rate);
	}

	/**
	 * A nonnegative medal chooses the medal image and plays the medal sound; with a new record the
	 * indicator also switches to the new record animation.
	 */
	boolean prepareMedal(int r) {
		boolean b=false;
		if(r>=0){
			if(GameVars.bNewRecord) mmrIndicator = mmrNewR;
			imgMedal = imgMedals[r];
			Sound.play(14, false);
			b=true;
		}
		return b;
	}

	/**
	 * Runs only when not replaying, once the player's car reaches the goal.
	 */
	void onGoal(){
		if( !ScenePLAY.bReplay ) {
			int tLapTime = lapTimer.getFrame();

			//--- Score calc
			DftPoint += driftPt + driftCnt;

			nThisScore = gameType==DRIFT || gameType==T_DRIFT ? DftPoint : tLapTime;

			//--- save this score as ghost's
			myCar.log.updateRecord(true,tLapTime);
			// The run is saved under "_", the id createCompetingGhosts treats as the player's last
			// run.
			myCar.log.saveAs(nThisScore,"_");//prev record
			myCar.bHold = true;

			Sound.stop(0);

			//--- resetDrift log
			resetDrift();

			//--- Assign state
			GameVars.bQualified = GameVars.limitTime >= tLapTime;
			boolean bMoreMedal = false;

			// logic towards each game type ----------------
			switch(gameType) {

			case 0: case 3:case 4: case 6:
				GameVars.bQualified = tLapTime <= GameVars.limitTime & GameVars.bQualified;

				// A zero hiScore means no time yet, so the first finish is always a record.
				if(hiScore==0 || hiScore > tLapTime) { // new record
					hiScore = tLapTime;
					GameVars.bNewRecord = true;
					if(gameType != TIMEATTACK)
						bMoreMedal = rateMedal(false);
				}
				
				if(GameVars.bQualified && gameType==TIMEATTACK)
					bMoreMedal=rateCompetition(tLapTime, false);

				break;

			case 5: case 1:
				GameVars.bQualified = nThisScore >= GameVars.limitScore & GameVars.bQualified;

				if(hiScore < nThisScore) { // new record
					hiScore = nThisScore;
					GameVars.bNewRecord = true;
					if(gameType != DRIFT)
						bMoreMedal = rateMedal(true);
				}
				
				if( GameVars.bQualified && gameType==DRIFT )
					bMoreMedal=rateCompetition(DftPoint, true);

				break;
			}

			// A new record without a medal shows the new record animation; a plain qualifying
			// finish shows the clear animation.
			if(GameVars.bNewRecord) {
				if(!bMoreMedal) {mmrIndicator = mmrNewR;				Sound.play(13,false);		}
				else							 nNewBGM = R.raw.s06_bright;
			}

			if(GameVars.bQualified && !GameVars.bNewRecord) {
				mmrIndicator = mmrClear;
				Sound.play(4, false);
			}

			// Failing to qualify leads to FAIL with the fail image; otherwise CLEAR restarts the
			// chosen indicator from frame 0.
			if(!GameVars.bQualified) {
				mmrIndicator = null;
				imgMedal = imgFail;
				state = 4;
				nNewBGM = R.raw.s07_fail;
			}
			else {
				state = 3;
				mmrIndicator.setFrame(0);
			}

			//play BG immediately
			if( gameType==DRIFT || gameType==TIMEATTACK ) {
				if(bMoreMedal)
					nNewBGM = R.raw.s06_bright;
				else
					nNewBGM = R.raw.s07_fail;
			}
			
			// drawTimer times the delay before the music change and the automatic close in
			// stateCLEAR and stateFAIL.
			drawTimer = new Timer(200);
			// 将最终名次设置为ghost的名次
			myCar.log.setPostPosition(12-calcOrder(nThisScore), dirGoal);

		}
	}// func

	//-----------------------------------
	
	@Override
	void initMap() {
		// maxSeg becomes the highest checkpoint number, tile minus 27 for tiles 28 to 31, so 1 to
		// 4, with at least 1.
		for(int j=0;j<y;j++){
			for(int i=0;i<x;i++){
				int tile=getTileBase(0,i,j);
				if(tile>27 && tile <32 && tile-27>maxSeg) maxSeg = tile-27;
			}
		}

		if(maxSeg<=0) maxSeg=1;

		for(int j=0;j<y;j++){
			for(int i=0;i<x;i++){
				// The first finish tile in row order decides the start. If the tile to its right
				// is also a finish tile, the line runs across and the car starts at its middle
				// facing direction 0; otherwise it runs down and the car faces direction 2.
				// Example: finish tiles at columns 5 to 8 give n = 4, so column 6.
				if(getTileBase(0,i,j)==27){
					if(getTileBase(0,i+1,j)==27){// <<= driving horizontally
						int n=1;
						while( getTileBase(0, i+n, j)==27 )
							n++;			
						myCar.setPOS( (i+(n-1)/2)*SIZE*SEG + (SIZE>>1)*SEG, j*SIZE*SEG + (SIZE>>1)*SEG );
						myCar.setDir(0);
						dirGoal=0;
					}
					else{
						int n=1;
						while( getTileBase(0, i, j+n)==27 )
							n++;
						myCar.setPOS( i*SIZE*SEG+(SIZE>>1)*SEG, (j+(n-1)/2)*SIZE*SEG + (SIZE>>1)*SEG );
						myCar.setDir(2);
						dirGoal=2;
					}
					if( gameType==TIMEATTACK )
						generateLapInfo();
					return;
				}
			}
		}
	}

	
	// -----------------------------------------------------------
	void generateLapInfo() {
		// The search runs from the cell behind the start to the cell ahead in lap mode, so path
		// costs measure distance around the whole lap; getProgress reads these costs.
		myCar.pathfind = new AStarPathFind(x, y, 2, this);
		myCar.pathfind.bIllegal=false;
		myCar.pathfind.bLapMode=true;
		myCar.setPosStat();//!!setup sxy
		myCar.pathfind.setStartCell(myCar.sx-_dx[myCar.dir],myCar.sy-_dy[myCar.dir],0);
		myCar.pathfind.setEndCell(myCar.sx+_dx[myCar.dir],myCar.sy+_dy[myCar.dir],0);
		myCar.pathfind._Find();
	}

	//-----------------------------------------
	
	// lap*10000000 + segment*100000 + remaining path cost to the goal
	int getProgress(VeTaxi car){
		// Example: lap 1, segment 2 and a path cost of 3000 give 10000000 + 200000 + 97000 =
		// 10297000. Without path data, or when the cell lookup fails or is empty, only the lap and
		// segment terms count.
		int nLapCost = car.log.nLap * 10000000 + car.log.segLap * 100000;

		if(myCar.pathfind!=null) {
			AStarPathFind.Cell nav;
			try{
				nav = myCar.pathfind.get(car.sx, car.sy, car.floor);
				if( nav == null )return nLapCost;
			} catch(Exception e){
				return nLapCost;
			}
			nLapCost += 100000 - nav.finalCost;
		}
			
		return nLapCost;
	}

	//-----------------------------------------
	
	@Override
	void pause() {
		// During the countdown the indicator animation is paused, otherwise the lap timer, so the
		// ghosts and the clock freeze together.
		super.pause();
		MainViewT.bCanvasEnable = true;
		if(state==READY)mmrIndicator.pause();
		else lapTimer.pause();
		Sound.stop(0);
		Sound.stop(3);
	}
	
	@Override
	void resume() {
		super.resume();
		MainViewT.bCanvasEnable = false;
		if(state==READY)mmrIndicator.resume();
		else lapTimer.resume();
	}

	//--------------------------------------------

	@Override
	void setState(int s) {
		// After CLEAR or FAIL any new state is ignored; 4 sets up failure directly, 3 goes through
		// onGoal, and other values do nothing.
		if(state != FAIL && state != CLEAR) {
			switch(s) {
			case 4:
				mmrIndicator = null;
				imgMedal = imgFail;
				drawTimer = new Timer(200);
				state = 4;
				nNewBGM = R.raw.s07_fail;
				break;
			case 3:
				onGoal();
				break;
			}
		}
	}//

	// ######################
	
	private void setCrash(float speed)
	{
		// Impacts below speed 30 do nothing. Unless cash item 1 is enabled, the hull loses 8 times
		// the square of the excess speed: speed 40 costs 800, floored at 0. The effect is shown at
		// most once every 300 ms.
		if(speed<30.0f) return;

		//disable hull when Eco plug
		if(!GameVars.isCashItemEnabled(1)) {
			if(speed > 30.0f)
				GameVars.hull -= (speed-30.0f)*(speed-30.0f)*8;

			if(GameVars.hull < 0)
				GameVars.hull = 0;
		}

		if( crashCool < System.currentTimeMillis() ) {
			myCar.bCrashEffect = true;
			setHit(1,myCar.x,myCar.y);
			crashCool=System.currentTimeMillis()+300;
		}
	}

}
