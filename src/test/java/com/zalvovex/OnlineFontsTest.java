/*
 * Robolectric tests of the Online tab's grid. With no list stored, the grid holds the bundled free
 * font for the locale; once loadFontList has stored a list, its fonts take the place of the
 * bundled ones. The second test runs native graphics and polls until the first cell's sample text
 * has a typeface of its own.
 */
package com.zalvovex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.concurrent.Callable;

public class OnlineFontsTest extends AppTest {

    @Test
    public void onlineTabShowsTheBundledFreeFontsOfTheLocale() throws Exception {
        Activity activity = launch();
        assertEquals(Arrays.asList("Brush Script"), texts(items(activity, R.id.gridView), R.id.grid_title));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aServedListIsUsedFromThenOnAndCellsDrawInTheirSamples() throws Exception {
        loadFontList("Served Sans", 0);

        // the stored version makes the app ask the list's own host, which can't be reached here
        final Activity activity = launch();
        assertEquals(Arrays.asList("Served Sans"), texts(items(activity, R.id.gridView), R.id.grid_title));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                View sample = ((ViewGroup) items(activity, R.id.gridView).get(0).findViewById(R.id.view))
                        .getChildAt(0);
                // A typeface other than Typeface.DEFAULT shows that the cell's font was loaded and
                // applied, which can happen after launch, so the check runs inside waitFor.
                return ((TextView) sample).getTypeface() != Typeface.DEFAULT;
            }
        });
    }
}
