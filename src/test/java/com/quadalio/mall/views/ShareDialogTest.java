/*
 * Robolectric tests of the product share sheet. They open it from the product screen, tap its
 * tag-1 button (mini program to a chat) or tag-2 button (image card to the timeline), and inspect
 * what reaches the WeChat SDK. The SDK factory is shadowed by a proxy that records each sendReq
 * request in a static list, which is cleared before every test. Card tests decode the sent image
 * and read its QR code with ZXing. Others cover shop owners adding the product to their shop, the
 * logged-out login redirect, server failures closing the sheet, and cancel.
 */
package com.quadalio.mall.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quadalio.mall.MallTestCase;
import com.quadalio.mall.R;
import com.quadalio.mall.login.TFLoginActivity;
import com.quadalio.mall.product.TFProductActivity;
import com.quadalio.mall.product.TFProductActivityTest;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * instrumentedPackages lets the shadow replace the SDK factory. Native graphics give real pixels,
 * so the card's QR code can be decoded.
 */
@Config(shadows = ShareDialogTest.RecordingWXAPIFactory.class, instrumentedPackages = "com.tencent.mm.opensdk.openapi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareDialogTest extends MallTestCase {

    /** WeChat isn't on this machine: the tests stand in for it and keep what the app hands to its SDK. */
    @Implements(WXAPIFactory.class)
    public static class RecordingWXAPIFactory {
        /**
         * Static, so it outlives each test; clearSent empties it before every test.
         */
        public static final List<BaseReq> sent = new ArrayList<>();

        @Implementation
        public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
            // The dynamic proxy records the argument of each sendReq call and returns true for
            // boolean methods, 0 for int methods and null otherwise, so boolean checks made by the
            // app pass.
            return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class[]{IWXAPI.class},
                    (proxy, method, args) -> {
                        if (method.getName().equals("sendReq")) {
                            sent.add((BaseReq) args[0]);
                        }
                        return method.getReturnType() == boolean.class ? true : method.getReturnType() == int.class ? 0 : null;
                    });
        }
    }

    @Before
    public void clearSent() {
        RecordingWXAPIFactory.sent.clear();
    }

    /**
     * A fundingId of 0 opens a plain product; the share button's dialog is taken as the latest
     * dialog and must be showing.
     */
    private Dialog openSheet(String productId, int fundingId) {
        TFProductActivity activity = TFProductActivityTest.open(productId, fundingId);
        activity.findViewById(R.id.tf_product_share).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet;
    }

    /**
     * The int is autoboxed to Integer, and findViewWithTag compares with equals, so buttons must
     * carry Integer tags 1 or 2.
     */
    private static void tap(Dialog sheet, int tag) {
        sheet.getWindow().getDecorView().findViewWithTag(tag).performClick();
    }

    /**
     * Sending is asynchronous; the first recorded request is cast to a message request, and a cast
     * failure fails the test.
     */
    private SendMessageToWX.Req waitForSent() {
        waitUntil(() -> !RecordingWXAPIFactory.sent.isEmpty());
        return (SendMessageToWX.Req) RecordingWXAPIFactory.sent.get(0);
    }

    /**
     * What the QR code on the card handed to WeChat says. The card must be whole: as high as it
     * is when nothing bounds it.
     */
    private static String sentCardQrText(SendMessageToWX.Req req, View card) throws Exception {
        byte[] data = ((WXImageObject) req.message.mediaObject).imageData;
        Bitmap image = BitmapFactory.decodeByteArray(data, 0, data.length);
        // Measures the card at its current width with unbounded height; the sent image must be
        // exactly that tall, so a clipped card fails. The pixels then go to ZXing, whose decode
        // throws if no QR code is found.
        card.measure(View.MeasureSpec.makeMeasureSpec(card.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(card.getMeasuredHeight(), image.getHeight());
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void memberSharesTheCardWithItsQrCodeToMoments() throws Exception {
        loginAs("1001");
        Dialog sheet = openSheet("101", 0);
        tap(sheet, 2);
        SendMessageToWX.Req req = waitForSent();
        // Tag 2 sends an image to the timeline.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(req.message.mediaObject instanceof WXImageObject);
        View card = (View) sheet.findViewById(R.id.owner_share_title).getParent();
        assertEquals("林小雨的小店", text(card, R.id.owner_share_title));
        assertEquals("纯棉圆领T恤", text(card, R.id.owner_share_product_name));
        assertEquals("¥99.00", text(card, R.id.owner_share_product_price));
        assertNotNull(((ImageView) card.findViewById(R.id.owner_share_qr_code)).getDrawable());
        assertNotNull(((ImageView) card.findViewById(R.id.owner_share_image)).getDrawable());
        // For member 1001 on a plain product the QR path has no shareUser, unlike the shop owner's
        // card.
        assertEquals("/pages/product/product?pid=101", sentCardQrText(req, card));
        // The sheet is closed once the card is sent.
        assertFalse(sheet.isShowing());
    }

    @Test
    public void memberSharesTheMiniProgramToAFriend() {
        loginAs("1001");
        Dialog sheet = openSheet("101", 0);
        // Tag 1 closes the sheet at once, before the request is recorded.
        tap(sheet, 1);
        assertFalse(sheet.isShowing());
        SendMessageToWX.Req req = waitForSent();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        WXMiniProgramObject mini = (WXMiniProgramObject) req.message.mediaObject;
        assertEquals("/pages/product/product?pid=101", mini.path);
        assertEquals(WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE, mini.miniprogramType);
        assertEquals("纯棉圆领T恤", req.message.title);
        assertTrue(req.message.thumbData.length > 0);
    }

    @Test
    public void shopOwnerAddsTheProductToTheShopFirst() throws Exception {
        // Member 1002 owns shop 501; the first share adds product 101 to that shop's PRODUCTS.
        loginAs("1002");
        Dialog sheet = openSheet("101", 0);
        View root = sheet.getWindow().getDecorView();
        assertNotNull(findText(root, "分享商品"));
        tap(sheet, 1);
        waitForSent();
        assertEquals("[101]", server.find("memberShops", "SHOP_ID", 501).getJSONArray("PRODUCTS").toJSONString());

        RecordingWXAPIFactory.sent.clear();
        sheet = openSheet("101", 0);
        tap(sheet, 2);
        SendMessageToWX.Req req = waitForSent();
        // Sharing again keeps one entry, so the product is not added twice, and the QR adds
        // shareUser=1002.
        assertEquals(1, server.find("memberShops", "SHOP_ID", 501).getJSONArray("PRODUCTS").size());
        assertEquals("/pages/product/product?pid=101&shareUser=1002",
                sentCardQrText(req, (View) sheet.findViewById(R.id.owner_share_title).getParent()));
    }

    /**
     * Returns the first TextView in pre-order whose text equals the string exactly, or null.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void loggedOutEitherButtonOpensLogin() {
        // Each tag gets a fresh sheet, and with no login each must close it and reach the login
        // screen.
        for (int tag = 1; tag <= 2; tag++) {
            Dialog sheet = openSheet("101", 0);
            tap(sheet, tag);
            assertFalse(sheet.isShowing());
            // Drains the application's started intents until the login one is found; null means it
            // never started.
            android.content.Intent next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (next != null && !next.getComponent().getClassName().equals(TFLoginActivity.class.getName())) {
                next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
            assertNotNull(next);
        }
    }

    @Test
    public void fundingShareInvitesToTheFunding() throws Exception {
        loginAs("1001");
        // Funding 3 on product 105 turns the title into an invitation and the QR path into the
        // funding page with fid and shareUser.
        Dialog sheet = openSheet("105", 3);
        tap(sheet, 2);
        SendMessageToWX.Req req = waitForSent();
        View card = (View) sheet.findViewById(R.id.owner_share_title).getParent();
        assertEquals("林小雨邀请你参加众筹", text(card, R.id.owner_share_title));
        assertEquals("/pages/fundingProduct/fundingProduct?fid=3&shareUser=1001", sentCardQrText(req, card));
    }

    @Test
    public void refusedQrCodeOrShopAddClosesTheSheet() {
        loginAs("1001");
        Dialog sheet = openSheet("101", 0);
        // Removing the product after the sheet opens makes the server refuse the QR request; the
        // toast appears and the sheet closes.
        server.db.getJSONArray("products").remove(server.find("products", "ID", 101));
        tap(sheet, 2);
        waitUntil(() -> "商品不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sheet.isShowing());

        server.stop();
        // The server is stopped and started again before the shop owner's case.
        startServerQuietly();
        loginAs("1002");
        sheet = openSheet("101", 0);
        server.db.getJSONArray("products").remove(server.find("products", "ID", 101));
        // Resetting keeps the wait from matching the earlier toast, which has the same text.
        ShadowToast.reset();
        tap(sheet, 1);
        waitUntil(() -> "商品不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(sheet.isShowing());
        // A refused shop add sends nothing to the SDK.
        assertTrue(RecordingWXAPIFactory.sent.isEmpty());

        // the shop add can't reach the server: the loading dialog closes with the sheet
        Dialog last = openSheet("102", 0);
        server.stop();
        tap(last, 2);
        waitUntil(() -> "网络连接失败".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(last.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Wraps the checked exception in an AssertionError so a test without a throws clause can call
     * it.
     */
    private void startServerQuietly() {
        try {
            startServer();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void cancelClosesTheSheet() {
        Dialog sheet = openSheet("101", 0);
        // Matched by exact text, since the cancel button has no tag.
        findText(sheet.getWindow().getDecorView(), "取消").performClick();
        assertFalse(sheet.isShowing());
    }
}
