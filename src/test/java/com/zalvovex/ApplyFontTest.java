/*
 * Tests pressing Use and Delete on a font. A switch links files in /data/fonts, updates
 * font_status rows, broadcasts UPDATE_FONTS and asks to end the process. A security manager
 * installed before each test turns that exit into a SecurityException and sets exited, which idle
 * and expectExit poll while running the main looper. downloadFont opens most tests and also sets
 * main, which useFromTheLocalList needs. The statuses checked are those the app writes: the font
 * put in use ends at 5, the one it replaces at 4, and a font whose file is gone goes back to 1.
 */
package com.zalvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalvovex.activity.UseFontsActivity;
import com.zalvovex.bean.FontInfo;
import com.zalvovex.manager.DownloadManager;
import com.zalvovex.manager.FontsManager;
import com.zalvovex.util.MD5Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.Permission;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.Callable;

public class ApplyFontTest extends AppTest {

    private final FontsManager fonts = FontsManager.getInstance();
    /**
     * Set by downloadFont; useFromTheLocalList reads its Local list.
     */
    private Activity main;
    /** Set when the app asks to end its process, from whichever thread it asks. */
    private volatile boolean exited;

    @Before
    public void keepExitInTheTest() {
        // Installed per test so that System.exit from the app cannot end the test JVM.
        System.setSecurityManager(new SecurityManager() {
            // Grants every other permission, so only exits are intercepted.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // Set before throwing, so an exit asked for on a background thread is seen even
                // though its exception stays on that thread.
                exited = true;
                throw new SecurityException("exit " + status);
            }
        });
    }

    @After
    public void allowExit() throws Exception {
        // JUnit runs this before AppTest's cleanDevice. Waiting here keeps the manager in place
        // while app threads may still ask to exit.
        awaitAppThreads();
        System.setSecurityManager(null);
    }

    /** Downloads a served font from its details screen, which is returned. */
    private UseFontsActivity downloadFont() throws Exception {
        loadFontList("Served Sans", 0);
        main = launch();
        // Position 0 of the grid is the one served font.
        final UseFontsActivity details = tap(main, R.id.gridView, 0);
        details.findViewById(R.id.download).performClick();
        // The button text turning to Use marks the download as finished.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) details.findViewById(R.id.download)).getText().toString().equals("Use");
            }
        });
        return details;
    }

    private static FontInfo tag(Activity details) {
        // The FontInfo the details screen was started with, which carries the row id and the file
        // name.
        return (FontInfo) details.getIntent().getSerializableExtra("tag");
    }

    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        // Runs the tasks that the click posted, without advancing the clock.
        idle(0);
    }

    /** Runs the main looper for millis; true once the app has asked to end its process. */
    private boolean idle(long millis) {
        try {
            // When the main thread asks to exit, checkExit's SecurityException comes out of the
            // looper here.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        } catch (SecurityException exit) {
            // the exit that the main thread asked for
        }
        return exited;
    }

    /** Runs the main looper until the app ends its process. */
    private void expectExit() throws Exception {
        // Allows up to 200 rounds, which is 20 s of looper time and 4 s of real sleep for
        // background threads.
        for (int i = 0; i < 200 && !idle(100); i++) {
            Thread.sleep(20);
        }
        assertTrue("the app did not exit", exited);
    }

    /** Presses the served font's Use in the Local list and confirms it, until the app exits. */
    private void useFromTheLocalList() throws Exception {
        for (View row : items(main, android.R.id.list)) {
            if (((TextView) row.findViewById(R.id.title)).getText().toString().equals("Served Sans")) {
                // Only the row titled Served Sans is clicked.
                row.findViewById(R.id.button).performClick();
            }
        }
        // That button starts a DialogActivity rather than showing a dialog itself. Building it
        // puts up the confirmation that confirm presses.
        Intent intent = shadowOf(main).getNextStartedActivity();
        Robolectric.buildActivity(com.zalvovex.activity.DialogActivity.class, intent).setup();
        confirm();
        expectExit();
    }

    private static Path link(String name) throws Exception {
        // Throws if the path is not a symbolic link, so a plain file there fails the test too.
        return Files.readSymbolicLink(Paths.get("/data/fonts", name));
    }

    private boolean updateFontsSent() {
        // Broadcasts stay recorded for the whole test, so this is true if any UPDATE_FONTS was
        // sent so far.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.zalvovex.broadcast.UPDATE_FONTS".equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private int defaultFontId() {
        // Finds the system default font's row by file name and title. The lookup gives -1 when no
        // row matches, as the delete test relies on.
        return fonts.queryFontExistForDatabase(app, "DroidSansFallback.ttf", "System default font");
    }

    private void setStatus(int id, int status) {
        android.content.ContentValues values = new android.content.ContentValues();
        values.put("font_status", status);
        fonts.updateFont(app, values, id);
    }

    @Test
    public void useOnTheDetailsLinksTheFontsCopyAndRestartsTheApp() throws Exception {
        UseFontsActivity details = downloadFont();
        FontInfo info = tag(details);
        // Puts the default font in use first, so its drop to 4 after the switch is visible.
        setStatus(defaultFontId(), 5);
        details.findViewById(R.id.download).performClick();
        confirm();
        expectExit();

        // The font is copied into /data/fonts under its own file name, and both default links
        // point to that copy.
        Path copy = Paths.get("/data/fonts", info.fontName);
        assertEquals(copy, link("default.ttf"));
        assertEquals(copy, link("default-fallback.ttf"));
        assertEquals(MD5Utils.md5sum(MACHINE_FONT.getPath()), MD5Utils.md5sum(copy.toString()));
        // The copy must be readable by others but not writable by them.
        Set<PosixFilePermission> mode = Files.getPosixFilePermissions(copy);
        assertTrue(mode.contains(PosixFilePermission.OTHERS_READ));
        assertFalse(mode.contains(PosixFilePermission.OTHERS_WRITE));
        assertEquals(5, fonts.getFontInfo(app, info.id).fontStatus);
        assertEquals(4, fonts.getFontInfo(app, defaultFontId()).fontStatus);
        assertTrue(updateFontsSent());

        // A relaunch re-reads the rows: only Served Sans may show In use.
        Activity again = launch();
        for (View row : items(again, android.R.id.list)) {
            String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
            String button = ((TextView) row.findViewById(R.id.button)).getText().toString();
            assertEquals(title, title.equals("Served Sans") ? "In use" : "Use", button);
        }
    }

    @Test
    public void useFromTheLocalListGoesThroughTheConfirmation() throws Exception {
        FontInfo info = tag(downloadFont());
        useFromTheLocalList();
        assertEquals(Paths.get("/data/fonts", info.fontName), link("default-fallback.ttf"));
        assertEquals(5, fonts.getFontInfo(app, info.id).fontStatus);
        assertTrue(updateFontsSent());
    }

    @Test
    public void aFailedSwitchPutsTheDefaultFontInUseFromEitherScreen() throws Exception {
        UseFontsActivity details = downloadFont();
        final FontInfo info = tag(details);
        // a folder where the copy goes makes the copy fail
        new File("/data/fonts", info.fontName).mkdir();
        details.findViewById(R.id.download).performClick();
        confirm();
        expectExit();
        // Work after the exit request may still be running. Waiting for it settles the links and
        // rows before they are read.
        awaitAppThreads();
        // A failed switch links default.ttf back to the system font and puts the default row in
        // use.
        assertEquals(Paths.get("/system/fonts/Roboto-Regular.ttf"), link("default.ttf"));
        assertEquals(5, fonts.getFontInfo(app, defaultFontId()).fontStatus);
        assertEquals(4, fonts.getFontInfo(app, info.id).fontStatus);

        // exited stays true from the first exit, so it is cleared; otherwise expectExit would
        // return at once.
        exited = false;
        useFromTheLocalList();
        // The folder is still in the way, so the second attempt fails the same way and the row
        // stays at 4.
        assertEquals(4, fonts.getFontInfo(app, info.id).fontStatus);
    }

    @Test
    public void useOnTheDefaultFontLinksTheSystemFontsAgain() throws Exception {
        // Position 0 of the Local list is the system default font.
        UseFontsActivity details = tap(launch(), android.R.id.list, 0);
        details.findViewById(R.id.download).performClick();
        confirm();
        expectExit();
        // exists follows a link, so this waits until default.ttf and its target both exist.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new File("/data/fonts/default.ttf").exists();
            }
        });
        assertEquals(Paths.get("/system/fonts/Roboto-Regular.ttf"), link("default.ttf"));
        assertEquals(Paths.get("/system/fonts/DroidSansFallback.ttf"), link("default-fallback.ttf"));
        assertEquals(5, fonts.getFontInfo(app, defaultFontId()).fontStatus);
        assertTrue(updateFontsSent());
    }

    @Test
    public void useRefusesTooLittleStorageAWrongHashAndAMissingFile() throws Exception {
        UseFontsActivity details = downloadFont();
        FontInfo info = tag(details);
        File font = new File(FONTS_DIR, info.fontName);
        View use = details.findViewById(R.id.download);

        // 10 MB of free data storage is refused. Storage is then raised to 1 GB so that the next
        // clicks reach the hash and file checks.
        setFreeDataStorage(10 * 1024 * 1024);
        use.performClick();
        assertEquals("Not enough free storage for this font", ShadowToast.getTextOfLatestToast());
        setFreeDataStorage(1024 * 1024 * 1024);

        // One appended byte moves the file's MD5 away from the one carried in its name.
        Files.write(font.toPath(), new byte[] { 0 }, StandardOpenOption.APPEND);
        use.performClick();
        assertEquals("The font file is damaged", ShadowToast.getTextOfLatestToast());

        // A missing file also resets the row to status 1 with an empty path and drops its download
        // record.
        font.delete();
        use.performClick();
        assertEquals("The font file no longer exists", ShadowToast.getTextOfLatestToast());
        FontInfo reset = fonts.getFontInfo(app, info.id);
        assertEquals(1, reset.fontStatus);
        assertEquals("", reset.fontPath);
        assertFalse(DownloadManager.getInstance(app.getContentResolver(), app.getPackageName())
                .query(new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true), info.id).moveToFirst());
        // None of the three refusals reaches the linking step.
        assertFalse(new File("/data/fonts/default.ttf").exists());
    }

    @Test
    public void deleteRemovesTheFileAndResetsOrRemovesTheRow() throws Exception {
        UseFontsActivity details = downloadFont();
        FontInfo info = tag(details);
        // Delete is shown for a downloaded font, unlike for the system default.
        assertEquals(View.VISIBLE, details.findViewById(R.id.delete).getVisibility());
        details.findViewById(R.id.delete).performClick();
        confirm();
        assertFalse(new File(FONTS_DIR, info.fontName).exists());
        FontInfo reset = fonts.getFontInfo(app, info.id);
        assertEquals(1, reset.fontStatus);
        assertEquals("", reset.fontPath);
        assertFalse(DownloadManager.getInstance(app.getContentResolver(), app.getPackageName())
                .query(new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true), info.id).moveToFirst());
        // Deleting a downloaded font finishes its details screen.
        assertTrue(details.isFinishing());

        // A font found only on the SD card is added by insertSDCardFonts. Deleting it removes its
        // row entirely instead of resetting it.
        writeFont(FONTS_DIR, "own.ttf", "Own Font", null);
        fonts.insertSDCardFonts(app);
        int id = fonts.queryFontExistForDatabase(app, "own.ttf", "Own Font");
        Intent intent = new Intent(app, UseFontsActivity.class).putExtra("isOnline", false)
                .putExtra("tag", fonts.getFontInfo(app, id));
        // recreated from its saved state, as after a rotation
        UseFontsActivity own = Robolectric.buildActivity(UseFontsActivity.class, intent).setup().recreate().get();
        // After recreate, the screen built from saved state must still offer Use and Delete.
        assertEquals("Use", ((TextView) own.findViewById(R.id.download)).getText().toString());
        assertEquals(View.VISIBLE, own.findViewById(R.id.delete).getVisibility());
        own.findViewById(R.id.delete).performClick();
        confirm();
        assertFalse(new File(FONTS_DIR, "own.ttf").exists());
        assertEquals(-1, fonts.queryFontExistForDatabase(app, "own.ttf", "Own Font"));
    }
}
