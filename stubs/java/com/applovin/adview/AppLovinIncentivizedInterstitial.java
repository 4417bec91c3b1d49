// Stand-in for the AppLovin SDK rewarded (incentivized) interstitial: every preload fails with
// no fill, so it is never ready and never shows.
package com.applovin.adview;

import android.content.Context;

import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;

public class AppLovinIncentivizedInterstitial {
	public static AppLovinIncentivizedInterstitial create(Context context) {
		return new AppLovinIncentivizedInterstitial();
	}

	public void preload(AppLovinAdLoadListener l) {
		l.failedToReceiveAd(204); // no fill
	}

	public boolean isAdReadyToDisplay() {
		return false;
	}

	// rewardListener is an AppLovinAdRewardListener in the SDK; the game passes null.
	public void show(Context context, Object rewardListener, AppLovinAdVideoPlaybackListener playback, AppLovinAdDisplayListener display) {
	}
}
