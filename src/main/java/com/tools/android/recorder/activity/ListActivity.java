/*
 * Lists the audio files in the recording directory, plays one in a modal dialog with a seek bar
 * and pause/resume, and offers delete, rename and share from a per-item popup. A toolbar popup
 * refreshes the list, picks a sort order or opens settings. loadVoices scans the directory into
 * Recording objects, and sortVoices orders them by a key and direction kept in the "R_SHARE_PRE"
 * preferences, which the sort dialog also writes. Playback state (mediaPlayer, seekBar, isPlaying,
 * playPosition) is shared by the play dialog's listeners, the updateProgress timer and onDestroy,
 * which releases the player and stops the timer.
 */
package com.tools.android.recorder.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tools.android.recorder.R;
import com.tools.android.recorder.adapter.VoiceListAdapter;
import com.tools.android.recorder.model.Recording;
import com.tools.android.recorder.util.FileUtils;
import com.tools.android.recorder.util.RecordingSorter;
import com.tools.android.recorder.util.TimeFormatter;
import com.tools.android.recorder.util.Utils;

import java.io.File;
import java.util.ArrayList;

public class ListActivity extends BaseActivity {

    /**
     * Set to this in the constructor, so anonymous listeners, where this means the listener, can
     * reach the activity as an Activity and as a Context.
     */
    Activity activity;
    Context context;
    /**
     * Last known playback position in milliseconds; written by the progress timer and by user
     * drags, and reset to 0 when a dialog opens or closes.
     */
    int playPosition;
    /**
     * Opened in onCreate before loadVoices runs, because sortVoices reads the sort settings from
     * it.
     */
    SharedPreferences prefs;
    /**
     * One editor, created in onCreate and reused by both sort buttons; each button applies its own
     * writes.
     */
    SharedPreferences.Editor prefsEditor;
    /**
     * Its recordings list is changed in place by delete, rename and sort, so the adapter and this
     * activity work on the same entries.
     */
    VoiceListAdapter adapter;
    /**
     * Non-null only while a play dialog holds a prepared player; set back to null on close, on a
     * failed prepare and in onDestroy, which is why listeners and the timer check it first.
     */
    MediaPlayer mediaPlayer;
    /**
     * The bar of the most recently opened play dialog; updateProgress writes to it while a player
     * exists.
     */
    SeekBar seekBar;
    /**
     * Toolbar popup, built on the first action_more press and reused after that; the per-item
     * popup in onCreate is a separate local with the same name.
     */
    private PopupMenu popupMenu;

