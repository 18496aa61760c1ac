// Stand-in for the Audience Network SDK, which is not available here: no ad network is reached,
// every load reports an error and nothing is shown.
package com.facebook.ads;

public final class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize();
}
