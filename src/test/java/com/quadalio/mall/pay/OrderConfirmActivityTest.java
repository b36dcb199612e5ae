/*
 * Drives the order confirmation screen end to end against the test server held in server. Each
 * test logs a user in and builds the settle list the screen reads: a flat run of ShopInfo,
 * ProductInfo and total-map entries per store, made by line, shop and total from the seeded rows.
 * It then launches OrderConfirmActivity with Robolectric and waits for the payable total shown on
 * screen. Next it works the footer, coupon, address and invoice screens, and finally checks the
 * orders, coupons, carts and scores written to server.db. Screens started for a result are built
 * by child and answered through handBack, which must run only after the child has set its result.
 * waitForPay and submitWithAddress are public so other tests can reuse the same waits.
 */
package com.quadalio.mall.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.quadalio.mall.MallTestCase;
import com.quadalio.mall.R;
import com.quadalio.mall.Utils.PlaceholdView;
import com.quadalio.mall.funding.MineFundingActivity;
import com.quadalio.mall.groupbuy.MineAssembleActivity;
import com.quadalio.mall.main.ProductInfo;
import com.quadalio.mall.main.ShopInfo;
import com.quadalio.mall.main.tf.TFPresaleInfo;
import com.quadalio.mall.module.comment.bean.AddressBean;
import com.quadalio.mall.order.MyOrderActivity;
import com.quadalio.mall.user.AddressActivity;
import com.quadalio.mall.views.ShareDialogTest;
import com.quadalio.mall.webview.CouponWebActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mallstub.MallServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Totals are read off the screen as whole labels through waitForPay, so expected amounts are
 * written with two decimals; for example 297 + 59 − 20 − 10 is checked as "326.00".
 */
public class OrderConfirmActivityTest extends MallTestCase {

    /** The Alipay stand-in answers unpaid; these tests pay. */
    @Implements(PayTask.class)
    public static class PaidPayTask {
        @Implementation
        public Map<String, String> payV2(String orderInfo, boolean showLoading) {
            Map<String, String> result = new HashMap<>();
            result.put("resultStatus", "9000");
            return result;
        }
    }

    /** A bag line of this SKU, as ShopbagFragment builds it from CartFilter. */
    private ProductInfo line(int skuId, int qty, int cartId) throws Exception {
        // Both stay null until the scan meets the SKU, so skuId must be one of the seeded SKUs;
        // otherwise the first product.getIntValue call throws a NullPointerException.
        JSONObject product = null;
        JSONObject sku = null;
        // Walks every SKU of every product without breaking out, so if an SKU ID repeated, the
        // last match would win.
        for (Object p : server.db.getJSONArray("products")) {
            for (Object s : ((JSONObject) p).getJSONArray("SKUS")) {
                if (((JSONObject) s).getIntValue("ID") == skuId) {
                    product = (JSONObject) p;
                    sku = (JSONObject) s;
                }
            }
        }
        // The line is built as an org.json object because that is what the ProductInfo constructor
        // below takes. Its keys follow the cart row, with PRICE copied from the SKU's SALE_PRICE
        // string.
        org.json.JSONObject json = new org.json.JSONObject();
        json.put("CART_ID", cartId);
        json.put("ID", skuId);
        json.put("LM_PROD_CLS_ID", product.getIntValue("ID"));
        json.put("NAME", product.getString("NAME"));
        json.put("COLOR_ID", sku.getIntValue("COLOR_ID"));
        json.put("COLOR_NAME", sku.getString("COLOR_NAME"));
        json.put("SPEC_ID", sku.getIntValue("SPEC_ID"));
        json.put("SPEC_NAME", sku.getString("SPEC_NAME"));
        json.put("PRICE", sku.getString("SALE_PRICE"));
        json.put("QTY", qty);
        json.put("CODE", product.getString("CODE"));
        // GIFT_RULE is copied only when the product has one. It is re-parsed from fastjson's
        // string form so ProductInfo receives a nested org.json object rather than a string.
        if (product.containsKey("GIFT_RULE")) {
            json.put("GIFT_RULE", new org.json.JSONObject(product.getString("GIFT_RULE")));
        }
        // The store ID is passed beside the JSON and comes from the product row, not from the SKU.
        return new ProductInfo(json, product.getIntValue("STORE_ID"));
    }

