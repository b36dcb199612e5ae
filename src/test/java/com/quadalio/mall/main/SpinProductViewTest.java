/*
 * Opens the 360° product view from the home list's last item and checks it against the server: the
 * title, price, duration and description texts, and the colour swatches. It checks that a
 * horizontal drag turns the shown frame, that a second swatch loads a bluer image, and that
 * choosing it again keeps the image. It also checks that the buttons open the shop or the product,
 * or remove the view. Native graphics mode gives the bitmaps real pixels, so the tests compare
 * colours at the image's centre.
 */
package com.quadalio.mall.main;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.quadalio.mall.MainActivity;
import com.quadalio.mall.MallTestCase;
import com.quadalio.mall.R;
import com.quadalio.mall.Utils.SpinImageView;
import com.quadalio.mall.product.ShopActivity;
import com.quadalio.mall.product.TFProductActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpinProductViewTest extends MallTestCase {
    private MainActivity activity;

    /** Taps the home's spin product and returns the view it opens over the home. */
    private SpinProductView openFromHome() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView home = activity.findViewById(R.id.main_list);
        // The home lists every product and then one spin item, so the spin item sits at the last
        // position.
        int count = server.db.getJSONArray("products").size() + 1;
        waitUntil(() -> home.getAdapter().getCount() == count);
        home.performItemClick(null, count - 1, count - 1);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The spin view is added over the home as the last child of the content frame, not started
        // as a new activity.
        View last = content.getChildAt(content.getChildCount() - 1);
        assertTrue(last instanceof SpinProductView);
        SpinImageView image = last.findViewById(R.id.spin_product_spinview);
        waitUntil(() -> image.getDrawable() != null);
        // An extra 100 ms on the looper lets delayed work run before the tests read the image.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (SpinProductView) last;
    }

    private static int centerColor(SpinImageView image) {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Samples the centre pixel of whatever bitmap the image shows now, which changes when a
        // drag or a swatch swaps the drawable.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static View check(RecyclerView swatches, int position) {
        return swatches.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.spin_Color_item_check);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void spinProductOpensOverTheHome() {
        SpinProductView spin = openFromHome();
        assertTrue(findText(spin.findViewById(R.id.spin_product_top), "纯棉圆领T恤 360°"));
        assertEquals("¥99.00", text(spin, R.id.spin_product_price));
        assertEquals("生成周期:7天", text(spin, R.id.spin_product_duration));
        assertEquals("可旋转查看的定制T恤", text(spin, R.id.spin_product_describe));
        RecyclerView swatches = spin.findViewById(R.id.spin_product_recycle);
        assertEquals(2, swatches.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, check(swatches, 0).getVisibility());
        assertEquals(View.GONE, check(swatches, 1).getVisibility());
    }

    private static boolean findText(View view, String text) {
        // A depth-first search: a TextView is compared as a leaf, a group is searched child by
        // child, and any other view fails.
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (findText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void draggingTurnsTheImageAndSwatchesSwitchIt() {
        SpinProductView spin = openFromHome();
        SpinImageView image = spin.findViewById(R.id.spin_product_spinview);
        int first = centerColor(image);
        long time = SystemClock.uptimeMillis();
        // The drag covers one and a half eighths of the width. For example, a 400 px view gives a
        // step of 50 and a 75 px move from x 200 to 125.
        float step = image.getWidth() / 8f;
        image.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200, 50, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, 200 - step * 1.5f, 50, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, 200 - step * 1.5f, 50, 0));
        int turned = centerColor(image);
        assertNotEquals(first, turned);

        RecyclerView swatches = spin.findViewById(R.id.spin_product_recycle);
        // Picking swatch 1 moves the check mark at once, but its image arrives later, so the test
        // waits until blue outweighs red by more than 30.
        swatches.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.spin_color_item_image).performClick();
        assertEquals(View.GONE, check(swatches, 0).getVisibility());
        assertEquals(View.VISIBLE, check(swatches, 1).getVisibility());
        waitUntil(() -> {
            int color = centerColor(image);
            return Color.blue(color) > Color.red(color) + 30;
        });

        // Tapping the swatch that is already chosen must keep the very same drawable object after
        // 500 ms, which == checks, and the check mark stays.
        Object shown = image.getDrawable();
        swatches.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.spin_color_item_image).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(shown == image.getDrawable());
        assertEquals(View.VISIBLE, check(swatches, 1).getVisibility());
    }

    @Test
    public void buttonsCloseOrOpenTheShopAndTheProduct() {
        SpinProductView spin = openFromHome();
        spin.findViewById(R.id.spin_product_shopBtn).performClick();
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        // The shop button opens store 11 and the buy button opens product 101, both started from
        // the home activity. Back removes the view from the window.
        assertEquals("11", shop.getStringExtra("id"));
        spin.findViewById(R.id.spin_product_buyBtn).performClick();
        Intent product = shadowOf(activity).getNextStartedActivity();
        assertEquals(TFProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("101", product.getStringExtra("id"));
        spin.findViewById(R.id.spin_product_backBtn).performClick();
        assertFalse(spin.isAttachedToWindow());
    }
}
