// Stand-in for the Audience Network SDK, which is not available here: no ad network is reached,
// every load reports an error and nothing is shown.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {

    public static void initialize(Context context) {
    }

    public static boolean isInAdsProcess(Context context) {
        return false;
    }
}
