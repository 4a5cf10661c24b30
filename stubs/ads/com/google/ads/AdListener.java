/*
 * Stand-in for the ad network SDK that MainActivity imports. It serves no ad: nothing is
 * fetched or shown, and no listener is ever called.
 */
package com.google.ads;

public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
