package org.cyvivan.pencilsketchphotomaker;

public class DelightHelper {
    // The ad account's test device hash and placement ids go here.
    public static final String HASH_ID = "test-device-hash";
    public static final String ADS_FACEBOOK_BANNER_ID = "banner-placement-id";
    public static final String ADS_FACEBOOK_INTERSTITIAL_ID = "interstitial-placement-id";

    // A full-screen ad follows every FULL_AD_INTERVAL-th filter tap.
    public static final int FULL_AD_INTERVAL = 3;

    static int filterTaps = 0;

    public static boolean loadFullADByCounter() {
        filterTaps++;
        return filterTaps % FULL_AD_INTERVAL == 0;
    }
}
