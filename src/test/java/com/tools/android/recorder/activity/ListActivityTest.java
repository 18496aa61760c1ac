/*
 * Drives the recording list screen under Robolectric. Real audio files are placed in the recording
 * folder, and their durations are registered with the shadow metadata retriever and media player.
 * Each test starts in UTC with an empty folder, opens ListActivity, and reads rows from the
 * RecyclerView after forcing a layout. It then taps rows or menu items and checks the files on
 * disk, the playback dialog, the started intents and the sort choice kept in SharedPreferences.
 */
package com.tools.android.recorder.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tools.android.recorder.Host;
import com.tools.android.recorder.R;
import com.tools.android.recorder.util.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListActivityTest {

    /**
     * Set by open() and read by every helper. leavingTheScreen sets it from its own controller
     * instead.
     */
    private ListActivity activity;

    @Before
    public void setUp() throws Exception {
        // Pins the zone so that the row dates asserted below come out the same on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Empties the recording folder, so each test sees only the files it puts there.
        Host.resetStorage();
    }

    /** A recording in the folder, known to the host's media retriever and player. */
    private static File put(String name, String fixture, long modified, int durationMs) throws Exception {
        // Copies a real audio fixture into the recording folder under the given name.
        File file = Host.putAudio(fixture, FileUtils.getRecordingPath() + name);
        // The modification time is what the date column and date sorting see.
        file.setLastModified(modified);
        // Gives the shadow retriever durationMs for this path under key 9, which is what the
        // duration column and the duration sort read here.
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), 9, String.valueOf(durationMs));
        // The shadow player must know the same source and its length, or preparing it in the
        // playback dialog would fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }

    /**
     * Three files with distinct names, dates and lengths, so every sort gives a different order.
     * Dates: a is newest and c is oldest, one day apart. Lengths: b is 5 s, a is 65 s and c is
     * 3725 s.
     */
    private void putThree() throws Exception {
        put("b.m4a", "one.m4a", 1767225600000L, 5000);
        put("a.m4a", "two.m4a", 1767312000000L, 65000);
        put("c.m4a", "three.m4a", 1767139200000L, 3725000);
    }

    private void open() {
        activity = Robolectric.setupActivity(ListActivity.class);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recyclerViewVoiceList);
    }

    /**
     * RecyclerView only creates view holders after measure and layout. Without those two calls,
     * findViewHolderForAdapterPosition returns null. A 2000-pixel height fits all three rows.
     */
    private String text(int row, int id) {
        RecyclerView list = list();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(id)).getText().toString();
    }

    /**
     * Joins the shown names in row order with single spaces, for example "a.m4a b.m4a c.m4a", so
     * that a whole ordering is checked in one assertion.
     */
    private String names() {
        StringBuilder names = new StringBuilder();
        for (int row = 0; row < list().getAdapter().getItemCount(); row++) {
            names.append(text(row, R.id.textViewName)).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void listShowsEveryRecordingInTheKeptOrder() throws Exception {
        putThree();
        open();

        // With no saved sort choice the rows come newest first. Here that also happens to be name
        // order, and refreshShowsAFileAddedMeanwhile tells the two apart.
        assertEquals("a.m4a b.m4a c.m4a", names());
        // Worked example: 65000 ms is 0 h, 1 min and 5 s, shown as 00:01:05.
        assertEquals("00:01:05", text(0, R.id.textViewDuration));
        assertEquals("2026-01-02 00:00", text(0, R.id.textViewDate));
        // Worked example: 3725000 ms is 3725 s, which is 1 h (3600 s), 2 min (120 s) and 5 s.
        assertEquals("01:02:05", text(2, R.id.textViewDuration));
        assertTrue(text(2, R.id.textViewSize), text(2, R.id.textViewSize).endsWith("kB"));
    }

    @Test
    public void anEmptyOrMissingFolderShowsAnEmptyList() {
        // With no files in the folder the adapter reports zero rows instead of failing on a
        // missing list.
        open();
        assertEquals(0, list().getAdapter().getItemCount());
    }

    private void tap(int row) {
        list().measure(0, 0);
        list().layout(0, 0, 1000, 2000);
        list().findViewHolderForAdapterPosition(row).itemView.performClick();
    }

    @Test
    public void aRowTapPlaysTheRecording() throws Exception {
        putThree();
        open();
        // Row 1 is b.m4a, the middle one by date.
        tap(1);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("b.m4a", ((TextView) dialog.findViewById(R.id.textViewVoiceName)).getText().toString());
        assertTrue(activity.mediaPlayer.isPlaying());
        // While playing, the play control shows the pause image. The two clicks below toggle both
        // the player and the image.
        assertEquals(R.drawable.media_pause_128_1, Host.imageOf(dialog.findViewById(R.id.imageViewPlay)));

        dialog.findViewById(R.id.imageViewPlay).performClick();
        assertTrue(!activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.media_play_128_1, Host.imageOf(dialog.findViewById(R.id.imageViewPlay)));
        dialog.findViewById(R.id.imageViewPlay).performClick();
        assertTrue(activity.mediaPlayer.isPlaying());

        SeekBar seekBar = dialog.findViewById(R.id.seekBarPlaying);
        // The seek bar's range equals the registered duration of b.m4a, 5000 ms.
        assertEquals(5000, seekBar.getMax());
        // Calls the listener with fromUser true, as a drag would. Idling the looper then lets the
        // seek reach the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        shadowOf(Looper.getMainLooper()).idle();
        int position = activity.mediaPlayer.getCurrentPosition();
        // The upper bound of 3500 ms leaves room for the time the shadow player may advance while
        // the looper idles.
        assertTrue(String.valueOf(position), position >= 3000 && position < 3500);

        // Three more seconds from 3000 ms passes the 5000 ms end, so playback completes and the
        // image goes back to play.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertTrue(!activity.mediaPlayer.isPlaying());
        assertEquals(R.drawable.media_play_128_1, Host.imageOf(dialog.findViewById(R.id.imageViewPlay)));

        // The shadow is taken before closing, because close ends the player and the field may be
        // cleared afterwards.
        ShadowMediaPlayer player = shadowOf(activity.mediaPlayer);
        dialog.findViewById(R.id.imageViewClose).performClick();
        assertEquals(ShadowMediaPlayer.State.END, player.getState());
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void aRecordingThatCannotBeOpenedIsNotPlayed() throws Exception {
        File file = put("a.m4a", "one.m4a", 1767225600000L, 5000);
        // The shadow player throws on this source, so opening fails. The dialog must then be gone
        // and the field left null.
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.getAbsolutePath()), new IOException("unreadable"));
        open();
        tap(0);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(activity.mediaPlayer);
    }

    @Test
    public void leavingTheScreenStopsThePlayersProgressUpdates() throws Exception {
        put("a.m4a", "one.m4a", 1767225600000L, 5000);
        // A controller is kept so that the test can drive pause, stop and destroy itself.
        ActivityController<ListActivity> controller = Robolectric.buildActivity(ListActivity.class).setup();
        activity = controller.get();
        tap(0);
        // The activity's private handler is read by reflection to see whether the progress updater
        // is still posted.
        Handler handler = ReflectionHelpers.getField(activity, "handler");
        assertTrue(handler.hasCallbacks(activity.progressUpdater));

        // After destruction no update may be left queued, since one would touch a player and
        // dialog that no longer exist.
        controller.pause().stop().destroy();
        assertFalse(handler.hasCallbacks(activity.progressUpdater));
    }

    /**
     * Lays out the list, opens the row's menu from its icon, picks the item, and idles the looper
     * so that any work the item posted has run before the checks.
     */
    private void rowMenu(int row, int itemId) {
        list().measure(0, 0);
        list().layout(0, 0, 1000, 2000);
        list().findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.imageViewMore).performClick();
        Host.clickPopupItem(itemId);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() throws Exception {
        putThree();
        open();

        // Deletes b.m4a, the middle row.
        rowMenu(1, R.id.mnu_delete);

        assertEquals("a.m4a c.m4a", names());
        assertTrue(!new File(FileUtils.getRecordingPath() + "b.m4a").exists());
        assertTrue(new File(FileUtils.getRecordingPath() + "a.m4a").exists());
    }

    @Test
    public void renameSavesTheNewNameAndDiscardKeepsTheOld() throws Exception {
        putThree();
        open();

        // The rename dialog starts filled with the current name. Discard must leave both the file
        // and the list unchanged.
        rowMenu(0, R.id.mnu_rename);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.editTextVoiceName);
        assertEquals("a.m4a", name.getText().toString());
        name.setText("z.m4a");
        dialog.findViewById(R.id.btnDiscard).performClick();
        assertTrue(new File(FileUtils.getRecordingPath() + "a.m4a").exists());
        assertEquals("a.m4a b.m4a c.m4a", names());

        rowMenu(0, R.id.mnu_rename);
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextVoiceName)).setText("z.m4a");
        dialog.findViewById(R.id.btnSave).performClick();
        assertTrue(!dialog.isShowing());
        assertTrue(new File(FileUtils.getRecordingPath() + "z.m4a").exists());
        assertTrue(!new File(FileUtils.getRecordingPath() + "a.m4a").exists());
        assertEquals("z.m4a b.m4a c.m4a", names());
        // The model's path must follow the rename, or a later play, share or delete of that row
        // would use the old file.
        assertEquals(new File(FileUtils.getRecordingPath() + "z.m4a").getAbsolutePath(), activity.adapter.recordings.get(0).path);
    }

    @Test
    public void shareSendsTheFileThroughTheFileProvider() throws Exception {
        putThree();
        open();

        // Shares c.m4a, the last row.
        rowMenu(2, R.id.mnu_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // A content URI through the app's file provider, not a file path.
        assertEquals("content", uri.getScheme());
        assertEquals("com.tools.android.recorder.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath(), uri.getPath().endsWith("/c.m4a"));
    }

    /**
     * Opens the toolbar's overflow popup, picks the item, and idles so the dialog it shows exists.
     * It then returns the newest dialog.
     */
    private Dialog listMenu(int itemId) {
        shadowOf(activity).clickMenuItem(R.id.action_more);
        Host.clickPopupItem(itemId);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void sortFollowsTheChoiceAndKeepsIt() throws Exception {
        putThree();
        open();
        SharedPreferences prefs = activity.getSharedPreferences("R_SHARE_PRE", 0);
        // Each row holds: the radio button to check, the direction button that applies the choice,
        // the expected name order, the stored preference value, and the label the dialog shows on
        // reopening. Worked example for the duration rows: b is 5 s, a is 65 s and c is 3725 s, so
        // ascending is b a c.
        Object[][] choices = {
                {R.id.radioButtonSortByName, R.id.btnAscending, "a.m4a b.m4a c.m4a", "SORT_BY_NAME", "Name (Ascending)"},
                {R.id.radioButtonSortByName, R.id.btnDescending, "c.m4a b.m4a a.m4a", "SORT_BY_NAME", "Name (Descending)"},
                {R.id.radioButtonSortByDate, R.id.btnAscending, "c.m4a b.m4a a.m4a", "SORT_BY_DATE", "Date (Ascending)"},
                {R.id.radioButtonSortByDate, R.id.btnDescending, "a.m4a b.m4a c.m4a", "SORT_BY_DATE", "Date (Descending)"},
                {R.id.radioButtonSortByDuration, R.id.btnAscending, "b.m4a a.m4a c.m4a", "SORT_BY_DURATION", "Duration (Ascending)"},
                {R.id.radioButtonSortByDuration, R.id.btnDescending, "c.m4a a.m4a b.m4a", "SORT_BY_DURATION", "Duration (Descending)"},
        };
        for (Object[] choice : choices) {
            Dialog dialog = listMenu(R.id.mnu_sortby);
            ((RadioButton) dialog.findViewById((int) choice[0])).setChecked(true);
            dialog.findViewById((int) choice[1]).performClick();

            assertEquals(choice[2], names());
            assertEquals(choice[3], prefs.getString("R_SHARE_PRE_SORT_BY", null));
            // Reopening the dialog must show the saved choice checked, with its label naming the
            // direction.
            RadioButton shown = listMenu(R.id.mnu_sortby).findViewById((int) choice[0]);
            assertTrue(shown.isChecked());
            assertEquals(choice[4], shown.getText().toString());
        }

        // A fresh activity reads the last saved choice, duration descending, so the order is c a
        // b.
        open();
        assertEquals("c.m4a a.m4a b.m4a", names());
    }

    @Test
    public void refreshShowsAFileAddedMeanwhile() throws Exception {
        put("a.m4a", "one.m4a", 1767225600000L, 5000);
        open();
        // Added after the list was built, so only a refresh can show it.
        put("b.m4a", "two.m4a", 1767312000000L, 5000);

        listMenu(R.id.mnu_refresh);

        // Both files last 5 s, and the newer b comes first. This tells newest-first apart from
        // name order.
        assertEquals("b.m4a a.m4a", names());
    }

    @Test
    public void theSettingsItemOpensTheSettingsDialog() {
        open();
        assertTrue(listMenu(R.id.mnu_setting).findViewById(R.id.textViewAudioQuality).isShown());
    }
}
