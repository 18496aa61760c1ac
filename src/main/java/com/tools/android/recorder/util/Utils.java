/*
 * Gathers app-wide helpers: network and blank-string checks, toasts, date formatting, media
 * scanning, store and share intents, dialogs, and a background task that reads the published
 * version number. The settings dialog and the quality popup share the "R_SHARE_PRE" preferences
 * file. The dialog reads the quality index, channel count and call-blocking flag when it opens,
 * and its listeners write each change straight back with apply(). The quality index stored by the
 * popup also indexes Config.qualityNames, so it must stay within 0 to 2. VersionChecker leaves its
 * result in the static latestVersion field.
 */
package com.tools.android.recorder.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.tools.android.recorder.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.jsoup.Connection;
import org.jsoup.helper.HttpConnection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Collector;
import org.jsoup.select.Evaluator;

public final class Utils {
    
	private static String logTag = "Utils-LOG";
	public static boolean flag = false;
	public static int counter = 0;
	/**
	 * Written on the main thread by VersionChecker.onPostExecute; stays null until that task
	 * finishes, and is null again when no version was found.
	 */
	public static String latestVersion;

	/**
	 * Marks a spot where the app reports an event or an error. It takes no message, so nothing is
	 * written.
	 */
	public static void log() {
		
	}

	/**
	 * True only when the mobile or Wi-Fi network reports CONNECTED. Other
	 * network types are not consulted.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// either info may be null on devices lacking that network type
		NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if ((mobileInfo != null && mobileInfo.getState() == NetworkInfo.State.CONNECTED) || (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED)) {
			return true;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Null, empty and whitespace-only text such as "  " counts as blank, because trim strips
	 * leading and trailing spaces and control characters.
	 */
	public static boolean isBlank(String str) {
        if (str == null) {
            return true;
        }
        return "".equals(str.trim());
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a fresh SimpleDateFormat on each call, using the default locale; an invalid pattern
     * throws IllegalArgumentException.
     */
    public static String formatDate(Date date, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    /**
     * Asks the media scanner to index the file at path so media apps can see it; returns early
     * when no Uri was built, and ignores any failure while sending the broadcast.
     */
    public static void scanMediaFile(Context context, String path) {
        Uri uri = null;
        try {
            File file = new File(path);
            uri = Uri.fromFile(file);
        }
        catch (Exception e) {
            try {
                Uri.parse("file://" + path);
            }
            catch (Exception ex) {

            }
        }
        if (uri == null) {
            return;
        }
        try {
            // API 18 and below get a MEDIA_MOUNTED broadcast; from API 19 only the system may send
            // it, so newer versions get the single-file scan intent.
            if (Build.VERSION.SDK_INT < 19) {
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, uri));
            }
            else {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(uri);
                context.sendBroadcast(mediaScanIntent);
            }
        }
        catch (Exception e) {

        }
    }

