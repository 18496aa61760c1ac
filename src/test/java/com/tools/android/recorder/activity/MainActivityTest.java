/*
 * Checks the main recording screen under Robolectric: its idle state at launch, the permission
 * prompt, the settings popup and dialog, share, rate and about, the list item, ad fields, and the
 * background version check. Most tests grant the three permissions before launch, and then reach
 * menu items through the toolbar and the support popup helper in Host. Preference keys in the
 * shared file are asserted directly to prove what the screen stores.
 */
package com.tools.android.recorder.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.tools.android.recorder.Host;
import com.tools.android.recorder.R;
import com.tools.android.recorder.util.Config;
import com.tools.android.recorder.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launch() {
        // No permissions are granted here, so launching shows an explanation dialog before any
        // system request.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals("Voice Recorder", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewBtnRec).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageViewBtnStop).getVisibility());
        assertEquals("00:00", ((TextView) activity.findViewById(R.id.chronometerTimer)).getText().toString());
        assertEquals(activity.getString(R.string.record_prompt),
                ((TextView) activity.findViewById(R.id.textViewRecordingState)).getText().toString());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.grant_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Accepting the explanation asks for all three permissions at once.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so that anything the click posted runs before the request is read.
        shadowOf(activity.getMainLooper()).idle();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO),
                Arrays.asList(request.requestedPermissions));
        // The request code the activity uses. A result handler must match it.
        assertEquals(1001, request.requestCode);
    }

    /**
     * Grants all three permissions before creating the activity, so the screen starts without the
     * permission prompt.
     */
    private MainActivity launchGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        return Robolectric.setupActivity(MainActivity.class);
    }

    /**
     * Opens the toolbar's settings popup, picks an item, and idles so that dialogs or intents from
     * the item exist.
     */
    private static void settingsPopup(MainActivity activity, int itemId) {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Host.clickPopupItem(itemId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSettingsDialogKeepsTheChoices() {
        MainActivity activity = launchGranted();
        SharedPreferences prefs = activity.getSharedPreferences("R_SHARE_PRE", 0);
        settingsPopup(activity, R.id.mnu_setting);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView quality = dialog.findViewById(R.id.textViewAudioQuality);
        // With no saved choice the dialog shows the name at index 1.
        assertEquals(Config.qualityNames[1], quality.getText().toString());

        int[] items = {R.id.mnu_low, R.id.mnu_mid, R.id.mnu_high};
        // Picks low, mid and high in turn. Each pick must update the label to
        // Config.qualityNames[index] and store that same index.
        for (int index = 0; index < items.length; index++) {
            quality.performClick();
            Host.clickPopupItem(items[index]);
            assertEquals(Config.qualityNames[index], quality.getText().toString());
            assertEquals(index, prefs.getInt("R_SHARE_PRE_QUALITY_IDX", -1));
        }

        Switch stereo = dialog.findViewById(R.id.switchStereo);
        // The switch stores a channel count, not a flag: 2 when checked, 1 when unchecked.
        stereo.setChecked(true);
        assertEquals(2, prefs.getInt("R_SHARE_PRE_NO_CHANNEL", 0));
        stereo.setChecked(false);
        assertEquals(1, prefs.getInt("R_SHARE_PRE_NO_CHANNEL", 0));
        ((Switch) dialog.findViewById(R.id.switchBlockCall)).setChecked(true);
        assertTrue(prefs.getBoolean("R_SHARE_PRE_IS_BLOCK_INCOMMINGCALL", false));

        dialog.findViewById(R.id.btnClose).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shareAndRateTheApp() {
        MainActivity activity = launchGranted();

        settingsPopup(activity, R.id.mnu_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("This application is useful", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=com.tools.android.recorder"));

        settingsPopup(activity, R.id.mnu_rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The rate item opens the app's store page with ACTION_VIEW.
        assertEquals("market://details?id=com.tools.android.recorder", rate.getDataString());
    }

    @Test
    public void aboutOpensFromTheSettingsPopup() {
        MainActivity activity = launchGranted();
        settingsPopup(activity, R.id.mnu_about);
        assertEquals(AboutActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theListItemOpensTheListWithNoInterstitialLoaded() {
        MainActivity activity = launchGranted();
        // Idles so that the ad loads started at launch report back. In the test host both networks
        // fail.
        shadowOf(Looper.getMainLooper()).idle();

        // Both ad networks failed, so there is no interstitial, and the banner stays empty.
        assertNotNull(ReflectionHelpers.getField(activity, "audienceBanner"));
        assertNull(ReflectionHelpers.getField(activity, "adMobInterstitial"));
        assertNull(ReflectionHelpers.getField(activity, "audienceInterstitial"));
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.linearLayoutAd)).getChildCount());

        shadowOf(activity).clickMenuItem(R.id.action_list);
        assertEquals(ListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening the list must not finish the main screen.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theHomeIconClosesNothing() {
        MainActivity activity = launchGranted();
        // On the main screen the home item is handled without finishing, unlike the other screens.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theVersionCheckRunsInTheBackgroundAndLeavesNullWhenTheStoreIsUnreachable() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // The AsyncTask body is captured instead of run, so the test decides when it runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Pre-set to a non-null value so that the later null proves the task wrote the result.
        Utils.latestVersion = "old";
        launchGranted();
        // Exactly one background task is started at launch.
        assertEquals(1, background.size());

        // Runs the body on its own thread, since network work is not allowed on the main thread.
        Thread thread = new Thread(background.get(0));
        thread.start();
        thread.join();
        // Idling the main looper delivers the task's result to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Utils.latestVersion);
    }
}
