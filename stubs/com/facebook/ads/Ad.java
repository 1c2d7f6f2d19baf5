/* Stand-in for the Facebook ad service's ad type. */
package com.facebook.ads;

public interface Ad {
}
