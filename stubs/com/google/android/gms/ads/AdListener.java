// Stand-in for the AdMob SDK, which is not available here: no ad network is reached, every load
// reports that it failed and nothing is shown.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
