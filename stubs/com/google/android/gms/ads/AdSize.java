// Stand-in for the AdMob SDK, which is not available here: no ad network is reached, every load
// reports that it failed and nothing is shown.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();
}
