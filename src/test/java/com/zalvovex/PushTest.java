/*
 * Robolectric tests of how the app handles Parse pushes. push() sends JSON data as Parse's receive
 * broadcast and idles the main looper so both receivers run. update_xml pushes switch
 * showBuyFonts, which onlineGrid reads by relaunching, or load a font list, which the test expects
 * only on installations older than thirty days. upgrade pushes fetch an update description and
 * then either post a notification that offers the apk through DownloadActivity or, when mandatory,
 * download it at once; both paths end in an install intent.
 */
package com.zalvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.parse.ParseInstallation;
import com.parse.ParseTestHelper;
import com.zalvovex.util.Utils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

public class PushTest extends AppTest {

    /**
     * Milliseconds in one day, used to backdate the installation.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Delivers a Parse push whose action is com.zalvovex, as Parse's push receiver gets it. */
    private void push(String data) throws Exception {
        // Every push gets this action whatever data the test passes in.
        JSONObject json = new JSONObject(data).put("action", "com.zalvovex");
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", json.toString()));
        // Parse's receiver, then the app's
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> onlineGrid() throws Exception {
        // Each call launches a new activity, so the grid reflects the current showBuyFonts value.
        return texts(items(launch(), R.id.gridView), R.id.grid_title);
    }

    @Test
    public void showPushesShowAndHidePaidFonts() throws Exception {
        assertEquals(Arrays.asList("Brush Script"), onlineGrid());
        // show true adds the paid Rounded Sans to the grid, and show false removes it again.
        push("{zalvovex_action: 'update_xml', show: true}");
        assertEquals(Arrays.asList("Brush Script", "Rounded Sans"), onlineGrid());
        push("{zalvovex_action: 'update_xml', show: false}");
        assertEquals(Arrays.asList("Brush Script"), onlineGrid());
    }

    @Test
    public void pushesWhoseFiltersDoNotMatchTheDeviceDoNothing() throws Exception {
        // Each filter names an operator, locale, language or channel that the test device does not
        // have, so showBuyFonts must still be 0 after every push.
        for (String filter : new String[] { "operators: '46000'", "local: 'fr_FR'", "language: 'fr'",
                "channel: 'other'" }) {
            push("{zalvovex_action: 'update_xml', show: true, " + filter + "}");
            assertEquals(filter, 0, Utils.getSharedPreferencesValue(app, "showBuyFonts"));
        }
        // The same push with filters that do match the device (en_US, en and channel zalvovex)
        // sets showBuyFonts to 1.
        push("{zalvovex_action: 'update_xml', show: true, local: 'en_US', language: 'en', channel: 'zalvovex'}");
        assertEquals(1, Utils.getSharedPreferencesValue(app, "showBuyFonts"));
    }

    @Test
    public void aListPushLoadsOnlyOnInstallationsOlderThanThirtyDays() throws Exception {
        serveFontList("Served Sans", 0);
        String url = listUrl;
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        Date now = new Date();
        // With the installation created 20 days ago, the list push must be ignored and xml_version
        // must still be 0.
        ParseTestHelper.setDates(installation, new Date(now.getTime() - 20 * DAY), now);
        push("{zalvovex_action: 'update_xml', url: '" + url + "'}");
        // A fixed wait, because when nothing is meant to happen there is no change to poll for.
        Thread.sleep(1000);
        assertEquals(0, Utils.getSharedPreferencesValue(app, "xml_version"));

        // Backdated to 31 days, the same push must load the list, and xml_version reaches 3, the
        // value the test expects from the served list.
        ParseTestHelper.setDates(installation, new Date(now.getTime() - 31 * DAY), now);
        push("{zalvovex_action: 'update_xml', url: '" + url + "'}");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Utils.getSharedPreferencesValue(app, "xml_version") == 3;
            }
        });
    }

    @Test
    public void anUpgradeIsOfferedAndItsApkOpensInTheInstaller() throws Exception {
        String base = serve();
        // The update description gives versionCode 2, a display name and the apk URL; the apk
        // served next is the three bytes APK.
        served.put("/update.json", ("{versionCode: 2, name: 'Fonts 2.0', url: '" + base + "/fonts-2.apk'}")
                .getBytes("UTF-8"));
        served.put("/fonts-2.apk", "APK".getBytes("UTF-8"));
        push("{zalvovex_action: 'upgrade', url: '" + base + "/update.json'}");
        final NotificationManager notifications = (NotificationManager) app
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A non-mandatory upgrade posts a notification; the callable returns null until one
        // exists, and then the first one.
        Notification notification = waitFor(new Callable<Notification>() {
            public Notification call() {
                List<Notification> all = shadowOf(notifications).getAllNotifications();
                return all.isEmpty() ? null : all.get(0);
            }
        });
        // The notification's content intent opens DownloadActivity, which shows the version name
        // and downloads the apk when OK is tapped.
        Intent offer = shadowOf(notification.contentIntent).getSavedIntent();
        Activity dialog = Robolectric.buildActivity(DownloadActivity.class, offer).setup().get();
        assertEquals("Fonts 2.0", ((TextView) dialog.findViewById(R.id.push_download_title)).getText().toString());
        dialog.findViewById(R.id.push_download_btn_ok).performClick();

        Intent install = waitFor(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(app).getNextStartedActivity();
            }
        });
        // The install intent views a package-archive URI, and reading it through the content
        // resolver gives A, the first byte of the served file.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        InputStream apk = app.getContentResolver().openInputStream(install.getData());
        assertEquals('A', apk.read());
        apk.close();
    }

    @Test
    public void aMandatoryUpgradeDownloadsAtOnceAndNoLowerVersionIsOffered() throws Exception {
        String base = serve();
        served.put("/old.json", ("{versionCode: 1, name: 'Fonts 1.0', url: '" + base + "/fonts-1.apk'}")
                .getBytes("UTF-8"));
        served.put("/update.json", ("{versionCode: 2, name: 'Fonts 2.0', url: '" + base + "/fonts-2.apk'}")
                .getBytes("UTF-8"));
        served.put("/fonts-2.apk", "APK".getBytes("UTF-8"));
        // Version 1 is pushed first as not mandatory, then version 2 as mandatory.
        push("{zalvovex_action: 'upgrade', mandatory: 0, url: '" + base + "/old.json'}");
        push("{zalvovex_action: 'upgrade', mandatory: 1, url: '" + base + "/update.json'}");
        Intent install = waitFor(new Callable<Intent>() {
            public Intent call() {
                return shadowOf(app).getNextStartedActivity();
            }
        });
        // The mandatory push downloads the apk and starts the installer without any notification.
        assertEquals("application/vnd.android.package-archive", install.getType());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // There is no notification and no second started activity, so the version 1 offer must
        // have been dropped.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
