// Stand-in for the AdMob SDK, which is not available here: no ad network is reached, every load
// reports that it failed and nothing is shown.
package com.google.android.gms.ads;

public final class AdRequest {

    /** The error code that a failed load reports when the network can't be reached. */
    static final int ERROR_CODE_NETWORK_ERROR = 2;

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
