/*
 * Base class for the app's screens: it builds the toolbar, handles the home button, and loads
 * banner and interstitial ads with a fallback chain. Subclasses call setupToolbar or
 * setupDefaultToolbar after setContentView, because both it and loadBannerAd look up views by id
 * in the current layout. Each ad type tries the Google Mobile Ads SDK first and switches to
 * Audience Network only when that request fails. loadInterstitialAd fills one of two interstitial
 * fields, and showInterstitialAd later shows whichever of them has finished loading, so the two
 * calls must run in that order with time between them for a load.
 */
package com.tools.android.recorder.activity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.tools.android.recorder.R;
import com.tools.android.recorder.util.Config;
import com.tools.android.recorder.util.DisplayHelper;
import com.tools.android.recorder.util.Utils;

public class BaseActivity extends AppCompatActivity {

    protected Toolbar toolbar;
    /**
     * Kept so onOptionsItemSelected can apply the same title test as setupToolbar; stays null
     * until setupToolbar runs.
     */
    private String title = null;
    private com.facebook.ads.AdView audienceBanner;
    private AdView adMobBanner;
    /**
     * Filled by loadBannerAd from the layout's ad slot and cleared before either banner is added,
     * so the slot holds at most one banner.
     */
    protected LinearLayout adContainer;

