/*
 * Game view that starts the logo scene, loads saved data, maps sequence numbers to scenes and
 * draws rotating tips. init publishes the instance, creates two number displays, loads the info
 * image and static data, then calls onReload before the first scene. onResume unlocks an
 * achievement queued in strAchievementOnResume.
 */
package velnerel.game.Taxi;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.KeyEvent;

import velnerel.game.Taxi.GG.ArmActivity;
import velnerel.lib.G;
import velnerel.lib.Gcanvas;
import velnerel.lib.MS_RMS;
import velnerel.lib.MainViewT;
import velnerel.lib.MathEx;
import velnerel.lib.Num;
import velnerel.lib.Scene;

public class MainView extends MainViewT {

	private Bitmap bmpInformation;
	private String[] tipStr;	public static String strAchievementOnResume = "";
	private long tNextTip = 5*1000;
	private int idTip = MathEx.rand(0, 22);

	public static CtrlQuest cq;

	public static MainView theInstance;

	public MainView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void init() {
		theInstance = this;
		number = new Num[8];
		number[0] = new Num("s", 0);
		number[1] = new Num("g", 0);

		bmpInformation = G.loadImg("img/i.png");

		var_.init();
		Part.init();

		onReload();

		//first state
		scene = new SceneLOGO();
	}

	public void onReload(){
		// A key is saved only when none could be loaded.
		if( !loadPrivateKey() ){ savePrivateKey(); }

		var_.loadOption();
		var_.loadUserData();
		var_.loadCar();
		var_.loadZoneData();
		// Video ad settings are saved when loading them fails; reward ads are set up only when the
		// video flag is on.
		if( !var_.loadVideoAd() ) var_.saveVideoAd();
		if(var_.m_bVideoShow)
			ArmActivity.mInstance.initializeRewardAds(false);

		cq = new CtrlQuest();
		// Cleared last so the loads above do not count as unsaved changes.
		MS_RMS.bModified = false;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		// Multiple and key-up events are consumed without action.
		return true;
	}
	@Override	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return true;
	}

	/**
	 * Only ID 1 with keyUp 1 or 2 and keyCode 0 moves to the play scene; the result is always 0.
	 */
	public int ctrlKeyHandler(int ID, int keyUp, int keyCode){
		switch (ID) {
			case 0x01:
				switch (keyUp) {
				case 1:
					if(keyCode == 0) nextScene(Scene.PLAY);
					break;
				case 2:
					if(keyCode == 0) nextScene(Scene.PLAY);
					break;
				}
				break;
		}
		return 0;
	}

	@Override
	public Scene loadState() {
		Scene scene;
		switch (nSequence) {
			case Scene.TITLE:
				scene = new SceneTITLE();
				break;
			case Scene.PLAY:
				scene = new ScenePLAY();
				break;
			case Scene.GARAGE:
				scene = new SceneGARAGE();
				break;
			case Scene.TIMEATTACK:
				scene = new SceneTIMEATTACK();
				break;
			case Scene.TUTORIAL:
				scene = new SceneTUTORIAL();
				break;
			case Scene.LOGO:
				scene = new SceneLOGO();
				break;
			default:
				// An unknown sequence yields a null scene.
				scene = null;
				break;
		}
		return scene;
	}

	public void drawTip(G g){
		// A tip is built on the first call and then every 10 seconds of accumulated _dt.
		if(tipStr==null || (tNextTip-=_dt)<0){
			tNextTip = 10*1000;

			int id = 0;
			// Walks tip resource names tip0 to tip22 cyclically from a random start, skipping
			// those whose ID is 0.
			while(id==0){
				id = ArmActivity.findID("tip"+((idTip++)%23));
			}

			// Text is wrapped to the view width minus 80 at font size 18.
			tipStr = Gcanvas.getMultiString(G.getString(id), w-80, 18);
		}
		int y = 420;
		g.setColor(0x80000000);
		g.fillRect(0, y, w, h-y);
		y+=8;
		g.setColor(0xFFFFFFFF);
		g.drawImage(bmpInformation, 5, y, 0);

		y+=2;
		g.setFontColor(0xFFFFFFFF);
		g.setFontSize(18);

		for(int i=0; i < tipStr.length; i++, y+=20){
			g.drawString(tipStr[i], 60, y, 0);
		}
	}
	
	@Override
	public void onResume() {
		if(!strAchievementOnResume.isEmpty()){
			// The queued achievement is unlocked once, then cleared.
			ArmActivity.mInstance.UnlockAchievement(strAchievementOnResume);
			strAchievementOnResume="";
		}
		super.onResume();
	}
}
