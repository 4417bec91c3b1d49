/*
 * Plays background music through one reused MediaPlayer and short effects through a SoundPool
 * filled in init. init must run before any effect call, because the id table is only allocated
 * there. Both paths do nothing while var_.bSnd is false, pause and resume gate them both, and the
 * shared volume level from 0 to MAX_VOLUME scales the music.
 */
package velnerel.lib;

import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import velnerel.game.Taxi.var_;

public class Sound {
	public static final int MAX_VOLUME=5;
	static MediaPlayer fx;
	static MediaPlayer bgm;
	static int volume;
	public static int ridBg,ridLast;
	static float fVol;
	static SoundPool sp;
	public static MainViewT m;
	private static int id[][];
	public static boolean isVib;
	static boolean bPaused=false;
	public static void init(MainViewT mv) {
		m = mv;
		sp=new SoundPool(12, AudioManager.STREAM_MUSIC, 0);
		// One row per effect. Column 0 is the loaded sample, column 1 the looped stream, -1 when
		// idle, -2 while a looped play is starting.
		id=new int[27][3];
		for(int i=0;i < id.length;i++) {
			// sound effect resources are numbered consecutively from the first one
			id[i][0]=sp.load(m.getContext(), 2131034112 +i , 1);
			id[i][1]=-1;
		}
	}
	/**
	 * Asking again for the RID that is already loaded does nothing while a player exists, so the
	 * track keeps playing. Otherwise the old track is stopped, the player is reset or created, and
	 * it is prepared asynchronously; the listener then applies the current volume and starts
	 * playback unless sound is paused.
	 */
	public static void playbg(final int RID,final boolean bLoop) {
		if(RID == 0 || !var_.bSnd)
			return;
		if(bgm == null || RID != ridBg ) {
			stopbg();
			try {
				if(bgm == null) {
					bgm = new MediaPlayer();
				} else {
					bgm.reset();
				}
				bgm.setAudioStreamType(AudioManager.STREAM_MUSIC);
				
				AssetFileDescriptor songFD = Gcanvas.mC.getResources()
						.openRawResourceFd(RID);
				
				bgm.setDataSource(songFD.getFileDescriptor(),
						songFD.getStartOffset(), songFD.getDeclaredLength());
				
				ridBg = RID;	
				
				bgm.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
								public void onPrepared(MediaPlayer mp) {
									if(mp != null) {
										fVol =volume /(float)MAX_VOLUME;
										mp.setVolume( fVol , fVol );
										try {
											mp.setLooping( bLoop );	
											if(!bPaused)
												mp.start();
										} catch (Exception e1) {
											mp.release();
											bgm = null;
											ridBg = -1;
										}	
									}
								}
							});
				
				bgm.prepareAsync();

				songFD.close();
			} catch (Exception e) {
				// ridBg of -1 makes the next playbg call try again, whatever RID it asks for.
				ridBg = -1;
			}
		}
	}
	public static void stopbg(){
		if(bgm != null) {
			try {
				bgm.stop();
			} catch (Exception e) {
			}	
			bgm.reset();
			ridBg=-1;
		} 
	}
	public static void stop(){
		for(int i=0;i < id.length;i++){
			if(id[i][1]>=0){
				sp.stop(id[i][1]);
				id[i][1]=-1;
			}
		}
	}
	/**
	 * Repeat calls do nothing. All looped effect streams are stopped as well.
	 */
	public static void pause(){
		if(bPaused)
			return;
		bPaused=true;
		if(bgm != null) {
			try {
				bgm.pause();
			} catch (Exception e) {
			}
		}
		stop();
	}
	public synchronized static void resume(){
		if(!bPaused)
			return;
		bPaused=false;
		if(bgm != null) {
			try {
				bgm.start();
			} catch (Exception e) {
				bgm.reset();
				ridBg = -1;
			}
		}
	}	
	public static void play(int RID,final boolean bLoop){
		_play(RID, bLoop, 1.f, 1.f, 1);
	}
	public static void play2D(int RID,final boolean bLoop,final float leftVolume,final float rightVolume){
		_play(RID, bLoop, leftVolume, rightVolume, 1);
	}
	public static void playRate(int RID,final boolean bLoop,final float rate){
		_play(RID, bLoop, 1.f, 1.f, rate);
	}
	/**
	 * Looped effects are limited to one stream per RID: the -2 marker claims the slot at once, so
	 * a second looped request made while the first is starting returns early. Non-looped effects
	 * play on every call and are not tracked. Each play runs on a new thread.
	 */
	public static void _play(final int RID,final boolean bLoop,final float leftVolume,final float rightVolume,final float rate){
		if(!var_.bSnd || bPaused)
			return;
		
		if(bLoop && id[RID][1]==-1){
			//play중에 play시켜 overwrite되는 것을 방지 하기 위해
			id[RID][1]=-2;
		}else if(bLoop && id[RID][1]!=-1){
			return;
		}
		
		// A looped stream's id is stored later on this thread, not when _play returns.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int stream=sp.play(id[RID][0],leftVolume,rightVolume,0,(bLoop)?-1:0, rate);
				if(bLoop)
					id[RID][1]=stream;
			}
		}).start();	
		
	
	}

	public static void stop(int RID){
		if(id[RID][1]>=0){
			sp.stop(id[RID][1]);
			id[RID][1]=-1;
		}
	}

	/**
	 * Clamps to the range 0 to MAX_VOLUME, so 7 becomes 5 (fVol 1.0) and 3 gives fVol 0.6, then
	 * applies the level to any existing players.
	 */
	public static void setVolume(int vol) {
		volume=vol;
		if (volume<0) 
			volume=0;
		else if (volume>MAX_VOLUME) 
			volume=MAX_VOLUME;
		
		fVol = volume /(float)MAX_VOLUME;
		if(fx!=null)
			fx.setVolume(fVol, fVol);
		if(bgm!=null)
			bgm.setVolume(fVol, fVol);
	}

	public static int getVolume() {
		return volume;
	}
}