    private ShopInfo shop(int storeId) {
        // server.find returns null when no row matches, as the cart checks below rely on, so an
        // unknown storeId makes getString throw.
        JSONObject store = server.find("stores", "STORE_ID", storeId);
        return new ShopInfo(store.getString("STORE_NAME"), store.getString("COVER"), storeId);
    }

    private static HashMap<String, Object> total(int storeId, ProductInfo info) {
        // The store's subtotal entry holds the store id, the item count and the price as a
        // two-decimal string. Three shirts at 99 give count 3 and price "297.00". It reflects the
        // single line passed in.
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", storeId);
        map.put("count", info.getQTY());
        map.put("price", String.format("%.2f", Double.parseDouble(info.getPRICE()) * info.getQTY()));
        return map;
    }

    /** The bag's settle list of two stores: three T-shirts (store 11) and a pillow (store 12). */
    private ArrayList twoStores() throws Exception {
        // The list is raw because it mixes ShopInfo, ProductInfo and HashMap entries; each store
        // adds its shop, line and total in that order. Cart rows 501 and 503 are the ones bought,
        // which is why the first test expects 502 to survive.
        ArrayList list = new ArrayList();
        ProductInfo shirts = line(10111, 3, 501);
        ProductInfo pillow = line(10211, 1, 503);
        list.add(shop(11));
        list.add(shirts);
        list.add(total(11, shirts));
        list.add(shop(12));
        list.add(pillow);
        list.add(total(12, pillow));
        return list;
    }

