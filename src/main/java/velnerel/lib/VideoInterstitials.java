/*
 * Rotates rewarded-video requests over several ad networks, of which Unity Ads, AdMob and AppLovin
 * can be played. A caller first asks isAvailable, which moves indexAD to the next ready network,
 * then calls show, which plays the network at that index. Each network reports its result to the
 * abstract onCompleted, and Unity also notifies the optional VideoStatus callback. A network's
 * init method must run before its ads can become ready.
 */
package velnerel.lib;

import android.app.Activity;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

public abstract class VideoInterstitials {
	public interface VideoStatus {
		void onCompleted();
		void onDownloaded(boolean complete);		
	}
	private Activity mActivity;
	
	public VideoInterstitials(Activity activity) {
		super();
		this.mActivity = activity;
	}

	private VideoStatus mStatus=null;
	/**
	 * Only grows; only its value modulo MAX_ADS is used.
	 */
	int indexAD=0;
	public void setCallback(VideoStatus status) {
		mStatus = status;
	}

	static final int typeVungle=0;
	static final int typeUnityAd=1;
	static final int typeAdColony=2;
	static final int typeChartBoost=3;
	static final int typeInMobi=4;
	static final int typeAdMob=5;
	static final int typeAppLovin=6;
	static final int MAX_ADS=7;

	public void show() {
		switch(indexAD%MAX_ADS) {
		case typeUnityAd: showUnityAds(); break;
		case typeAdMob: showAdmobRewardVideo(); break;
		case typeAppLovin: showAppLovin(); break;
		}
	}
	
	/**
	 * Advances indexAD before each check, so the search starts just after the last network chosen
	 * and wraps around once. With indexAD at 0 it checks 1 (Unity), then 2, 3, 4 and 5 (AdMob); if
	 * AdMob is the first ready, indexAD stays at 5 and show plays AdMob. When none is ready, seven
	 * steps bring indexAD back to the same network.
	 */
	public boolean isAvailable() {
		for(int i=0;i < MAX_ADS;i++) {
			if(isAvailable(++indexAD%MAX_ADS))
				return true;
		}
		return false;
	}
	
	/**
	 * Types without a case are never available. Asking about AdMob while it isn't ready also
	 * starts a load, so repeated polling keeps retrying.
	 */
	private boolean isAvailable(int index) {
		switch(index) {
		case typeUnityAd: return (bUnityAds && UnityAds.isReady());
		case typeChartBoost: return false;
		case typeAdMob: if(!bAdmobReady){
			loadAdmob();
		}
		return bAdmobReady;
		case typeAppLovin: return myIncent != null ? myIncent.isAdReadyToDisplay() : false;
		default:return false;
		}			
	}
	
	public abstract void onCompleted(boolean complete);
	
	public void onPause() {
		if(mAd!=null){
			mAd.pause(mActivity);	
		}
	}
	public void onResume() {
		if(mAd!=null){
			mAd.resume(mActivity);
		}
	}
	public void onDestroy() {
		if(mAd!=null){
			mAd.destroy(mActivity);
			mAd=null;
		}
	}
	
	private boolean bUnityAds = false;
	private boolean bAdColony = false;
	private String strUnityZoneID;
	/**
	 * Runs once per instance; later calls with other ids are ignored. A finished ad counts as
	 * complete only when Unity reports COMPLETED, so a skipped ad passes false.
	 */
	public void initUnityAds(final String UnityAds_gameId, String UnityAds_zoneId) {
		if(bUnityAds) 
			return;
		
		bUnityAds = true;
		strUnityZoneID = UnityAds_zoneId;
		UnityAds.initialize(mActivity, UnityAds_gameId, new IUnityAdsListener() {
			
			@Override
			public void onUnityAdsStart(String placementId) {
			}
			
			@Override
			public void onUnityAdsReady(String placementId) {
			}
			
			@Override
			public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
				VideoInterstitials.this.onCompleted(result == UnityAds.FinishState.COMPLETED);
				
				if(mStatus != null)
					mStatus.onCompleted();
			}
			
			@Override
			public void onUnityAdsError(UnityAds.UnityAdsError error, String message) {
			}
		});
	}
	private void showUnityAds() {
		UnityAds.show(mActivity, strUnityZoneID);
	}

	AppLovinIncentivizedInterstitial myIncent;
	public void initAppLovin() {
		myIncent = AppLovinIncentivizedInterstitial.create(mActivity);
		loadAppLovin();
	}
	private void loadAppLovin() {
		if (!myIncent.isAdReadyToDisplay()) {
			myIncent.preload(new AppLovinAdLoadListener() {
				@Override
				public void adReceived(AppLovinAd appLovinAd) {
				}
				@Override
				public void failedToReceiveAd(int i) {
				}
			});
		}
	}
	/**
	 * Hiding the ad reports success regardless of how much was watched, then preloads the next ad.
	 */
	private void showAppLovin() {
		myIncent.show(mActivity, null, new AppLovinAdVideoPlaybackListener() {
			@Override
			public void videoPlaybackBegan(AppLovinAd appLovinAd) {
			}

			@Override
			public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean isFullyWatched) {
			}
		}, new AppLovinAdDisplayListener() {
			@Override
			public void adDisplayed(AppLovinAd appLovinAd) {
			}
			@Override
			public void adHidden(AppLovinAd appLovinAd) {
				onCompleted(true);
				// 광고가 닫히고 난 다음에 다시 로딩 한다
				loadAppLovin();
			}
		});
	}
	// 보상형 동영상 광고
	private RewardedVideoAd mAd;
	private String mStrRewardAdsUnitID;
	private boolean bAdmobLoading=false;
	private boolean bAdmobReady=false;
	private AdRequest mAdRequest;

	/**
	 * Loading starts at once; closing an ad clears readiness and loads the next one, and a reward
	 * with a positive amount reaches onCompleted as true.
	 */
	public void initAdmobReward(String RewardAdsUnitID) {
		mStrRewardAdsUnitID=RewardAdsUnitID;
		mAd = MobileAds.getRewardedVideoAdInstance(mActivity);
		mAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {

			@Override
			public void onRewardedVideoStarted() {
			}

			@Override
			public void onRewardedVideoAdOpened() {
			}

			@Override
			public void onRewardedVideoAdLoaded() {
				bAdmobLoading=false;
				bAdmobReady=true;
			}

			@Override
			public void onRewardedVideoAdLeftApplication() {
			}

			@Override
			public void onRewardedVideoAdFailedToLoad(int errorCode) {
				bAdmobLoading=false;
			}

			@Override
			public void onRewardedVideoAdClosed() {
				bAdmobReady=false;
				loadAdmob();
			}

			@Override
			public void onRewarded(RewardItem reward) {
				onCompleted(reward.getAmount()>0);
			}

		});
		loadAdmob();
	}

	/**
	 * Runs on the UI thread; bAdmobLoading blocks a second loadAd while one is pending, and a
	 * failure clears it so a later call can retry.
	 */
	private void loadAdmob() {
		if(mAd != null){
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!mAd.isLoaded()&&!bAdmobLoading) {
						bAdmobLoading=true;
						try {
							mAd.loadAd(mStrRewardAdsUnitID,
									new AdRequest.Builder().build());
						} catch (Exception e) {
							bAdmobLoading=false;
						}
					}
				}
			});
		}
	}
	private void showAdmobRewardVideo() {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAd.show();
			}
		});
	}
}
