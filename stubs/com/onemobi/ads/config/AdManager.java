// Stand-in for the onemobi ad manager, which is not available here: with no ad network there is
// nothing for its receiver to do.
package com.onemobi.ads.config;

import android.content.Context;

public final class AdManager {

    public static void startAdsReceiver(Context context) {
    }
}
