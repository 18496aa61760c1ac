/*
 * Runs audio recording as a started foreground service driven by intent actions: start, pause,
 * resume, stop and cancel. onStartCommand maps each action to a branch: start and resume go
 * through startRecording and showForegroundNotification, pause and cancel are handled inline, and
 * stop goes through stopRecording and then finishWithAction. While a segment records, a one-second
 * timer writes the elapsed seconds and state to shared preferences and to the extras of the
 * ongoing notification with id 1001. Pause replaces that notification with a paused layout. Stop
 * appends the sound tracks of all segments with mp4parser into one saved file, and every state
 * change is also broadcast.
 */
package com.tools.android.recorder.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.tools.android.recorder.R;
import com.tools.android.recorder.activity.ListActivity;
import com.tools.android.recorder.activity.MainActivity;
import com.tools.android.recorder.util.Config;
import com.tools.android.recorder.util.TimeFormatter;
import com.tools.android.recorder.util.FileUtils;
import com.tools.android.recorder.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Each start or resume records a new segment file into the temp directory, and pause stops and
 * releases the recorder, so one session is a series of separate files. Stop merges every file in
 * the temp directory into one recording and then deletes the directory, unless the merge failed.
 * Cancel deletes it without merging.
 */
public class RecordingService extends Service {
    /**
     * Non-null only while a segment is recording. Pause, stop, cancel and a failed start all
     * release it and set it back to null, and the other methods test for null before touching it.
     */
    private MediaRecorder mediaRecorder;
    /**
     * Folder that holds the segment files of the current session. listRecordedFiles reads the same
     * location from FileUtils again.
     */
    private String tempDirectory;
    /**
     * Name of the newest segment. It is also used as the notification title when the session
     * starts.
     */
    private String fileName;
    private String filePath;
    /**
     * Seconds recorded in the session so far. Each timer tick writes it; pause reads it to save
     * the count, and resume reads it to restart the clock from that point.
     */
    private long elapsedSeconds;
    private Timer timer;
    /**
     * Clock base in SystemClock.elapsedRealtime milliseconds. On resume it is shifted back by the
     * saved seconds, so the count goes on instead of starting again from zero.
     */
    private long startTime;
    /**
     * One builder is reused for the whole session. Each timer tick updates its text and intent and
     * reposts it.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Tap target of the recording notification. Each tick rebuilds it so that it carries the
     * latest extras.
     */
    private PendingIntent contentIntent;
    /**
     * Opens MainActivity. Its ELAPSED_TIME and RECORDING_STATE extras are overwritten on every
     * tick and on pause.
     */
    private Intent activityIntent;
    private SharedPreferences.Editor preferencesEditor;
    /**
     * Supplies the channel count and quality index read at each start, and stores the current time
     * and state that the service writes.
     */
    private SharedPreferences preferences;
    /**
     * Set by pause. showForegroundNotification clears it after resume has restored the clock from
     * elapsedSeconds.
     */
    boolean pause;
    boolean running;
    /**
     * Recording layout, whose pause, stop and cancel buttons are wired in
     * showForegroundNotification.
     */
    private RemoteViews recordingViews;
    /**
     * Paused layout, whose resume, stop and cancel buttons are wired in the pause branch.
     */
    private RemoteViews pausingViews;

    public RecordingService() {
        this.elapsedSeconds = 0L;
        this.tempDirectory = FileUtils.getTempDirectory();
        this.fileName = null;
        this.filePath = null;
        this.pause = false;
        this.running = true;
    }

    /**
     * Objects that need a Context are built here and not in the constructor, because a service has
     * no base context until the system attaches it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The channel id "default" matches the channel created before each foreground notification
        // from API 26 on.
        this.notificationBuilder = new NotificationCompat.Builder(this, "default");
        this.activityIntent = new Intent(this, MainActivity.class);
        this.preferences = this.getSharedPreferences("R_SHARE_PRE", MODE_PRIVATE);
        // One editor is kept and reused from the timer thread and the main thread. Every write
        // ends with apply(), which commits the changes in memory and saves them to disk in the
        // background.
        this.preferencesEditor = this.preferences.edit();
        this.recordingViews = new RemoteViews(this.getPackageName(), R.layout.notification_recording);
        this.pausingViews = new RemoteViews(this.getPackageName(), R.layout.notification_pausing);
    }

    /**
     * The service is only started, never bound: binding returns no interface.
     */
    public IBinder onBind(final Intent intent) {
        return null;
    }

