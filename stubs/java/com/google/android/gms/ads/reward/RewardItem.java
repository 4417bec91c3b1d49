// Stand-in for the Google Mobile Ads (AdMob) reward item (pre-20 API).
package com.google.android.gms.ads.reward;

public interface RewardItem {
	int getAmount();
}
