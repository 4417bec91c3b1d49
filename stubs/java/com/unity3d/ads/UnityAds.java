// Stand-in for the Unity Ads SDK (3.x API): ready once initialised; show plays nothing and
// finishes COMPLETED at once through the listener.
package com.unity3d.ads;

import android.app.Activity;

public class UnityAds {
	public enum FinishState { COMPLETED }

	public enum UnityAdsError {}

	private static IUnityAdsListener listener;
	public static int shown; // how many ads were shown

	public static void initialize(Activity activity, String gameId, IUnityAdsListener l) {
		listener = l;
	}

	public static boolean isReady() {
		return listener != null;
	}

	public static void show(Activity activity, String placementId) {
		shown++;
		listener.onUnityAdsStart(placementId);
		listener.onUnityAdsFinish(placementId, FinishState.COMPLETED);
	}
}
