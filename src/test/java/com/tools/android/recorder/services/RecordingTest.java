/*
 * Runs the recording flow end to end: MainActivity's buttons and the foreground notification's
 * buttons start intents, which deliver() passes to a single RecordingService instance. The shadow
 * recorder writes nothing, so record() copies a real audio file to the current segment path, and
 * the tests then check the merged result by comparing MP4 sample sizes. Shadow subclasses make
 * prepare, stop or start behave as they fail on a device. State flows through shared preferences
 * (elapsed time and state), which the activity reads on recreation. The temp folder is checked
 * gone after each session ends.
 */
package com.tools.android.recorder.services;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.tools.android.recorder.Host;
import com.tools.android.recorder.R;
import com.tools.android.recorder.activity.ListActivity;
import com.tools.android.recorder.activity.MainActivity;
import com.tools.android.recorder.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /**
     * The recorder as a device runs it: prepare opens the segment file, and stop fails on a
     * segment that no audio reached.
     */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Creates an empty segment file at the output path, as a real recorder does once it is
         * prepared. Until audio is written, the file's length stays 0.
         */
        @Implementation
        protected void prepare() {
            try {
                new File(getOutputPath()).createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            super.prepare();
        }

        /**
         * An empty segment makes stop throw, which is what happens when pause or stop comes before
         * any audio was captured.
         */
        @Implementation
        protected void stop() {
            if (new File(getOutputPath()).length() == 0) {
                throw new RuntimeException("stop failed.");
            }
            super.stop();
        }
    }

    /** A microphone that another app holds. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends Microphone {
        /**
         * Fails every start, as when another app holds the microphone.
         */
        @Implementation
        protected void start() {
            throw new IllegalStateException("start failed.");
        }
    }

    private Application app;
    private SharedPreferences prefs;
    private MainActivity activity;
    /**
     * One controller per test, so every delivered intent reaches the same service and its fields
     * carry over between commands.
     */
    private ServiceController<RecordingService> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        Host.resetStorage();
        prefs = app.getSharedPreferences("R_SHARE_PRE", 0);
        // Only onCreate runs here. Each start comes later through deliver().
        service = Robolectric.buildService(RecordingService.class).create();
    }

    @After
    public void tearDown() {
        // The service's own Timer runs on a real thread and writes to preferences every second.
        // Cancelling it keeps that thread from outliving the test.
        Timer timer = ReflectionHelpers.getField(service.get(), "timer");
        if (timer != null) {
            timer.cancel();
        }
    }

    private void launch() {
        activity = Robolectric.setupActivity(MainActivity.class);
    }

    /** Hands what the screen or a notification started on to the service, as Android does. */
    private Intent deliver() {
        // Takes the intent that the button or the notification's pending intent asked to start.
        Intent intent = shadowOf(app).getNextStartedService();
        // Flags 0 and start id 1 stand for a plain start.
        service.withIntent(intent).startCommand(0, 1);
        // Idles so that the activity's reaction to the service, such as icons, chronometer and
        // toasts, is applied before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private Intent click(int id) {
        activity.findViewById(id).performClick();
        return deliver();
    }

    private View notificationView() {
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Inflates the notification's RemoteViews into a real view tree so its buttons can be
        // clicked like the screen's.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private Intent clickNotification(int id) {
        notificationView().findViewById(id).performClick();
        return deliver();
    }

    private MediaRecorder recorder() {
        // The private recorder field. It is null between segments and after a session ends.
        return ReflectionHelpers.getField(service.get(), "mediaRecorder");
    }

    /** The microphone's part: the segment that the recorder writes. */
    private String record(String fixture) throws Exception {
        // The recorder's current output path names the segment file the service will later merge.
        String path = shadowOf(recorder()).getOutputPath();
        Host.putAudio(fixture, path);
        return path;
    }

    /** The host runs the chronometer's tick a few milliseconds after each second. */
    private void pass(int seconds) {
        // Worked example: pass(2) idles 2050 ms, so the tick that lands a few ms after the
        // 2-second mark has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(seconds * 1000 + 50));
    }

    private String timer() {
        return ((TextView) activity.findViewById(R.id.chronometerTimer)).getText().toString();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.textViewRecordingState)).getText().toString();
    }

    private int recordIcon() {
        return Host.imageOf(activity.findViewById(R.id.imageViewBtnRec));
    }

    /**
     * An ended session: record image back, stop and close hidden, timer and prompt reset, and
     * saved time 0. The temp folder must disappear too, waited for because its removal is not
     * synchronous.
     */
    private void assertReset() throws InterruptedException {
        assertEquals(R.drawable.rec_128, recordIcon());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageViewBtnStop).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageViewBtnClose).getVisibility());
        assertEquals("00:00", timer());
        assertEquals(activity.getString(R.string.record_prompt), status());
        assertEquals(0L, prefs.getLong("R_SHARE_PRE_CURRENT_TIME", -1));
        Host.awaitGone(FileUtils.getTempDirectory());
    }

    /**
     * Lists the size of every sample across all tracks. Matching these lists shows that a merged
     * file holds the same samples, in the same order, as its segments.
     */
    private static List<Integer> sampleSizes(String path) throws Exception {
        List<Integer> sizes = new ArrayList<>();
        for (Track track : MovieCreator.build(path).getTracks()) {
            track.getSamples().forEach(sample -> sizes.add((int) sample.getSize()));
        }
        return sizes;
    }

    @Test
    public void recordStartsTheServiceWithTheKeptSettings() throws Exception {
        launch();
        // The record button starts the service with the start action, which opens the first
        // segment.
        assertEquals("ACTION_START_FOREGROUND_SERVICE", click(R.id.imageViewBtnRec).getAction());

        MediaRecorder recorder = recorder();
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.MPEG_4, shadowOf(recorder).getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AAC, shadowOf(recorder).getAudioEncoder());
        // Worked example: with the default quality the rate is 44100, mono, and the bit rate is 16
        // × 44100 = 705600.
        assertEquals(44100, shadowOf(recorder).getAudioSamplingRate());
        assertEquals(1, shadowOf(recorder).getAudioChannels());
        assertEquals(16 * 44100, shadowOf(recorder).getAudioEncodingBitRate());
        // Segments are written under the temp folder, with names starting Recording_.
        assertTrue(shadowOf(recorder).getOutputPath().startsWith(FileUtils.getTempDirectory() + "Recording_"));
        assertEquals(activity.getString(R.string.recording_started), ShadowToast.getTextOfLatestToast());

        // The service runs in the foreground with id 1001, and its notification carries pause,
        // stop and cancel buttons.
        assertEquals(1001, shadowOf(service.get()).getLastForegroundNotificationId());
        View notification = notificationView();
        for (int id : new int[]{R.id.notification_pause, R.id.notification_stop, R.id.notification_cancel}) {
            assertNotNull(notification.findViewById(id));
        }

        assertEquals(R.drawable.media_pause_128, recordIcon());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewBtnStop).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewBtnClose).getVisibility());
        pass(2);
        assertEquals("00:02", timer());
        // The status line shows the recording text followed by animated dots.
        assertTrue(status().startsWith(activity.getString(R.string.recording) + " ."));
        // The service keeps the time and state on its own timer, once a second.
        Thread.sleep(1500);
        assertEquals("STATE_RECORDING", prefs.getString("R_SHARE_PRE_CURRENT_STATE", null));
    }

    @Test
    public void aRecordingAfterChoosingHighAndStereoGetsThem() {
        launch();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Host.clickPopupItem(R.id.mnu_setting);
        Dialog settings = ShadowDialog.getLatestDialog();
        settings.findViewById(R.id.textViewAudioQuality).performClick();
        Host.clickPopupItem(R.id.mnu_high);
        ((Switch) settings.findViewById(R.id.switchStereo)).setChecked(true);
        settings.findViewById(R.id.btnClose).performClick();

        click(R.id.imageViewBtnRec);

        assertEquals(48000, shadowOf(recorder()).getAudioSamplingRate());
        assertEquals(2, shadowOf(recorder()).getAudioChannels());
        // Worked example: the high choice gives a rate of 48000 and stereo, so the bit rate is 24
        // × 48000 × 2 = 2304000.
        assertEquals(24 * 48000 * 2, shadowOf(recorder()).getAudioEncodingBitRate());
    }

    @Test
    public void pauseAndResumeFromTheRecordButton() throws Exception {
        launch();
        click(R.id.imageViewBtnRec);
        String first = record("one.m4a");
        pass(3);
        // Gives the service's Timer a real second to store the elapsed 3 s before pausing.
        Thread.sleep(1500);

        assertEquals("ACTION_PAUSE_FOREGROUND_SERVICE", click(R.id.imageViewBtnRec).getAction());
        // Pausing releases the recorder, so each resume records into a new segment.
        assertNull(recorder());
        assertEquals(3L, prefs.getLong("R_SHARE_PRE_CURRENT_TIME", 0));
        assertEquals("STATE_PAUSING", prefs.getString("R_SHARE_PRE_CURRENT_STATE", null));
        assertEquals(activity.getString(R.string.recording_paused), status());
        assertEquals(R.drawable.rec_128, recordIcon());
        pass(4);
        // The chronometer stays at 3 s through the 4 s pause.
        assertEquals("00:03", timer());

        click(R.id.imageViewBtnRec);
        // Resuming opens a new segment file rather than appending to the first.
        assertNotEquals(first, shadowOf(recorder()).getOutputPath());
        pass(2);
        // Counting resumes from 00:03, so 2 more seconds give 00:05.
        assertEquals("00:05", timer());
    }

    @Test
    public void pauseAndResumeFromTheNotification() throws Exception {
        launch();
        click(R.id.imageViewBtnRec);
        pass(3);

        assertEquals("ACTION_PAUSE_FOREGROUND_SERVICE", clickNotification(R.id.notification_pause).getAction());
        assertNull(recorder());
        assertEquals(activity.getString(R.string.recording_paused), status());
        assertEquals(R.drawable.rec_128, recordIcon());
        pass(4);
        assertEquals("00:03", timer());

        assertEquals("ACTION_RESUME_FOREGROUND_SERVICE",
                clickNotification(R.id.notification_pausing_resume).getAction());
        assertNotNull(recorder());
        assertEquals(R.drawable.media_pause_128, recordIcon());
        pass(2);
        assertEquals("00:05", timer());
    }

    @Test
    public void stopMergesTheSegmentsInTheirOrder() throws Exception {
        launch();
        List<String> segments = new ArrayList<>();
        List<Integer> expected = new ArrayList<>();
        // Four start and pause rounds, each writing a different fixture into its own segment. The
        // expected list joins their sample sizes in recording order.
        for (String fixture : new String[]{"one.m4a", "two.m4a", "three.m4a", "four.m4a"}) {
            click(R.id.imageViewBtnRec);
            segments.add(record(fixture));
            expected.addAll(sampleSizes(segments.get(segments.size() - 1)));
            click(R.id.imageViewBtnRec);
        }

        assertEquals("ACTION_STOP_FOREGROUND_SERVICE", click(R.id.imageViewBtnStop).getAction());

        // The merged file keeps the first segment's name and lands in the recording folder.
        String saved = FileUtils.getRecordingPath() + new File(segments.get(0)).getName();
        assertEquals(expected, sampleSizes(saved));
        // Exactly one .m4a remains there, so the segments were not copied out one by one.
        assertEquals(1, new File(FileUtils.getRecordingPath()).list((dir, name) -> name.endsWith(".m4a")).length);
        assertEquals(activity.getString(R.string.recording_saved), ShadowToast.getTextOfLatestToast());
        // Saving a recording then opens the list screen.
        assertEquals(ListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertReset();
    }

    @Test
    public void stopFromTheNotificationWithNoSegmentSavesNothing() throws Exception {
        launch();
        click(R.id.imageViewBtnRec);

        // No audio reached the segment, so there is nothing to save and no list is opened.
        clickNotification(R.id.notification_stop);

        // temp is left out of the listing because its removal may still be running. assertReset
        // waits for it afterwards.
        assertArrayEquals(new String[0], new File(FileUtils.getRecordingPath()).list((dir, name) -> !name.equals("temp")));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertReset();
    }

    @Test
    @Config(shadows = Microphone.class)
    public void aPauseRightAfterStartReleasesTheRecorderAndStopSavesTheRest() throws Exception {
        launch();
        click(R.id.imageViewBtnRec);
        MediaRecorder first = recorder();
        // Pausing at once makes Microphone.stop throw on the empty segment. The recorder must
        // still end up released and the field cleared.
        click(R.id.imageViewBtnRec);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(first).getState());
        assertNull(recorder());

        click(R.id.imageViewBtnRec);
        String segment = record("two.m4a");
        List<Integer> expected = sampleSizes(segment);
        click(R.id.imageViewBtnStop);

        // Only the second segment's samples are saved, under its name, because the empty first
        // segment is left out of the merge.
        assertEquals(expected, sampleSizes(FileUtils.getRecordingPath() + new File(segment).getName()));
        assertReset();
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aRecorderThatCannotStartEndsTheSession() throws Exception {
        launch();
        click(R.id.imageViewBtnRec);

        // A failed start leaves no recorder and no timer, stops the service itself, and writes
        // nothing to the folder.
        assertNull(recorder());
        assertNull(ReflectionHelpers.getField(service.get(), "timer"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertReset();
        assertArrayEquals(new String[0], new File(FileUtils.getRecordingPath()).list());
    }

    @Test
    public void stopSavesTheSegmentsThatCanBeRead() throws Exception {
        launch();
        click(R.id.imageViewBtnRec);
        String first = record("one.m4a");
        List<Integer> expected = sampleSizes(first);
        click(R.id.imageViewBtnRec);
        click(R.id.imageViewBtnRec);
        // A segment cut off halfway, as when the app is killed while recording: it has no index.
        try (RandomAccessFile file = new RandomAccessFile(record("two.m4a"), "rw")) {
            // Halving the file cuts off its end, leaving a segment that cannot be read as a whole
            // movie.
            file.setLength(file.length() / 2);
        }

        click(R.id.imageViewBtnStop);

        // The saved file holds exactly the first segment's samples. The truncated segment is
        // skipped instead of failing the stop.
        assertEquals(expected, sampleSizes(FileUtils.getRecordingPath() + new File(first).getName()));
        assertReset();
    }

    @Test
    public void cancelFromTheCloseButtonDropsTheSegments() throws Exception {
        launch();
        click(R.id.imageViewBtnRec);
        record("one.m4a");

        // Cancel drops the recorded segment instead of merging it.
        assertEquals("ACTION_CANCEL_FOREGROUND_SERVICE", click(R.id.imageViewBtnClose).getAction());

        assertEquals(activity.getString(R.string.recording_cancelled), ShadowToast.getTextOfLatestToast());
        assertReset();
        // After cancel the recording folder is empty, including temp.
        assertArrayEquals(new String[0], new File(FileUtils.getRecordingPath()).list());
    }

    @Test
    public void cancelFromThePausedNotification() throws Exception {
        launch();
        click(R.id.imageViewBtnRec);
        record("one.m4a");
        clickNotification(R.id.notification_pause);

        clickNotification(R.id.notification_pausing_cancel);

        assertReset();
        assertArrayEquals(new String[0], new File(FileUtils.getRecordingPath()).list());
    }

    @Test
    public void recreatingRestoresARunningRecording() throws Exception {
        // Stands in for a service that kept running while the screen was gone: 90 s elapsed, still
        // recording.
        prefs.edit().putLong("R_SHARE_PRE_CURRENT_TIME", 90).putString("R_SHARE_PRE_CURRENT_STATE", "STATE_RECORDING").commit();
        launch();

        // Worked example: 90 s is 1 min and 30 s, shown as 01:30. The chronometer resumes from the
        // saved time.
        assertEquals("01:30", timer());
        assertEquals(R.drawable.media_pause_128, recordIcon());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewBtnStop).getVisibility());
        pass(2);
        assertEquals("01:32", timer());

        // A segment left in temp by the running session, which stop then merges and saves.
        Host.putAudio("one.m4a", FileUtils.getTempDirectory() + "Recording_1.m4a");
        click(R.id.imageViewBtnStop);
        // A single segment is saved under its own name.
        assertTrue(new File(FileUtils.getRecordingPath() + "Recording_1.m4a").isFile());
        assertReset();
    }

    @Test
    public void recreatingRestoresAPausedRecording() throws Exception {
        // The same session, but saved as paused.
        prefs.edit().putLong("R_SHARE_PRE_CURRENT_TIME", 90).putString("R_SHARE_PRE_CURRENT_STATE", "STATE_PAUSING").commit();
        launch();

        assertEquals("01:30", timer());
        assertEquals(R.drawable.rec_128, recordIcon());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewBtnClose).getVisibility());
        pass(2);
        // While paused the chronometer holds 01:30 and does not tick.
        assertEquals("01:30", timer());

        click(R.id.imageViewBtnClose);
        assertReset();
    }
}
