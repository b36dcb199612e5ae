/*
 * Robolectric tests that reach the group-buy product screen from the home list and check its
 * prices, open groups, countdowns, image tabs, item picker and the buy and join flows against the
 * test server's data. Each test first edits the server's records, then calls open(), which waits
 * for the home list, clicks row 5 and builds the activity from the intent that click started. The
 * helpers all and text search the whole window's view tree, so checks do not depend on which
 * section a view sits in. Loads happen asynchronously and are awaited with waitUntil. Countdown
 * checks advance both real time and the main looper.
 */
package com.quadalio.mall.product.tf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.quadalio.mall.MainActivity;
import com.quadalio.mall.MallTestCase;
import com.quadalio.mall.R;
import com.quadalio.mall.groupbuy.EqualSeprateSegment;
import com.quadalio.mall.groupbuy.MineAssembleActivity;
import com.quadalio.mall.login.TFLoginActivity;
import com.quadalio.mall.main.ProductInfo;
import com.quadalio.mall.module.comment.NewAppraiseActivity;
import com.quadalio.mall.pay.OrderConfirmActivity;
import com.quadalio.mall.pay.OrderConfirmActivityTest;
import com.quadalio.mall.product.ShopActivity;
import com.quadalio.mall.views.AssembleNotifyView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AssembleProductActivityTest extends MallTestCase {
    /**
     * Set by each open() call, so a later open() replaces it and pause or resume then acts on the
     * newest screen.
     */
    private ActivityController<AssembleProductActivity> controller;

    /** The group ends this many seconds from now. */
    private void endsIn(int assembleId, int seconds) {
        // Writes END_TIME as local time text; seconds * 1000L is computed in long so large offsets
        // can't overflow int, and a negative value such as -1 puts the end in the past, which
        // marks the group as ended.
        server.find("assembleGroups", "ASSEMBLE_ID", assembleId).put("END_TIME",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + seconds * 1000L)));
    }

    private AssembleProductActivity open() {
        // setup() runs create, start and resume, so the home list starts loading here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView home = main.findViewById(R.id.main_list);
        // More than five rows must exist before position 5 can be clicked.
        waitUntil(() -> home.getAdapter().getCount() > 5);
        // the group-buy scarf follows the five plain products
        home.performItemClick(null, 5, 5);
        // Pops the intent that the click started; the assertion below proves row 5 leads to the
        // group-buy screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AssembleProductActivity.class.getName(), intent.getComponent().getClassName());
        // Building with the same intent hands its extras to the new activity.
        controller = Robolectric.buildActivity(AssembleProductActivity.class, intent).setup();
        AssembleProductActivity activity = controller.get();
        // The adapter is set only once the product has loaded, so later text lookups see filled-in
        // content.
        waitUntil(() -> ((ListView) activity.findViewById(R.id.assemble_product_list_view)).getAdapter() != null);
        return activity;
    }

    /**
     * Pre-order depth-first walk: the root comes before its children, so get(0) is the first match
     * in layout order.
     */
    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        // The instanceof check sits in the loop condition, so a leaf view ends the recursion
        // without running the loop.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /**
     * Returns the first TextView in pre-order whose text starts with the prefix, or null; callers
     * that chain getText on the result then fail the test with a NullPointerException.
     */
    static TextView text(Activity activity, String start) {
        for (TextView view : all(activity.getWindow().getDecorView(), TextView.class)) {
            if (view.getText().toString().startsWith(start)) {
                return view;
            }
        }
        return null;
    }

    /**
     * Header views are subtracted so only image rows count; for example an adapter count of 3 with
     * one header gives 2.
     */
    private static int rows(AssembleProductActivity activity) {
        ListView list = activity.findViewById(R.id.assemble_product_list_view);
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    private static void chooseFirstItem(AssembleProductActivity activity) {
        // Precondition: the item picker must be the latest dialog; it is opened by the choose-item
        // row or by a buy button pressed with nothing chosen.
        TFProductItemView picker = all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TFProductItemView.class).get(0);
        picker.findViewById(R.id.tf_product_item_ensure).performClick();
    }

    @Test
    public void groupBuyPageShowsItsSections() {
        // Group 3001 ends in 60 s, so it stays open for the whole test and all three groups are
        // shown.
        endsIn(3001, 60);
        AssembleProductActivity activity = open();
        assertNotNull(text(activity, "拼团羊毛围巾"));
        assertEquals("拼团价：¥129.00/件", text(activity, "拼团价：").getText().toString());
        assertNotNull(text(activity, "¥199.00"));
        assertNotNull(text(activity, "已拼86件"));
        assertNotNull(text(activity, activity.getString(R.string.choose_item)));
        assertEquals(3, all(activity.getWindow().getDecorView(), ProductAssembleUserView.class).size());
        assertNotNull(text(activity, "查看更多"));
        assertNotNull(text(activity, "商品评价(1)"));
        assertNotNull(text(activity, "进店逛逛"));
        // The segment holds four tabs; the default tab lists two image rows.
        assertEquals(4, all(activity.getWindow().getDecorView(), EqualSeprateSegment.class).get(0).getChildCount());
        assertEquals(2, rows(activity));
        // The stand-alone price (159) differs from both the group price (129) and the list price
        // (199).
        assertEquals("单独购买 ¥159.00", ((TextView) activity.findViewById(R.id.assemble_buy_straight)).getText().toString());
    }

    @Test
    public void choosingAnItemUpdatesThePrices() {
        AssembleProductActivity activity = open();
        ((View) text(activity, activity.getString(R.string.choose_item)).getParent()).performClick();
        chooseFirstItem(activity);
        assertNotNull(text(activity, "已选：酒红 均码 x1"));
        // EVENT_TYPE 2: the group price is the item's event price
        assertEquals("拼团价 ¥129.00", ((TextView) activity.findViewById(R.id.assemble_buy_group)).getText().toString());
        // Choosing an item leaves the stand-alone price unchanged.
        assertEquals("单独购买 ¥159.00", ((TextView) activity.findViewById(R.id.assemble_buy_straight)).getText().toString());
    }

    @Test
    public void eventTypeOneTakesTheSalePriceForTheGroup() {
        // With EVENT_TYPE 1, the group price on both the button and the header becomes the sale
        // price 159 instead of 129.
        server.find("products", "ID", 201).put("EVENT_TYPE", 1);
        AssembleProductActivity activity = open();
        ((View) text(activity, activity.getString(R.string.choose_item)).getParent()).performClick();
        chooseFirstItem(activity);
        assertEquals("拼团价 ¥159.00", ((TextView) activity.findViewById(R.id.assemble_buy_group)).getText().toString());
        assertEquals("拼团价：¥159.00/件", text(activity, "拼团价：").getText().toString());
    }

    @Test
    public void groupsCountDownAndTheEndedOneLeaves() throws Exception {
        // Group 3001 ends after 3 s and 3003 after 5 s, while 3002 keeps its fixture end time and
        // stays open. The views are captured before waiting so their detachment can be checked
        // later.
        endsIn(3001, 3);
        endsIn(3003, 5);
        AssembleProductActivity activity = open();
        List<ProductAssembleUserView> users = all(activity.getWindow().getDecorView(), ProductAssembleUserView.class);
        // Index 1 is the group that stays open; its remaining-time text must change as the
        // countdown ticks.
        TextView left = users.get(1).findViewById(R.id.assemble_user_left);
        String before = left.getText().toString();
        waitForGroups(activity, 2);
        assertFalse(before.equals(left.getText().toString()));
        // The first group to end is removed from the window.
        assertFalse(users.get(0).isAttachedToWindow());
        // the next one to end leaves too, and the one still open stays
        waitForGroups(activity, 1);
        assertFalse(users.get(2).isAttachedToWindow());
        assertTrue(users.get(1).isAttachedToWindow());
    }

    /**
     * Polls up to 100 times. Each pass sleeps 100 ms of real time so the clock reaches END_TIME,
     * then idles the main looper 200 ms so queued countdown ticks run. That is about 10 s at most,
     * after which the exact count is asserted, so overshooting fails too.
     */
    private static void waitForGroups(AssembleProductActivity activity, int count) throws Exception {
        for (int i = 0; i < 100 && all(activity.getWindow().getDecorView(), ProductAssembleUserView.class).size() > count; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals(count, all(activity.getWindow().getDecorView(), ProductAssembleUserView.class).size());
    }

    @Test
    public void soldOutItemCannotBeCounted() {
        // Setting SALE_QTY to 100 on the first item makes the add button refuse, so the count
        // stays at its starting value of 1 and the toast below is shown.
        server.find("products", "ID", 201).getJSONArray("SKUS").getJSONObject(0).put("SALE_QTY", 100);
        AssembleProductActivity activity = open();
        ((View) text(activity, activity.getString(R.string.choose_item)).getParent()).performClick();
        TFProductItemView picker = all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TFProductItemView.class).get(0);
        picker.findViewById(R.id.tf_product_add).performClick();
        assertEquals("超出库存", ShadowToast.getTextOfLatestToast());
        assertEquals("1", ((TextView) picker.findViewById(R.id.tf_product_count)).getText().toString());
    }

    @Test
    public void moreShowsEveryGroupAndApplyingOpensIt() {
        endsIn(3001, 60);
        AssembleProductActivity activity = open();
        ((View) text(activity, "查看更多").getParent()).performClick();
        // The more link opens an overlay that lists every open group, three here.
        ProductAssembelUserListView overlay = all(activity.getWindow().getDecorView(), ProductAssembelUserListView.class).get(0);
        assertEquals(3, all(overlay, ProductAssembleUserView.class).size());
        // Index 2 in the overlay is group 3003, as the extra asserted below shows.
        all(overlay, ProductAssembleUserView.class).get(2).findViewById(R.id.assemble_user_apply).performClick();
        Intent group = shadowOf(activity).getNextStartedActivity();
        assertEquals(MineAssembleActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("3003", group.getStringExtra("assemble"));
        // Applying also closes the overlay.
        assertFalse(overlay.isAttachedToWindow());
        MineAssembleActivity mine = Robolectric.buildActivity(MineAssembleActivity.class, group).setup().get();
        ListView members = mine.findViewById(R.id.simple_list);
        // logged out, 参团 asks to log in first
        waitUntil(() -> members.getFooterViewsCount() == 1);
        text(mine, "参团").performClick();
        assertEquals(TFLoginActivity.class.getName(), shadowOf(mine).getNextStartedActivity().getComponent().getClassName());
        // a group that has ended offers none
        endsIn(3003, -1);
        // Rebuilt from the same intent so the page reloads with the group's new past end time.
        mine = Robolectric.buildActivity(MineAssembleActivity.class, group).setup().get();
        ListView ended = mine.findViewById(R.id.simple_list);
        // Two rows and no footer means an ended group offers no join button.
        waitUntil(() -> ended.getAdapter().getCount() == 2);
        assertEquals(0, ended.getFooterViewsCount());

        ((View) text(activity, "查看更多").getParent()).performClick();
        overlay = all(activity.getWindow().getDecorView(), ProductAssembelUserListView.class).get(0);
        // Tapping this text in the overlay dismisses it without starting a screen.
        text(activity, "正在拼单").performClick();
        assertFalse(overlay.isAttachedToWindow());

        // On the page itself, index 1 is group 3002.
        all(activity.getWindow().getDecorView(), ProductAssembleUserView.class).get(1).findViewById(R.id.assemble_user_apply).performClick();
        assertEquals("3002", shadowOf(activity).getNextStartedActivity().getStringExtra("assemble"));
    }

    @Test
    public void joiningAGroupOrdersItsItemAtItsPriceAndFillsIt() {
        // Logging in as 1001 makes joining lead to order confirmation rather than login.
        loginAs("1001");
        endsIn(3001, 60);
        AssembleProductActivity activity = open();
        // 陈店主's group 3002 is one member short
        all(activity.getWindow().getDecorView(), ProductAssembleUserView.class).get(1).findViewById(R.id.assemble_user_apply).performClick();
        // The group page is built from the intent the apply click started.
        ActivityController<MineAssembleActivity> page = Robolectric.buildActivity(MineAssembleActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        ListView members = page.get().findViewById(R.id.simple_list);
        // The join footer appears only once the members have loaded and the group still needs
        // people.
        waitUntil(() -> members.getFooterViewsCount() == 1);
        text(page.get(), "参团").performClick();
        Intent order = shadowOf(page.get()).getNextStartedActivity();
        assertTrue(order.hasExtra("assemble"));
        // The product line is read from index 1 of the settle list; it carries group 3002, item
        // 20111 and quantity 1.
        ProductInfo line = (ProductInfo) order.getParcelableArrayListExtra("settle").get(1);
        assertEquals(3002, line.getAssembleId());
        assertEquals(20111, line.getID());
        assertEquals(1, line.getQTY());
        OrderConfirmActivity confirm = Robolectric.buildActivity(OrderConfirmActivity.class, order).setup().get();
        // The amount to pay must be the group price, 129.00.
        OrderConfirmActivityTest.waitForPay(confirm, "129.00");
        OrderConfirmActivityTest.submitWithAddress(confirm);
        // Exactly one stored order shows the submit reached the server.
        waitUntil(() -> server.db.getJSONArray("orders").size() == 1);

        // back on the group page: three members, none needed, and no 参团 for a member of a full group
        page.pause().stop().restart().resume();
        waitUntil(() -> members.getFooterViewsCount() == 0);
        assertEquals(4, members.getAdapter().getCount());
        assertTrue(text(page.get(), "拼团羊毛围巾").getText().toString().contains("还差0人成团"));
        // the full group leaves the open ones
        assertEquals(2, all(open().getWindow().getDecorView(), ProductAssembleUserView.class).size());
    }

    @Test
    public void segmentsSwitchTheImageList() {
        AssembleProductActivity activity = open();
        EqualSeprateSegment segment = all(activity.getWindow().getDecorView(), EqualSeprateSegment.class).get(0);
        // Tabs 1 and 2 show one row, and tabs 0 and 3 show two. The order 1, 3, 2, 0 makes each
        // click change the count, so a click that left the list untouched would fail.
        segment.getChildAt(1).performClick();
        assertEquals(1, rows(activity));
        segment.getChildAt(3).performClick();
        assertEquals(2, rows(activity));
        segment.getChildAt(2).performClick();
        assertEquals(1, rows(activity));
        segment.getChildAt(0).performClick();
        assertEquals(2, rows(activity));
    }

    @Test
    public void appraiseAndShopOpenTheirScreens() {
        AssembleProductActivity activity = open();
        // The review link matches the one review that the appraisal screen then lists.
        text(activity, "商品评价(1)").performClick();
        Intent appraise = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewAppraiseActivity.class.getName(), appraise.getComponent().getClassName());
        NewAppraiseActivity all = Robolectric.buildActivity(NewAppraiseActivity.class, appraise).setup().get();
        waitUntil(() -> ((ListView) all.findViewById(R.id.simple_list)).getAdapter().getCount() == 1);
        ((View) text(activity, "进店逛逛").getParent()).performClick();
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
        // The shop id is passed as the string extra "11".
        assertEquals("11", shop.getStringExtra("id"));
    }

    @Test
    public void buyingAloneOrInAGroupConfirmsTheOrder() {
        loginAs("1001");
        AssembleProductActivity activity = open();
        // With nothing chosen, the first click starts no screen and opens the item picker instead,
        // which chooseFirstItem then uses.
        activity.findViewById(R.id.assemble_buy_straight).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        chooseFirstItem(activity);
        activity.findViewById(R.id.assemble_buy_straight).performClick();
        Intent alone = shadowOf(activity).getNextStartedActivity();
        assertEquals(OrderConfirmActivity.class.getName(), alone.getComponent().getClassName());
        assertFalse(alone.hasExtra("assemble"));
        // The stand-alone line stores its price as the string "159.0".
        assertEquals("159.0", ((ProductInfo) alone.getParcelableArrayListExtra("settle").get(1)).getPRICE());

        // The group buy reuses the chosen item and adds the "assemble" extra, the group price
        // 129.0 and activity id 61.
        activity.findViewById(R.id.assemble_buy_group).performClick();
        Intent group = shadowOf(activity).getNextStartedActivity();
        assertTrue(group.hasExtra("assemble"));
        ProductInfo line = (ProductInfo) group.getParcelableArrayListExtra("settle").get(1);
        assertEquals(129.0, line.getAssemblePrice(), 0.001);
        assertEquals(61, line.getAssembleActivityId());
    }

    @Test
    public void loggedOutBuyingOpensLoginAfterTheChoice() {
        AssembleProductActivity activity = open();
        // Logged out, the first click only opens the picker; the second, after a choice, opens
        // login.
        activity.findViewById(R.id.assemble_buy_group).performClick();
        chooseFirstItem(activity);
        activity.findViewById(R.id.assemble_buy_group).performClick();
        assertEquals(TFLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void notifyStripShowsTheLatestJoinsAndStopsOnPause() {
        AssembleProductActivity activity = open();
        AssembleNotifyView notify = all(activity.getWindow().getDecorView(), AssembleNotifyView.class).get(0);
        waitUntil(() -> notify.getVisibility() == View.VISIBLE);
        // The strip first shows the newest join from the fixture, with its time cut to hours and
        // minutes.
        assertEquals("陈店主 10:05 参加了拼团", notify.getText().toString());

        // Paused before group 3003 gains a member, so the strip must not pick it up.
        controller.pause();
        JSONObject join = new JSONObject();
        join.put("USER_ID", "1001");
        join.put("NICK_NAME", "林小雨");
        join.put("JOIN_TIME", "2026-12-17 11:00:00");
        server.find("assembleGroups", "ASSEMBLE_ID", 3003).getJSONArray("MEMBERS").add(join);
        // Thirty seconds of looper time pass while the screen is paused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitUntil(() -> true);
        assertFalse(notify.getText().toString().startsWith("林小雨"));

        controller.resume();
        // After resume the new join appears, showing 11:00 taken from JOIN_TIME.
        waitUntil(() -> notify.getText().toString().equals("林小雨 11:00 参加了拼团"));
    }
}