	/**
	 * Opens this app's store listing through the market: scheme, taking the package name from the
	 * running app.
	 */
	public static void openPlayStore(Context context) {
    	Intent allAppsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getApplicationInfo().packageName));
    	context.startActivity(allAppsIntent);
    }

	/**
	 * Share the current application
	 * @param context context
	 */
	public static void shareApp(Context context) {
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "This application is useful");
			sendIntent.putExtra(Intent.EXTRA_TEXT, "\nLet install for your smartphone\n\n" + "https://play.google.com/store/apps/details?id=com.tools.android.recorder\n\n");
			// The chooser lets the user pick a target app each time; any exception from building
			// or starting the intent is dropped by the catch.
			context.startActivity(Intent.createChooser(sendIntent, "Share"));
		}
		catch(Exception e) {
		}
	}

	/**
	 * Show a simple dialog with message and button [Close]
	 * @param context context
	 * @param title title
	 * @param message message
	 */
	public static void showDialog(Context context, String title, String message) {
		try {
			final AlertDialog dialog = new AlertDialog.Builder(context).create();
			// Back press and taps outside the dialog close it, as the Close button does.
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setTitle(title);
			dialog.setMessage(message);

			dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Close", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			dialog.show();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Show the settings dialog (audio quality, stereo, incoming call blocking)
	 * @param activity activity
	 */
	public static void showSettingsDialog(final Activity activity) {
		LayoutInflater inflater = activity.getLayoutInflater();
		// Inflated with a null parent because the AlertDialog supplies the container once setView
		// is called.
		View dialogView = inflater.inflate(R.layout.layout_settings, null, false);
		 
        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.setView(dialogView);
        dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
        dialog.show();

		SharedPreferences pre = activity.getSharedPreferences("R_SHARE_PRE", Context.MODE_PRIVATE);
		// Default 1 picks the MID preset; the stored value indexes Config.qualityNames directly,
		// so anything outside 0 to 2 throws ArrayIndexOutOfBoundsException.
		int qualityIdx = pre.getInt("R_SHARE_PRE_QUALITY_IDX", 1);
		String qualityName = Config.qualityNames[qualityIdx];

		TextView txtQuality = dialogView.findViewById(R.id.textViewAudioQuality);
		txtQuality.setText(qualityName);
		// The tag keeps the numeric index beside the label; showQualityMenu later updates both
		// together.
		txtQuality.setTag(qualityIdx);

		txtQuality.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showQualityMenu(v);
			}
		});

		// Channel count: 1 means mono and is the default, 2 means stereo; the switch starts on
		// only when the stored value is 2.
		int numChannel = pre.getInt("R_SHARE_PRE_NO_CHANNEL", 1);

		Switch switchStereo = dialogView.findViewById(R.id.switchStereo);
		switchStereo.setChecked(numChannel == 2);

		switchStereo.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle is saved at once; apply() updates memory immediately and writes to
				// disk asynchronously, so closing the dialog needs no save step.
				SharedPreferences pre_stereo = activity.getSharedPreferences("R_SHARE_PRE", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit_stereo = pre_stereo.edit();

				int numChannel_stereo = isChecked ? 2: 1;

				edit_stereo.putInt("R_SHARE_PRE_NO_CHANNEL", numChannel_stereo);
				edit_stereo.apply();
			}
		});

		// Defaults to false, so the switch starts off until the user has turned it on once.
		boolean isBlockCall = pre.getBoolean("R_SHARE_PRE_IS_BLOCK_INCOMMINGCALL", false);

		Switch switchBlockCall = dialogView.findViewById(R.id.switchBlockCall);
		switchBlockCall.setChecked(isBlockCall);
		switchBlockCall.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences pre_incommingcall = activity.getSharedPreferences("R_SHARE_PRE", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit_incommingcall = pre_incommingcall.edit();

				edit_incommingcall.putBoolean("R_SHARE_PRE_IS_BLOCK_INCOMMINGCALL", isChecked);
				edit_incommingcall.apply();
			}
		});

		Button btnClose = dialogView.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
        		dialog.dismiss();
        	}
		});
	}

	/**
	 * Shows the LOW/MID/HIGH popup beside the quality label; anchor must be a TextView, because
	 * the item handler casts it and rewrites its text and tag.
	 */
	public static void showQualityMenu(final View anchor) {
    	final Context context = anchor.getContext();

		ContextThemeWrapper ctw = new ContextThemeWrapper(context, R.style.PopupMenu);
    	PopupMenu menu = new PopupMenu(ctw, anchor, Gravity.RIGHT);
    	menu.inflate(R.menu.popup_quality);

    	menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
            	TextView txtQuality = (TextView) anchor;
            	txtQuality.setText(item.getTitle());

            	SharedPreferences pre_quality = context.getSharedPreferences("R_SHARE_PRE", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit_quality = pre_quality.edit();
            	
            	// Item ids map to the Config array indexes: high 2, mid 1, low 0; an unknown id
            	// saves nothing and returns false, leaving the event unhandled.
            	switch (item.getItemId()) {
	                case R.id.mnu_high: {
	                	txtQuality.setTag(2);
	                	edit_quality.putInt("R_SHARE_PRE_QUALITY_IDX", 2);
	                	edit_quality.apply();
	                    return true;
                    }
                    case R.id.mnu_mid: {
                    	txtQuality.setTag(1);
                    	edit_quality.putInt("R_SHARE_PRE_QUALITY_IDX", 1);
	                	edit_quality.apply();
                        return true;
                    }
                    case R.id.mnu_low: {
                    	txtQuality.setTag(0);
                    	edit_quality.putInt("R_SHARE_PRE_QUALITY_IDX", 0);
	                	edit_quality.apply();
                        return true;
                    }
                }
                return false;
            }
        });
    	 
    	menu.show();
	}

	/**
	 * Any parse failure yields 0: "42" gives 42, while null, "", "12a" or a value beyond the long
	 * range all give 0.
	 */
	public static long parseLongOrZero(String string) {
        try {
            return Long.parseLong(string);
        }
        catch (Exception e) {
            return 0L;
        }
    }

	/**
	 * Raw AsyncTask: doInBackground fetches on a worker thread and onPostExecute hands the text to
	 * latestVersion on the main thread; start it with execute(), and an instance runs only once.
	 */
	public static final class VersionChecker extends AsyncTask {

		@Override
		protected final Object doInBackground(Object... params) {
			return fetchLatestVersion();
		}

		@Override
		protected final void onPostExecute(Object result) {
			String version = (String) result;
			super.onPostExecute(version);

			latestVersion = version;
			log();
		}

		/**
		 * Loads the app's store page and finds elements whose own text contains "Current Version";
		 * each sibling's text overwrites newVersion, so the last sibling of the last match wins.
		 * Any network or parse error leaves null.
		 */
		private static String fetchLatestVersion() {
			String newVersion = null;
			try {
				Connection connection = new HttpConnection();
				connection.url("https://play.google.com/store/apps/details?id=com.tools.android.recorder&hl=en");

				// get() runs a blocking HTTP request with a browser-style user agent and referrer,
				// which is why this runs off the main thread.
				Document htmlDocument =
									connection
									.newRequest()
									.userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
									.referrer("http://www.google.com").get();

				if (htmlDocument != null) {
					Iterator<Element> versionElements = Collector.collect(new Evaluator.ContainsOwnText("Current Version"), htmlDocument).iterator();
					while (versionElements.hasNext()) {
						Element header = versionElements.next();
						for (Element el : header.siblingElements()) {
							newVersion = el.text();
						}
					}
				}
			}
			catch (Exception ex) {}

			return newVersion;
		}
	}
}
