/*
 * Robolectric tests of buying a paid font. buy() lets paid fonts show, opens the details screen of
 * the first grid cell and taps Buy, checking the price, the button text and the order intent sent
 * to the pay screen. Each test then hands a result back to the details activity and checks the
 * toast and the stored FontInfo. buy() fills details, info and order, so it must run before a test
 * reads them.
 */
package com.zalvovex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.zalvovex.activity.UseFontsActivity;
import com.zalvovex.bean.FontInfo;
import com.zalvovex.manager.FontsManager;
import com.zalvovex.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

public class PayTest extends AppTest {

    private UseFontsActivity details;
    private FontInfo info;
    private Intent order;

    /** Opens the details of a paid font, shown while showBuyFonts is 1, and taps Buy. */
    private void buy() throws Exception {
        loadFontList("Paid Sans", 2);
        Utils.setSharedPreferences(app, "showBuyFonts", 1);
        details = tap(launch(), R.id.gridView, 0);
        info = (FontInfo) details.getIntent().getSerializableExtra("tag");
        // The price 2 passed to loadFontList shows as 2.0, the same text the order carries as its
        // amount.
        assertEquals("Price: 2.0", ((TextView) details.findViewById(R.id.font_price)).getText().toString());
        TextView button = (TextView) details.findViewById(R.id.download);
        assertEquals("Buy", button.getText().toString());
        button.performClick();
        order = shadowOf(details).getNextStartedActivity();
        assertEquals("com.ehoo.paysdk.MainActivity", order.getComponent().getClassName());
        assertEquals("2.0", order.getStringExtra("amount"));
        // The order date is compared with today's date, formatted as yyyy-MM-dd when the test
        // runs.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), order.getStringExtra("orderdate"));
    }

    @Test
    public void theUnpaidAnswerOfThePayScreenChangesNothing() throws Exception {
        buy();
        // The pay screen sets RESULT_OK with resultCode 1111 in its extras and finishes; that
        // answer is passed on unchanged, and the app must read it as unpaid.
        Activity pay = Robolectric.buildActivity(com.ehoo.paysdk.MainActivity.class, order).setup().get();
        shadowOf(details).receiveResult(order, shadowOf(pay).getResultCode(), shadowOf(pay).getResultIntent());
        assertEquals("Payment failed", ShadowToast.getTextOfLatestToast());
        FontInfo after = FontsManager.getInstance().getFontInfo(app, info.id);
        // Status and price keep the values loadFontList gave the font.
        assertEquals(1, after.fontStatus);
        assertEquals(2f, after.price, 0f);
    }

    @Test
    public void aPaidAnswerMakesTheFontFreeAndDownloadsIt() throws Exception {
        buy();
        // resultCode 0000 is the answer the app is expected to treat as paid.
        shadowOf(details).receiveResult(order, Activity.RESULT_OK, new Intent().putExtra("resultCode", "0000"));
        assertEquals("Payment done", ShadowToast.getTextOfLatestToast());
        // The download finishes asynchronously, so the test polls until status reaches 4, the
        // status scanned local fonts carry; by then the price must be 0.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return FontsManager.getInstance().getFontInfo(app, info.id).fontStatus == 4;
            }
        });
        assertEquals(0f, FontsManager.getInstance().getFontInfo(app, info.id).price, 0f);
    }
}