    private OrderConfirmActivity open(ArrayList settle, String extra, Object value) {
        // The settle list is always attached; at most one further extra is added.
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("settle", settle);
        if (extra != null) {
            // Parcelable values are stored under the extra's name. Any other value, null included,
            // is replaced by the name itself, so open(settle, "seckill", null) puts "seckill" →
            // "seckill" and only the key's presence marks the mode.
            if (value instanceof TFPresaleInfo) {
                intent.putExtra(extra, (TFPresaleInfo) value);
            } else if (value instanceof AddressBean) {
                intent.putExtra(extra, (AddressBean) value);
            } else {
                intent.putExtra(extra, extra);
            }
        }
        // setup() takes the activity through create, start, resume and visible, so its first
        // requests are under way when this returns; the tests then wait for their results.
        return Robolectric.buildActivity(OrderConfirmActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // id is not in the activity's layout.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static void waitForPay(OrderConfirmActivity activity, String pay) {
        // Compares the whole label, so pay must carry exactly two decimals, e.g. "326.00" and not
        // "326". Waiting rather than asserting once covers the price response arriving after
        // setup.
        waitUntil(() -> text(activity, R.id.order_confirm_total_price).equals("实付款:¥" + pay));
    }

    /** The footer row, scrolled into view. */
    private static ConfirmAdaper.ConfirmFooterHold footer(OrderConfirmActivity activity) {
        // The footer is the adapter's last item and can start off screen, so the recycler is
        // scrolled to it first.
        RecyclerView recycler = activity.findViewById(R.id.order_confirm_recycler);
        int last = recycler.getAdapter().getItemCount() - 1;
        recycler.scrollToPosition(last);
        // Idles the main looper in 20 ms steps, at most 50 times (one second of looper time),
        // until layout has bound the last holder. If it never binds, null is returned and the
        // caller's findViewById fails.
        for (int i = 0; i < 50 && recycler.findViewHolderForAdapterPosition(last) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // The cast assumes the last adapter position always holds a ConfirmFooterHold.
        return (ConfirmAdaper.ConfirmFooterHold) recycler.findViewHolderForAdapterPosition(last);
    }

    /** Runs the screen that the activity started for a result and hands its result back. */
    private static <T extends Activity> T child(Activity parent, Class<T> type) {
        // peek leaves the request in the shadow's queue so handBack can still consume it. The
        // assert stops a test from building the wrong screen out of someone else's intent.
        Intent started = shadowOf(parent).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        // The child is built from the very intent the parent sent, so every extra the parent added
        // reaches it.
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private static void handBack(Activity parent, Activity child) {
        // Consumes the for-result record. The child's result code and intent are read on the next
        // line, so the child must already have set them, for example by its confirm click.
        Intent request = shadowOf(parent).getNextStartedActivityForResult().intent;
        // the same start stands in the list of started screens too
        shadowOf(parent).getNextStartedActivity();
        // Hands the child's result to the parent's onActivityResult under the request code
        // recorded for that intent.
        shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** Taps submit once the default address, fetched by its own request, is shown. */
    public static void submitWithAddress(OrderConfirmActivity activity) {
        // Submit is tapped only after the address label is filled, because the activity refuses an
        // order without an address, as withoutAnAddressTheOrderIsRefused shows.
        waitUntil(() -> !text(activity, R.id.order_confirm_address).isEmpty());
        activity.findViewById(R.id.order_confirm_submit).performClick();
    }

    private Intent submitAndWaitForNextScreen(OrderConfirmActivity activity) {
        submitWithAddress(activity);
        // A one-element array lets the lambda keep the intent, since captured locals must be
        // effectively final. The next screen is started after the submit response, hence the wait.
        Intent[] next = new Intent[1];
        waitUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void twoStoreOrderIsPlacedAndLeftUnpaid() throws Exception {
        // Logs in the user whose default address, coupon 901 and cart rows are checked below.
        loginAs("1001");
        OrderConfirmActivity activity = open(twoStores(), null, null);
        // 297 + 59, less 满200减20 on the T-shirts, less the usable coupon chosen by default
        waitForPay(activity, "326.00");
        assertEquals("收件人：林小雨", text(activity, R.id.order_confirm_receiver));
        assertEquals("139****4321", text(activity, R.id.order_confirm_phone));

        // Sets pickup delivery, switches payment to Alipay from the default WeChat, adds a remark
        // and fills an invoice on InvoiceActivity.
        ConfirmAdaper.ConfirmFooterHold footer = footer(activity);
        footer.itemView.findViewById(R.id.confirm_delivery_pickup).performClick();
        footer.itemView.findViewById(R.id.confirm_pay_alipay).performClick();
        ((EditText) footer.itemView.findViewById(R.id.confirm_remark)).setText("周末送达");
        footer.invoiceView.performClick();
        InvoiceActivity invoice = child(activity, InvoiceActivity.class);
        ((EditText) invoice.findViewById(R.id.invoice_title)).setText("杭州山水科技有限公司");
        ((EditText) invoice.findViewById(R.id.invoice_code)).setText("91330100MA2XXXX");
        invoice.findViewById(R.id.invoice_confirm).performClick();
        // handBack runs after invoice_confirm so the invoice result exists; the footer label then
        // shows the chosen title.
        handBack(activity, invoice);
        assertEquals("杭州山水科技有限公司", footer(activity).invoiceView.getText().toString());

        Intent next = submitAndWaitForNextScreen(activity);
        JSONArray orders = server.db.getJSONArray("orders");
        // There is one order per store, in settle order. Store 11 pays 297 − 20 − 10 = 267,
        // carrying both the promotion and the coupon, and store 12 pays 59.
        assertEquals(2, orders.size());
        assertEquals(267.0, orders.getJSONObject(0).getDoubleValue("ORDER_TOTAL_PRICE"), 0.001);
        assertEquals(59.0, orders.getJSONObject(1).getDoubleValue("ORDER_TOTAL_PRICE"), 0.001);
        assertEquals("周末送达", orders.getJSONObject(0).getString("REMARK"));
        // The pickup choice is stored as DELIVERY_TYPE 2. The remark and tax code are checked on
        // the first order.
        assertEquals(2, orders.getJSONObject(0).getIntValue("DELIVERY_TYPE"));
        assertEquals("91330100MA2XXXX", orders.getJSONObject(0).getString("TAX_CODE"));
        assertTrue(server.find("userCoupons", "ID", 901).getBooleanValue("USED"));
        // Only the bought cart rows are removed: 501 and 503 go, while 502 stays.
        assertNull(server.find("carts", "CART_ID", 501));
        assertNull(server.find("carts", "CART_ID", 503));
        assertNotNull(server.find("carts", "CART_ID", 502));

        // Alipay's stand-in leaves it unpaid: the unpaid orders
        assertEquals(MyOrderActivity.class.getName(), next.getComponent().getClassName());
        // The int extra type 1 opens the order list, which then loads both unpaid orders from the
        // server.
        assertEquals(1, next.getIntExtra("type", 0));
        MyOrderActivity myOrders = Robolectric.buildActivity(MyOrderActivity.class, next).setup().get();
        ListView list = myOrders.findViewById(R.id.simple_list);
        waitUntil(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void couponIsChangedOrDropped() throws Exception {
        loginAs("1001");
        OrderConfirmActivity activity = open(twoStores(), null, null);
        waitForPay(activity, "326.00");
        // The coupon row opens CouponWebActivity for a result.
        activity.findViewById(R.id.order_confirm_coupon).performClick();
        CouponWebActivity coupons = child(activity, CouponWebActivity.class);
        ListView list = coupons.findViewById(R.id.simple_list);
        // The header "不使用优惠券", then 满100减10 (usable), 满1000减100 (not usable)
        list.performItemClick(null, 2, 0);
        // Position 2 is the unusable 满1000减100, so the tap leaves the screen open. Clicking child
        // 0, the header, then chooses no coupon and finishes.
        assertFalse(coupons.isFinishing());
        list.getChildAt(0).performClick();
        handBack(activity, coupons);
        // Without the coupon the total rises by 10: 297 + 59 − 20 = 336. The coupon row then reads
        // 不使用优惠券.
        waitForPay(activity, "336.00");
        assertEquals("不使用优惠券", ((TextView) ((android.view.ViewGroup) activity.findViewById(R.id.order_confirm_coupon)).getChildAt(1)).getText().toString());

        activity.findViewById(R.id.order_confirm_coupon).performClick();
        coupons = child(activity, CouponWebActivity.class);
        ((ListView) coupons.findViewById(R.id.simple_list)).performItemClick(null, 1, 0);
        // Position 1 picks 满100减10 again, which brings back 326.00.
        handBack(activity, coupons);
        waitForPay(activity, "326.00");
    }

    @Test
    public void weChatPayNeedsTheWeChatApp() throws Exception {
        loginAs("1001");
        OrderConfirmActivity activity = open(twoStores(), null, null);
        waitForPay(activity, "326.00");
        // No payment method was chosen, so the default WeChat path runs. Both orders are created
        // before the missing app stops payment.
        submitWithAddress(activity);
        waitUntil(() -> "没有安装微信，请安装微信后再支付~~".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, server.db.getJSONArray("orders").size());
    }

    @Test
    public void chosenAddressReplacesTheDefault() throws Exception {
        loginAs("1001");
        OrderConfirmActivity activity = open(twoStores(), null, null);
        waitForPay(activity, "326.00");
        // Choosing the second address replaces the default receiver's phone and address on the
        // screen.
        activity.findViewById(R.id.order_confirm_address_view).performClick();
        AddressActivity addresses = child(activity, AddressActivity.class);
        ListView list = addresses.findViewById(R.id.simple_list);
        // The address list fills from its own request, and two addresses are expected before the
        // click.
        waitUntil(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, 1, 1);
        handBack(activity, addresses);
        assertEquals("138****5678", text(activity, R.id.order_confirm_phone));
        assertEquals("浙江省杭州市西湖区文三路100号", text(activity, R.id.order_confirm_address));
    }

    @Test
    public void addressBeanExtraIsShownWithoutFetching() throws Exception {
        loginAs("1001");
        // Copies the seeded address into an AddressBean through fastjson, then empties the
        // server's addresses so that only the extra can fill the labels.
        AddressBean bean = com.alibaba.fastjson.JSON.parseObject(
                server.find("addresses", "ID", 1).toJSONString(), AddressBean.class);
        server.db.getJSONArray("addresses").clear();
        OrderConfirmActivity activity = open(twoStores(), "addressBean", bean);
        waitForPay(activity, "326.00");
        assertEquals("138****5678", text(activity, R.id.order_confirm_phone));
    }

    @Test
    public void withoutAnAddressTheOrderIsRefused() throws Exception {
        loginAs("1001");
        // With no addresses the label stays empty, so submit is clicked directly;
        // submitWithAddress would wait on a label that never fills.
        server.db.getJSONArray("addresses").clear();
        OrderConfirmActivity activity = open(twoStores(), null, null);
        waitForPay(activity, "326.00");
        activity.findViewById(R.id.order_confirm_submit).performClick();
        assertEquals("请添加收货地址", ShadowToast.getTextOfLatestToast());
        // The refusal comes before any order request, so orders stays empty.
        assertTrue(server.db.getJSONArray("orders").isEmpty());
    }

    @Test
    public void failedPriceCallShowsARetryCover() throws Exception {
        loginAs("1001");
        ArrayList settle = twoStores();
        // the score call is refused, then the price call is refused, then it can't reach the server
        server.on("ScoreFilter", request -> {
            throw new MallServer.Refused("积分服务繁忙");
        });
        OrderConfirmActivity activity = open(settle, null, null);
        android.widget.FrameLayout frame = activity.findViewById(R.id.order_confirm_frame_layout);
        waitUntil(() -> frame.getChildAt(frame.getChildCount() - 1) instanceof PlaceholdView);
        // Removing product 102, the pillow in the settle list, makes the next retry fail on the
        // server side.
        JSONObject pillow = server.find("products", "ID", 102);
        server.db.getJSONArray("products").remove(pillow);
        frame.getChildAt(frame.getChildCount() - 1).performClick();
        waitUntil(() -> frame.getChildAt(frame.getChildCount() - 1) instanceof PlaceholdView);
        // Stopping the server makes the next retry fail to connect. startServer brings it back,
        // and the last retry shows the total and no cover.
        server.stop();
        frame.getChildAt(frame.getChildCount() - 1).performClick();
        waitUntil(() -> frame.getChildAt(frame.getChildCount() - 1) instanceof PlaceholdView);
        startServer();
        frame.getChildAt(frame.getChildCount() - 1).performClick();
        waitForPay(activity, "326.00");
        assertFalse(frame.getChildAt(frame.getChildCount() - 1) instanceof PlaceholdView);
    }

    @Test
    public void scoreTakesThePlaceOfTheCoupon() throws Exception {
        loginAs("1001");
        ArrayList settle = new ArrayList();
        // Two shirts only: 198 is short of 满200减20, so only the coupon comes off, 198 − 10 = 188.
        ProductInfo shirts = line(10111, 2, 501);
        settle.add(shop(11));
        settle.add(shirts);
        settle.add(total(11, shirts));
        OrderConfirmActivity activity = open(settle, null, null);
        // 198 has no promotion; the coupon 满100减10 is chosen
        waitForPay(activity, "188.00");
        ConfirmAdaper.ConfirmFooterHold footer = footer(activity);
        // the score is capped by the gift rule: 100% of 99 yuan, at 10 points a yuan
        assertEquals("可用积分99，抵¥9.90元", ((TextView) footer.itemView.findViewById(R.id.confirm_score_text)).getText().toString());
        // Turning the score on deducts 9.90 and drops the coupon: 198 − 9.90 = 188.10, so the
        // total goes up by 0.10.
        footer.itemView.findViewById(R.id.confirm_score_switch).performClick();
        waitForPay(activity, "188.10");
        // While the score is on, tapping the coupon row shows order_score_alert instead of opening
        // the list.
        activity.findViewById(R.id.order_confirm_coupon).performClick();
        assertEquals(activity.getString(R.string.order_score_alert), ShadowToast.getTextOfLatestToast());

        footer.itemView.findViewById(R.id.confirm_pay_alipay).performClick();
        submitAndWaitForNextScreen(activity);
        assertEquals(188.1, server.db.getJSONArray("orders").getJSONObject(0).getDoubleValue("ORDER_TOTAL_PRICE"), 0.001);
        // The order locks the 99 points on the user row and leaves coupon 901 unused.
        assertEquals(99, server.userById("1001").getIntValue("LOCK_SCORE"));
        assertFalse(server.find("userCoupons", "ID", 901).getBooleanValue("USED"));
    }

    @Test
    public void seckillPaysTheSeckillPrice() throws Exception {
        loginAs("1001");
        ArrayList settle = new ArrayList();
        // The seckill detail ID and price are set on the line, so 59 replaces the 99.00 sale
        // price. No total entry follows the line.
        ProductInfo shirt = line(10111, 2, 0);
        shirt.setMIAOSHA_DETAIL_ID(7);
        shirt.setMIAOSHA_PRICE(59);
        settle.add(shop(11));
        settle.add(shirt);
        OrderConfirmActivity activity = open(settle, "seckill", null);
        // 2 × 59, less the coupon 满100减10
        waitForPay(activity, "108.00");
        // 2 × 59 = 118, less 10, is the 108.00 stored on the order.
        footer(activity).itemView.findViewById(R.id.confirm_pay_alipay).performClick();
        submitAndWaitForNextScreen(activity);
        assertEquals(108.0, server.db.getJSONArray("orders").getJSONObject(0).getDoubleValue("ORDER_TOTAL_PRICE"), 0.001);
    }

    @Test
    public void productCouponComesOffTheOrderOfItsStore() throws Exception {
        loginAs("1001");
        // Leaves the user one coupon, 903, of template CP_ID 83, the T-shirt coupon 满50减5. Coupon
        // 901 is removed so it cannot be picked instead.
        JSONObject owned = new JSONObject();
        owned.put("ID", 903);
        owned.put("USER_ID", "1001");
        owned.put("CP_ID", 83);
        server.db.getJSONArray("userCoupons").clear();
        server.db.getJSONArray("userCoupons").add(owned);
        ArrayList settle = twoStores();
        // the pillow's store first
        settle.addAll(settle.subList(0, 3));
        // The addAll above appended copies of the first store's shop, line and total. Clearing the
        // original first three entries leaves the pillow's store first.
        settle.subList(0, 3).clear();
        OrderConfirmActivity activity = open(settle, null, null);
        // 297 + 59, less 满200减20, less the T-shirt coupon
        waitForPay(activity, "331.00");
        // 297 + 59 − 20 − 5 = 331 was the total shown before paying.
        footer(activity).itemView.findViewById(R.id.confirm_pay_alipay).performClick();
        submitAndWaitForNextScreen(activity);
        JSONArray orders = server.db.getJSONArray("orders");
        // Orders follow the new settle order. The product coupon still comes off store 11's order,
        // although it is second: 297 − 20 − 5 = 272.
        assertEquals(59.0, orders.getJSONObject(0).getDoubleValue("ORDER_TOTAL_PRICE"), 0.001);
        assertEquals(272.0, orders.getJSONObject(1).getDoubleValue("ORDER_TOTAL_PRICE"), 0.001);
    }

    /** Item 10111 at 99.00 bought in presale of the given type, with a deposit of 20. */
    private OrderConfirmActivity openPresale(int presaleType, int qty) throws Exception {
        // The presale line has no total entry. The JSON's deposit of 20 and tail of 79 add up to
        // the presale price of 99.
        ArrayList settle = new ArrayList();
        settle.add(shop(11));
        settle.add(line(10111, qty, 0));
        org.json.JSONObject presale = new org.json.JSONObject(
                "{\"PRESALE_TYPE\":" + presaleType + ",\"PRESALE_DEPOSIT\":20,\"TAIL_AMOUNT\":79,\"PRESALE_PRICE\":99}");
        // TFPresaleInfo is Parcelable, so open stores the object itself under "presale".
        return open(settle, "presale", new TFPresaleInfo(presale));
    }

    @Test
    @Config(shadows = ShareDialogTest.RecordingWXAPIFactory.class, instrumentedPackages = "com.tencent.mm.opensdk.openapi")
    public void weChatIsAskedForWhatThePresaleOrderCosts() throws Exception {
        loginAs("1001");
        // The recording factory keeps its requests in a static list, so it is cleared to drop
        // those of earlier tests.
        ShareDialogTest.RecordingWXAPIFactory.sent.clear();
        OrderConfirmActivity activity = openPresale(2, 2);
        // Type 2 with two items charges the full 2 × 99 = 198 now, not a deposit.
        waitForPay(activity, "198.00");
        submitWithAddress(activity);
        waitUntil(() -> !ShareDialogTest.RecordingWXAPIFactory.sent.isEmpty());
        // No method was chosen, so the WeChat path runs. The prepay ID sent in the PayReq is
        // checked only for its prefix.
        assertTrue(((PayReq) ShareDialogTest.RecordingWXAPIFactory.sent.get(0)).prepayId.startsWith("wx"));
    }

    @Test
    public void presaleWithADepositForbidsCoupons() throws Exception {
        loginAs("1001");
        OrderConfirmActivity activity = openPresale(1, 1);
        // Type 1 with one item charges only the 20 deposit, and the submit button says 支付定金.
        waitForPay(activity, "20.00");
        assertEquals("支付定金", text(activity, R.id.order_confirm_submit));
        activity.findViewById(R.id.order_confirm_coupon).performClick();
        assertEquals(activity.getString(R.string.coupon_forbit), ShadowToast.getTextOfLatestToast());
        // The footer's coupon discount stays at zero.
        assertEquals("-¥0", footer(activity).couponView.getText().toString());
        footer(activity).itemView.findViewById(R.id.confirm_pay_alipay).performClick();
        submitAndWaitForNextScreen(activity);
        JSONObject order = server.db.getJSONArray("orders").getJSONObject(0);
        // what is paid now is the deposit
        assertEquals(20.0, order.getDoubleValue("ORDER_TOTAL_PRICE"), 0.001);
        assertEquals(20.0, order.getDoubleValue("PREPAID_AMOUNT"), 0.001);
        assertEquals(79.0, order.getDoubleValue("TAIL_AMOUNT"), 0.001);
    }

    @Test
    public void giftRuleWithoutCouponsForbidsThem() throws Exception {
        loginAs("1001");
        // Changes product 101's seeded gift rule in place. line() copies GIFT_RULE, so the settle
        // list built next carries CAN_USE_COUPON 0.
        server.find("products", "ID", 101).getJSONObject("GIFT_RULE").put("CAN_USE_COUPON", 0);
        OrderConfirmActivity activity = open(twoStores(), null, null);
        // No coupon comes off: 297 + 59 − 20 = 336.
        waitForPay(activity, "336.00");
        assertEquals("不可使用优惠券", ((TextView) ((android.view.ViewGroup) activity.findViewById(R.id.order_confirm_coupon)).getChildAt(1)).getText().toString());
    }

    @Test
    @Config(shadows = PaidPayTask.class, instrumentedPackages = "com.alipay.sdk")
    public void paidGroupOrderShowsTheGroup() throws Exception {
        loginAs("1001");
        ArrayList settle = new ArrayList();
        // A single group-buy scarf at 119 for activity 61, with no total entry.
        ProductInfo scarf = line(20111, 1, 0);
        scarf.setAssemblePrice(119);
        scarf.setAssembleActivityId(61);
        settle.add(shop(11));
        settle.add(scarf);
        OrderConfirmActivity activity = open(settle, "assemble", null);
        waitForPay(activity, "119.00");
        footer(activity).itemView.findViewById(R.id.confirm_pay_alipay).performClick();
        Intent next = submitAndWaitForNextScreen(activity);
        assertEquals(MineAssembleActivity.class.getName(), next.getComponent().getClassName());
        MineAssembleActivity group = Robolectric.buildActivity(MineAssembleActivity.class, next).setup().get();
        ListView members = group.findViewById(R.id.simple_list);
        // Two adapter items are expected; the first is the header text checked below.
        waitUntil(() -> members.getAdapter().getCount() == 2);
        // the user is in it: no 参团
        assertEquals(0, members.getFooterViewsCount());
        String header = ((TextView) members.getAdapter().getView(0, null, members)).getText().toString();
        // header is passed as the assertion message, so a failure prints the text actually shown.
        assertTrue(header, header.contains("还差2人成团"));
    }

    @Test
    @Config(shadows = PaidPayTask.class, instrumentedPackages = "com.alipay.sdk")
    public void paidFundingOrderShowsTheFundings() throws Exception {
        loginAs("1001");
        ArrayList settle = new ArrayList();
        // Two pillows at the funding price of 45 give 2 × 45 = 90.
        ProductInfo pillow = line(10211, 2, 0);
        pillow.setFundingPrice(45);
        pillow.setFundingId(3);
        settle.add(shop(12));
        settle.add(pillow);
        OrderConfirmActivity activity = open(settle, "funding", null);
        waitForPay(activity, "90.00");
        footer(activity).itemView.findViewById(R.id.confirm_pay_alipay).performClick();
        Intent next = submitAndWaitForNextScreen(activity);
        assertEquals(MineFundingActivity.class.getName(), next.getComponent().getClassName());
        MineFundingActivity fundings = Robolectric.buildActivity(MineFundingActivity.class, next).setup().get();
        ListView list = fundings.findViewById(R.id.simple_list);
        // The paid order appears on the funding list as one entry.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        assertEquals(90.0, server.db.getJSONArray("orders").getJSONObject(0).getDoubleValue("ORDER_TOTAL_PRICE"), 0.001);
    }
}
