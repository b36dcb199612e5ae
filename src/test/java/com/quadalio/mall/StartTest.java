/*
 * Boots MainActivity against the test server and waits until the home list holds one row per
 * product and per spin in the server's data. It then checks that the first row shows the first
 * product's name and draws the window into a PNG.
 */
package com.quadalio.mall;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;

/**
 * The start: the stub server runs and MainActivity shows the home list from it; a screenshot of
 * the window is left in target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends MallTestCase {

    @Test
    public void homeListsTheServersItems() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.main_list);
        int items = server.db.getJSONArray("products").size() + server.db.getJSONArray("spins").size();
        waitUntil(() -> list.getAdapter().getCount() == items);
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(server.db.getJSONArray("products").getJSONObject(0).getString("NAME"),
                ((TextView) first.findViewById(R.id.main_item_name)).getText().toString());

        // The pause and one more looper pass let late work posted to the main thread run before
        // the window is drawn. waitUntil with a condition that is already true idles the looper
        // exactly once.
        Thread.sleep(500);
        waitUntil(() -> true);
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and native graphics mode makes the
        // drawn pixels real.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
