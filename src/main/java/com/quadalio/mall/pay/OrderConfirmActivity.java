/*
 * Builds and pays for an order from a list of shop headers and products passed in through the
 * launching Intent. onCreate picks a price path by the extra present (presale, seckill, assemble,
 * funding or a plain cart); a plain cart without seckill items goes fetchScore → scoreResponse →
 * fetchOrderPrice → priceResponse, and every path ends in loadRecycleView. loadRecycleView appends
 * a footer list to arrayList, binds the adapter and, unless coupons are forbidden, runs
 * couponCanUse → canUseResponse → updateCouponItem → fillPayPrice. Submitting goes submitOrder →
 * orderResponse → jumpPayResult, then either the WeChat path (fetchWXPrepayId → prepayIdResponse →
 * sendRequest) or the Alipay path (fetchAliPayInfo → alipayResponse → alipay). The WeChat result
 * comes back through UserInfo's wxCode and is read in onResume. Fields such as arrayList,
 * addressMap, couponIndex, userScore, isScoreUse and saleType are shared across these callbacks
 * and set the order they must run in.
 */
package com.quadalio.mall.pay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dyhdyh.widget.loading.dialog.LoadingDialog;
import com.quadalio.mall.R;
import com.quadalio.mall.Utils.HttpClient;
import com.quadalio.mall.Utils.MD5Util;
import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.Utils.PlaceholdView;
import com.quadalio.mall.Utils.SingleItemView;
import com.quadalio.mall.Utils.Topbar;
import com.quadalio.mall.Utils.UserInfo;
import com.quadalio.mall.base.MessageEvent;
import com.quadalio.mall.funding.MineFundingActivity;
import com.quadalio.mall.groupbuy.MineAssembleActivity;
import com.quadalio.mall.main.ProductInfo;
import com.quadalio.mall.main.ShopInfo;
import com.quadalio.mall.main.tf.TFCouponInfo;
import com.quadalio.mall.main.tf.TFPresaleInfo;
import com.quadalio.mall.module.comment.bean.AddressBean;
import com.quadalio.mall.order.MyOrderActivity;
import com.quadalio.mall.user.AddressActivity;
import com.quadalio.mall.webview.CouponWebActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;

public class OrderConfirmActivity extends AppCompatActivity {

    /**
     * Mixed list from the "settle" extra holding ShopInfo, ProductInfo and HashMap entries;
     * loadRecycleView appends a footer ArrayList as its last element, which updateFooter,
     * updateScoreDiscount and onActivityResult address by index size - 1.
     */
    private ArrayList arrayList;
    private TextView payPriceView;
    private SingleItemView couponItem;
    /**
     * Receiver address with the keys id, name, province, city, county, address, phone and
     * isDefault; it is filled from the Intent's AddressBean, the ReceiverFilter response or the
     * address picker result, and submitOrder needs its "id".
     */
    private HashMap addressMap;
    private PlaceholdView placeholdView;
    private boolean isAnim;
    /**
     * Non-null only when the activity was started with the "presale" extra; presale type 1 means
     * only a deposit is charged now.
     */
    private TFPresaleInfo presaleInfo;
    private ListView listView;
    private OrderConfirmFooter footerView;
    /**
     * When true, the coupon request is skipped and the coupon picker refuses to open; it is set by
     * gift rules or by the presale, assemble and funding paths.
     */
    private boolean forbidCoupon;
    /**
     * Store id (as a string) mapped to a JSONArray of applied promotions, built by
     * parserDiscountInfo and sent per store as PROMLIST in submitOrder.
     */
    private JSONObject discountObj;
    /**
     * invoiceTitle and invoiceCode are sent as INOVICE_TITLE and TAX_CODE; an empty title means no
     * invoice.
     */
    private String invoiceTitle;
    private String invoiceCode;
    /**
     * Spendable points, SCORE minus LOCK_SCORE from the server, later capped in loadRecycleView by
     * what the products allow.
     */
    private int userScore;
    /**
     * Set by the points checkbox; while true the coupon picker is blocked and submitOrder sends
     * USE_SCORE instead of a coupon id.
     */
    private boolean isScoreUse;
    private AddressBean defaultAddressBean;
    /**
     * Sale mode sent as SALE_TYPE: 1 plain or seckill, 2 full-price presale, 3 presale deposit, 4
     * assemble, 5 funding; 4 and 5 also choose the screen shown after payment.
     */
    private int saleType;

