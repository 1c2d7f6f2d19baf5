/* Stand-in for the Facebook ad service's full-screen ad listener. */
package com.facebook.ads;

public interface InterstitialAdListener {
    void onAdLoaded(Ad ad);
}
