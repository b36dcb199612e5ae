/*
 * Drives the bag tab of MainActivity against the server's carts for seed user 1001. It covers
 * choosing lines and stores with a 满200减20 promotion, quantity bounds, slide-to-delete, row
 * navigation, pull-to-refresh, settling into an order, and coming back from a product page after
 * adding to the bag. The helpers build a fresh row view from the adapter each time, so every read
 * and tap works on the bag's current data. Server answers are awaited with waitUntil on the row
 * count or the total text.
 */
package com.quadalio.mall.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.quadalio.mall.MainActivity;
import com.quadalio.mall.MallTestCase;
import com.quadalio.mall.R;
import com.quadalio.mall.Utils.UserInfo;
import com.quadalio.mall.pay.OrderConfirmActivity;
import com.quadalio.mall.pay.OrderConfirmActivityTest;
import com.quadalio.mall.product.ShopActivity;
import com.quadalio.mall.product.TFProductActivity;
import com.quadalio.mall.product.TFProductActivityTest;
import com.quadalio.mall.views.SlideLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShopbagFragmentTest extends MallTestCase {

    private MainActivity openBag() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 3 is the bag, whose fragment the logged-out test looks up under the tag "tab3".
        activity.getTabBar().setCurrentTab(3);
        return activity;
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.shopbag_list);
    }

    private static void waitForRows(MainActivity activity, int rows) {
        waitUntil(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getCount() == rows);
    }

    /** A fresh view of the row, bound to the bag's data. */
    private static View row(MainActivity activity, int position) {
        // With no view to recycle, getView builds and binds a new row, so its listeners act on the
        // current bag.
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    private static void tap(MainActivity activity, int position, int id) {
        row(activity, position).findViewById(id).performClick();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int checkMark(View row, int id) {
        // Tells the check mark apart by the drawable resource it was made from, which is compared
        // against R.drawable.select or unselect.
        return shadowOf(((ImageButton) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long time = SystemClock.uptimeMillis();
        // A down event, moves through the midpoint and then the end, and an up event, 20 ms apart,
        // make a drag that the view's own touch handling sees.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void loggedOutShowsThePlaceholderThatGoesHome() {
        MainActivity activity = openBag();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shop_bag_holder_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.shopbag_bottom_view).getVisibility());
        activity.findViewById(R.id.tv_go).performClick();
        assertEquals(0, activity.getTabBar().getCurrentTab());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("tab3").isHidden());
    }

    @Test
    public void choosingLinesStoresAndAllGivesTheTotals() throws Exception {
        loginAs("1001");
        MainActivity activity = openBag();
        // store 11 with two T-shirts, store 12 with a pillow
        waitForRows(activity, 5);
        assertEquals("山水服饰旗舰店", ((TextView) row(activity, 0).findViewById(R.id.shopbag_shop_name)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shopbag_bottom_view).getVisibility());

        // Row 1 is the first T-shirt line at ¥198.00. With only one of the store's two lines
        // picked, the store stays unchecked.
        tap(activity, 1, R.id.shopbag_product_btn);
        waitUntil(() -> text(activity, R.id.shopbag_pay_price).equals("合计：¥198.00"));
        assertEquals(R.drawable.unselect, checkMark(row(activity, 0), R.id.shopbag_shop_btn));

        // the store's check mark follows its lines; 307 reaches 满200减20, and its row comes once
        tap(activity, 2, R.id.shopbag_product_btn);
        // 198 + 109 = 307, and less the 20 that gives 287. The inserted promotion row pushes the
        // lines to rows 2 and 3, and store 12's header and pillow to rows 4 and 5.
        waitUntil(() -> text(activity, R.id.shopbag_pay_price).equals("合计：¥287.00"));
        assertEquals("总额：¥307.00 折扣：¥20.00", text(activity, R.id.shopbag_total_price));
        waitForRows(activity, 6);
        assertEquals("满200减20", ((TextView) row(activity, 1).findViewById(R.id.shopbag_item_promotion_title)).getText().toString());
        assertEquals(R.drawable.select, checkMark(row(activity, 0), R.id.shopbag_shop_btn));

        // Checking store 12's header adds its ¥59.00 pillow: 287 + 59 = 346.
        tap(activity, 4, R.id.shopbag_shop_btn);
        waitUntil(() -> text(activity, R.id.shopbag_pay_price).equals("合计：¥346.00"));
        waitForRows(activity, 6);

        // Unchecking the line at row 3 drops ¥109.00. The 198 left is below 200, so the discount
        // goes too, giving 198 + 59 = 257.
        tap(activity, 3, R.id.shopbag_product_btn);
        waitUntil(() -> text(activity, R.id.shopbag_pay_price).equals("合计：¥257.00"));
        assertEquals(R.drawable.unselect, checkMark(row(activity, 0), R.id.shopbag_shop_btn));

        // The select-all toggle first checks every line, back to 346, then clears them all. After
        // that the pay line reads 总计 at zero and the breakdown is blank.
        activity.findViewById(R.id.shopbag_all_view).performClick();
        waitUntil(() -> text(activity, R.id.shopbag_pay_price).equals("合计：¥346.00"));
        activity.findViewById(R.id.shopbag_all_view).performClick();
        assertEquals("总计：¥0.00", text(activity, R.id.shopbag_pay_price));
        assertEquals("", text(activity, R.id.shopbag_total_price));
    }

    @Test
    public void quantityChangesOnTheServerWithinItsBounds() throws Exception {
        loginAs("1001");
        MainActivity activity = openBag();
        waitForRows(activity, 5);
        // The pillow is at quantity 1, and minus there leaves the server's quantity at 1.
        tap(activity, 4, R.id.shopbag_product_minus);
        assertEquals(1, server.find("carts", "CART_ID", 503).getIntValue("QTY"));

        // Cart 501 starts at 2. Each add is awaited on the row's count before the next, so the
        // server has taken every step up to 5.
        for (int qty = 3; qty <= 5; qty++) {
            tap(activity, 1, R.id.shopbag_product_add);
            final int expected = qty;
            waitUntil(() -> ((TextView) row(activity, 1).findViewById(R.id.shopbag_product_count)).getText().toString()
                    .equals(String.valueOf(expected)));
        }
        assertEquals(5, server.find("carts", "CART_ID", 501).getIntValue("QTY"));
        // the gift rule limits the T-shirt to 5
        tap(activity, 1, R.id.shopbag_product_add);
        // The add past the limit shows its toast right away, before any looper pass, and the minus
        // that follows brings the server to 4.
        assertEquals(activity.getString(R.string.limit), ShadowToast.getTextOfLatestToast());
        tap(activity, 1, R.id.shopbag_product_minus);
        waitUntil(() -> server.find("carts", "CART_ID", 501).getIntValue("QTY") == 4);
    }

    @Test
    public void slidingALineOpensItsDeleteButton() throws Exception {
        loginAs("1001");
        MainActivity activity = openBag();
        waitForRows(activity, 5);
        SlideLayout line = (SlideLayout) row(activity, 2);
        // The fresh row is not laid out by the list, so it is measured at 320 px wide and laid out
        // by hand before touch input can slide it.
        line.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        line.layout(0, 0, 320, line.getMeasuredHeight());
        // A 240 px drag to the left, from x 300 to 60, should scroll the row by exactly the delete
        // button's width.
        drag(line, 300, 40, 60, 40);
        // slid open: the delete button shows
        assertEquals(line.findViewById(R.id.tv_delete).getWidth(), line.getScrollX());
        line.findViewById(R.id.tv_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming deletes cart 502 on the server. Store 11 keeps its other line, so only that
        // row goes and 5 rows become 4.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRows(activity, 4);
        assertNull(server.find("carts", "CART_ID", 502));
    }

    @Test
    public void linesOpenTheirProductAndHeadersTheirStore() throws Exception {
        loginAs("1001");
        MainActivity activity = openBag();
        waitForRows(activity, 5);
        // Position 4 is store 12's pillow line, which opens product 102, while the header at row 3
        // opens store 12 through its own click listener.
        list(activity).performItemClick(null, 4, 4);
        Intent product = shadowOf(activity).getNextStartedActivity();
        assertEquals(TFProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("102", product.getStringExtra("id"));
        row(activity, 3).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), store.getComponent().getClassName());
        assertEquals("12", store.getStringExtra("id"));
    }

    @Test
    public void pullingDownReloadsTheBag() throws Exception {
        loginAs("1001");
        MainActivity activity = openBag();
        waitForRows(activity, 5);
        // Cart 502 is handed to another user on the server, so only a reload can show 4 rows. The
        // drag pulls the refresh view down by 380 px.
        server.find("carts", "CART_ID", 502).put("USER_ID", "1003");
        drag(activity.findViewById(R.id.shopbag_refresh), 100, 20, 100, 400);
        waitForRows(activity, 4);
    }

    @Test
    public void settleNeedsChosenLinesAndPlacesTheOrder() throws Exception {
        loginAs("1001");
        MainActivity activity = openBag();
        waitForRows(activity, 5);
        // With nothing chosen, settling is refused with a toast.
        activity.findViewById(R.id.shopbag_settle_btn).performClick();
        assertEquals("请选择要购买的商品", ShadowToast.getTextOfLatestToast());

        // Store 11's header checks both of its lines, giving 287 as in the selection test.
        tap(activity, 0, R.id.shopbag_shop_btn);
        waitUntil(() -> text(activity, R.id.shopbag_pay_price).equals("合计：¥287.00"));
        activity.findViewById(R.id.shopbag_settle_btn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ArrayList settle = intent.getParcelableArrayListExtra("settle");
        assertEquals(4, settle.size());
        OrderConfirmActivity confirm = Robolectric.buildActivity(OrderConfirmActivity.class, intent).setup().get();
        // The order screen asks ¥277.00 for these lines and the stored order total matches it, and
        // both ordered carts leave the bag.
        OrderConfirmActivityTest.waitForPay(confirm, "277.00");
        OrderConfirmActivityTest.submitWithAddress(confirm);
        waitUntil(() -> server.db.getJSONArray("orders").size() == 1);
        // 满200减20 comes off once though two lines share it
        assertEquals(277.0, server.db.getJSONArray("orders").getJSONObject(0).getDoubleValue("ORDER_TOTAL_PRICE"), 0.001);
        assertNull(server.find("carts", "CART_ID", 501));
        assertNull(server.find("carts", "CART_ID", 502));
    }

    @Test
    public void bagButtonOfAProductPageShowsTheNewLine() throws Exception {
        loginAs("1001");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.getTabBar().setCurrentTab(3);
        waitForRows(activity, 5);
        // Pausing and stopping put the bag in the background, as leaving for the product page
        // would.
        controller.pause().stop();

        TFProductActivity product = TFProductActivityTest.open("103", 0);
        // Button 5 adds product 103 to the bag, and button 2 heads for the bag and leaves tab tag
        // 3 for MainActivity to read.
        TFProductActivityTest.bottomButton(product, 5).performClick();
        waitUntil(() -> "加入购物车成功".equals(ShadowToast.getTextOfLatestToast()));
        TFProductActivityTest.bottomButton(product, 2).performClick();
        assertEquals(3, UserInfo.instance().getTabBarTag());

        // MainActivity comes back on the bag it already showed, which reloads
        controller.restart().resume();
        waitForRows(activity, 6);
        assertEquals("帆布托特包", ((TextView) row(activity, 5).findViewById(R.id.shopbag_product_title)).getText().toString());

        // A new MainActivity (CLEAR_TOP) opens on the bag as well
        UserInfo.instance().setTabBarTag(3);
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, fresh.getTabBar().getCurrentTab());
        waitForRows(fresh, 6);

        // the line keeps its seckill, and so does the order
        tap(fresh, 5, R.id.shopbag_product_btn);
        waitUntil(() -> text(fresh, R.id.shopbag_pay_price).equals("合计：¥39.00"));
        fresh.findViewById(R.id.shopbag_settle_btn).performClick();
        OrderConfirmActivity confirm = Robolectric.buildActivity(OrderConfirmActivity.class,
                shadowOf(fresh).getNextStartedActivity()).setup().get();
        OrderConfirmActivityTest.waitForPay(confirm, "39.00");
        OrderConfirmActivityTest.submitWithAddress(confirm);
        waitUntil(() -> server.db.getJSONArray("orders").size() == 1);
        assertEquals(31, server.db.getJSONArray("orders").getJSONObject(0).getJSONArray("PRODUCTS").getJSONObject(0).getIntValue("MIAOSHA_DETAIL_ID"));
    }
}
