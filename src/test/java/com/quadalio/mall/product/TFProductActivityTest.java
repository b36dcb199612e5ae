/*
 * Exercises the product page, TFProductActivity, against the test server. open starts it with a
 * product id and an optional funding id, then waits until the bottom bar is built. Helpers find
 * page sections by class in tf_product_wrap, bottom buttons by integer tag, and the size picker
 * from the latest dialog. Tests check what each section shows, how the picker enforces stock and
 * purchase limits, and which screens the page starts for ordering, login, chat, shop and bag. They
 * also check the cart, coupon and favorite rows written to server.db, and how seckill, presale and
 * funding products change the price block and the buy button.
 */
package com.quadalio.mall.product;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.quadalio.mall.MainActivity;
import com.quadalio.mall.MallTestCase;
import com.quadalio.mall.R;
import com.quadalio.mall.Utils.UserInfo;
import com.quadalio.mall.kefu.KeFuChatActivity;
import com.quadalio.mall.login.TFLoginActivity;
import com.quadalio.mall.main.ProductInfo;
import com.quadalio.mall.main.ShopInfo;
import com.quadalio.mall.module.comment.bean.AddressBean;
import com.quadalio.mall.module.comment.view.CommentMainView;
import com.quadalio.mall.pay.OrderConfirmActivity;
import com.quadalio.mall.product.tf.ProductAttributeView;
import com.quadalio.mall.product.tf.ProductDeliverView;
import com.quadalio.mall.product.tf.ProductFundingView;
import com.quadalio.mall.product.tf.ProductGuessAndHotView;
import com.quadalio.mall.product.tf.ProductPromotionItem;
import com.quadalio.mall.product.tf.ProductSeckillView;
import com.quadalio.mall.product.tf.ProductShopView;
import com.quadalio.mall.product.tf.ProductTopBanner;
import com.quadalio.mall.product.tf.TFProductDetailView;
import com.quadalio.mall.product.tf.TFProductInfoView;
import com.quadalio.mall.product.tf.TFProductItemView;
import com.quadalio.mall.views.PresaleTimerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TFProductActivityTest extends MallTestCase {

    public static TFProductActivity open(String id, int fundingId) {
        // fundingId is added only when positive, so passing 0 opens the product without a funding
        // id.
        Intent intent = new Intent();
        intent.putExtra("id", id);
        if (fundingId > 0) {
            intent.putExtra("fundingId", fundingId);
        }
        TFProductActivity activity = Robolectric.buildActivity(TFProductActivity.class, intent).setup().get();
        LinearLayout bottom = activity.findViewById(R.id.tf_product_bottom_wrap);
        // The bottom bar's first button marks that the product response has been applied.
        // Comments, guesses and coupons come by their own requests and are waited for separately.
        waitUntil(() -> bottom.getChildCount() > 0);
        return activity;
    }

    /** The page's section of this type, or null. */
    static <T extends View> T section(TFProductActivity activity, Class<T> type) {
        // Returns the first child of the type, using isInstance so subclasses match as well; null
        // when there is none.
        LinearLayout wrap = activity.findViewById(R.id.tf_product_wrap);
        for (int i = 0; i < wrap.getChildCount(); i++) {
            if (type.isInstance(wrap.getChildAt(i))) {
                return type.cast(wrap.getChildAt(i));
            }
        }
        return null;
    }

    /** The bottom bar's button with this tag. */
    public static TextView bottomButton(TFProductActivity activity, int tag) {
        // findViewWithTag compares with equals, so the boxed int matches an Integer tag of the
        // same value. Here 1 opens chat, 2 the bag, 3 toggles the favorite, 4 buys, 5 adds to the
        // bag and 7 shows the share earnings.
        return ((ViewGroup) activity.findViewById(R.id.tf_product_bottom_wrap)).findViewWithTag(tag);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static Intent nextStarted(android.app.Activity activity) {
        Intent[] next = new Intent[1];
        // Polls instead of reading once, because pages are started after asynchronous responses.
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The picker of the open size dialog. */
    static TFProductItemView picker() {
        // Relies on the size picker being the most recent dialog, and fails fast if it is closed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Climbs three parents from the ensure button to reach the TFProductItemView. This follows
        // the picker layout's nesting exactly and fails with a ClassCastException if the nesting
        // changes.
        return (TFProductItemView) dialog.findViewById(R.id.tf_product_item_image).getRootView()
                .findViewById(R.id.tf_product_item_ensure).getParent().getParent().getParent();
    }

    /** The colour (or size) buttons of the picker, in order. */
    static ArrayList<TextView> buttons(TFProductItemView picker, int wrapId) {
        // Buttons sit in rows inside the wrap and are flattened row by row, so index 1 is the
        // second button overall.
        ArrayList<TextView> list = new ArrayList<>();
        ViewGroup wrap = picker.findViewById(wrapId);
        for (int i = 0; i < wrap.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) wrap.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                list.add((TextView) row.getChildAt(j));
            }
        }
        return list;
    }

    @Test
    public void plainProductShowsItsSections() throws Exception {
        loginAs("1001");
        // Starts from the home list so the id the list puts in its intent is checked too.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView home = main.findViewById(R.id.main_list);
        waitUntil(() -> home.getAdapter().getCount() > 0);
        home.performItemClick(null, 0, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("101", intent.getStringExtra("id"));
        TFProductActivity activity = open(intent.getStringExtra("id"), 0);
        assertNotNull(section(activity, ProductMediaView.class));
        TFProductInfoView info = section(activity, TFProductInfoView.class);
        assertEquals("¥99.00", text(info.findViewById(R.id.info_price)));
        assertEquals("纯棉圆领T恤", text(info.findViewById(R.id.info_name)));
        assertEquals(2, ((ViewGroup) info.findViewById(R.id.info_tags)).getChildCount());
        assertEquals("已售2件  剩余28件", text(info.findViewById(R.id.info_progress_text)));
        // the first size in stock is chosen
        assertEquals("已选：白色 M x1  >", text(section(activity, ProductAttributeView.class)));
        ProductPromotionItem coupons = section(activity, ProductPromotionItem.class);
        // Coupons arrive by their own request; the fourth child is the T-shirt coupon used in
        // couponIsReceived.
        waitUntil(() -> coupons.getChildCount() == 4);
        CommentMainView comments = section(activity, CommentMainView.class);
        waitUntil(() -> text(comments.getChildAt(0)).startsWith("商品评价(4)"));
        // The header counts four comments, while only three are shown inline.
        assertEquals(3, ((ViewGroup) comments.getChildAt(1)).getChildCount());
        ProductGuessAndHotView guess = section(activity, ProductGuessAndHotView.class);
        waitUntil(() -> guess.getChildCount() == 4);
        assertNotNull(section(activity, ProductShopView.class));
        ProductDeliverView deliver = section(activity, ProductDeliverView.class);
        // The user's default address is shown as province, city, district and street.
        waitUntil(() -> text(deliver).equals("送至  上海市 上海市 徐汇区 漕溪北路8号  >"));
        assertEquals("立即购买", text(bottomButton(activity, 4)));
    }

    @Test
    public void sizePickerChoosesColourSizeAndCount() throws Exception {
        loginAs("1001");
        TFProductActivity activity = open("101", 0);
        section(activity, ProductAttributeView.class).performClick();
        TFProductItemView picker = picker();
        ArrayList<TextView> colours = buttons(picker, R.id.tf_product_scroll_wrap);
        assertEquals("白色", text(colours.get(0)));
        // white L is sold out: it can't be chosen
        ArrayList<TextView> sizes = buttons(picker, R.id.tf_product_scroll_size_wrap);
        // A sold-out size stays visible but gets no click listener.
        assertFalse(sizes.get(1).hasOnClickListeners());

        colours.get(1).performClick();
        sizes = buttons(picker, R.id.tf_product_scroll_size_wrap);
        // Splits the describe label at the full-width colon, then at the space, to read the chosen
        // colour.
        assertEquals("蓝色", text(picker.findViewById(R.id.tf_product_item_describe)).split("：")[1].trim().split(" ")[0]);
        assertEquals("¥109.00", text(picker.findViewById(R.id.tf_product_item_price)));
        assertEquals("库存3件  本产品限购5件", text(picker.findViewById(R.id.tf_product_item_stock)));
        // the stock (3) stops the counter before the limit (5)
        for (int i = 0; i < 3; i++) {
            // The count starts at 1. Clicks take it to 2 and 3, and the third is refused with
            // 超出库存.
            picker.findViewById(R.id.tf_product_add).performClick();
        }
        assertEquals("3", text(picker.findViewById(R.id.tf_product_count)));
        assertEquals("超出库存", ShadowToast.getTextOfLatestToast());
        // blue L has 8 left: now the limit (5) stops it
        sizes.get(1).performClick();
        assertEquals("库存8件  本产品限购5件", text(picker.findViewById(R.id.tf_product_item_stock)));
        // From 3, two clicks reach 5, and the third is refused with the limit message.
        picker.findViewById(R.id.tf_product_add).performClick();
        picker.findViewById(R.id.tf_product_add).performClick();
        picker.findViewById(R.id.tf_product_add).performClick();
        assertEquals("5", text(picker.findViewById(R.id.tf_product_count)));
        assertEquals(activity.getString(R.string.limit), ShadowToast.getTextOfLatestToast());
        // back on blue M, 5 is more than its stock (3): not confirmed
        sizes.get(0).performClick();
        // Stock is checked again on confirm, so 5 of blue M, whose stock is 3, starts nothing.
        picker.findViewById(R.id.tf_product_item_ensure).performClick();
        assertEquals("超出库存", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Back on blue L, a count of 5 fits both its stock of 8 and the limit of 5.
        sizes.get(1).performClick();

        picker.findViewById(R.id.tf_product_item_ensure).performClick();
        Intent order = nextStarted(activity);
        assertEquals(OrderConfirmActivity.class.getName(), order.getComponent().getClassName());
        ArrayList settle = order.getParcelableArrayListExtra("settle");
        ProductInfo line = (ProductInfo) settle.get(1);
        // The settle list is the shop, then the line. The line holds SKU 10122, and its price is
        // the double 109 written as "109.0".
        assertEquals(10122, line.getID());
        assertEquals(5, line.getQTY());
        assertEquals("109.0", line.getPRICE());
        assertEquals("已选：蓝色 L x5  >", text(section(activity, ProductAttributeView.class)));
        // reopened, the picker shows the chosen colour's sizes with the chosen one selected
        section(activity, ProductAttributeView.class).performClick();
        assertEquals("库存8件  本产品限购5件", text(picker().findViewById(R.id.tf_product_item_stock)));
    }

    @Test
    public void withoutAProductShareDoesNothing() {
        // Without an id extra the page has no product, so share must not open a dialog.
        TFProductActivity activity = Robolectric.buildActivity(TFProductActivity.class).setup().get();
        activity.findViewById(R.id.tf_product_share).performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void addToBagPutsTheLineOnTheServer() throws Exception {
        loginAs("1001");
        TFProductActivity activity = open("101", 0);
        bottomButton(activity, 5).performClick();
        waitUntil(() -> "加入购物车成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, server.find("carts", "SKU_ID", 10111).getIntValue("QTY"));
    }

    @Test
    public void addToBagOverStockIsRefused() throws Exception {
        loginAs("1001");
        // The bag already holds 28, which equals the 28 left, so adding one more is refused and
        // the row keeps 28.
        server.find("carts", "SKU_ID", 10111).put("QTY", 28);
        TFProductActivity activity = open("101", 0);
        bottomButton(activity, 5).performClick();
        waitUntil(() -> "库存不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(28, server.find("carts", "SKU_ID", 10111).getIntValue("QTY"));
    }

    @Test
    public void loggedOutBottomActionsOpenLogin() {
        // There is no loginAs here: adding to the bag and taking a coupon both start
        // TFLoginActivity instead.
        TFProductActivity activity = open("101", 0);
        bottomButton(activity, 5).performClick();
        assertEquals(TFLoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        ProductPromotionItem coupons = section(activity, ProductPromotionItem.class);
        waitUntil(() -> coupons.getChildCount() == 4);
        coupons.getChildAt(3).performClick();
        assertEquals(TFLoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void buyCarriesTheChosenSizeAndAddress() throws Exception {
        loginAs("1001");
        TFProductActivity activity = open("101", 0);
        ProductDeliverView deliver = section(activity, ProductDeliverView.class);
        waitUntil(() -> text(deliver).contains("漕溪北路"));
        deliver.performClick();
        // The address sheet is a dialog whose list is found by searching its decor view; position
        // 1 is the second address.
        ListView sheet = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        sheet.performItemClick(null, 1, 1);
        assertEquals("送至  浙江省 杭州市 西湖区 文三路100号  >", text(deliver));

        bottomButton(activity, 4).performClick();
        Intent order = nextStarted(activity);
        ArrayList settle = order.getParcelableArrayListExtra("settle");
        assertEquals(2, settle.size());
        // The buy intent carries only the shop and the line, plus the address chosen on the page
        // as addressBean.
        assertEquals(11, ((ShopInfo) settle.get(0)).getSTORE_ID());
        assertEquals(10111, ((ProductInfo) settle.get(1)).getID());
        assertEquals(1, ((AddressBean) order.getParcelableExtra("addressBean")).getID());
    }

    static ListView findList(View view) {
        // Depth-first pre-order search that returns the first ListView met, or null.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void withoutAddressesTheLocationsCityIsShown() throws Exception {
        loginAs("1001");
        // With the addresses emptied, the page falls back to the device location.
        server.db.getJSONArray("addresses").clear();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(120.2);
        location.setLatitude(30.3);
        // Permission and last known location are set before open so the page can read them as it
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        TFProductActivity activity = open("101", 0);
        ProductDeliverView deliver = section(activity, ProductDeliverView.class);
        waitUntil(() -> text(deliver).equals("送至  浙江省 杭州市 西湖区  >"));
    }

    @Test
    public void couponIsReceived() throws Exception {
        loginAs("1001");
        TFProductActivity activity = open("101", 0);
        ProductPromotionItem coupons = section(activity, ProductPromotionItem.class);
        waitUntil(() -> coupons.getChildCount() == 4);
        assertEquals("T恤专享满50减5", text(coupons.getChildAt(3)));
        coupons.getChildAt(3).performClick();
        waitUntil(() -> "领取成功".equals(ShadowToast.getTextOfLatestToast()));
        // A coupon row of template 83 now exists on the server.
        assertNotNull(server.find("userCoupons", "CP_ID", 83));
    }

    @Test
    public void productWithoutCommentsSaysSo() {
        // Logged out, product 102 has no comments, so a plain TextView with no_appraise takes the
        // comment section's place.
        TFProductActivity activity = open("102", 0);
        assertNull(section(activity, CommentMainView.class));
        boolean found = false;
        LinearLayout wrap = activity.findViewById(R.id.tf_product_wrap);
        for (int i = 0; i < wrap.getChildCount(); i++) {
            View child = wrap.getChildAt(i);
            // The exact class check skips TextView subclasses.
            found |= child.getClass() == TextView.class && text(child).equals(activity.getString(R.string.no_appraise));
        }
        assertTrue(found);
    }

    @Test
    public void linksOfThePage() throws Exception {
        loginAs("1001");
        TFProductActivity activity = open("101", 0);
        ProductGuessAndHotView guess = section(activity, ProductGuessAndHotView.class);
        waitUntil(() -> guess.getChildCount() == 4);
        ((ViewGroup) guess.getChildAt(1)).getChildAt(0).performClick();
        // Clicking the first cell of the guess section's second child starts product 103.
        Intent product = nextStarted(activity);
        assertEquals(TFProductActivity.class.getName(), product.getComponent().getClassName());
        assertEquals("103", product.getStringExtra("id"));

        section(activity, ProductShopView.class).performClick();
        Intent shop = nextStarted(activity);
        ShopActivity shopActivity = Robolectric.buildActivity(ShopActivity.class, shop).setup().get();
        waitUntil(() -> text(shopActivity.findViewById(R.id.shop_name)).equals("山水服饰旗舰店"));

        // Chat is started through the application context, so its intent is read from the
        // application's shadow, not the activity's.
        bottomButton(activity, 1).performClick();
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(KeFuChatActivity.class.getName(), chat.getComponent().getClassName());
        KeFuChatActivity chatActivity = Robolectric.buildActivity(KeFuChatActivity.class, chat).setup().get();
        assertEquals("纯棉圆领T恤", text(chatActivity.findViewById(android.R.id.title)));

        TextView favorite = bottomButton(activity, 3);
        favorite.performClick();
        // The favorite toggles on the server: one row after the first tap, none after the second.
        waitUntil(() -> text(favorite).equals("已收藏"));
        assertEquals(1, server.db.getJSONArray("favorites").size());
        favorite.performClick();
        waitUntil(() -> text(favorite).equals("收藏"));
        assertTrue(server.db.getJSONArray("favorites").isEmpty());

        bottomButton(activity, 2).performClick();
        Intent bag = nextStarted(activity);
        assertEquals(MainActivity.class.getName(), bag.getComponent().getClassName());
        // The bag button opens MainActivity with CLEAR_TOP and sets tab tag 3; the home button
        // sets tag 0.
        assertTrue((bag.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(3, UserInfo.instance().getTabBarTag());
        activity.findViewById(R.id.tf_product_main).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(0, UserInfo.instance().getTabBarTag());
    }

    @Test
    public void seckillCountsDownAndEndsBuying() throws Exception {
        loginAs("1001");
        JSONObject miaosha = server.find("products", "ID", 103).getJSONObject("MIAOSHA");
        // one that has already ended still builds the whole page
        miaosha.put("END_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 5000)));
        TFProductActivity ended = open("103", 0);
        assertEquals("秒杀价 ¥39.00  已结束", text(section(ended, ProductSeckillView.class)));
        assertNotNull(section(ended, ProductShopView.class));
        assertFalse(bottomButton(ended, 4).isEnabled());

        miaosha.put("END_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 5000)));
        TFProductActivity activity = open("103", 0);
        ProductSeckillView seckill = section(activity, ProductSeckillView.class);
        assertTrue(text(seckill), text(seckill).startsWith("秒杀价 ¥39.00  距结束 00:00:0"));
        assertEquals("¥39.00", text(section(activity, TFProductInfoView.class).findViewById(R.id.info_price)));
        assertTrue(bottomButton(activity, 4).isEnabled());
        // Sleeps in real time because the end time was set from the wall clock. Up to 80 rounds of
        // 100 ms (8 s) cover the 5 s left, while idling the looper lets the countdown tick until
        // buying is disabled.
        for (int i = 0; i < 80 && bottomButton(activity, 4).isEnabled(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertFalse(bottomButton(activity, 4).isEnabled());
    }

    @Test
    public void presaleShowsItsTimerAndDeposit() {
        TFProductActivity activity = open("104", 0);
        String presale = text(section(activity, PresaleTimerView.class));
        assertTrue(presale, presale.contains("定金 ¥100.00  尾款 ¥499.00"));
        assertTrue(presale, presale.contains("2026-12-01 00:00:00 ~ 2027-01-31 23:59:59"));
        assertEquals("支付定金", text(bottomButton(activity, 4)));
    }

    @Test
    public void fundingProductBuysAtTheFundingPrice() throws Exception {
        loginAs("1001");
        // Product 105 with funding id 3 shows the funding progress, and buy goes through the
        // picker.
        TFProductActivity activity = open("105", 3);
        assertTrue(text(section(activity, ProductFundingView.class)).contains("已筹 ¥3600.00 / 目标 ¥10000.00"));
        bottomButton(activity, 4).performClick();
        TFProductItemView picker = picker();
        picker.findViewById(R.id.tf_product_item_ensure).performClick();
        Intent order = nextStarted(activity);
        assertTrue(order.hasExtra("funding"));
        // The line carries funding price 45 and id 3, and the intent has the funding extra.
        ProductInfo line = (ProductInfo) order.getParcelableArrayListExtra("settle").get(1);
        assertEquals(45.0, line.getFundingPrice(), 0.001);
        assertEquals(3, line.getFundingId());
    }

    @Test
    public void scrollingFadesTheBannerInAndPullingUpOpensTheDetail() {
        TFProductActivity activity = open("101", 0);
        com.quadalio.mall.Utils.GMallScroll scroll = activity.findViewById(R.id.tf_product_scroll);
        ProductTopBanner banner = activity.findViewById(R.id.tf_product_top_banner);
        // Comments and guesses arrive by their own requests; the page is taller than the screen once they are in
        waitUntil(() -> scroll.getChildAt(0).getHeight() > scroll.getHeight() + 40);
        // Two small scrolls stop partway through the fade, so the banner's alpha is strictly
        // between 0 and 255.
        scroll.scrollTo(0, 20);
        scroll.scrollTo(0, 40);
        assertEquals(View.VISIBLE, banner.getVisibility());
        int alpha = banner.getBackground().getAlpha();
        assertTrue(alpha > 0 && alpha < 255);

        scroll.scrollTo(0, 100000);
        long time = SystemClock.uptimeMillis();
        // At the bottom of the page, a drag from y 400 to 100 opens the detail overlay as the
        // frame's last child. All three events share one down time.
        scroll.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 400, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 100, 250, 0));
        scroll.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 100, 100, 0));
        FrameLayout frame = activity.findViewById(R.id.tf_product_frame_layout);
        View last = frame.getChildAt(frame.getChildCount() - 1);
        assertTrue(last instanceof TFProductDetailView);
        ((ViewGroup) last).getChildAt(0).performClick();
        // Frames pass: the overlay has slid away and leaves the page
        last.getAnimation().getTransformation(AnimationUtils.currentAnimationTimeMillis() + 1000, new Transformation());
        assertNull(last.getParent());
    }

    @Test
    public void shopOwnerSeesWhatSharingEarns() throws Exception {
        loginAs("1002");
        // Logged in as 1002, the bottom bar shows button 7 with the share earnings: 99 × 0.08 =
        // 7.92.
        TFProductActivity activity = open("101", 0);
        // 8% of 99
        assertEquals("分享赚\n¥7.92", text(bottomButton(activity, 7)));
    }
}
