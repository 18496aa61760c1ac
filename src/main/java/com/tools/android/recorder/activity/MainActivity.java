/*
 * Drives the recording screen. The record button toggles between starting and pausing a
 * RecordingService, and stop and close end or cancel it, each by sending the service an intent
 * with an action string. The UI state held in paused, recordedTime and the chronometer is changed
 * both in the click handlers and in RecordingReceiver, which reacts to broadcasts carrying the
 * same action names. On creation it restores an earlier session from SharedPreferences, and the
 * receiver saves the reset when a recording ends. Permissions are requested through a dialog at
 * start and again when record is tapped without them.
 */
package com.tools.android.recorder.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;

import com.onemobi.ads.config.AdManager;
import com.tools.android.recorder.R;
import com.tools.android.recorder.services.RecordingService;
import com.tools.android.recorder.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {

    Activity activity = this;
    Context context = this;

    /**
     * Cached result of the last permission check. It is set true below API 23, where permissions
     * are granted at install.
     */
    boolean permissionsGranted = false;
    private boolean interstitialAddStarted = false;
    /**
     * True while idle or paused. The record button starts or resumes when this is true and pauses
     * when it is false.
     */
    boolean paused = true;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    int permissionRequestCode = 1001;

    Chronometer timer;
    Intent serviceIntent;
    ImageView recordButton;
    ImageView stopButton;
    ImageView closeButton;

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * Zero means no session is in progress. Otherwise it holds either the seconds restored from
     * preferences or, after a pause, the elapsedRealtime in milliseconds at which the pause began,
     * which is used to shift the chronometer base on resume.
     */
    long recordedTime = 0;
    /**
     * Phase of the animated dots in the status text, cycling through 0, 1 and 2.
     */
    private int tickCount = 0;
    private TextView statusText;
    /**
     * Prevents the receiver from being registered twice across repeated onResume calls.
     */
    private boolean receiverRegistered = false;
    private RecordingReceiver receiver;
    /**
     * Built on the first settings tap and reused after that.
     */
    private PopupMenu popupMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The explanation dialog appears only when a permission is missing. Its OK button runs the
        // request, so nothing is requested if the user dismisses the dialog.
        if (!checkPermissions()) {
            try {
                AlertDialog dialog = new AlertDialog.Builder(context).create();
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setTitle(getResources().getString(R.string.grant_permission));
                dialog.setMessage(getResources().getString(R.string.grant_message));
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), (dialog1, which) -> {
                    dialog1.dismiss();

                    // Runtime permissions do not exist below API 23, so the flag is set without a
                    // request.
                    if (Build.VERSION.SDK_INT < 23) {
                        permissionsGranted = true;
                        return;
                    }

                    List<String> permissionsNeeded = new ArrayList<>();

                    try {
                        // A missing write permission adds both storage permissions to the request,
                        // because checkPermissions needs read as well; read on its own is not
                        // checked here.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                            permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                            permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
                        }
                    } catch (Exception e) {
                    }

                    try {
                        // An empty list means everything was already granted, so the flag is set
                        // without showing the system prompt.
                        if (permissionsNeeded.size() > 0) {
                            String[] permissionsArray = permissionsNeeded.toArray(new String[permissionsNeeded.size()]);
                            ActivityCompat.requestPermissions(activity, permissionsArray, permissionRequestCode);
                        } else {
                            permissionsGranted = true;
                        }
                    } catch (Exception e) {
                    }
                });
                dialog.show();
            } catch (Exception e) {
                Utils.log();
            }
        }

        Utils.log();
        // Root screen: the app-name title and microphone icon, with home doing nothing.
        setupDefaultToolbar();

        closeButton = findViewById(R.id.imageViewBtnClose);
        recordButton = findViewById(R.id.imageViewBtnRec);
        stopButton = findViewById(R.id.imageViewBtnStop);
        // Close and stop stay hidden until a session exists.
        closeButton.setVisibility(View.INVISIBLE);
        stopButton.setVisibility(View.INVISIBLE);

        timer = findViewById(R.id.chronometerTimer);
        timer.setBase(SystemClock.elapsedRealtime());
        statusText = findViewById(R.id.textViewRecordingState);
        statusText.setText(getResources().getString(R.string.record_prompt));

        Utils.log();
        // Session state comes from the private preferences file; RecordingReceiver resets the time
        // key to zero on stop or cancel.
        prefs = getSharedPreferences("R_SHARE_PRE", MODE_PRIVATE);
        prefsEditor = prefs.edit();
        recordedTime = prefs.getLong("R_SHARE_PRE_CURRENT_TIME", 0L);
        // A missing state defaults to recording.
        String currentState = prefs.getString("R_SHARE_PRE_CURRENT_STATE", "STATE_RECORDING");

        // A positive saved time means a session was running before this activity was created.
        if (recordedTime > 0) {
            // The stored value is in seconds. For 45, the base becomes now minus 45000 ms, so the
            // chronometer shows 00:45.
            timer.setBase(SystemClock.elapsedRealtime() - recordedTime * 1000);

            if (currentState.equals("STATE_RECORDING")) {
                startTimer();
                recordButton.setImageResource(R.drawable.media_pause_128);
                paused = false;
            } else if (currentState.equals("STATE_PAUSING")) {
                recordButton.setImageResource(R.drawable.rec_128);
                paused = true;
                // For a paused session, the time is replaced by the current elapsedRealtime, which
                // treats now as the moment of pause. A later resume then shifts the base only by
                // the time spent paused from here on.
                recordedTime = SystemClock.elapsedRealtime();
            }

            // An intent is prepared so close and stop work without tapping record first.
            serviceIntent = new Intent(context, RecordingService.class);
            stopButton.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        } else {
            timer.setBase(SystemClock.elapsedRealtime());
            stopButton.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.INVISIBLE);
        }

        Utils.log();
        // Cancel asks the service to drop the session and resets the buttons and chronometer at
        // once. recordedTime and the saved time are reset only when the cancel broadcast reaches
        // RecordingReceiver.
        closeButton.setOnClickListener(v -> {
            try {
                serviceIntent.setAction("ACTION_CANCEL_FOREGROUND_SERVICE");
                startService(serviceIntent);

                recordButton.setImageResource(R.drawable.rec_128);
                closeButton.setVisibility(View.INVISIBLE);
                stopButton.setVisibility(View.INVISIBLE);
                timer.setBase(SystemClock.elapsedRealtime());
                timer.stop();
            } catch (Exception e) {
                Utils.log();
            }
        });

        recordButton.setOnClickListener(v -> {
            // Without all permissions, the tap only requests them (or sets the flag below API 23)
            // and does not start recording; the user has to tap again.
            if (!checkPermissions()) {
                if (Build.VERSION.SDK_INT < 23) {
                    permissionsGranted = true;
                    return;
                }

                List<String> permissionsNeeded = new ArrayList<>();

                try {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                } catch (Exception e) {
                }
                try {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                        permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
                    }
                } catch (Exception e) {
                }

                try {
                    if (permissionsNeeded.size() > 0) {
                        String[] permissionsArray = permissionsNeeded.toArray(new String[permissionsNeeded.size()]);
                        ActivityCompat.requestPermissions(activity, permissionsArray, permissionRequestCode);
                    } else {
                        permissionsGranted = true;
                    }
                } catch (Exception e) {
                }

            } else {
                try {
                    // A fresh intent is built on every tap, and close and stop reuse it
                    // afterwards.
                    serviceIntent = new Intent(context, RecordingService.class);
                    if (paused) {
                        paused = false;
                        recordButton.setImageResource(R.drawable.media_pause_128);
                        closeButton.setVisibility(View.VISIBLE);
                        stopButton.setVisibility(View.VISIBLE);

                        // Zero starts the chronometer from 00:00. Otherwise the base moves forward
                        // by the time since the pause. For example, with base 100000 and a pause
                        // at elapsedRealtime 130000 (showing 00:30), resuming at 150000 moves the
                        // base to 120000, and the display continues from 00:30.
                        if (recordedTime == 0) {
                            timer.setBase(SystemClock.elapsedRealtime());
                            paused = false;
                        } else {
                            long pausedTime = SystemClock.elapsedRealtime() - recordedTime;
                            timer.setBase(timer.getBase() + pausedTime);
                            paused = false;
                        }

                        startTimer();
                        // ContextCompat calls startForegroundService on API 26 and above, and
                        // startService below that.
                        serviceIntent.setAction("ACTION_START_FOREGROUND_SERVICE");
                        ContextCompat.startForegroundService(context, serviceIntent);
                    } else {
                        // Pausing here only flips the flag and icon; stopping the chronometer and
                        // recording the pause time are left to the receiver's pause branch.
                        paused = true;
                        recordButton.setImageResource(R.drawable.rec_128);
                        serviceIntent.setAction("ACTION_PAUSE_FOREGROUND_SERVICE");
                        startService(serviceIntent);
                    }
                } catch (Exception e) {
                    Utils.log();
                }
            }
        });

        // Works like close but sends the stop action; the receiver's stop branch resets
        // recordedTime and the saved time.
        stopButton.setOnClickListener(v -> {

            try {
                serviceIntent.setAction("ACTION_STOP_FOREGROUND_SERVICE");
                startService(serviceIntent);

                recordButton.setImageResource(R.drawable.rec_128);
                closeButton.setVisibility(View.INVISIBLE);
                stopButton.setVisibility(View.INVISIBLE);
                timer.setBase(SystemClock.elapsedRealtime());
                timer.stop();
            } catch (Exception e) {
                Utils.log();
            }
        });

        // Banner loading needs activity_main to be set, because it looks up the ad container by
        // id.
        loadBannerAd();
        new Utils.VersionChecker().execute(new Void[0]);
        // The interstitial requested here is the one shown when the list screen is opened from the
        // menu.
        loadInterstitialAd(context);
        AdManager.startAdsReceiver(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Unknown items, home included, go to BaseActivity, which ignores home on this untitled
     * screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_list:
                startActivity(new Intent(context, ListActivity.class));
                // Shows the interstitial loaded in onCreate, if one is ready.
                showInterstitialAd();
                return true;

            case R.id.action_settings:
                final Toolbar anchor = toolbar;
                // The popup is created once, themed by R.style.PopupMenu and anchored to the
                // toolbar's right edge; later taps reuse it.
                if (popupMenu == null) {
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(context, R.style.PopupMenu);
                    popupMenu = new PopupMenu(wrapper, anchor, Gravity.RIGHT);
                    popupMenu.inflate(R.menu.popup_setting);
                    popupMenu.setOnMenuItemClickListener(popupItem -> {

                        switch (popupItem.getItemId()) {
                            case R.id.mnu_share:
                                Utils.shareApp(context);
                                return true;
                            case R.id.mnu_setting:
                                Utils.showSettingsDialog(activity);
                                return true;

                            case R.id.mnu_rate:
                                Utils.openPlayStore(context);
                                return true;

                            case R.id.mnu_about:
                                startActivity(new Intent(context, AboutActivity.class));
                                return true;

                            // Returning false leaves unknown popup items unhandled.
                            default:
                                return false;
                        }
                    });
                }
                popupMenu.show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Requires write storage, read storage and audio; the result is also stored in
     * permissionsGranted.
     */
    final boolean checkPermissions() {
        if (Build.VERSION.SDK_INT < 23) {
            permissionsGranted = true;
        } else {
            permissionsGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        }
        return permissionsGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == permissionRequestCode) {
            // Rechecks write storage and audio with the system rather than reading grantResults. A
            // denial leaves the flag unchanged.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = true;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered on resume but unregistered only in onDestroy, so broadcasts still update the
        // UI while the activity is in the background.
        try {
            if (!receiverRegistered) {
                if (receiver == null) {
                    receiver = new RecordingReceiver();
                }
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.tools.android.recorder.broadcast_recording");
                registerReceiver(receiver, intentFilter);
                receiverRegistered = true;
            }
        } catch (Exception e) {
            Utils.log();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (receiverRegistered) {
            unregisterReceiver(receiver);
            // Dropping the receiver makes a later registration build a new one.
            receiver = null;
            receiverRegistered = false;
        }
    }

    /**
     * Called on every start or resume. Setting the listener again replaces the previous one, and
     * tickCount is not reset, so the dots continue from their current phase.
     */
    final void startTimer() {
        timer.start();
        timer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer ch) {
                // The chronometer ticks about once a second, so the suffix cycles through ". ", ".
                // ." and ". . ." over three ticks.
                if (tickCount == 0) {
                    statusText.setText(getString(R.string.recording) + " .");
                }

                if (tickCount == 1) {
                    statusText.setText(getString(R.string.recording) + " . .");
                }

                if (tickCount == 2) {
                    statusText.setText(getString(R.string.recording) + " . . .");
                    // Setting -1 lets the increment below bring the count back to 0.
                    tickCount = -1;
                }
                tickCount++;
            }
        });
    }

    /**
     * Keeps the screen in step with the actions broadcast under the recording filter. The action
     * name arrives as a string extra, not as the intent's own action.
     */
    final class RecordingReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getStringExtra("com.tools.android.recorder.broadcast_action_intent");
            Utils.log();

            // Resume repeats the record button's resume path, except that it sends nothing to the
            // service.
            if ("ACTION_RESUME_FOREGROUND_SERVICE".equals(action)) {
                paused = false;
                recordButton.setImageResource(R.drawable.media_pause_128);
                closeButton.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.VISIBLE);

                if (recordedTime == 0) {
                    timer.setBase(SystemClock.elapsedRealtime());
                } else {
                    long pausedTime = SystemClock.elapsedRealtime() - recordedTime;
                    timer.setBase(timer.getBase() + pausedTime);
                }

                startTimer();
                // The extra increment advances the dot phase by one.
                tickCount++;
            } else if ("ACTION_PAUSE_FOREGROUND_SERVICE".equals(action)) {
                paused = true;
                recordButton.setImageResource(R.drawable.rec_128);
                statusText.setText(getString(R.string.recording_paused));
                timer.stop();
                // Marks the start of the pause for the base shift on the next resume.
                recordedTime = SystemClock.elapsedRealtime();
            } else if ("ACTION_STOP_FOREGROUND_SERVICE".equals(action)) {
                recordButton.setImageResource(R.drawable.rec_128);
                closeButton.setVisibility(View.INVISIBLE);
                stopButton.setVisibility(View.INVISIBLE);
                timer.stop();
                timer.setBase(SystemClock.elapsedRealtime());
                statusText.setText(getString(R.string.record_prompt));
                paused = true;
                // Zeroing and saving the time makes the next onCreate start a fresh session
                // instead of restoring one.
                recordedTime = 0;

                prefsEditor.putLong("R_SHARE_PRE_CURRENT_TIME", recordedTime);
                prefsEditor.apply();
            } else if ("ACTION_CANCEL_FOREGROUND_SERVICE".equals(action)) {
                recordButton.setImageResource(R.drawable.rec_128);
                closeButton.setVisibility(View.INVISIBLE);
                stopButton.setVisibility(View.INVISIBLE);
                timer.stop();
                timer.setBase(SystemClock.elapsedRealtime());
                statusText.setText(getString(R.string.record_prompt));
                paused = true;
                recordedTime = 0;

                prefsEditor.putLong("R_SHARE_PRE_CURRENT_TIME", recordedTime);
                prefsEditor.apply();
            } else {
                // Unknown or missing actions are only logged.
                Utils.log();
            }
        }
    }
}