    /**
     * Dispatches in two steps: the action string becomes an index, and the index selects the
     * branch. Stop maps to 3 and cancel maps to 4, even though they are listed in the other order.
     * An unknown action gives -1 and runs no branch.
     */
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        int actionIndex;
        switch (action) {
            case "ACTION_START_FOREGROUND_SERVICE":
                actionIndex = 0;
                break;
            case "ACTION_RESUME_FOREGROUND_SERVICE":
                actionIndex = 1;
                break;
            case "ACTION_PAUSE_FOREGROUND_SERVICE":
                actionIndex = 2;
                break;
            case "ACTION_CANCEL_FOREGROUND_SERVICE":
                actionIndex = 4;
                break;
            case "ACTION_STOP_FOREGROUND_SERVICE":
                actionIndex = 3;
                break;
            default:
                actionIndex = -1;
                break;
        }
        switch (actionIndex) {
            case 0: {
                Utils.log();
                // When the recorder fails to start, startRecording ends the session itself and
                // leaves mediaRecorder null. The notification is therefore shown only for a
                // segment that is actually recording.
                this.startRecording();
                if (this.mediaRecorder != null) {
                    this.showForegroundNotification("ACTION_START_FOREGROUND_SERVICE");
                }
                break;
            }
            case 1: {
                Utils.log();
                // Resume records a fresh segment. showForegroundNotification still sees pause set
                // and continues the clock from elapsedSeconds.
                this.startRecording();
                if (this.mediaRecorder != null) {
                    this.showForegroundNotification("ACTION_RESUME_FOREGROUND_SERVICE");
                }
                break;
            }
            case 2: {
                Utils.log();
                try {
                    // The recorder is already null on a repeated pause. In that case only the
                    // toast and the state updates below run.
                    if (this.mediaRecorder != null) {
                        // stop() must come before reset() and release(). Right after start, stop()
                        // throws, as no audio reached the segment: that empty segment is dropped,
                        // and the recorder is still released.
                        try {
                            this.mediaRecorder.stop();
                        } catch (RuntimeException ex) {
                            new File(this.filePath).delete();
                        }
                        this.mediaRecorder.reset();
                        this.mediaRecorder.release();
                        this.mediaRecorder = null;
                    }
                    Utils.showToast(this, this.getString(R.string.paused));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Set after the release, so even a failed stop leaves the service paused.
                // Cancelling the timer freezes elapsedSeconds at its last tick.
                this.pause = true;
                if (this.timer != null) {
                    this.timer.cancel();
                }
                // Both branches save the count, replace the recording notification with the paused
                // layout under the same id, and broadcast the pause. This branch also creates the
                // channel that API 26 and later require.
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel notificationChannel = new NotificationChannel("default", "default", NotificationManager.IMPORTANCE_DEFAULT);
                    notificationChannel.setLightColor(0);
                    notificationChannel.setSound(null, null);
                    notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                    // The extras and the saved preferences both carry the frozen time and the
                    // paused state, whether MainActivity is opened from the notification or on its
                    // own.
                    this.activityIntent.putExtra("ELAPSED_TIME", this.elapsedSeconds);
                    this.activityIntent.putExtra("RECORDING_STATE", "STATE_PAUSING");

                    this.preferencesEditor.putLong("R_SHARE_PRE_CURRENT_TIME", this.elapsedSeconds);
                    this.preferencesEditor.putString("R_SHARE_PRE_CURRENT_STATE", "STATE_PAUSING");
                    this.preferencesEditor.apply();

                    // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent with
                    // request code 1, the same code the timer uses. Tapping therefore delivers the
                    // paused state.
                    PendingIntent activity = PendingIntent.getActivity(this, 1, this.activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    Intent stopIntent = new Intent(this, RecordingService.class);
                    stopIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                    // The three service PendingIntents share request code 0 but differ by action,
                    // so Android keeps them as separate intents. Each one leads back into
                    // onStartCommand.
                    PendingIntent stopService = PendingIntent.getService(this, 0, stopIntent, 0);
                    Intent cancelIntent = new Intent(this, RecordingService.class);
                    cancelIntent.setAction("ACTION_CANCEL_FOREGROUND_SERVICE");
                    PendingIntent cancelService = PendingIntent.getService(this, 0, cancelIntent, 0);
                    Intent resumeIntent = new Intent(this, RecordingService.class);
                    resumeIntent.setAction("ACTION_RESUME_FOREGROUND_SERVICE");
                    PendingIntent resumeService = PendingIntent.getService(this, 0, resumeIntent, 0);
                    this.pausingViews.setOnClickPendingIntent(R.id.notification_pausing_resume, resumeService);
                    this.pausingViews.setOnClickPendingIntent(R.id.notification_pausing_stop, stopService);
                    this.pausingViews.setOnClickPendingIntent(R.id.notification_pausing_cancel, cancelService);
                    notificationManager.createNotificationChannel(notificationChannel);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default").setSmallIcon(R.drawable.ic_notification_pause).setContentTitle(this.fileName).setContent(this.pausingViews);
                    builder.setContentIntent(activity);
                    builder.setOngoing(true);
                    builder.setPriority(NotificationCompat.PRIORITY_MAX);
                    Notification notification = builder.build();
                    Intent broadcastIntent = new Intent().putExtra("com.tools.android.recorder.broadcast_action_intent", "ACTION_PAUSE_FOREGROUND_SERVICE");
                    broadcastIntent.setAction("com.tools.android.recorder.broadcast_recording");
                    this.sendBroadcast(broadcastIntent);
                    // Calling startForeground again with id 1001 replaces the recording
                    // notification instead of adding a second one.
                    this.startForeground(1001, notification);
                } else {
                    // Below API 26 no channel is needed. The platform Notification.Builder is
                    // used, with a fixed string as the title instead of the file name.
                    this.activityIntent.putExtra("ELAPSED_TIME", this.elapsedSeconds);
                    this.activityIntent.putExtra("RECORDING_STATE", "STATE_PAUSING");

                    this.preferencesEditor.putLong("R_SHARE_PRE_CURRENT_TIME", this.elapsedSeconds);
                    this.preferencesEditor.putString("R_SHARE_PRE_CURRENT_STATE", "STATE_PAUSING");
                    this.preferencesEditor.apply();

                    final PendingIntent activity = PendingIntent.getActivity(this, 1, this.activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    final Intent stopIntent = new Intent(this, RecordingService.class);
                    stopIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                    final PendingIntent stopService = PendingIntent.getService(this, 0, stopIntent, 0);

                    final Intent resumeIntent = new Intent(this, RecordingService.class);
                    resumeIntent.setAction("ACTION_RESUME_FOREGROUND_SERVICE");
                    final PendingIntent resumeService = PendingIntent.getService(this, 0, resumeIntent, 0);

                    final Intent cancelIntent = new Intent(this, RecordingService.class);
                    cancelIntent.setAction("ACTION_CANCEL_FOREGROUND_SERVICE");
                    final PendingIntent cancelService = PendingIntent.getService(this, 0, cancelIntent, 0);

                    this.pausingViews.setOnClickPendingIntent(R.id.notification_pausing_resume, resumeService);
                    this.pausingViews.setOnClickPendingIntent(R.id.notification_pausing_stop, stopService);
                    this.pausingViews.setOnClickPendingIntent(R.id.notification_pausing_cancel, cancelService);
                    final Notification notification = new Notification.Builder(this).setSmallIcon(R.drawable.ic_notification_pause)
                            .setContentTitle(this.getText(R.string.recording_paused)).setContent(this.pausingViews)
                            .setContentIntent(activity).build();
                    final Intent broadcastIntent = new Intent().putExtra("com.tools.android.recorder.broadcast_action_intent", "ACTION_PAUSE_FOREGROUND_SERVICE");
                    broadcastIntent.setAction("com.tools.android.recorder.broadcast_recording");
                    this.sendBroadcast(broadcastIntent);
                    this.startForeground(1001, notification);
                }
                break;
            }
            case 3: {
                Utils.log();
                // From the paused state the recorder is already null, so stopRecording only runs
                // the merge of the segments already in temp.
                this.stopRecording();
                this.finishWithAction("ACTION_STOP_FOREGROUND_SERVICE");
                break;
            }
            case 4: {
                Utils.log();
                try {
                    // The cancelled toast shows only when a segment was recording. Cancelling from
                    // pause goes straight to deleting.
                    if (this.mediaRecorder != null) {
                        try {
                            this.mediaRecorder.stop();
                        } catch (RuntimeException ex) {
                            new File(this.filePath).delete();
                        }
                        this.mediaRecorder.reset();
                        this.mediaRecorder.release();
                        this.mediaRecorder = null;
                        Utils.showToast(this, this.getString(R.string.recording_cancelled));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Runs whether or not stopping the recorder succeeded, so every segment of the
                // session is discarded without a merge.
                this.deleteTempDirectory();
                this.finishWithAction("ACTION_CANCEL_FOREGROUND_SERVICE");
                break;
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it, unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * If the service is destroyed while a segment is still recording, stopRecording merges and
     * saves it as a normal stop would. The timer is cancelled so that no tick runs after
     * destruction.
     */
    public void onDestroy() {
        if (this.mediaRecorder != null) {
            this.stopRecording();
        }
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.running = false;
    }

    /**
     * The MediaRecorder calls follow the order its state machine requires: audio source, output
     * format, encoder and its parameters, output file, prepare, then start.
     */
    private void startRecording() {
        this.running = true;

        this.mediaRecorder = new MediaRecorder();
        this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        this.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        // When unset, the defaults are one channel and quality index 1. The stored index must be
        // valid for both Config arrays.
        final int channelCount = this.preferences.getInt("R_SHARE_PRE_NO_CHANNEL", 1);
        final int qualityIndex = this.preferences.getInt("R_SHARE_PRE_QUALITY_IDX", 1);
        final int bitDepth = Config.bitDepths[qualityIndex];
        final int sampleRate = Config.sampleRates[qualityIndex];
        // The bit rate is bit depth times sample rate times channels. For example, 16 bits at
        // 44100 Hz in mono gives 16 × 44100 × 1 = 705600 bits per second.
        final int bitRate = bitDepth * sampleRate * channelCount;

        Utils.log();

        this.mediaRecorder.setAudioEncodingBitRate(bitRate);
        this.mediaRecorder.setAudioSamplingRate(sampleRate);
        this.mediaRecorder.setAudioChannels(channelCount);

        // Must run before setOutputFile, because it creates the folders and sets filePath to the
        // new segment.
        this.createOutputFile();
        this.mediaRecorder.setOutputFile(this.filePath);
        try {
            this.mediaRecorder.prepare();
            this.mediaRecorder.start();
            Toast.makeText(this, this.getString(R.string.recording_started), Toast.LENGTH_SHORT).show();
        } catch (final Exception ex) {
            Utils.log();
            // Nothing records: release the recorder, drop the segment it opened and end the
            // session, saving what was recorded before a pause.
            this.mediaRecorder.release();
            this.mediaRecorder = null;
            new File(this.filePath).delete();
            this.stopRecording();
            this.finishWithAction("ACTION_STOP_FOREGROUND_SERVICE");
        }
    }

    /**
     * The recorder is stopped and released before the files are listed, so the last segment is
     * finished before the merge reads it.
     */
    private void stopRecording() {
        try {
            if (this.mediaRecorder != null) {
                try {
                    // stop() throws when the segment holds no audio. The file is deleted so the
                    // merge does not see it.
                    this.mediaRecorder.stop();
                } catch (RuntimeException ex) {
                    new File(this.filePath).delete();
                }
                this.mediaRecorder.reset();
                this.mediaRecorder.release();
                this.mediaRecorder = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            String[] recordedFiles = listRecordedFiles();
            if (recordedFiles.length > 0) {
                // The saved file takes the first segment's name, one folder up from temp. This
                // assumes the temp path contains "/VoiceRecorder/temp/".
                String recordFile = recordedFiles[0].replace("/VoiceRecorder/temp/", "/VoiceRecorder/");
                boolean success = mergeFiles(recordedFiles, recordFile);
                if (success) {
                    this.deleteTempDirectory();
                    Utils.showToast(this, this.getString(R.string.recording_saved));
                    final Intent intent = new Intent(this, ListActivity.class);
                    // Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } else
                    Utils.log();
            } else {
                // No segment is left, for example when every one was dropped as empty, so there is
                // nothing to merge and the folder is removed.
                Utils.log();
                this.deleteTempDirectory();
            }
        } catch (Exception ex) {
            Utils.log();
        }
        // The segments are removed once merged, or when there are none. A merge that fails or
        // throws keeps them in temp, where the next stop merges them again.
    }

    /**
     * Prepares a new segment. It creates the recording folder that receives the merged file and
     * the temp folder, then sets fileName and filePath. mkdirs also creates missing parent
     * folders.
     */
    private void createOutputFile() {
        final File file = new File(FileUtils.getRecordingPath());
        if (!file.exists()) {
            file.mkdirs();
        }

        final File tempFolder = new File(this.tempDirectory);
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }

        this.fileName = this.getString(R.string.recording_) + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".m4a";
        // tempDirectory must end with a path separator, since the name is appended directly.
        // listRecordedFiles builds paths the same way. Names carry the time to the millisecond, so a
        // quick resume gets a segment of its own, and sorting by name gives the recording order.
        this.filePath = this.tempDirectory + this.fileName;

        Utils.log();
    }

    /**
     * Both branches do the same steps: wire the buttons, configure the builder at the first start,
     * broadcast only on resume, post the foreground notification, set the clock base, and start a
     * one-second timer.
     */
    private void showForegroundNotification(final String action) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel("default", "default", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setLightColor(0);
            notificationChannel.setSound(null, null);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            this.contentIntent = PendingIntent.getActivity(this, 1, this.activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent stopIntent = new Intent(this, RecordingService.class);
            stopIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
            PendingIntent stopService = PendingIntent.getService(this, 0, stopIntent, 0);
            Intent pauseIntent = new Intent(this, RecordingService.class);
            pauseIntent.setAction("ACTION_PAUSE_FOREGROUND_SERVICE");
            PendingIntent pauseService = PendingIntent.getService(this, 0, pauseIntent, 0);
            Intent cancelIntent = new Intent(this, RecordingService.class);
            cancelIntent.setAction("ACTION_CANCEL_FOREGROUND_SERVICE");
            PendingIntent cancelService = PendingIntent.getService(this, 0, cancelIntent, 0);

            this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            this.notificationManager.createNotificationChannel(notificationChannel);
            this.recordingViews.setOnClickPendingIntent(R.id.notification_pause, pauseService);
            this.recordingViews.setOnClickPendingIntent(R.id.notification_stop, stopService);
            this.recordingViews.setOnClickPendingIntent(R.id.notification_cancel, cancelService);

            // Only the first start configures the builder. On resume pause is still true, so the
            // shared builder keeps the icon, title and content from the start of the session.
            if (!this.pause) {
                NotificationCompat.Builder builder = this.notificationBuilder.setSmallIcon(R.drawable.ic_notification).setContentTitle(this.fileName).setContent(this.recordingViews);
                builder.setContentIntent(this.contentIntent);
                builder.setOngoing(true);
                builder.setPriority(NotificationCompat.PRIORITY_MAX);
            }
            // A plain start sends no broadcast from here. Only resume is announced.
            if ("ACTION_RESUME_FOREGROUND_SERVICE".equals(action)) {
                Intent broadcastIntent = new Intent().putExtra("com.tools.android.recorder.broadcast_action_intent", action);
                broadcastIntent.setAction("com.tools.android.recorder.broadcast_recording");
                this.sendBroadcast(broadcastIntent);
            }
            this.startForeground(1001, this.notificationBuilder.build());
            this.startTime = SystemClock.elapsedRealtime();
            // Example: pausing at 42 s and then resuming sets startTime to now minus 42000 ms. The
            // tick one second later computes (1000 + 42000) / 1000 = 43, so the count carries on.
            if (this.pause) {
                // Continue counting from the time already recorded before the pause
                this.startTime = SystemClock.elapsedRealtime() - this.elapsedSeconds * 1000L;
                this.pause = false;
            } else {
                this.startTime = SystemClock.elapsedRealtime();
            }
            // A cancelled Timer cannot be scheduled again, so every start or resume makes a new
            // one. It first fires after 1000 ms and then every 1000 ms, on the Timer's own thread.
            this.timer = new Timer();
            this.timer.scheduleAtFixedRate(new TimerTask() {
                public final void run() {
                    // Integer division truncates. For example, 2999 ms gives 2 seconds.
                    final long elapsed = (SystemClock.elapsedRealtime() - startTime) / 1000L;
                    elapsedSeconds = elapsed;

                    preferencesEditor.putLong("R_SHARE_PRE_CURRENT_TIME", elapsed);
                    preferencesEditor.putString("R_SHARE_PRE_CURRENT_STATE", "STATE_RECORDING");
                    preferencesEditor.apply();

                    activityIntent.putExtra("ELAPSED_TIME", elapsed);
                    activityIntent.putExtra("RECORDING_STATE", "STATE_RECORDING");

                    // Rebuilt with FLAG_UPDATE_CURRENT so that a tap delivers the extras just
                    // written.
                    contentIntent = PendingIntent.getActivity(RecordingService.this.getApplicationContext(), 1, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    notificationBuilder.setContentText(TimeFormatter.formatDurationPattern(elapsed, "mm:ss") + " - " + getString(R.string.recording) + "...");
                    recordingViews.setTextViewText(R.id.recordingStateTextView, TimeFormatter.formatDurationPattern(elapsed, "mm:ss"));

                    notificationBuilder.setContentIntent(contentIntent);
                    // Notifying with the id given to startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(1001, notificationBuilder.build());
                }
            }, 1000L, 1000L);
        } else {
            // Below API 26 the flow is the same without a channel, and the reused compat builder
            // is posted.
            final PendingIntent activity = PendingIntent.getActivity(this, 1, this.activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent stopIntent = new Intent(this, RecordingService.class);
            stopIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
            PendingIntent stopService = PendingIntent.getService(this, 0, stopIntent, 0);
            Intent pauseIntent = new Intent(this, RecordingService.class);
            pauseIntent.setAction("ACTION_PAUSE_FOREGROUND_SERVICE");
            PendingIntent pauseService = PendingIntent.getService(this, 0, pauseIntent, 0);
            Intent cancelIntent = new Intent(this, RecordingService.class);
            cancelIntent.setAction("ACTION_CANCEL_FOREGROUND_SERVICE");
            PendingIntent cancelService = PendingIntent.getService(this, 0, cancelIntent, 0);
            this.notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            this.recordingViews.setOnClickPendingIntent(R.id.notification_pause, pauseService);
            this.recordingViews.setOnClickPendingIntent(R.id.notification_stop, stopService);
            this.recordingViews.setOnClickPendingIntent(R.id.notification_cancel, cancelService);

            // As in the other branch, only the first start configures the builder.
            if (!this.pause) {
                this.notificationBuilder.setSmallIcon(R.drawable.ic_notification).setContentTitle(this.fileName).setContent(this.recordingViews).setContentIntent(activity);
            }
            if ("ACTION_RESUME_FOREGROUND_SERVICE".equals(action)) {
                Intent broadcastIntent = new Intent().putExtra("com.tools.android.recorder.broadcast_action_intent", action);
                broadcastIntent.setAction("com.tools.android.recorder.broadcast_recording");
                this.sendBroadcast(broadcastIntent);
            }
            this.startForeground(1001, this.notificationBuilder.build());
            this.startTime = SystemClock.elapsedRealtime();
            if (this.pause) {
                // Continue counting from the time already recorded before the pause
                this.startTime = SystemClock.elapsedRealtime() - this.elapsedSeconds * 1000L;
                this.pause = false;
            } else {
                this.startTime = SystemClock.elapsedRealtime();
            }
            this.timer = new Timer();

            this.timer.scheduleAtFixedRate(new TimerTask() {
                public final void run() {
                    final long elapsed = (SystemClock.elapsedRealtime() - RecordingService.this.startTime) / 1000L;
                    RecordingService.this.elapsedSeconds = elapsed;

                    preferencesEditor.putLong("R_SHARE_PRE_CURRENT_TIME", elapsed);
                    preferencesEditor.putString("R_SHARE_PRE_CURRENT_STATE", "STATE_RECORDING");
                    preferencesEditor.apply();

                    activityIntent.putExtra("ELAPSED_TIME", elapsed);
                    activityIntent.putExtra("RECORDING_STATE", "STATE_RECORDING");

                    contentIntent = PendingIntent.getActivity(getApplicationContext(), 1, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    notificationBuilder.setContentText(TimeFormatter.formatDurationPattern(elapsed, "mm:ss") + " - " + getString(R.string.recording) + "...");
                    recordingViews.setTextViewText(R.id.recordingStateTextView, TimeFormatter.formatDurationPattern(elapsed, "mm:ss"));
                    notificationBuilder.setContentIntent(contentIntent);

                    notificationManager.notify(1001, notificationBuilder.build());
                }
            }, 1000L, 1000L);
        }

    }

    /**
     * Cancels the timer first, so no tick reposts the notification after it is removed. It then
     * broadcasts the final action, removes the notification with stopForeground(true), and stops
     * the service, which leads to onDestroy. Stop, cancel and a failed start call it.
     */
    private void finishWithAction(final String action) {
        if (this.timer != null) {
            this.timer.cancel();
        }
        Utils.log();
        if ("ACTION_STOP_FOREGROUND_SERVICE".equals(action)) {
            Utils.log();
        } else {
            Utils.log();
        }
        final Intent broadcastIntent = new Intent().putExtra("com.tools.android.recorder.broadcast_action_intent", action);
        broadcastIntent.setAction("com.tools.android.recorder.broadcast_recording");
        this.sendBroadcast(broadcastIntent);
        this.stopForeground(true);
        this.stopSelf();
    }

    /**
     * Returns the paths of the plain files in the temp directory. A missing or empty directory
     * gives an empty array, never null. The files are sorted by name, which is the order they were
     * recorded in, and mergeFiles appends the segments in that order.
     */
    private static String[] listRecordedFiles() {
        List<String> files = new ArrayList<String>();

        String dir = FileUtils.getTempDirectory();
        File folder = new File(dir);
        // listFiles returns null when the folder is missing or is not a directory, and that case
        // is handled like an empty folder.
        File[] listOfFiles = folder.listFiles();

        if (listOfFiles == null || listOfFiles.length == 0)
            return new String[0];
        // File ordering compares path strings. All entries share one folder, so they are ordered
        // by name.
        Arrays.sort(listOfFiles);

        for (File file : listOfFiles) {
            // Subfolders are skipped, so only segment files are merged.
            if (file.isFile()) {
                files.add(dir + file.getName());
            }
        }

        String response[] = new String[files.size()];
        response = files.toArray(response);

        return response;
    }

    // Appends the audio tracks of all recorded parts into a single file
    private static boolean mergeFiles(String[] files, String mergedFile) {
        try {
            List<Movie> inputMovies = new ArrayList<Movie>();
            List<FileDataSourceImpl> sources = new ArrayList<FileDataSourceImpl>();

            for (String file : files) {

                // Each opened source is kept in the list so that it can be closed after the
                // container has been written, because the tracks built from it are used up to that
                // point.
                sources.add(new FileDataSourceImpl(new File(file)));
                try {
                    // Parses the source that was just added, the last one in the list.
                    Movie m = MovieCreator.build(sources.get(sources.size() - 1));
                    inputMovies.add(m);
                } catch (RuntimeException e) {
                    // A segment cut off before its index, as when the app was killed while
                    // recording, cannot be read: it is dropped, and the others are still merged.
                    new File(file).delete();
                }

            }
            // No segment could be parsed, so nothing is written. stopRecording then leaves the
            // temp folder in place.
            if (inputMovies.isEmpty()) {
                return false;
            }

            List<Track> movieTracks = new LinkedList<Track>();

            for (Movie movie : inputMovies) {

                for (Track t : movie.getTracks()) {
                    // "soun" is the MP4 handler type of audio tracks. Any other track is left out
                    // of the merge.
                    if (t.getHandler().equals("soun")) {
                        movieTracks.add(t);
                    }
                }

            }

            Movie outputMovie = new Movie();

            if (!movieTracks.isEmpty()) {
                // AppendTrack joins the tracks end to end in list order, which is the order of the
                // segments. When there is no sound track, an empty movie is still written and the
                // method returns true.
                outputMovie.addTrack(new AppendTrack(movieTracks.toArray(new Track[movieTracks.size()])));
            }

            Container mp4file = new DefaultMp4Builder().build(outputMovie);

            // Mode "rws" writes both the content and the file metadata synchronously to the
            // device.
            FileChannel fc = new RandomAccessFile(mergedFile, "rws").getChannel();

            try {
                mp4file.writeContainer(fc);
            } finally {
                fc.close();
            }
            for (FileDataSourceImpl source : sources) {
                source.close();
            }

            return true;
        } catch (IOException e) {
            Utils.log();
            return false;
        }
    }

    /**
     * Deletes the folder by running rm -r as a separate process, which is not waited for. true
     * means only that the command was started, not that the folder is gone.
     */
    private boolean deleteTempDirectory() {
        try {
            String deleteCmd = "rm -r " + tempDirectory;
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(deleteCmd);

            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
