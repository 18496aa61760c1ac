package com.tools.android.recorder;

import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;

import com.tools.android.recorder.util.Config;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the tests: the storage, the microphone and waiting for the background work.
 */
public final class Host {

    /**
     * Config fixes the recording folder once per sandbox; every test gets that folder back empty,
     * with the external storage pointed at it as on a device.
     */
    public static void resetStorage() {
        File folder = new File(Config.recordingDirectory);
        ShadowEnvironment.setExternalStorageDirectory(folder.getParentFile().toPath());
        delete(folder);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /**
     * Stands in for the microphone, or for an older recording: a real AAC file at the given path.
     */
    public static File putAudio(String fixture, String path) throws Exception {
        new File(path).getParentFile().mkdirs();
        try (InputStream in = Host.class.getResourceAsStream("/audio/" + fixture)) {
            Files.copy(in, Paths.get(path), StandardCopyOption.REPLACE_EXISTING);
        }
        return new File(path);
    }

    /**
     * The temp folder is removed by an rm process that the service does not wait for.
     */
    public static void awaitGone(String path) throws InterruptedException {
        for (int i = 0; i < 250 && new File(path).exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(path, new File(path).exists());
    }

    public static int imageOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Picks an item of the latest support PopupMenu, through the popup window that shows it.
     */
    public static void clickPopupItem(int itemId) {
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == itemId) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        fail("no menu item " + itemId);
    }
}
