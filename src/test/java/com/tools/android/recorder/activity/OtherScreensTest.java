/*
 * Checks the about, privacy policy and back-navigation behaviour of the secondary screens under
 * Robolectric. Each test builds a fresh activity and inspects its views, the WebView's loaded URL
 * or data through the shadow, or the activity started next. The connectivity shadow is switched to
 * disconnected to reach the offline page.
 */
package com.tools.android.recorder.activity;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.TextView;

import com.tools.android.recorder.Host;
import com.tools.android.recorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    @Test
    public void aboutShowsTheNameAndVersionAndLeadsToThePrivacyPolicy() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);

        assertEquals("About", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Voice Recorder", ((TextView) activity.findViewById(R.id.textViewAppName)).getText().toString());
        // The version string comes from the package's version name, put into the version format
        // string.
        assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());

        activity.findViewById(R.id.btnPrivacy).performClick();
        assertEquals(PrivacyPolicyActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Each call builds a new activity, so the network state at that moment decides what it loads.
     */
    private static WebView privacyPage() {
        return Robolectric.setupActivity(PrivacyPolicyActivity.class).findViewById(R.id.webViewPolicy);
    }

    @Test
    public void thePrivacyPolicyLoadsThePageOnlyWithANetwork() {
        // With the host's default connectivity the page itself is loaded.
        assertEquals("https://privacy.example/", shadowOf(privacyPage()).getLastLoadedUrl());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and Wi-Fi are set to disconnected, so no network counts as available.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        WebView offline = privacyPage();
        // Offline, no URL is loaded, only inline HTML with a message.
        assertNull(shadowOf(offline).getLastLoadedUrl());
        assertTrue(shadowOf(offline).getLastLoadData().data.contains("Internet connection unavailable!"));
        // Its refresh link leads to the page, not back to this message.
        assertTrue(shadowOf(offline).getLastLoadData().data.contains("href=\"https://privacy.example/\""));
    }

    @Test
    public void theBackArrowClosesTheOtherScreens() {
        // ListActivity reads the recording folder on start, so the folder is reset first.
        Host.resetStorage();
        for (Class<? extends Activity> screen : new Class[]{ListActivity.class, AboutActivity.class, PrivacyPolicyActivity.class}) {
            Activity activity = Robolectric.setupActivity(screen);
            assertEquals(R.drawable.baseline_left_arrow_white_24,
                    shadowOf(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon()).getCreatedFromResId());
            shadowOf(activity).clickMenuItem(android.R.id.home);
            // The class name in the message shows which screen failed to finish.
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
    }
}
