/*
 * Receives an ad's load result, open, close, click-out and reward events.
 */
package com.solvelin.ads;

public interface AdListener {
    void onAdFailedToLoad(final int errorCode, final String errorText, String adCode);
    void onAdLoaded();
    void onAdOpened();
    void onAdClosed();
    void onAdLeftApplication();
    void onRewarded();
}
