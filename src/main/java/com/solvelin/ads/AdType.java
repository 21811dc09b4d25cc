/*
 * The ad formats a platform may support and map to code keys.
 */
package com.solvelin.ads;

public enum AdType {
    AppOpen,
    Interstitial,
    Rewarded,
    Banner
}
