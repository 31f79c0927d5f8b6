/*
 * Tests the font details screen and the download of a served font: the fields shown, progress,
 * pause and resume, cancel, and refusals without an SD card or network. Each test loads a served
 * list, launches the app and taps a font. Setting throttle slows the server, so a download is
 * still running while the test acts on it.
 */
package com.zalvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalvovex.activity.UseFontsActivity;
import com.zalvovex.bean.FontInfo;
import com.zalvovex.manager.DownloadManager;
import com.zalvovex.manager.FontsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class DownloadTest extends AppTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int downloadStatus(int fontId) {
        Cursor cursor = DownloadManager.getInstance(app.getContentResolver(), app.getPackageName())
                .query(new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true), fontId);
        // Gives -1 when the provider has no visible row for this font.
        int status = cursor.moveToFirst() ? cursor.getInt(cursor.getColumnIndex("status")) : -1;
        cursor.close();
        return status;
    }

    @Test
    public void detailsShowTheFontAndTheButtonForIt() throws Exception {
        writeFont(FONTS_DIR, "kai.ttf", "Kai", null);
        String name = loadFontList("Served Sans", 0);
        Activity main = launch();

        Activity online = tap(main, R.id.gridView, 0);
        assertEquals("Served Sans", text(online, R.id.title));
        // Shows the list's size attribute, the length of MACHINE_FONT, in megabytes.
        assertEquals("Size: 0.72M", text(online, R.id.font_size));
        // A price of 0 shows as Free.
        assertEquals("Free", text(online, R.id.font_price));
        // The 2.0 comes from the -v2.0- part of the file name that serveFontList builds; the list
        // has no version attribute.
        assertEquals("Version: 2.0", text(online, R.id.font_version));
        assertEquals("Download", text(online, R.id.download));
        // The sample text's typeface must be made from the served font, with its file name as the
        // family name.
        assertEquals(name, shadowOf(((TextView) online.findViewById(R.id.content)).getTypeface())
                .getFontDescription().getFamilyName());

        // Position 0 of the Local list is the system default font, which has no Delete.
        Activity local = tap(main, android.R.id.list, 0);
        assertEquals("System default font", text(local, R.id.title));
        assertEquals("Use", text(local, R.id.download));
        assertEquals(View.GONE, local.findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void aDownloadShowsProgressPausesResumesAndEndsAsALocalFont() throws Exception {
        final String name = loadFontList("Served Sans", 0);
        final Activity main = launch();
        final UseFontsActivity details = tap(main, R.id.gridView, 0);
        final FontInfo info = (FontInfo) details.getIntent().getSerializableExtra("tag");
        // 5 ms per kilobyte keeps the download running long enough to see its progress and pause
        // it.
        throttle = 5;
        details.findViewById(R.id.download).performClick();
        // Status 3 is written as soon as Download is clicked.
        assertEquals(3, FontsManager.getInstance().getFontInfo(app, info.id).fontStatus);
        // Waits for mid-way progress whose percentage label matches the bar.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                int progress = ((ProgressBar) details.findViewById(R.id.progress_bar)).getProgress();
                return progress > 0 && progress < 100 && text(details, R.id.progress).equals(progress + "%");
            }
        });

        // This control toggles: the first press pauses and the next one resumes.
        details.findViewById(R.id.download_button).performClick();
        assertEquals(DownloadManager.STATUS_PAUSED, downloadStatus(info.id));
        final File partial = new File(FONTS_DIR, name + ".tmp");
        // The sleeps show that the .tmp file stops growing. A writer still running would change
        // its length between the two reads.
        Thread.sleep(1000);
        long paused = partial.length();
        Thread.sleep(500);
        assertEquals(paused, partial.length());

        details.findViewById(R.id.download_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return text(details, R.id.download).equals("Use");
            }
        });
        // When the download completes, the .tmp is gone, the row is at 4 with the final path, and
        // the file has the full length.
        assertFalse(partial.exists());
        FontInfo local = FontsManager.getInstance().getFontInfo(app, info.id);
        assertEquals(4, local.fontStatus);
        assertEquals(FONTS_DIR + "/" + name, local.fontPath);
        assertEquals(MACHINE_FONT.length(), new File(local.fontPath).length());
        // The font leaves the grid once it is local, and it was the only one there.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return items(main, R.id.gridView).isEmpty();
            }
        });
        // texts sorts its result, so this checks the titles alphabetically, not in the list's
        // order.
        assertEquals(Arrays.asList("Served Sans", "System default font"),
                texts(items(main, android.R.id.list), R.id.title));
    }

    @Test
    public void aCancelledDownloadLeavesNoFileAndOffersTheDownloadAgain() throws Exception {
        final String name = loadFontList("Served Sans", 0);
        final UseFontsActivity details = tap(launch(), R.id.gridView, 0);
        final FontInfo info = (FontInfo) details.getIntent().getSerializableExtra("tag");
        throttle = 5;
        details.findViewById(R.id.download).performClick();
        // Waiting for the .tmp makes the cancel hit a download that has started writing.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new File(FONTS_DIR, name + ".tmp").exists();
            }
        });
        details.findViewById(R.id.download_close_button).performClick();
        // Cancel puts the row back to 1 and drops the download record.
        assertEquals(1, FontsManager.getInstance().getFontInfo(app, info.id).fontStatus);
        assertEquals(-1, downloadStatus(info.id));
        Button download = (Button) details.findViewById(R.id.download);
        assertEquals(View.VISIBLE, download.getVisibility());
        assertEquals("Download", download.getText().toString());
        // The .tmp may disappear only after the download thread notices the cancel, so the test
        // waits before checking.
        Thread.sleep(1000);
        assertFalse(new File(FONTS_DIR, name + ".tmp").exists());
    }

    @Test
    public void aDownloadNeedsTheNetworkAndTheSdCard() throws Exception {
        loadFontList("Served Sans", 0);
        UseFontsActivity details = tap(launch(), R.id.gridView, 0);
        FontInfo info = (FontInfo) details.getIntent().getSerializableExtra("tag");

        // With the card removed, the SD card toast is shown.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        details.findViewById(R.id.download).performClick();
        assertEquals("Please insert an SD card", ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With every network disconnected, the network toast is shown, and neither refusal starts
        // a download.
        for (NetworkInfo network : connectivity.getAllNetworkInfo()) {
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        details.findViewById(R.id.download).performClick();
        assertEquals("Please check the network", ShadowToast.getTextOfLatestToast());
        assertEquals(1, FontsManager.getInstance().getFontInfo(app, info.id).fontStatus);
        assertTrue(downloadStatus(info.id) == -1);

        // a device with wifi alone has no mobile network
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        // The broadcast arrives with no mobile entry present. idle delivers it before the button's
        // image is checked.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.detail_pause, shadowOf(((ImageView) details.findViewById(R.id.download_button))
                .getDrawable()).getCreatedFromResId());
    }
}