    private RecyclerView recyclerView;
    /**
     * The list from loadVoices at creation, handed to the adapter; it is null when the directory
     * had no entries.
     */
    private ArrayList<Recording> voices;
    /**
     * Created during construction, so it posts to the thread that built the activity, where the
     * seek bar may be updated.
     */
    private Handler handler = new Handler();
    /**
     * Decides whether the play icon pauses or resumes; it is flipped by start, pause, completion
     * and close.
     */
    boolean isPlaying = false;
    /**
     * A single Runnable instance, so onDestroy's removeCallbacks removes every tick that
     * updateProgress posted.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };


    public ListActivity() {
        activity = this;
        context = this;
        playPosition = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: prefs must exist before loadVoices sorts, and the directory is
        // created before it is scanned.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        this.prefs = getSharedPreferences("R_SHARE_PRE", MODE_PRIVATE);
        this.prefsEditor = this.prefs.edit();
        setupToolbar(getResources().getString(R.string.list));
        // Ensures the directory exists before loadVoices lists it.
        FileUtils.createRecordingDirectory(this.context);
        this.recyclerView = findViewById(R.id.recyclerViewVoiceList);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this.context));
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());
        this.voices = loadVoices();
        this.adapter = new VoiceListAdapter(this.context, this.voices);
        this.recyclerView.setAdapter(this.adapter);
        // The adapter calls this with the tapped item and an action code; a null item does
        // nothing.
        this.adapter.onItemClickListener = new VoiceListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(final View view, final Recording obj, int action) {
                if (obj == null) {
                    return;
                }
                // 1: play the recording, 2: show the edit menu
                switch (action) {
                    case 1:
                        // The dialog cannot be cancelled by back or an outside touch, so the close
                        // icon is the only way out, and that is where the player is released.
                        View dialogView = getLayoutInflater().inflate(R.layout.layout_play_voice, null, false);
                        final AlertDialog dialogPlay = new AlertDialog.Builder(ListActivity.this).create();
                        dialogPlay.setView(dialogView);
                        dialogPlay.setCancelable(false);
                        dialogPlay.setCanceledOnTouchOutside(false);
                        dialogPlay.show();
                        ((TextView) dialogView.findViewById(R.id.textViewVoiceName)).setText(obj.name);
                        final ImageView imageViewClose = dialogView.findViewById(R.id.imageViewClose);
                        final ImageView imageViewPlay = dialogView.findViewById(R.id.imageViewPlay);

                        // The pause icon is shown at once because playback starts right away
                        // below.
                        imageViewPlay.setImageResource(R.drawable.media_pause_128_1);
                        // Each dialog gets a new player; prepare() is synchronous, so the duration
                        // is known when start() returns.
                        mediaPlayer = new MediaPlayer();
                        try {
                            mediaPlayer.setDataSource(obj.path);
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                            isPlaying = true;
                        } catch (Exception e) {
                            // A file that cannot be prepared is not played: the dialog closes.
                            Utils.log();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            dialogPlay.dismiss();
                            break;
                        }
                        // Starts at 0 with the bar's maximum set to the duration in milliseconds,
                        // so positions map one to one onto progress. Example: a 65-second file
                        // gives max 65000, and after 2 seconds a tick sets progress near 2000.
                        playPosition = 0;

                        seekBar = dialogView.findViewById(R.id.seekBarPlaying);
                        seekBar.setProgress(playPosition);
                        mediaPlayer.seekTo(playPosition);
                        seekBar.setMax(mediaPlayer.getDuration());
                        // Starts the repeating tick that keeps the bar in step with playback.
                        updateProgress();
                        // On completion only the icon and flag reset; the player stays prepared,
                        // so a later play press calls start() again, which replays from the
                        // beginning.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                imageViewPlay.setImageResource(R.drawable.media_play_128_1);
                                isPlaying = false;
                            }
                        });
                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (null != mediaPlayer) {
                                    // Only drags by the user seek. The timer's setProgress calls
                                    // report fromUser false, so they do not seek the player back
                                    // into itself.
                                    if (fromUser) {
                                        mediaPlayer.seekTo(progress);
                                        playPosition = progress;
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {

                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {

                            }
                        });


                        // Stop and release are guarded together; the state is cleared and the
                        // dialog dismissed even if either throws.
                        imageViewClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    mediaPlayer.stop();
                                    mediaPlayer.release();
                                } catch (Exception e) {
                                    Utils.log();
                                }
                                isPlaying = false;
                                mediaPlayer = null;
                                playPosition = 0;
                                imageViewPlay.setImageResource(R.drawable.media_play_128_1);
                                dialogPlay.dismiss();
                            }
                        });

                        imageViewPlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Toggles on isPlaying rather than asking the player. The icon
                                // changes before the call, so it shows the target state even if
                                // the call throws.
                                if (isPlaying) {
                                    try {
                                        imageViewPlay.setImageResource(R.drawable.media_play_128_1);
                                        mediaPlayer.pause();
                                        isPlaying = false;
                                    } catch (Exception e) {
                                        Utils.log();
                                    }
                                } else {
                                    try {
                                        imageViewPlay.setImageResource(R.drawable.media_pause_128_1);
                                        mediaPlayer.start();
                                        isPlaying = true;
                                    } catch (Exception e) {
                                        Utils.log();
                                    }
                                }
                            }
                        });
                        break;
                    case 2:
                        // The theme wrapper styles the popup, which is anchored to the tapped
                        // row's view and aligned right.
                        final ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.PopupMenu);
                        final PopupMenu popupMenu = new PopupMenu(ctw, view, Gravity.RIGHT);

                        popupMenu.inflate(R.menu.popup_edit);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem menuItem) {
                                switch (menuItem.getItemId()) {
                                    case R.id.mnu_delete:
                                        try {
                                            // Matches by file name, not by object, and removes
                                            // only the first match. The loop breaks straight after
                                            // remove, so the iterator is not advanced past the
                                            // change to the list.
                                            for (Recording item : adapter.recordings) {
                                                if (!item.name.equals(obj.name)) {
                                                    continue;
                                                }
                                                Utils.log();
                                                new File(item.path).delete();
                                                adapter.recordings.remove(item);
                                                break;
                                            }
                                            // Redraws the whole list, since the removed row's
                                            // index was not tracked.
                                            adapter.notifyDataSetChanged();
                                        } catch (Exception e) {
                                            Utils.log();
                                        }
                                        // Runs after the delete attempt, including when it threw,
                                        // passing the recording directory.
                                        Utils.scanMediaFile(context, FileUtils.getRecordingPath());
                                        break;
                                    case R.id.mnu_rename:

                                        // Reuses the save-recording layout, filled in with the
                                        // current name, as the rename form.
                                        View layoutSaveRec = getLayoutInflater().inflate(R.layout.layout_save_record, null, false);
                                        final AlertDialog dialogRename = new AlertDialog.Builder(context).create();
                                        dialogRename.setView(layoutSaveRec);
                                        dialogRename.setCancelable(true);
                                        dialogRename.setCanceledOnTouchOutside(true);
                                        dialogRename.show();

                                        final EditText editTextVoiceName = layoutSaveRec.findViewById(R.id.editTextVoiceName);
                                        editTextVoiceName.setText(obj.name);

                                        final String parentRecordingRootPath = FileUtils.getRecordingPath();
                                        Button btnSave = layoutSaveRec.findViewById(R.id.btnSave);
                                        Button btnCancel = layoutSaveRec.findViewById(R.id.btnDiscard);

                                        btnCancel.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                dialogRename.dismiss();
                                            }
                                        });

                                        btnSave.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                dialogRename.dismiss();
                                                try {
                                                    // The new name is used exactly as typed, with no
                                                    // extension added. Example: renaming "memo.m4a" to
                                                    // "talk" gives a file named "talk" in the recording
                                                    // directory.
                                                    String newName = editTextVoiceName.getText().toString();
                                                    File currentFile = new File(obj.path);
                                                    // The target is always in the recording root
                                                    // directory, whatever folder the source file was in.
                                                    File newFile = new File(parentRecordingRootPath, newName);

                                                    // The list changes only if the source file exists
                                                    // and renameTo returns true; otherwise nothing
                                                    // changes and no message is shown.
                                                    if (currentFile.exists()) {
                                                        boolean renamed = currentFile.renameTo(newFile);
                                                        if (renamed) {
                                                            ArrayList<Recording> recordings = adapter.recordings;
                                                            int index = 0;
                                                            for (Recording s : recordings) {
                                                                if (s.name.equals(obj.name)) {
                                                                    s.name = newName;
                                                                    obj.name = newName;
                                                                    // Keeps the folder and swaps the part after the last
                                                                    // "/": "/x/rec/a.m4a" renamed to "b.m4a" becomes
                                                                    // "/x/rec/b.m4a". obj may be the same object as s,
                                                                    // and both are updated.
                                                                    s.path = s.path.substring(0, s.path.lastIndexOf("/") + 1) + newName;
                                                                    obj.path = obj.path.substring(0, obj.path.lastIndexOf("/") + 1) + newName;
                                                                    recordings.set(index, s);
                                                                    // Redraws only the renamed row, at the index counted
                                                                    // during the loop.
                                                                    adapter.notifyItemChanged(index);
                                                                    break;
                                                                }
                                                                index++;
                                                            }
                                                        }
                                                    }
                                                } catch (Exception e) {
                                                    // Shown only when an exception is thrown, not when
                                                    // renameTo returns false.
                                                    Utils.showToast(context, "Error when change name");
                                                }
                                            }
                                        });

                                        break;
                                    case R.id.mnu_share:
                                        File shareFile = new File(obj.path);
                                        // The authority must match a FileProvider declared in the
                                        // manifest; the content URI lets the receiving app read
                                        // the file through the chooser.
                                        Uri shareUri = FileProvider.getUriForFile(ListActivity.this.context
                                                , "com.tools.android.recorder.fileprovider", shareFile);
                                        try {
                                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                            shareIntent.setType("audio/*");
                                            shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                                            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share)));
                                        } catch (Exception e) {
                                            // A failure to start the chooser is shown in a dialog
                                            // titled with the app name.
                                            Utils.showDialog(context, context.getResources().getString(R.string.app_name),
                                                    "Error " + e.getMessage());
                                        }
                                        break;
                                    default:
                                        // Returning false leaves item IDs not handled here to the
                                        // menu's default handling.
                                        return false;
                                }
                                return true;
                            }
                        });

                        popupMenu.show();
                }
            }
        };
        this.loadBannerAd();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the action_more entry, which opens the toolbar popup below.
        getMenuInflater().inflate(R.menu.list_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only action_more is handled here; other items go to the base class.
        if (id != R.id.action_more) {
            return super.onOptionsItemSelected(item);
        }
        final Toolbar toolbar = this.toolbar;
        // The popup and its listener are built once, and later presses only show it again.
        if (this.popupMenu == null) {
            ContextThemeWrapper ctw = new ContextThemeWrapper(this.context, R.style.PopupMenu);
            this.popupMenu = new PopupMenu(ctw, toolbar, Gravity.RIGHT);
            this.popupMenu.inflate(R.menu.popup_sortby);
            this.popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.mnu_refresh:
                            // Refresh recreates the directory if needed, rescans it, and passes
                            // the new sorted list to the adapter.
                            FileUtils.createRecordingDirectory(ListActivity.this.context);
                            ListActivity.this.adapter.setRecordings(ListActivity.this.loadVoices());
                            return true;
                        case R.id.mnu_sortby:
                            View layoutSortBy = getLayoutInflater().inflate(R.layout.layout_sort_by, null, false);
                            final AlertDialog dialogSort = new AlertDialog.Builder(context).create();
                            dialogSort.setView(layoutSortBy);
                            dialogSort.setCancelable(true);
                            dialogSort.setCanceledOnTouchOutside(true);
                            dialogSort.show();

                            // The defaults match sortVoices, so the dialog shows date, descending,
                            // when nothing is stored yet.
                            String ssortby = ListActivity.this.prefs.getString("R_SHARE_PRE_SORT_BY",
                                    "SORT_BY_DATE");
                            String ssortdesc = ListActivity.this.prefs.getString("R_SHARE_PRE_SORT_DESC",
                                    "SORT_DESC");
                            // Any stored value other than "SORT_DESC" counts as ascending.
                            boolean sortdesc = "SORT_DESC".equals(ssortdesc);

                            final AppCompatRadioButton radioButtonSortByName = layoutSortBy.findViewById(R.id.radioButtonSortByName);
                            final AppCompatRadioButton radioButtonSortByDate = layoutSortBy.findViewById(R.id.radioButtonSortByDate);
                            final AppCompatRadioButton radioButtonSortByDuration = layoutSortBy.findViewById(R.id.radioButtonSortByDuration);
                            // The radio for the stored key is checked and only its label gets the
                            // direction suffix. Example: SORT_BY_NAME with SORT_ASC shows the name
                            // label plus " (Ascending)". An unknown key checks no radio and leaves
                            // the layout's labels.
                            if ("SORT_BY_NAME".equals(ssortby)) {
                                radioButtonSortByName.setChecked(true);
                                radioButtonSortByName.setText(ListActivity.this.getResources().getString(R.string.name)
                                        + ((!sortdesc) ? " (Ascending)" : " (Descending)"));
                                radioButtonSortByDate.setText(ListActivity.this.getResources().getString(R.string.date));
                                radioButtonSortByDuration.setText(ListActivity.this.getResources().getString(R.string.duration));

                            } else if ("SORT_BY_DATE".equals(ssortby)) {
                                radioButtonSortByDate.setChecked(true);
                                radioButtonSortByName.setText(ListActivity.this.getResources().getString(R.string.name));
                                radioButtonSortByDate.setText(ListActivity.this.getResources().getString(R.string.date)
                                        + ((!sortdesc) ? " (Ascending)" : " (Descending)"));
                                radioButtonSortByDuration.setText(ListActivity.this.getResources().getString(R.string.duration));
                            } else if ("SORT_BY_DURATION".equals(ssortby)) {
                                radioButtonSortByDuration.setChecked(true);
                                radioButtonSortByName.setText(ListActivity.this.getResources().getString(R.string.name));
                                radioButtonSortByDate.setText(ListActivity.this.getResources().getString(R.string.date));
                                radioButtonSortByDuration.setText(ListActivity.this.getResources().getString(R.string.duration)
                                        + ((!sortdesc) ? " (Ascending)" : " (Descending)"));
                            }


                            Button btnAscending = layoutSortBy.findViewById(R.id.btnAscending);
                            Button btnDescending = layoutSortBy.findViewById(R.id.btnDescending);

                            // The key comes from whichever radio is checked, with date when none
                            // is. apply() updates the in-memory preferences at once, so sortVoices
                            // below already reads the new key and direction while the disk write
                            // finishes in the background.
                            btnAscending.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialogSort.dismiss();
                                    String sortBy = "SORT_BY_DATE";
                                    if (radioButtonSortByName.isChecked()) {
                                        sortBy = "SORT_BY_NAME";
                                    } else if (radioButtonSortByDate.isChecked()) {
                                        sortBy = "SORT_BY_DATE";
                                    } else if (radioButtonSortByDuration.isChecked()) {
                                        sortBy = "SORT_BY_DURATION";
                                    }
                                    ListActivity.this.prefsEditor.putString("R_SHARE_PRE_SORT_BY", sortBy);
                                    ListActivity.this.prefsEditor.putString("R_SHARE_PRE_SORT_DESC", "SORT_ASC");
                                    ListActivity.this.prefsEditor.apply();
                                    ArrayList<Recording> voices = ListActivity.this.adapter.recordings;
                                    // Sorts the adapter's own list in place, then hands the same
                                    // list back so the adapter redraws it.
                                    sortVoices(voices);
                                    ListActivity.this.adapter.setRecordings(voices);
                                }
                            });

                            // Same as the ascending button, but stores "SORT_DESC" so the chosen
                            // key is sorted in reverse.
                            btnDescending.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialogSort.dismiss();
                                    String sortBy = "SORT_BY_DATE";
                                    if (radioButtonSortByName.isChecked()) {
                                        sortBy = "SORT_BY_NAME";
                                    } else if (radioButtonSortByDate.isChecked()) {
                                        sortBy = "SORT_BY_DATE";
                                    } else if (radioButtonSortByDuration.isChecked()) {
                                        sortBy = "SORT_BY_DURATION";
                                    }
                                    ListActivity.this.prefsEditor.putString("R_SHARE_PRE_SORT_BY", sortBy);
                                    ListActivity.this.prefsEditor.putString("R_SHARE_PRE_SORT_DESC", "SORT_DESC");
                                    ListActivity.this.prefsEditor.apply();
                                    ArrayList<Recording> voices = ListActivity.this.adapter.recordings;
                                    sortVoices(voices);
                                    ListActivity.this.adapter.setRecordings(voices);
                                }
                            });
                            return true;
                        case R.id.mnu_setting:
                            // Passes the activity, not the themed wrapper, to the settings dialog.
                            Utils.showSettingsDialog(activity);
                            return true;
                        default:
                            return false;
                    }
                }
            });
        }
        this.popupMenu.show();
        return true;
    }

    /**
     * Reposts itself through progressUpdater every 200 ms, about five ticks a second. It keeps
     * posting even while mediaPlayer is null, so after the first call the loop runs until onDestroy
     * removes it. The seek bar is only updated while a player exists.
     */
    final void updateProgress() {
        // The position in milliseconds is written straight to the bar, whose maximum was set to
        // the duration, and kept in playPosition.
        if (this.mediaPlayer != null) {
            int position = this.mediaPlayer.getCurrentPosition();
            this.seekBar.setProgress(position);
            this.playPosition = position;
        }
        this.handler.postDelayed(this.progressUpdater, 200);
    }

