package velnerel.game.Taxi.GG;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import java.util.Locale;

import velnerel.game.Taxi.MainView;
import velnerel.game.Taxi.SaveFile;
import velnerel.lib.MS_RMS;
import velnerel.lib.MainViewT;
import velnerel.lib.SimpleCallBack;
import velnerel.lib.Sound;
import velnerel.lib.VideoInterstitials;
import velnerel.lib.WebDialog;
import velnerel.lib.def;
import velnerel.stub.PlayGames;

/**
 * The launcher. Play Games goes through PlayGames, rewarded video through VideoInterstitials.
 * Members the game calls from the GL or network threads post view work to the UI thread.
 */
public class ArmActivity extends Activity {
	public static ArmActivity mInstance;
	public static Context mContext;
	public static Bitmap bmpUserIcon;

	static final String UNITY_GAME_ID = "0000000", UNITY_PLACEMENT = "rewardedVideo";
	static final String ADMOB_REWARD_ID = "ca-app-pub-0000000000000000/0000000000";

	MainView mainView;
	static volatile boolean bWaiting;
	static ProgressDialog dlgWait;
	boolean bAdEnabled;
	VideoInterstitials mVideo;
	SimpleCallBack cbReward;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		mContext = getApplicationContext();
		def.bKr = "ko".equals(Locale.getDefault().getLanguage());
		def.lang = def.bKr ? "ko" : "en";
		bAdEnabled = getSharedPreferences("ad", MODE_PRIVATE).getBoolean("enabled", true);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		Sound.setVolume(Sound.MAX_VOLUME);
		setContentView(R.layout.main);
		mainView = (MainView) findViewById(R.id.mainView);
		mainView.requestFocus();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mainView.onPause();
		if (mVideo != null)
			mVideo.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mainView.onResume();
		if (mVideo != null)
			mVideo.onResume();
	}

	// Play Games

	public static boolean isGameConnected() {
		return PlayGames.isSignedIn();
	}

	/**
	 * The game always passes no cb.
	 */
	public void signIn(SimpleCallBack cb) {
		PlayGames.signIn();
	}

	public void signOut(SimpleCallBack cb) {
		PlayGames.signOut();
		if (cb != null)
			cb.onResult(true);
	}

	public void showAchievementsUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PlayGames.showAchievements(ArmActivity.this);
			}
		});
	}

	public void showLeaderboard(final String id) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PlayGames.showLeaderboard(ArmActivity.this, id);
			}
		});
	}

	/**
	 * Picking the saved game leads to loadSavedGame.
	 */
	public void showSavedGamesUI() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PlayGames.showSavedGames(ArmActivity.this, new PlayGames.OnPick() {
					@Override
					public void onPick(byte[] data) {
						loadSavedGame(data);
					}
				});
			}
		});
	}

	public void UpdateLeaderBoard(String id, int score) {
		PlayGames.submitScore(id, score);
	}

	public void UnlockAchievement(String id) {
		PlayGames.unlock(id);
	}

	public void IncrementAchievement(String id, int n) {
		PlayGames.increment(id, n);
	}

	public void submitEvent(String id, int n) {
		PlayGames.submitEvent(id, n);
	}

	/**
	 * Uploads the local save when signed in. Either way the data counts as saved.
	 */
	public void saveDefault() {
		if (PlayGames.isSignedIn()) {
			try {
				PlayGames.save(SaveFile.create());
				SaveFile.onUploaded();
			} catch (Exception e) {
				showBriefMsg(e.toString());
			}
		}
		MS_RMS.bModified = false;
	}

	/**
	 * What picking the saved game leads to: the local data is replaced by it, on the GL thread.
	 */
	public void loadSavedGame(final byte[] data) {
		mainView.queueEvent(new Runnable() {
			@Override
			public void run() {
				try {
					SaveFile.onLoad(data);
					// before onReload, which would load the old key
					MainViewT.savePrivateKey();
					MainView.theInstance.onReload();
					MainViewT.reloadScene();
				} catch (Exception e) {
					showBriefMsg(e.toString());
				}
			}
		});
	}

	public static boolean isWaiting() {
		return bWaiting;
	}

	public static void ShowWait(final boolean b) {
		bWaiting = b;
		mInstance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (b && dlgWait == null)
					dlgWait = ProgressDialog.show(mInstance, "", "", true);
				else if (!b && dlgWait != null) {
					dlgWait.dismiss();
					dlgWait = null;
				}
			}
		});
	}

	// ads

	public void initializeRewardAds(boolean b) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mVideo != null)
					return;
				mVideo = new VideoInterstitials(ArmActivity.this) {
					@Override
					public void onCompleted(final boolean complete) {
						final SimpleCallBack cb = cbReward;
						cbReward = null;
						if (cb != null)
							mainView.queueEvent(new Runnable() {
								@Override
								public void run() {
									cb.onResult(complete);
								}
							});
					}
				};
				mVideo.initUnityAds(UNITY_GAME_ID, UNITY_PLACEMENT);
				mVideo.initAdmobReward(ADMOB_REWARD_ID);
				mVideo.initAppLovin();
			}
		});
	}

	/**
	 * cb gets true only for a video watched to the end, and false at once when none is ready.
	 */
	public void showRewardAD(SimpleCallBack cb) {
		if (mVideo == null || !mVideo.isAvailable()) {
			if (cb != null)
				cb.onResult(false);
			return;
		}
		cbReward = cb;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mVideo.show();
			}
		});
	}

	/**
	 * No interstitial network is linked, so none shows (the game passes no cb).
	 */
	public void showInterstitial(SimpleCallBack cb) {
	}

	public void ShowFBNativeAds(final int visibility) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.nativeAd).setVisibility(bAdEnabled ? visibility : View.GONE);
			}
		});
	}

	/**
	 * No native ad network is linked, so there is nothing to load.
	 */
	public void reloadNativeAds() {
	}

	public void disableAd() {
		bAdEnabled = false;
		getSharedPreferences("ad", MODE_PRIVATE).edit().putBoolean("enabled", false).apply();
		ShowFBNativeAds(View.GONE);
	}

	public boolean isEnabledAd() {
		return bAdEnabled;
	}

	// app

	public static void goWebDialog(String url) {
		WebDialog.nextURL = url;
		mInstance.startActivity(new Intent(mInstance, WebDialog.class));
	}

	public static void goGoogleDownload(String pkg) {
		mInstance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
	}

	public static void sendEmail() {
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		i.putExtra(Intent.EXTRA_SUBJECT, mInstance.getString(R.string.app_name) + " " + MainViewT.getVersionCode());
		mInstance.startActivity(Intent.createChooser(i, null));
	}

	public static void showBriefMsg(final String msg) {
		mInstance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mInstance, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * The id of the string resource with that name, 0 if none.
	 */
	public static int findID(String name) {
		return mInstance.getResources().getIdentifier(name, "string", mInstance.getPackageName());
	}
}
