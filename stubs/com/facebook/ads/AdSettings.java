/* Stand-in for the Facebook ad service's settings: the stand-in service serves no ads, test or not. */
package com.facebook.ads;

public class AdSettings {
    public static void addTestDevice(String deviceIdHash) {
    }
}