    @Override
    public void onDestroy() {
        try {
            // A player that is currently playing is stopped first; any player is released. The
            // reference is dropped in every case.
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.stop();
                this.mediaPlayer.release();
            } else if (this.mediaPlayer != null) {
                this.mediaPlayer.release();
            }
        } catch (Exception e) {
            Utils.log();
        }
        this.mediaPlayer = null;
        this.handler.removeCallbacks(this.progressUpdater);
        super.onDestroy();
    }

    /**
     * Returns null, not an empty list, when listFiles gives null or no entries; subdirectories are
     * skipped. Each file's duration is read from its media metadata, which can be null, and goes
     * through Utils.parseLongOrZero before formatting.
     */
    final ArrayList<Recording> loadVoices() {
        ArrayList<Recording> voices = null;
        String parentRecordingRootPath = FileUtils.getRecordingPath();
        File parent = new File(parentRecordingRootPath);
        File[] voicesFiles = parent.listFiles();
        if (voicesFiles != null && voicesFiles.length != 0) {
            voices = new ArrayList<>();
            for (File voice : voicesFiles) {
                if (voice.isFile()) {
                    // A new retriever per file, released as soon as the duration string is read.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    retriever.setDataSource(voice.getAbsolutePath());
                    String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // release() declares IOException in the newer SDKs this builds against.
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        Utils.log();
                    }

                    Recording vo = new Recording();
                    vo.name = voice.getName();
                    vo.path = voice.getAbsolutePath();
                    // The duration is stored as a formatted string and the timestamp as the file's
                    // last-modified time in milliseconds.
                    vo.duration = TimeFormatter.formatDuration(Utils.parseLongOrZero(duration));
                    vo.timestamp = voice.lastModified();
                    // The human-readable file size, such as "1.2 MB".
                    vo.size = Formatter.formatShortFileSize(this.context, voice.length());
                    voices.add(vo);
                }
            }
            // Sorted once, after every file has been added.
            sortVoices(voices);
        }
        return voices;
    }

    /**
     * Sorts the given list in place. It defaults to date, descending, when nothing is stored, and
     * an unknown key leaves the order unchanged.
     */
    private void sortVoices(ArrayList<Recording> voices) {
        String ssortby = this.prefs.getString("R_SHARE_PRE_SORT_BY", "SORT_BY_DATE");
        String ssortdesc = this.prefs.getString("R_SHARE_PRE_SORT_DESC", "SORT_DESC");
        boolean sortdesc = "SORT_DESC".equals(ssortdesc);
        if ("SORT_BY_DATE".equals(ssortby)) {
            RecordingSorter.sortByDate(voices, sortdesc);
        } else if ("SORT_BY_NAME".equals(ssortby)) {
            RecordingSorter.sortByName(voices, sortdesc);
        } else if ("SORT_BY_DURATION".equals(ssortby)) {
            RecordingSorter.sortByDuration(voices, sortdesc);
        }
    }
}
