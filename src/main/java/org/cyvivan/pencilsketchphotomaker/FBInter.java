package org.cyvivan.pencilsketchphotomaker;

import android.app.Activity;

import com.facebook.ads.Ad;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class FBInter {
    // The last requested ad, held so that it is not collected while it loads.
    static InterstitialAd interstitialAd;

    public static void FullScreen(Activity activity) {
        final InterstitialAd ad = new InterstitialAd(activity, DelightHelper.ADS_FACEBOOK_INTERSTITIAL_ID);
        ad.setAdListener(new InterstitialAdListener() {
            @Override
            public void onAdLoaded(Ad loaded) {
                ad.show();
            }
        });
        interstitialAd = ad;
        ad.loadAd();
    }
}
