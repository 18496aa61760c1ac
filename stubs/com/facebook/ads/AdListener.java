// Stand-in for the Audience Network SDK, which is not available here: no ad network is reached,
// every load reports an error and nothing is shown.
package com.facebook.ads;

public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
