/*
 * Robolectric tests, run under a zh-rCN device, of the app's local fonts: the Local tab rows, the
 * scan of font folders into FontInfo records, how locale, status and price decide which fonts the
 * local and online queries return, the MD5 check against a hash carried in a file name, and
 * SortCursor's title order. Each test writes font files with the shared writeFont helper, then
 * drives FontsManager, the utility classes or the launched activity and checks the results.
 * insertOnline and titles serve the locale test; titles sorts what it collects so the asserts do
 * not depend on query order.
 */
package com.zalvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.MatrixCursor;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvovex.bean.FontInfo;
import com.zalvovex.config.FontConfig;
import com.zalvovex.database.SortCursor;
import com.zalvovex.manager.FontsManager;
import com.zalvovex.util.MD5Utils;
import com.zalvovex.util.TTFParser;
import com.zalvovex.util.Utils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Every test here runs with the zh-rCN qualifier, so results that depend on the device locale are
 * checked against a Chinese-locale device.
 */
@Config(qualifiers = "zh-rCN")
public class LocalFontsTest extends AppTest {

    @Test
    public void localTabShowsTheDefaultFontAndAdmittedFontsInTheirOwnFonts() throws Exception {
        File kai = writeFont(FONTS_DIR, "kai.ttf", "楷体", null);
        writeFont(FONTS_DIR, "latin.ttf", "Latin Sans", null);
        // The symlink named default-fallback.ttf points at kai.ttf, and the test expects that
        // font's row to read In use with its button disabled, while the system default row still
        // offers Use.
        Files.createSymbolicLink(new File("/data/fonts/default-fallback.ttf").toPath(), kai.toPath());

        Activity activity = launch();
        ListAdapter adapter = ((ListView) activity.findViewById(android.R.id.list)).getAdapter();
        Map<String, android.view.View> rows = new HashMap<String, android.view.View>();
        // Rows are keyed by their title text so the asserts do not depend on adapter order; the
        // size check of two then means Latin Sans gets no row on this device.
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.View row = adapter.getView(i, null, null);
            rows.put(((TextView) row.findViewById(R.id.title)).getText().toString(), row);
        }
        assertEquals(rows.keySet().toString(), 2, rows.size());
        android.view.View row = rows.get("楷体");
        // The typeface family of the name view is expected to be the font's file name, which shows
        // that the row draws its sample in the font itself.
        assertEquals(kai.getName(), shadowOf(((TextView) row.findViewById(R.id.name)).getTypeface())
                .getFontDescription().getFamilyName());
        Button use = (Button) row.findViewById(R.id.button);
        assertEquals("In use", use.getText().toString());
        assertFalse(use.isEnabled());
        assertEquals("Use", ((Button) rows.get("System default font").findViewById(R.id.button))
                .getText().toString());
    }

    @Test
    public void scanTakesTheLowerCaseTtfFilesOfEachFolderTitledFromTheirNameTables() throws Exception {
        // a.ttf carries two names, and the title is expected to be Alpha Regular rather than Mac
        // Alpha.
        writeFont(FONTS_DIR, "a.ttf", "Alpha Regular", "Mac Alpha");
        writeFont(FONTS_DIR, "b.TTF", "Beta", null);
        writeFont(FONTS_DIR + "/sub", "c.ttf", "Gamma", null);
        writeFont(FontConfig.LOCAL_DATA_PAY, "p.ttf", "Paid", null);
        writeFont(FontConfig.LOCAL_DATA_FREE, "f.ttf", "Free", null);
        // This file has a .ttf name but is not a font; the scan still lists it, titled by its file
        // name, while TTFParser rejects it.
        Files.write(new File(FONTS_DIR, "broken.ttf").toPath(), "not a font".getBytes());

        Map<String, FontInfo> fonts = new HashMap<String, FontInfo>();
        for (FontInfo info : FontsManager.getInstance().getScanLocalFont(app)) {
            fonts.put(info.fontName, info);
        }
        // The expected names set out the scan rules: upper-case b.TTF and sub/c.ttf are skipped,
        // the files in the pay and free data folders are taken, and a DroidSansFallback.ttf entry
        // is present although this test never writes one.
        assertEquals(new HashSet<String>(Arrays.asList("DroidSansFallback.ttf", "a.ttf", "broken.ttf",
                "p.ttf", "f.ttf")), fonts.keySet());
        assertEquals("Alpha Regular", fonts.get("a.ttf").fontTitle);
        assertEquals(FONTS_DIR + "/a.ttf", fonts.get("a.ttf").fontPath);
        // Status depends on the source: 4 for a font in FONTS_DIR, and 2 for one in the pay
        // folder, which also gets price 2.
        assertEquals(4, fonts.get("a.ttf").fontStatus);
        assertEquals("broken.ttf", fonts.get("broken.ttf").fontTitle);
        assertEquals(2, fonts.get("p.ttf").fontStatus);
        assertEquals(2f, fonts.get("p.ttf").price, 0f);
        assertEquals("zh_CN", fonts.get("f.ttf").locale);
        // The system default entry carries locale All, which is why the next test finds it under
        // both zh_CN and en_US.
        assertEquals("All", fonts.get("DroidSansFallback.ttf").locale);
        assertEquals("System default font", fonts.get("DroidSansFallback.ttf").fontTitle);

        TTFParser parser = new TTFParser();
        parser.parse(FONTS_DIR + "/a.ttf");
        assertEquals("Version 2.5 ", parser.getVersion());
        try {
            // parse must throw IOException on the non-font file; fail() catches a call that
            // returns normally instead.
            parser.parse(FONTS_DIR + "/broken.ttf");
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void localeAndStatusDecideWhichListAFontJoins() throws Exception {
        writeFont(FONTS_DIR, "kai.ttf", "楷体", null);
        writeFont(FONTS_DIR, "latin.ttf", "Latin Sans", null);
        FontsManager manager = FontsManager.getInstance();
        // insertSDCardFonts must run first so the local queries have rows: kai.ttf joins only the
        // zh_CN list, latin.ttf joins neither, and the default font joins both.
        manager.insertSDCardFonts(app);
        assertEquals(Arrays.asList("System default font", "楷体"), titles(manager.getLocalFonts(app, "zh_CN")));
        assertEquals(Arrays.asList("System default font"), titles(manager.getLocalFonts(app, "en_US")));

        // Only the free row with an empty path counts for en_US until showBuyFonts is 1, which
        // admits Paid; the row that has a file path stays out, Free matches zh_CN through its
        // comma-separated locale, and the en_US-only Paid does not.
        insertOnline(manager, "Free", 0, "en_US,zh_CN", "");
        insertOnline(manager, "Paid", 2, "en_US", "");
        insertOnline(manager, "Has a file", 0, "en_US", "/sdcard/x.ttf");
        assertEquals(Arrays.asList("Free"), titles(manager.getOnlineFonts(app, "en_US")));
        Utils.setSharedPreferences(app, "showBuyFonts", 1);
        assertEquals(Arrays.asList("Free", "Paid"), titles(manager.getOnlineFonts(app, "en_US")));
        assertEquals(Arrays.asList("Free"), titles(manager.getOnlineFonts(app, "zh_CN")));
    }

    private static void insertOnline(FontsManager manager, String title, float price, String locale,
            String path) {
        FontInfo info = new FontInfo();
        info.fontTitle = title;
        info.fontName = title + ".ttf";
        info.price = price;
        info.locale = locale;
        info.fontPath = path;
        // Every row the helper inserts gets status 1, the value behind the getOnlineFonts results
        // expected above.
        info.fontStatus = 1;
        manager.insertFont(RuntimeEnvironment.getApplication(), info);
    }

    private static List<String> titles(List<HashMap<String, Object>> fonts) {
        List<String> titles = new ArrayList<String>();
        for (HashMap<String, Object> font : fonts) {
            // Each map the manager returns holds its FontInfo under the fontInfo key.
            titles.add(((FontInfo) font.get("fontInfo")).fontTitle);
        }
        Collections.sort(titles);
        return titles;
    }

    @Test
    public void md5CheckComparesTheFileWithTheHashInItsName() throws Exception {
        // The name ends in a 32-hex-digit hash after its last dash; compareMD5 is expected to pass
        // while the file's contents hash to it and to fail once the contents change.
        File file = new File(FONTS_DIR, "Kai-v1.0-900150983cd24fb0d6963f7d28e17f72.ttf");
        Files.write(file.toPath(), "abc".getBytes());
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Utils.md5sum(file.getPath()));
        FontInfo info = new FontInfo();
        info.fontPath = file.getPath();
        assertTrue(Utils.compareMD5(info));
        Files.write(file.toPath(), "abd".getBytes());
        assertFalse(Utils.compareMD5(info));
        // For a name with no hash part, compareMD5 gives false while the file is missing and true
        // once it exists, whatever its contents.
        info.fontPath = new File(FONTS_DIR, "short.ttf").getPath();
        assertFalse(Utils.compareMD5(info));
        Files.write(new File(info.fontPath).toPath(), "abd".getBytes());
        assertTrue(Utils.compareMD5(info));
    }

    @Test
    public void localRowsAreSortedByTitleForTheLocale() {
        MatrixCursor rows = new MatrixCursor(new String[] { "_id", "font_title" });
        rows.addRow(new Object[] { 1, "b" });
        rows.addRow(new Object[] { 2, "C" });
        rows.addRow(new Object[] { 3, "a" });
        // SortCursor orders the rows by font_title in collation order, where upper-case C falls
        // after b: the titles b, C, a give the ids 3, 1, 2.
        SortCursor sorted = new SortCursor(rows);
        List<Integer> ids = new ArrayList<Integer>();
        while (sorted.moveToNext()) {
            ids.add(sorted.getInt(0));
        }
        assertEquals(Arrays.asList(3, 1, 2), ids);
        // Once the last row has been passed, moveToNext leaves the cursor after last, as any
        // Cursor does.
        assertTrue(sorted.isAfterLast());
    }
}