    private IWXAPI wxApi;
    /**
     * One map per created order with orderNo, totalPrice and id, filled by orderResponse; both
     * payment paths sum its totalPrice values.
     */
    ArrayList orderList;
    private String remark;
    /**
     * Index into couponArr of the chosen coupon; -1 means no coupon, and canUseResponse auto-picks
     * the first usable one only while it is still -1.
     */
    private int couponIndex = -1;
    private ArrayList<TFCouponInfo> couponArr;
    /**
     * Sent as DELIVERY_TYPE; the adapter changes it, and 2 makes submitOrder use the user's own
     * name and phone instead of the address.
     */
    private int DELIVERY_TYPE = 1; //1代表物流，2代表自提
    /**
     * Chooses the payment channel in jumpPayResult; values other than 1 and 2 start no payment.
     */
    private int payType = 1; // 1代表微信，2代表支付宝
    /**
     * Payable amount before coupon or points, set by loadRecycleView; coupon and points deductions
     * are always taken from this value, never stacked.
     */
    private double totalPrice;
    private int eventType;
    /**
     * Unit price of the presale product, handed to the adapter; it stays 0 on the other paths.
     */
    private double eventP;
    private RecyclerView recyclerView;
    private double actualPrice;
    private double saleP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_confirm);

        Topbar topbar = (Topbar) findViewById(R.id.order_confirm_topBar);
        topbar.setTitle("订单确认");
        topbar.setOnTopbarClick(new Topbar.topbarClickListener() {
            @Override
            public void leftClick() {
                finish();
            }

            @Override
            public void rightClick() {

            }
        });

        LinearLayout addressView = (LinearLayout) findViewById(R.id.order_confirm_address_view);
        addressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpAddressList();
            }
        });

        payPriceView = (TextView) findViewById(R.id.order_confirm_total_price);

        couponItem = (SingleItemView) findViewById(R.id.order_confirm_coupon);
        couponItem.setTitle("优惠券");
        couponItem.setOnItemClick(new SingleItemView.SingleItemListener() {
            @Override
            public void clickIndexItem(int index) {
                jumpCouponListView();
            }
        });

        // Reads the optional "addressBean", the required "settle" list, and then checks presale,
        // seckill, assemble and funding in that order, so only the first extra found decides the
        // price path.
        Intent i = getIntent();
        defaultAddressBean = i.getParcelableExtra("addressBean");
        // A caller-supplied address is copied into the same eight keys the other address sources
        // use, so loadAddressInfo and submitOrder can read it the same way; without one, the
        // default address is fetched from the server.
        if (defaultAddressBean != null) {
            if (addressMap == null) {
                addressMap = new HashMap();
            }

            addressMap.put("id", defaultAddressBean.getID());
            addressMap.put("name", defaultAddressBean.getNAME());
            addressMap.put("province", defaultAddressBean.getPROVINCE());
            addressMap.put("city", defaultAddressBean.getCITY());
            addressMap.put("county", defaultAddressBean.getCOUNTY());
            addressMap.put("address", defaultAddressBean.getADDRESS());
            addressMap.put("phone", defaultAddressBean.getPHONENO());
            addressMap.put("isDefault", defaultAddressBean.getISDEFAULT());
            loadAddressInfo();
        } else {
            fetchAddress();
        }

        // "settle" must be present; a missing extra makes the toString call on the next line
        // throw.
        arrayList = i.getParcelableArrayListExtra("settle");
        Log.e("arrayList==", arrayList.toString());

        TextView submitButton = (TextView) findViewById(R.id.order_confirm_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitOrder();
            }
        });

        // saleType starts at 1; the presale, assemble and funding branches overwrite it, while
        // seckill and the plain cart keep 1.
        saleType = 1;
        // Any product whose gift rule has CAN_USE_COUPON other than 1 disables coupons for the
        // whole order; the loop stops at the first such product.
        for (int j = 0; j < arrayList.size(); j++) {
            Object o = arrayList.get(j);
            if (o instanceof ProductInfo) {
                ProductInfo info = (ProductInfo) o;

                if (info.getGIFT_RULE() != null && info.getGIFT_RULE().getCAN_USE_COUPON() != 1) {
                    forbidCoupon = true;
                    break;
                }
            }
        }

        // Presale prices only the first ProductInfo, so at least one product is required. Type 1
        // charges deposit × quantity (deposit 50, qty 2 → 100, saleType 3); other types charge
        // PRICE × quantity (saleType 2). The same value is passed as payable and original amount
        // with 0 discount, skipping the server price and points lookups.
        if (i.hasExtra("presale")) {

            forbidCoupon = true;
            double saleP = 0;
            ProductInfo info = null;
            for (int j = 0; j < arrayList.size(); j++) {
                Object o = arrayList.get(j);
                if (o instanceof ProductInfo) {
                    info = (ProductInfo) o;
                    break;
                }
            }
            presaleInfo = i.getParcelableExtra("presale");
            if (presaleInfo.getPresaleType() == 1) {
                submitButton.setText("支付定金");
                saleP = presaleInfo.getPresaleDeposit() * info.getQTY();
                saleType = 3;
            } else {
                saleP = Double.parseDouble(info.getPRICE()) * info.getQTY();
                saleType = 2;
            }
            // Stored in the field so loadRecycleView can hand the unit price to the adapter.
            eventP = Double.parseDouble(info.getPRICE());

            loadRecycleView(saleP, saleP, 0);
        } else if (i.hasExtra("seckill")) {
            double seckillP = 0;
            ProductInfo info = null;
            for (int j = 0; j < arrayList.size(); j++) {
                Object o = arrayList.get(j);
                if (o instanceof ProductInfo) {
                    info = (ProductInfo) o;
                    break;
                }
            }
            //秒杀
            seckillP = info.getMIAOSHA_PRICE() * info.getQTY();
            loadRecycleView(seckillP, seckillP, 0);
        } else if (i.hasExtra("assemble")) {
            forbidCoupon = true;
            double assembleP = 0;
            ProductInfo info = null;
            saleType = 4;
            for (int j = 0; j < arrayList.size(); j++) {
                Object o = arrayList.get(j);
                if (o instanceof ProductInfo) {
                    info = (ProductInfo) o;
                    break;
                }
            }
            assembleP = info.getAssemblePrice() * info.getQTY();
            loadRecycleView(assembleP, assembleP, 0);
        } else if (i.hasExtra("funding")) {
            forbidCoupon = true;
            double fundingP = 0;
            ProductInfo info = null;
            saleType = 5;
            for (int j = 0; j < arrayList.size(); j++) {
                Object o = arrayList.get(j);
                if (o instanceof ProductInfo) {
                    info = (ProductInfo) o;
                    break;
                }
            }
            //众筹
            fundingP = info.getFundingPrice() * info.getQTY();
            loadRecycleView(fundingP, fundingP, 0);
        } else {
            // Plain cart sums every product, using MIAOSHA_PRICE when MIAOSHA_DETAIL_ID > 0 and
            // the parsed PRICE otherwise; for example a 9.9 seckill item × 2 plus a "30" item × 1
            // gives 49.8.
            double miaoshaP = 0;
            boolean isContainmiaosha = false;
            for (int j = 0; j < arrayList.size(); j++) {
                Object o = arrayList.get(j);
                if (o instanceof ProductInfo) {
                    ProductInfo info = (ProductInfo) o;
                    if (info.getMIAOSHA_DETAIL_ID() > 0) {
                        miaoshaP += info.getMIAOSHA_PRICE() * info.getQTY();
                        isContainmiaosha = true;
                    } else {
                        miaoshaP += Double.valueOf(info.getPRICE()) * info.getQTY();
                    }
                }
            }
            // With any seckill item the local sum is used directly and points stay 0; otherwise
            // the points and the server price are fetched first.
            if (isContainmiaosha) {
                loadRecycleView(miaoshaP, miaoshaP, 0);
            } else {
                fetchScore();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // wxCode holds the WeChat payment result left in UserInfo; it is only non-empty after a
        // WeChat payment returns, so normal resumes do nothing here.
        if (!TextUtils.isEmpty(UserInfo.instance().getWxCode())) {

            String wxResultStr = "";
            String wxCode = UserInfo.instance().getWxCode();
            try {
                int wxStatus = Integer.parseInt(wxCode);
                // 0 means paid, -2 means the user cancelled, and any other number is a failure.
                if (wxStatus == 0) {
                    wxResultStr = "支付成功";
                    closeAss();
                } else if (wxStatus == -2) {
                    wxResultStr = "取消支付";
                } else {
                    wxResultStr = "支付失败";
                }

                // Clearing the code keeps a later resume from handling the same result again.
                UserInfo.instance().setWxCode("");
                // Failure or cancel goes to the order list with type 1 and finishes this screen.
                if (wxStatus != 0) {
                    Toast.makeText(OrderConfirmActivity.this, wxResultStr, Toast.LENGTH_SHORT).show();
                    jumpOrderList(1);
                    return;
                }
            } catch (Exception e) {
                Toast.makeText(OrderConfirmActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
                return;
            }

            // On success the 500 ms delay runs after the closeAss event is posted; routing by
            // saleType matches aliPaySuccess.
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    if (saleType == 4) {
                        jumpMineAssemble();
                    } else if (saleType == 5) {
                        jumpMineFunding();
                    } else {
                        jumpOrderList(0);
                    }
                }
            }, 500);
        }
    }

    /**
     * Posts a "closeAss" MessageEvent on the default EventBus so any subscriber for that message
     * can react to a successful WeChat payment.
     */
    private void closeAss() {
        Log.e("eventbus==closeAss", "1");
        EventBus.getDefault().post(
                new MessageEvent("closeAss"));
    }

    /**
     * Finishes after starting the funding page so Back does not return to the paid confirmation.
     */
    private void jumpMineFunding() {
        Intent jumpIntent = new Intent(OrderConfirmActivity.this, MineFundingActivity.class);
        startActivity(jumpIntent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results are told apart by resultCode, not requestCode, since every request here uses
        // 100: 100 is an address, 200 an invoice, 300 a coupon index.
        if (resultCode == 100) {
            // Copies the eight address keys out of the returned map instead of replacing
            // addressMap, so the map object stays the same.
            HashMap map = (HashMap) data.getSerializableExtra("address");

            if (addressMap == null) {
                addressMap = new HashMap();
            }

            addressMap.put("id", map.get("id"));
            addressMap.put("name", map.get("name"));
            addressMap.put("province", map.get("province"));
            addressMap.put("city", map.get("city"));
            addressMap.put("county", map.get("county"));
            addressMap.put("address", map.get("address"));
            addressMap.put("phone", map.get("phone"));
            addressMap.put("isDefault", map.get("isDefault"));
            loadAddressInfo();
        } else if (resultCode == 200) {
            // Empty title means no invoice and clears both values. A title without a tax code
            // keeps the title for the order but shows "个人-明细". A title with a code stores both.
            String title = data.getStringExtra("title");
            String code = "";
            if (TextUtils.isEmpty(title)) {
                title = "不开发票";
                invoiceTitle = "";
                invoiceCode = "";
            } else {
                invoiceTitle = title;
                code = data.getStringExtra("code");
                if (TextUtils.isEmpty(code)) {
                    title = "个人-明细";
                    invoiceCode = "";
                } else {
                    invoiceCode = code;
                }
            }

            // Assumes loadRecycleView has already appended the footer list; slot 0 of it holds the
            // invoice label the adapter shows.
            ArrayList footerList = (ArrayList) arrayList.get(arrayList.size() - 1);
            footerList.set(0, title);
            updateFooter(title, "");
        } else if (resultCode == 300) {

            // Falls back to index 0 when the coupon page omits "index"; the index must be within
            // couponArr for updateCouponItem.
            couponIndex = data.getIntExtra("index", 0);
            updateCouponItem();
        }
    }

    private void fetchScore() {
        // The loading dialog stays open through fetchOrderPrice and is closed by scoreResponse on
        // failure or by priceResponse.
        LoadingDialog.make(OrderConfirmActivity.this).show();

        try {
            JSONObject param = new JSONObject();
            param.put("USER_ID", UserInfo.instance().getUserId());
            HttpClient.getInstance(OrderConfirmActivity.this).requestAsynPost("ScoreFilter", param, new
                    HttpClient.ReqCallBack() {
                        @Override
                        public void onReqSuccess(String result) {
                            scoreResponse(result, "");
                        }

                        @Override
                        public void onReqFailed(String errorMsg) {
                            scoreResponse("", errorMsg);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void scoreResponse(String result, String errorMsg) {

        try {
            JSONObject object = new JSONObject(result);
            int code = object.optInt("CODE", 0);
            if (code == 200) {
                JSONObject dataObj = object.optJSONObject("DATA");
                // Spendable points are total minus locked, e.g. 500 - 120 = 380; on success the
                // dialog is left open for the price request.
                userScore = dataObj.optInt("SCORE") - dataObj.optInt("LOCK_SCORE");
                fetchOrderPrice();
            } else {
                LoadingDialog.cancel();
                loadNoDataView("数据获取失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            LoadingDialog.cancel();
            loadNoDataView("数据获取失败");
        }
    }

    /**
     * Empty strings mean "leave unchanged". The coupon text is stored in the adapter so it
     * survives rebinding, while the invoice text is only written to the footer holder if it is
     * currently bound, since findViewHolderForAdapterPosition returns null for an off-screen row.
     */
    private void updateFooter(String invoiceStr, String couponStr) {

        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(arrayList.size() - 1);
        if (!TextUtils.isEmpty(couponStr)) {
            ((ConfirmAdaper) recyclerView.getAdapter()).setCouponText(couponStr);
        }
        if (!TextUtils.isEmpty(invoiceStr) && holder != null) {
            if (holder instanceof ConfirmAdaper.ConfirmFooterHold) {
                ((ConfirmAdaper.ConfirmFooterHold) holder).invoiceView.setText(invoiceStr);
            }
        }

        if (!TextUtils.isEmpty(couponStr) && holder != null) {
            if (holder instanceof ConfirmAdaper.ConfirmFooterHold) {
                ((ConfirmAdaper.ConfirmFooterHold) holder).couponView.setText(couponStr);
            }
        }
    }

    /**
     * Writes the points discount into the footer holder only when it is bound; an off-screen
     * footer keeps its old text.
     */
    private void updateScoreDiscount(String disStr) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(arrayList.size() - 1);
        if (!TextUtils.isEmpty(disStr) && holder != null) {
            if (holder instanceof ConfirmAdaper.ConfirmFooterHold) {
                ((ConfirmAdaper.ConfirmFooterHold) holder).scoreDiscountView.setText(disStr);
            }
        }
    }

    /**
     * Asks the server which coupons apply, sending each product's class, unit price and quantity.
     * A deposit presale sends the deposit, a full presale PRICE, a seckill item MIAOSHA_PRICE, and
     * all others PRICE. The loading dialog this shares is closed in canUseResponse.
     */
    private void couponCanUse() {

        try {
            JSONObject param = new JSONObject();
            param.put("USER_ID", UserInfo.instance().getUserId());

            JSONArray array = new JSONArray();

            for (int i = 0; i < arrayList.size(); i++) {
                Object o = arrayList.get(i);
                if (o instanceof ProductInfo) {
                    ProductInfo info = (ProductInfo) o;
                    JSONObject obj = new JSONObject();
                    obj.put("PROD_CLS_ID", info.getLM_PROD_CLS_ID());
                    if (presaleInfo != null) {
                        if (presaleInfo.getPresaleType() == 1) {
                            obj.put("Sale_Price", presaleInfo.getPresaleDeposit());
                        } else {
                            obj.put("Sale_Price", info.getPRICE());
                        }
                    } else {
                        if (info.getMIAOSHA_DETAIL_ID() > 0) {
                            obj.put("Sale_Price", info.getMIAOSHA_PRICE());
                        } else {
                            obj.put("Sale_Price", info.getPRICE());
                        }
                    }

                    obj.put("Qty", info.getQTY());
                    array.put(obj);
                }
            }

            param.put("ProdList", array);

            HttpClient.getInstance(OrderConfirmActivity.this).requestAsyn("CouponDisAmount", 1, param,
                    new HttpClient.ReqCallBack() {
                        @Override
                        public void onReqSuccess(String result) {
                            canUseResponse(result, "");
                        }

                        @Override
                        public void onReqFailed(String errorMsg) {
                            canUseResponse("", errorMsg);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void canUseResponse(String result, String msg) {
        // Cancelled first so every exit below, including the early returns, closes the dialog.
        LoadingDialog.cancel();
        // On a network error the coupon row is left as it was and the pay price is not refreshed.
        if (!TextUtils.isEmpty(msg)) {
            Toast.makeText(OrderConfirmActivity.this, msg, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            JSONObject object = new JSONObject(result);
            int code = object.optInt("CODE", 0);
            if (code == 200) {
                JSONArray array = object.optJSONArray("DATA");
                // Rebuilt on each response, so indexes refer to the order of the latest DATA
                // array.
                couponArr = new ArrayList<TFCouponInfo>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject couObj = array.optJSONObject(i);
                    JSONObject infoObj = couObj.getJSONObject("UserCouponInfo");
                    TFCouponInfo couponInfo = new TFCouponInfo(infoObj);
                    // A deposit presale marks every coupon unusable and never auto-selects one.
                    if (presaleInfo != null && presaleInfo.getPresaleType() == 1) {
                        couponInfo.setCanUse(0);
                    } else {
                        boolean canUse = couObj.optBoolean("CanUse");
                        // Only the first usable coupon is auto-picked, and only if none is chosen
                        // yet; DATA [unusable, usable, usable] gives couponIndex 1.
                        if (couponIndex < 0) {
                            if (canUse) {
                                couponIndex = i;
                            }
                        }

                        if (canUse) {
                            couponInfo.setCanUse(1);
                        } else {
                            couponInfo.setCanUse(0);
                        }
                    }

                    couponArr.add(couponInfo);
                }
            } else {
                Toast.makeText(OrderConfirmActivity.this, "数据获取失败", Toast.LENGTH_SHORT).show();
                return;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        updateCouponItem();

    }

    /**
     * Shows the chosen coupon and deducts it from totalPrice. With no index the label is "暂无可用优惠券"
     * for an empty list and "不使用优惠券" otherwise. For example totalPrice 120 with a 20 coupon shows
     * 100 and writes "-¥20.0" into the footer.
     */
    private void updateCouponItem() {

        double money = 0;
        String couponName = "暂无可用优惠券";

        if (couponIndex < 0) {
            if (couponArr == null || couponArr.size() == 0) {
                couponName = "暂无可用优惠券";
            } else {
                couponName = "不使用优惠券";
            }

        } else {
            if (couponArr != null && couponArr.size() > 0) {
                // couponIndex must be below couponArr.size(); get throws otherwise.
                TFCouponInfo info = couponArr.get(couponIndex);
                couponName = info.getCpName();
                money = info.getCpMoney();
            }
        }

        couponItem.setContent(couponName);

        fillPayPrice(totalPrice - money);
        updateFooter("", "-" + "\u00A5" + money);
    }

    private void jumpCouponListView() {
        // Coupons and points are exclusive: the picker opens only when coupons are allowed and
        // points are not in use.
        if (forbidCoupon) {
            Toast.makeText(OrderConfirmActivity.this, getResources().getString(R.string.coupon_forbit), Toast.LENGTH_SHORT).show();
            return;
        }

        if (isScoreUse) {
            Toast.makeText(OrderConfirmActivity.this, getResources().getString(R.string.order_score_alert), Toast
                    .LENGTH_SHORT).show();
            return;
        }

        // The web page receives each coupon as price, name, "start-end" time, rule text and
        // canUse, plus the current index so it can mark the selection; its answer comes back as
        // resultCode 300.
        String couJson = "";
        if (couponArr != null && couponArr.size() > 0) {
            JSONArray array = new JSONArray();
            try {
                for (int i = 0; i < couponArr.size(); i++) {
                    TFCouponInfo info = couponArr.get(i);
                    JSONObject object = new JSONObject();
                    object.put("price", info.getCpMoney());
                    object.put("name", info.getCpName());
                    object.put("time", info.getStartDate() + "-" + info.getEndDate());
                    object.put("text", info.getRuleText());
                    object.put("canUse", info.getCanUse());
                    array.put(object);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (array.length() > 0) {
                couJson = array.toString();
            }

        } else {
            // An absent or empty coupon list is sent as "[]".
            couJson = "[]";
        }

        Intent intent = new Intent(OrderConfirmActivity.this, CouponWebActivity.class);
        intent.putExtra("coupon", couJson);
        intent.putExtra("index", couponIndex);
        startActivityForResult(intent, 100);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    /**
     * The map argument is passed on, but both payment paths read their amounts and order numbers
     * from orderList.
     */
    private void jumpPayResult(HashMap map) {
        if (payType == 1) {
            fetchWXPrepayId(map);
        } else if (payType == 2) {
            fetchAliPayInfo(map);
        }
    }

    /**
     * Alipay pays for every order created at once: the totals are summed, the order numbers are
     * sent as an array and the sum is formatted by MallUtil.doubleToString. The subject is the app
     * name or a fixed fallback.
     */
    private void fetchAliPayInfo(HashMap map) {
        LoadingDialog.make(OrderConfirmActivity.this).show();

        try {
            double price = 0;
            JSONArray array = new JSONArray();

            for (int i = 0; i < orderList.size(); i++) {
                HashMap m = (HashMap) orderList.get(i);
                double totalPrice = (double) m.get("totalPrice");
                price += totalPrice;
                array.put(m.get("orderNo"));
            }

            JSONObject object = new JSONObject();
            object.put("orders", array);
            object.put("totalFee", MallUtil.doubleToString(price));
            String appName = MallUtil.getAppName(this);
            object.put("subject", TextUtils.isEmpty(appName) ? "个性定制" : appName);
            object.put("productCode", "QUICK_MSECURITY_PAY");

            HttpClient.getInstance(OrderConfirmActivity.this).requestAsyn("AliTradeAppPay", 1, object, new
                    HttpClient.ReqCallBack() {
                        @Override
                        public void onReqSuccess(String result) {
                            alipayResponse(result, "");
                        }

                        @Override
                        public void onReqFailed(String errorMsg) {
                            alipayResponse("", errorMsg);
                        }
                    });
        } catch (Exception e) {
            LoadingDialog.cancel();
        }
    }

    /**
     * isSuccess true means "message" carries the payment string for AlipayUtil; otherwise
     * "message" is the error shown, or "服务繁忙" if empty. A failed request passes "", which lands in
     * the catch.
     */
    private void alipayResponse(String result, String msg) {
        LoadingDialog.cancel();
        try {
            JSONObject object = new JSONObject(result);
            String message = object.optString("message");
            boolean success = object.optBoolean("isSuccess");
            if (success) {
                alipay(message);
            } else {
                Toast.makeText(OrderConfirmActivity.this, TextUtils.isEmpty(message) ? "服务繁忙" : message, Toast
                        .LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(OrderConfirmActivity.this, "支付信息获取失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    private void alipay(String message) {
        AlipayUtil util = new AlipayUtil();
        util.toAlipay(OrderConfirmActivity.this, message);
        util.setOnAliPayListener(new AlipayUtil.OnAliPayListener() {
            @Override
            public void aliPaySuccess() {
                // Alipay success routes like WeChat success: assemble page, funding page, or order
                // list type 0.
                if (saleType == 4) {
                    jumpMineAssemble();
                } else if (saleType == 5) {
                    jumpMineFunding();
                } else {
                    jumpOrderList(0);
                }
            }

            @Override
            public void aliPayFailed(String errorMsg) {
                jumpOrderList(1);
            }
        });
    }

    /**
     * type 0 is used after a payment succeeds and 1 after failure or cancel; the screen finishes
     * so Back skips the confirmation.
     */
    private void jumpOrderList(int type) {
        Intent intent = new Intent(OrderConfirmActivity.this, MyOrderActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        finish();
    }

    private void jumpMineAssemble() {
        // Uses the id of the first created order as the assemble id, so orderList must hold at
        // least one order.
        HashMap map = (HashMap) orderList.get(0);
        Intent intent = new Intent(OrderConfirmActivity.this, MineAssembleActivity.class);
        intent.putExtra("id", String.valueOf(map.get("id")));
        intent.putExtra("type", "open");
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        finish();
    }

    private void fetchWXPrepayId(HashMap map) {
        // The installed check runs before the loading dialog so a missing app only shows a toast.
        IWXAPI api = WXAPIFactory.createWXAPI(OrderConfirmActivity.this, null);
        boolean isInstalled = api.isWXAppInstalled();
        if (!isInstalled) {
            Toast.makeText(OrderConfirmActivity.this, "没有安装微信，请安装微信后再支付~~", Toast.LENGTH_SHORT).show();
            return;
        }

        LoadingDialog.make(OrderConfirmActivity.this).show();

        try {
            double totalPrice = 0;
            JSONArray array = new JSONArray();
            for (int i = 0; i < orderList.size(); i++) {
                HashMap m = (HashMap) orderList.get(i);
                double fee = (double) m.get("totalPrice");
                totalPrice += fee;
                array.put(m.get("orderNo"));
            }

            // 金额换算为分
            int totalFee = (int) Math.round(totalPrice * 100);

            JSONObject object = new JSONObject();
            object.put("appid", "YOUR_WX_APP_ID");
            object.put("orders", array);
            object.put("total_fee", String.valueOf(totalFee));
            object.put("trade_type", "APP");
            object.put("spbill_ip", "192.168.1.1");
            String appName = MallUtil.getAppName(this);
            object.put("body", TextUtils.isEmpty(appName) ? "个性定制" : appName);

            HttpClient.getInstance(OrderConfirmActivity.this).requestAsyn("WXPay", 1, object, new
                    HttpClient.ReqCallBack() {
                        @Override
                        public void onReqSuccess(String result) {
                            prepayIdResponse(result, "");
                        }

                        @Override
                        public void onReqFailed(String errorMsg) {
                            prepayIdResponse("", errorMsg);
                        }
                    });
        } catch (Exception e) {
            LoadingDialog.cancel();
            Toast.makeText(OrderConfirmActivity.this, "支付信息获取失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    private void prepayIdResponse(String result, String msg) {
        LoadingDialog.cancel();
        try {
            JSONObject object = new JSONObject(result);
            // An empty prepay_Id means the server refused; its "message" or "服务繁忙" is shown and no
            // payment request is sent.
            String prepay_Id = object.optString("prepay_Id");
            if (TextUtils.isEmpty(prepay_Id)) {
                String message = object.optString("message");
                Toast.makeText(OrderConfirmActivity.this, TextUtils.isEmpty(message) ? "服务繁忙" : message, Toast
                        .LENGTH_SHORT).show();
            } else {
                sendRequest(prepay_Id);
            }
        } catch (Exception e) {
            Toast.makeText(OrderConfirmActivity.this, "支付信息生成失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the client payment request for the prepay id. The six signed fields are put in a
     * TreeMap so createSign walks them in ascending key order. The map uses the lowercase
     * parameter names, not the PayReq field names.
     */
    private void sendRequest(String prepay_Id) {
        wxApi = WXAPIFactory.createWXAPI(this, null);
        wxApi.registerApp("YOUR_WX_APP_ID");

        PayReq request = new PayReq();
        request.appId = "YOUR_WX_APP_ID";
        request.partnerId = "YOUR_WX_PARTNER_ID";
        request.prepayId = prepay_Id;
        request.packageValue = "Sign=WXPay";
        request.nonceStr = getNonceStr();
        request.timeStamp = String.valueOf(genTimeStamp());

        SortedMap<Object, Object> packageParams = new TreeMap<Object, Object>();
        packageParams.put("appid", request.appId);
        packageParams.put("noncestr", request.nonceStr);
        packageParams.put("package", request.packageValue);
        packageParams.put("partnerid", request.partnerId);
        packageParams.put("prepayid", request.prepayId);
        packageParams.put("timestamp", request.timeStamp);

        request.sign = createSign("UTF-8", packageParams);

        wxApi.sendReq(request);
    }

    /**
     * 支付签名
     */
    public static String createSign(String characterEncoding, SortedMap<Object, Object> packageParams) {
        StringBuffer sb = new StringBuffer();
        Set es = packageParams.entrySet();
        Iterator it = es.iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            String k = (String) entry.getKey();
            Object v = entry.getValue();
            if (null != v && !"".equals(v)
                    && !"sign".equals(k) && !"key".equals(k)) {
                sb.append(k + "=" + v + "&");
            }
        }
        //自己支付key，请登陆商户平台自己设置
        sb.append("key=YOUR_WX_PAY_KEY");

        String sign = MD5Util.MD5Encode(sb.toString(), characterEncoding)
                .toUpperCase();
        return sign;
    }

    /**
     * Uppercase MD5 hex of a random number from 0 to 9999, giving a 32-character nonce.
     */
    private String getNonceStr() {
        Random random = new Random();
        return MD5Util.MD5Encode(String.valueOf(random.nextInt(10000)), "UTF-8").toUpperCase();
    }

    /**
     * Whole seconds since the Unix epoch, the unit the timestamp field is signed with.
     */
    private long genTimeStamp() {
        return System.currentTimeMillis() / 1000;
    }

    private void submitOrder() {
        // An address id is required even for self-pickup, since the check runs before
        // DELIVERY_TYPE is looked at.
        if (addressMap == null || addressMap.get("id") == null) {
            Toast.makeText(OrderConfirmActivity.this, "请添加收货地址", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            JSONObject object = new JSONObject();
            object.put("DELIVERY_TYPE", DELIVERY_TYPE);

            // Self-pickup (2) sends the user's nickname and phone and no address fields; delivery
            // sends the chosen receiver, and PROVINCE only when non-empty.
            if (DELIVERY_TYPE == 2) {
                object.put("RECEIVER", UserInfo.instance().getNickName());
                object.put("TEL_PHONE", UserInfo.instance().getPhoneNo());
            } else {
                object.put("RECEIVER", addressMap.get("name"));
                object.put("TEL_PHONE", addressMap.get("phone"));

                String province = (String) addressMap.get("province");
                if (!TextUtils.isEmpty(province)) {
                    object.put("PROVINCE", province);
                }

                object.put("CITY", addressMap.get("city"));
                object.put("COUNTY", addressMap.get("county"));
                object.put("ADDRESS", addressMap.get("address"));
            }

            object.put("SALE_TYPE", saleType);

            // Points win over a coupon: USE_SCORE is sent when points are on and positive, and the
            // coupon id only otherwise, even if couponIndex is still set.
            if (isScoreUse && userScore > 0) {
                object.put("USE_SCORE", userScore);

            } else if (couponIndex >= 0 && couponArr.size() > 0) {
                TFCouponInfo couponInfo = couponArr.get(couponIndex);
                object.put("ORDER_COUPON_ID", couponInfo.getId());
            }

            // TAX_CODE is only sent alongside a title.
            if (!TextUtils.isEmpty(invoiceTitle)) {
                object.put("INOVICE_TITLE", invoiceTitle);

                if (!TextUtils.isEmpty(invoiceCode)) {
                    object.put("TAX_CODE", invoiceCode);
                }
            }

            // A deposit presale also sends the deposit and the tail amount due later.
            if (presaleInfo != null && presaleInfo.getPresaleType() == 1) {
                object.put("PREPAID_AMOUNT", presaleInfo.getPresaleDeposit());
                object.put("TAIL_AMOUNT", presaleInfo.getTailAmount());
            }

            JSONArray orders = new JSONArray();
            JSONObject order = null;
            JSONArray content = null;

            // Walks arrayList in order: a ShopInfo opens a new store order with its promotions and
            // an empty product array, each ProductInfo joins the current array, and a HashMap
            // entry closes the group into orders. The footer ArrayList matches none of these
            // types.
            for (int i = 0; i < arrayList.size(); i++) {
                Object o = arrayList.get(i);
                if (o instanceof ShopInfo) {
                    ShopInfo shopInfo = (ShopInfo) o;
                    order = new JSONObject();
                    order.put("STORE_ID", shopInfo.getSTORE_ID());
                    order.put("STORE_NAME", shopInfo.getSTORE_NAME());

                    if (!TextUtils.isEmpty(remark)) {
                        order.put("REMARK", remark);
                    }

                    content = new JSONArray();
                    if (discountObj != null) {

                        JSONArray promArray = discountObj.optJSONArray(String.valueOf(shopInfo.getSTORE_ID()));
                        if (promArray != null) {
                            order.put("PROMLIST", promArray);
                        }
                    }
                } else if (o instanceof ProductInfo) {
                    ProductInfo info = (ProductInfo) o;
                    JSONObject itemObj = new JSONObject();
                    itemObj.put("ID", info.getID());
                    itemObj.put("CODE", info.getCODE());

                    if (info.getCART_ID() > 0) {
                        itemObj.put("CART_ID", info.getCART_ID());
                    }

                    itemObj.put("LM_PROD_CLS_ID", info.getLM_PROD_CLS_ID());
                    itemObj.put("NAME", info.getNAME());
                    itemObj.put("COLOR_ID", info.getCOLOR_ID());
                    itemObj.put("COLOR_NAME", info.getCOLOR_NAME());
                    itemObj.put("SPEC_ID", info.getSPEC_ID());
                    itemObj.put("SPEC_NAME", info.getSPEC_NAME());

                    // The unit price follows the same priority as pricing: seckill price first,
                    // then PRICE for presale, assemble price, funding price, otherwise PRICE.
                    // Assemble and funding ids go on the top-level object, not the item.
                    if (info.getMIAOSHA_DETAIL_ID() > 0) {
                        itemObj.put("MIAOSHA_DETAIL_ID", info.getMIAOSHA_DETAIL_ID());
                        itemObj.put("PRICE", info.getMIAOSHA_PRICE());
                    } else if (presaleInfo != null) {
                        itemObj.put("PRICE", info.getPRICE());
                    } else if (saleType == 4) {
                        itemObj.put("PRICE", info.getAssemblePrice());
                        if (info.getAssembleId() > 0) {
                            object.put("ASSEMBLE_ID", info.getAssembleId());
                        }
                        if (info.getAssembleActivityId() > 0) {
                            object.put("ASSEMBLE_ACTIVITY_ID", info.getAssembleActivityId());
                        }
                    } else if (saleType == 5) {
                        itemObj.put("PRICE", info.getFundingPrice());
                        if (info.getFundingId() > 0) {
                            object.put("FUNDING_ID", info.getFundingId());
                        }
                    } else {
                        itemObj.put("PRICE", info.getPRICE());
                    }
                    itemObj.put("QTY", info.getQTY());
                    itemObj.put("COVER", info.getCOVER());

                    // The user's id is sent as SHARE_USER_ID whenever the user has a shop id.
                    if (UserInfo.instance().getShopId() > 0) {
                        itemObj.put("SHARE_USER_ID", UserInfo.instance().getUserId());
                    }

                    if(info.getSCENEID()> 0){
                        itemObj.put("SCENEID", info.getSCENEID());
                    }

                    // Products appearing before any ShopInfo have no open group and are dropped.
                    if (content != null) {
                        content.put(itemObj);
                    }
                } else if (o instanceof HashMap) {
                    order.put("PRODUCTS", content);
                    orders.put(order);
                }
            }

            // A list of exactly one shop, one product and the appended footer has no HashMap
            // closer, so that single group is closed here.
            if (arrayList.size() == 3) {
                order.put("PRODUCTS", content);
                orders.put(order);
            }

            object.put("CART_GROUPS", orders);

            // The dialog is shown only after the payload built without error; a build failure
            // cancels it and shows a toast instead.
            LoadingDialog.make(OrderConfirmActivity.this).show();

            HttpClient.getInstance(this).requestAsyn("OrderAdd", 1, object, new HttpClient.ReqCallBack() {
                @Override
                public void onReqSuccess(String result) {
                    orderResponse(result, "");
                }

                @Override
                public void onReqFailed(String errorMsg) {
                    orderResponse("", errorMsg);
                }
            });
        } catch (Exception e) {
            LoadingDialog.cancel();
            Toast.makeText(OrderConfirmActivity.this, "订单生成失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    private void orderResponse(String result, String msg) {
        LoadingDialog.cancel();

        try {
            JSONObject object = new JSONObject(result);
            // On CODE 200 each DATA entry becomes an orderList map, and the payment for all of
            // them starts. Otherwise ERROR is shown, falling back to the request's error message
            // and then to a generic text.
            int code = object.getInt("CODE");
            if (code == 200) {
                JSONArray array = object.getJSONArray("DATA");
                orderList = new ArrayList();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    HashMap map = new HashMap();
                    map.put("orderNo", obj.optString("ORDER_NO"));
                    map.put("totalPrice", obj.optDouble("ORDER_TOTAL_PRICE"));
                    map.put("id", obj.optInt("ID"));
                    orderList.add(map);
                }
                HashMap map = new HashMap();
                map.put("address", addressMap);
                map.put("order", orderList);
                map.put("saleType", saleType);
                jumpPayResult(map);
            } else {
                String message = object.getString("ERROR");
                if (TextUtils.isEmpty(message)) {
                    if (TextUtils.isEmpty(msg)) {
                        message = "订单生成失败，请稍后重试";
                    } else {
                        message = msg;
                    }
                }
                Toast.makeText(OrderConfirmActivity.this, message, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            Toast.makeText(OrderConfirmActivity.this, "订单生成失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Any existing placeholder is removed first so retries never stack overlays; tapping it runs
     * placeholdAction.
     */
    private void loadNoDataView(String msg) {
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.order_confirm_frame_layout);
        if (placeholdView != null) {
            frameLayout.removeView(placeholdView);
            placeholdView = null;
        }
        placeholdView = new PlaceholdView(OrderConfirmActivity.this);
        if (!TextUtils.isEmpty(msg)) {
            placeholdView.setHoldTitle(msg);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        placeholdView.setLayoutParams(params);
        placeholdView.setPlaceholdListener(new PlaceholdView.OnPlaceholdListener() {
            @Override
            public void placeholdOnclick() {
                placeholdAction();
            }
        });
        frameLayout.addView(placeholdView);
    }

    /**
     * Retries only the price request: points already fetched are kept and the loading dialog is
     * not shown again.
     */
    private void placeholdAction() {
        if (placeholdView != null) {
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.order_confirm_frame_layout);
            frameLayout.removeView(placeholdView);
            placeholdView = null;
        }
        fetchOrderPrice();
    }

    /**
     * The invoice page answers with resultCode 200, handled in onActivityResult.
     */
    private void jumpInvoice() {
        Intent intent = new Intent(OrderConfirmActivity.this, InvoiceActivity.class);
        startActivityForResult(intent, 100);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    /**
     * Sends two payloads to PlatformBySkuFilter: param_array with each product's class, PRICE and
     * quantity, and SKU_DATA with the same plus the product id. Only plain-cart orders without
     * seckill items reach here, so PRICE is always the unit price.
     */
    private void fetchOrderPrice() {
        try {
            JSONObject object = new JSONObject();
            JSONObject skuObj = new JSONObject();

            JSONArray array = new JSONArray();
            JSONArray skuArray = new JSONArray();

            for (int i = 0; i < arrayList.size(); i++) {
                Object o = arrayList.get(i);
                if (o instanceof ProductInfo) {
                    ProductInfo info = (ProductInfo) o;
                    Log.e("info==", info.toString());
                    JSONObject obj = new JSONObject();
                    obj.put("PROD_CLS_ID", info.getLM_PROD_CLS_ID());
                    obj.put("Sale_Price", info.getPRICE());
                    obj.put("Qty", info.getQTY());
                    array.put(obj);

                    JSONObject sobj = new JSONObject();
                    sobj.put("PROD_CLS_ID", info.getLM_PROD_CLS_ID());
                    sobj.put("Sale_Price", info.getPRICE());
                    sobj.put("Qty", info.getQTY());
                    sobj.put("PROD_ID", info.getID());
                    skuArray.put(sobj);
                }
            }

            object.put("param_array", array);
            skuObj.put("SKU_DATA", skuArray);

            HttpClient.getInstance(OrderConfirmActivity.this).requestAsynExtra("PlatformBySkuFilter", object, skuObj,
                    new HttpClient.ReqCallBack() {
                        @Override
                        public void onReqSuccess(String result) {
                            priceResponse(result, "");
                        }

                        @Override
                        public void onReqFailed(String errorMsg) {
                            priceResponse("", errorMsg);
                        }
                    });
        } catch (Exception e) {
            LoadingDialog.cancel();
            e.printStackTrace();
        }
    }

    private void priceResponse(String result, String msg) {
        LoadingDialog.cancel();

        try {
            JSONObject object = new JSONObject(result);
            int code = object.getInt("CODE");
            if (code == 200) {
                // TOTAL_AMOUNT becomes the payable base, ORIGIN_AMOUNT the shown original, and
                // DIS_AMOUNT the platform discount; promotions are parsed before the list is built
                // so submitOrder can send them.
                JSONObject array = object.getJSONObject("DATA");
                double originP = array.getDouble("ORIGIN_AMOUNT");
                double resultP = array.getDouble("TOTAL_AMOUNT");
                double disP = array.getDouble("DIS_AMOUNT");

                parserDiscountInfo(array.getJSONArray("ProdClsList"));

                loadRecycleView(resultP, originP, disP);
            } else {
                loadNoDataView("数据获取失败");
            }

        } catch (Exception e) {
            e.printStackTrace();
            loadNoDataView("数据获取失败");
        }
    }

    /**
     * resultP is the payable base kept in totalPrice, while eventP and saleP are the original
     * amount and discount shown in the footer. The footer list is [invoice label, original,
     * discount] plus an optional points line. The eventP parameter shadows the field, and the
     * adapter receives the field.
     */
    private void loadRecycleView(double resultP, double eventP, double saleP) {
        totalPrice = resultP;
        ArrayList footerArr = new ArrayList();
        footerArr.add("不开发票 >");
        footerArr.add(eventP);
        footerArr.add(saleP);

        if (arrayList != null && arrayList.size() > 0) {
            int max = 0;
            for (int i = 0; i < arrayList.size(); i++) {
                Object o = arrayList.get(i);
                if (o instanceof ProductInfo) {
                    ProductInfo info = (ProductInfo) o;
                    if (info != null && info.getGIFT_RULE() != null) {
                        // Each product with a gift rule allows (int)(rate × price) / 100 points,
                        // with integer division after the cast. Rate 10 and price "59.9" give
                        // (int)599.0 = 599 and 599 / 100 = 5. Quantity is not used.
                        double fenxiao = info.getGIFT_RULE().getSCORE_PURCHASE_RATE();
                        int jifen = (int) (fenxiao * Double.valueOf(info.getPRICE())) / 100;
                        Log.e("max" + i, "" + max);
                        max += jifen;
                    }
                }
            }

            Log.e("max users", "" + userScore);
            Log.e("max max", "" + max);
            // Spendable points are capped at the allowed sum; with no gift rules the sum is 0, so
            // points drop to 0.
            if (userScore > max) {
                userScore = max;
            }
        }

        // The points line only appears with points left and no server discount. rmb_to_score is
        // points per yuan: 380 points at 100 per yuan offers ¥3.8, formatted by
        // MallUtil.doubleToString.
        if (userScore > 0 && saleP == 0) {
            float scale = Float.parseFloat((String) UserInfo.instance().getScoreRuleMap().get("rmb_to_score"));
            String disString = MallUtil.doubleToString(userScore / scale);
            footerArr.add("可用积分" + userScore + "，抵" + "\u00A5" + disString + "元");
        }

        // Appending makes the footer the last adapter item, which later code reaches by
        // arrayList.size() - 1.
        arrayList.add(footerArr);

        recyclerView = (RecyclerView) findViewById(R.id.order_confirm_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(OrderConfirmActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(OrderConfirmActivity.this, DividerItemDecoration
                .VERTICAL));
        ConfirmAdaper adaper = new ConfirmAdaper(OrderConfirmActivity.this, arrayList, presaleInfo, this.eventP);
        adaper.setOnEditChangeListener(new ConfirmAdaper.OnEditChangeListener() {
            @Override
            public void onEditChanged(String content) {
                remark = content;
            }
        });
        adaper.setOnConfrimInvoiceListener(new ConfirmAdaper.OnConfrimInvoiceListener() {
            @Override
            public void clickInvoice() {
                jumpInvoice();
            }

            @Override
            public void checkUserScore(boolean check) {
                // The checkbox is ignored when there are no points, and isScoreUse is then left
                // unchanged.
                if (userScore <= 0) {
                    return;
                }
                // Using points replaces any coupon: pay is totalPrice minus points / scale, the
                // coupon footer shows zero and the coupon label resets. Unchecking restores the
                // coupon price through updateCouponItem.
                if (check) {
                    float scale = Float.parseFloat((String) UserInfo.instance().getScoreRuleMap().get("rmb_to_score"));
                    float disString = userScore / scale;
                    fillPayPrice(totalPrice - disString);
                    updateFooter("", "-" + "\u00A5" + 0.0);
                    updateScoreDiscount("-" + "\u00A5" + disString);
                    couponItem.setContent("不使用优惠券");
                } else {
                    updateCouponItem();
                    updateScoreDiscount("-" + "\u00A5" + "0.00");
                }

                isScoreUse = check;
            }
        });
        adaper.setOnTypeChangeListener(new ConfirmAdaper.OnTypeChangeListener() {
            @Override
            public void onTypeChange(int type) {
                DELIVERY_TYPE = type;
            }
        });

        adaper.setOnPayTypeChangeListener(new ConfirmAdaper.OnPayTypeChangeListener() {
            @Override
            public void onPayTypeChange(int type) {
                payType = type;
            }
        });
        recyclerView.setAdapter(adaper);

        // When coupons are allowed the price is shown after the coupon request returns; otherwise
        // the full totalPrice is shown at once with a zero coupon line.
        if (!forbidCoupon) {
            couponCanUse();
        } else {
            couponItem.setContent("不可使用优惠券");
            fillPayPrice(totalPrice - 0);
            updateFooter("", "-" + "\u00A5" + 0);
        }

    }

    /**
     * For each price entry's used promotions (IsUse true), every product with the same class id
     * adds a promotion record under its store id. Class 12 in store 7 with one used promotion
     * gives {"7":[{LM_PROD_CLS_ID:12, …}]}. A missing key throws and keeps whatever was gathered
     * so far.
     */
    private void parserDiscountInfo(JSONArray array) {
        discountObj = new JSONObject();
        try {
            for (int i = 0; i < array.length(); i++) {

                JSONObject object = array.getJSONObject(i);
                JSONArray promArray = object.getJSONArray("PromPlatComList");
                if (promArray == null || promArray.length() == 0) {
                    continue;
                }
                for (int j = 0; j < promArray.length(); j++) {
                    JSONObject promObj = promArray.getJSONObject(j);
                    boolean isUse = promObj.getBoolean("IsUse");
                    if (isUse) {

                        int prodClsId = object.getInt("ProdClsId");
                        String key = "";
                        for (int k = 0; k < arrayList.size(); k++) {
                            Object o = arrayList.get(k);
                            if (o instanceof ProductInfo) {
                                ProductInfo info = (ProductInfo) o;
                                if (info.getLM_PROD_CLS_ID() == prodClsId) {
                                    key = String.valueOf(info.getSTORE_ID());
                                    JSONArray storePromotions = discountObj.optJSONArray(key);
                                    if (storePromotions == null) {
                                        storePromotions = new JSONArray();
                                        discountObj.put(key, storePromotions);
                                    }

                                    JSONObject promotion = new JSONObject();
                                    promotion.put("LM_PROD_CLS_ID", prodClsId);
                                    promotion.put("PROMOTION_ID", promObj.opt("PROMOTION_FLAT_ID"));
                                    promotion.put("PROMOTION_NAME", promObj.optString("REMARK"));
                                    promotion.put("DIS_AMOUNT", promObj.opt("DIS_AMOUNT"));
                                    storePromotions.put(promotion);
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillPayPrice(double payPrice) {
        // Deductions larger than the base are clamped so the shown price never goes below zero.
        if (payPrice < 0) {
            payPrice = 0;
        }

        actualPrice = payPrice;
        String payString = "\u00A5" + MallUtil.doubleToString(payPrice);
        String pay = "实付款:" + payString;

        SpannableString spann = new SpannableString(pay);
        // The span starts after the 4-character "实付款:" prefix and stops 3 characters before the
        // end. With a two-decimal string such as ¥100.00, it enlarges "¥100" and leaves ".00" at
        // normal size.
        spann.setSpan(new RelativeSizeSpan(1.5f), 4, pay.length() - 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        payPriceView.setText(spann);
    }

    /***
     *  获取默认的收货地址
     */
    private void fetchAddress() {
        LoadingDialog.make(OrderConfirmActivity.this).show();

        // Requests the first page of the user's addresses with no filter; the first returned
        // address becomes the default.
        HttpClient.getInstance(OrderConfirmActivity.this).requestAsynWithPageIndex("ReceiverFilter", 0, null, new
                HttpClient.ReqCallBack() {
                    @Override
                    public void onReqSuccess(String result) {
                        addressResponse(result);
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                        addressResponse("");
                    }
                });
    }

    private void addressResponse(String result) {
        LoadingDialog.cancel();
        // A failed request leaves addressMap empty, so submitOrder keeps asking for an address.
        if (TextUtils.isEmpty(result)) {
            return;
        }

        try {
            JSONObject object = new JSONObject(result);
            int code = object.getInt("CODE");
            if (code == 200) {
                JSONArray array = object.getJSONArray("DATA");

                if (array != null && array.length() > 0) {
                    JSONObject obj = array.getJSONObject(0);

                    if (addressMap == null) {
                        addressMap = new HashMap();
                    }

                    addressMap.put("id", obj.getInt("ID"));
                    addressMap.put("name", obj.getString("NAME"));
                    addressMap.put("province", obj.getString("PROVINCE"));
                    addressMap.put("city", obj.getString("CITY"));
                    addressMap.put("county", obj.getString("COUNTY"));
                    addressMap.put("address", obj.getString("ADDRESS"));
                    addressMap.put("phone", obj.getString("PHONENO"));
                    addressMap.put("isDefault", obj.getInt("ISDEFAULT"));
                    loadAddressInfo();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadAddressInfo() {
        if (addressMap == null) {
            return;
        }

        // The phone is masked by keeping the first 3 and the last characters from index 7, e.g.
        // "12345678901" → "123****8901"; the phone must have at least 7 characters.
        TextView receiverView = (TextView) findViewById(R.id.order_confirm_receiver);
        receiverView.setText("收件人：" + addressMap.get("name"));
        TextView phoneView = (TextView) findViewById(R.id.order_confirm_phone);

        String phone = (String) addressMap.get("phone");

        // 隐藏第4到第7位
        String phoneStr = phone.substring(0, 3) + "****" + phone.substring(7);

        phoneView.setText(phoneStr);

        TextView addressView = (TextView) findViewById(R.id.order_confirm_address);
        addressView.setText((String) addressMap.get("province") + addressMap.get("city") + addressMap.get("county") +
                addressMap.get("address"));
    }

    /**
     * Opens the address list in "choose" mode; the picked address comes back with resultCode 100.
     */
    private void jumpAddressList() {
        Intent intent = new Intent(OrderConfirmActivity.this, AddressActivity.class);
        intent.putExtra("address", "choose");
        startActivityForResult(intent, 100);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }
}