    /**
     * Set by loadInterstitialAd and set to null when its load fails; showInterstitialAd checks it
     * first.
     */
    private InterstitialAd adMobInterstitial;
    /**
     * Created only after the AdMob interstitial fails to load, and set to null again on its own
     * error.
     */
    private com.facebook.ads.InterstitialAd audienceInterstitial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the Mobile Ads SDK on each activity creation, before the shown subclasses request
        // any ad in their own onCreate.
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");
    }

    protected final void setupDefaultToolbar() {
        // A null title makes setupToolbar show the app name and the root microphone icon.
        setupToolbar(null);
    }

    /**
     * Needs a layout that contains R.id.toolbar. It also stores the display density in Config as a
     * side effect. A blank title, or one equal to the app name ignoring case, marks a root screen
     * and gets the microphone icon and the app name. Any other title gets a white-tinted back
     * arrow; for example, a title of "Recordings" shows a back arrow next to that text.
     */
    protected final void setupToolbar(String title) {
        Config.density = DisplayHelper.getDensity(this);
        this.title = title;
        toolbar = findViewById(R.id.toolbar);

        if (getResources().getString(R.string.app_name).equalsIgnoreCase(title) || Utils.isBlank(title)) {
            toolbar.setNavigationIcon(R.drawable.microphone_48);
        } else {
            toolbar.setNavigationIcon(R.drawable.baseline_left_arrow_white_24);
            // The tint is applied only if the drawable resolved.
            if (toolbar.getNavigationIcon() != null) {
                toolbar.getNavigationIcon()
                        .setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            }
        }
        toolbar.setTitle((Utils.isBlank(title) ? getResources().getString(R.string.app_name) : title));
        toolbar.setTitleTextColor(Color.WHITE);

        // Exceptions from installing the toolbar as the action bar are swallowed so the screen
        // still opens; the title and icon set above stay on the plain toolbar view.
        try {
            setSupportActionBar(toolbar);
        } catch (Exception ignored) {
        }

        try {
            // Up is enabled on every screen, root ones included, so the navigation icon is
            // clickable everywhere; onOptionsItemSelected decides whether it does anything.
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The home item finishes the activity only on titled sub-screens, which matches the back-arrow
     * branch of setupToolbar. On root screens it falls through unchanged, and the superclass
     * result is returned either way.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (!getResources().getString(R.string.app_name).equalsIgnoreCase(title) && !Utils.isBlank(title)) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requires R.id.linearLayoutAd in the current layout. Builds an AdMob smart banner and
     * requests it. The view is added to the container only once it has loaded, so the slot stays
     * empty while loading and if both networks fail. Any exception while building or requesting is
     * logged, and the screen carries on without a banner.
     */
    protected final void loadBannerAd() {
        Utils.log();

        adContainer = findViewById(R.id.linearLayoutAd);
        try {
            adMobBanner = new AdView(this);
            adMobBanner.setAdSize(AdSize.SMART_BANNER);
            adMobBanner.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");
            adMobBanner.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    try {
                        // Clearing first keeps only one banner in the slot if a load callback
                        // fires more than once.
                        adContainer.removeAllViews();
                    } catch (Exception e) {
                        Utils.log();
                    }

                    final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    adContainer.addView(adMobBanner, params);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    // Fall back to an Audience Network banner
                    AudienceNetworkAds.initialize(BaseActivity.this);
                    // The fallback banner uses the fixed 50dp height and, like the AdMob one, is
                    // added only from its own onAdLoaded.
                    audienceBanner =
                            new com.facebook.ads.AdView(BaseActivity.this, "YOUR_FAN_BANNER_PLACEMENT_ID",
                                    com.facebook.ads.AdSize.BANNER_HEIGHT_50);
                    audienceBanner.setAdListener(new com.facebook.ads.AdListener() {
                        @Override
                        public void onAdLoaded(Ad ad) {
                            try {
                                adContainer.removeAllViews();
                            } catch (Exception e) {
                                Utils.log();
                            }

                            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            adContainer.addView(audienceBanner, params);
                        }

                        // Errors from the fallback banner are ignored, leaving the container as it
                        // was.
                        @Override
                        public void onError(Ad ad, com.facebook.ads.AdError adError) {

                        }

                        @Override
                        public void onAdClicked(Ad ad) {

                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {

                        }
                    });
                    audienceBanner.loadAd();
                }
            });

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            adMobBanner.loadAd(adRequest);

        } catch (Exception e) {
            Utils.log();
        }
    }

    /**
     * Takes the context the ads are built with. The AdMob interstitial is requested immediately
     * and again each time it is closed, so a later showInterstitialAd normally finds one ready. If
     * the AdMob load fails, the field is set to null and an Audience Network interstitial takes
     * its place, with the same reload-on-dismiss behaviour.
     */
    protected final void loadInterstitialAd(final Context context) {
        Utils.log();

        try {
            adMobInterstitial = new InterstitialAd(context);
            adMobInterstitial.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
            adMobInterstitial.loadAd(new AdRequest.Builder().build());

            adMobInterstitial.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    adMobInterstitial.loadAd(new AdRequest.Builder().build());
                }

                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdFailedToLoad(int i) {

                    try {
                        Utils.log();
                        // With this field null, showInterstitialAd goes straight to the Audience
                        // Network check.
                        adMobInterstitial = null;
                    } catch (Exception ignored) {
                    }

                    // Fall back to an Audience Network interstitial
                    try {
                        AudienceNetworkAds.initialize(context);
                        AudienceNetworkAds.isInAdsProcess(context);

                        audienceInterstitial = new com.facebook.ads.InterstitialAd(context,
                                "YOUR_FAN_INTERSTITIAL_PLACEMENT_ID");
                        audienceInterstitial.loadAd();
                        audienceInterstitial.setAdListener(new InterstitialAdListener() {
                            @Override
                            public void onInterstitialDisplayed(Ad ad) {
                            }

                            @Override
                            public void onInterstitialDismissed(Ad ad) {
                                // Reloading on dismiss keeps a fresh ad ready for the next show.
                                audienceInterstitial.loadAd();
                            }

                            @Override
                            public void onError(Ad ad, AdError adError) {
                                Utils.log();

                                try {
                                    // After an error the ad is destroyed and dropped, and because
                                    // the AdMob field is already null, no interstitial is shown
                                    // until loadInterstitialAd runs again.
                                    audienceInterstitial.destroy();
                                    audienceInterstitial = null;
                                } catch (Exception ignored) {
                                }
                            }

                            @Override
                            public void onAdLoaded(Ad ad) {

                            }

                            @Override
                            public void onAdClicked(Ad ad) {

                            }

                            @Override
                            public void onLoggingImpression(Ad ad) {

                            }
                        });
                    } catch (Exception ex) {
                        Utils.log();
                    }
                }

            });
        } catch (Exception ex) {
            Utils.log();
        }
    }

    /**
     * Shows at most one ad: the AdMob interstitial if it has loaded, otherwise the Audience
     * Network one if it has loaded. If neither is ready it does nothing and queues no later show.
     */
    protected final void showInterstitialAd() {
        try {
            if (adMobInterstitial != null && adMobInterstitial.isLoaded()) {
                adMobInterstitial.show();
            } else if (audienceInterstitial != null && audienceInterstitial.isAdLoaded()) {
                audienceInterstitial.show();
            }
        } catch (Exception e) {
            Utils.log();
        }
    }
}
