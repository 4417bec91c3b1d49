// Stand-in for the Google Mobile Ads (AdMob) rewarded video ad (pre-20 API): every load fails
// with no fill, so it is never loaded and never shows.
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
	private RewardedVideoAdListener listener;

	public void setRewardedVideoAdListener(RewardedVideoAdListener l) {
		listener = l;
	}

	public void loadAd(String adUnitId, AdRequest request) {
		if (listener != null)
			listener.onRewardedVideoAdFailedToLoad(3); // no fill
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}

	public void pause(Context context) {
	}

	public void resume(Context context) {
	}

	public void destroy(Context context) {
	}
}
