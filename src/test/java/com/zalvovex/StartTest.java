/*
 * Launches the app and checks its first screen: an action bar with Local and Online tabs, and one
 * pager that holds both the local list and the online grid. It then draws the window's decor view
 * into a bitmap and saves it as a PNG; native graphics mode lets that drawing produce real pixels.
 */
package com.zalvovex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: the application, then the launcher activity, on a host set as a device has it. Writes
 * a screenshot of the first screen to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {

    @Test
    public void opensOnLocalAndOnlineTabs() throws Exception {
        Activity activity = launch();
        ActionBar bar = activity.getActionBar();
        assertEquals(2, bar.getTabCount());
        assertEquals("Local", bar.getTabAt(0).getText());
        assertEquals("Online", bar.getTabAt(1).getText());
        View pager = activity.findViewById(R.id.pager);
        // The list is a direct child of the pager, while the grid sits one level deeper inside its
        // own container.
        assertSame(pager, activity.findViewById(android.R.id.list).getParent());
        assertSame(pager, activity.findViewById(R.id.gridView).getParent().getParent());

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and createBitmap throws if either size
        // is zero, so the launch must already have laid out the window.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        OutputStream out = new FileOutputStream("target/start.png");
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
