/*
 * Shows a group-buy product page. It reads a product id from the launching intent and posts it to
 * the ProductDetailFilter endpoint. Once the reply parses into a TFProductInfo, it builds the
 * whole page as a single ListView header, plus an adapter whose rows are the images of the
 * selected tab. A chosen spec (confirmItem) drives the prices in the header and the bottom
 * buttons, and it must exist before an order goes to the confirmation screen. A four-hour
 * CountDownTimer refreshes the group-buy user rows every second, and a notify banner polls while
 * the activity is resumed.
 */
package com.quadalio.mall.product.tf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dyhdyh.widget.loading.dialog.LoadingDialog;
import com.quadalio.mall.R;
import com.quadalio.mall.Utils.GlideApp;
import com.quadalio.mall.Utils.HttpClient;
import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.Utils.Topbar;
import com.quadalio.mall.Utils.UserInfo;
import com.quadalio.mall.base.BaseActivity;
import com.quadalio.mall.groupbuy.EqualSeprateSegment;
import com.quadalio.mall.groupbuy.MineAssembleActivity;
import com.quadalio.mall.login.TFLoginActivity;
import com.quadalio.mall.main.ProductInfo;
import com.quadalio.mall.main.ShopInfo;
import com.quadalio.mall.module.comment.NewAppraiseActivity;
import com.quadalio.mall.pay.OrderConfirmActivity;
import com.quadalio.mall.product.ProductMediaView;
import com.quadalio.mall.product.ProductSizeItem;
import com.quadalio.mall.product.ShopActivity;
import com.quadalio.mall.views.AssembleNotifyView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Lifecycle hooks touch only notifyView and downTimer. Both stay null until the detail reply and
 * the user rows exist, so the null checks keep the hooks from acting before loading finishes.
 */
public class AssembleProductActivity extends BaseActivity {

    /**
     * Product class id from the intent extra "id". It is sent as PROD_CLS_ID, passed to the
     * appraise screen, and parsed with Integer.valueOf when an order is built, so it must be
     * numeric by then.
     */
    private String clsId;

    private ListView listView;

    private AssembleProductAdapter adapter;

    /**
     * Parsed detail reply, null until detailResponse succeeds. The builders, click handlers and
     * adapter read it without a null check, so they must only run after that point.
     */
    private TFProductInfo productInfo;

    /**
     * Row views for the group-buy users, kept in the same order as productInfo.getAssembleUsers().
     * An index found in one list therefore addresses the same user in the other. The countdown
     * ticks walk this list.
     */
    private ArrayList<ProductAssembleUserView> userViewArr;
    private TextView tvBuyStraight;
    private TextView productItemView;
    /**
     * Spec chosen in the item dialog, null until the first confirm. While it is null, prices fall
     * back to the product-level assemble and sale prices, and submitting opens the dialog instead
     * of ordering.
     */
    private ProductSizeItem confirmItem;
    private TextView tvPrice;
    /**
     * Screen width in pixels. Every detail image is drawn at this width, with its height scaled by
     * the image's aspect ratio.
     */
    private int screenWidth;
    private LinearLayout userViewWrap;
    private AssembleNotifyView notifyView;
    /**
     * False only before the first onResume, so the slide-back transition plays on later resumes
     * but not on the opening one.
     */
    private boolean isAnim;
    /**
     * Four-hour ticker that drives the user rows. It is cancelled and nulled when the row list
     * empties, when it runs out, or on destroy.
     */
    private CountDownTimer downTimer;

    /**
     * Selected detail tab: 1 detail images, 2 size chart, 3 certification images, 4 question
     * images. The adapter reads it in both getCount and getView, so it may only change together
     * with notifyDataSetChanged.
     */
    private int listType;

    private Boolean saleP;

    /**
     * Full-screen overlay listing every group-buy user. Each showMoreUser call replaces it, and
     * closeUserListView removes it.
     */
    private ProductAssembelUserListView userListView;


    @Override
    public int bindLayout() {
        return R.layout.activity_assemble_product;
    }

    /**
     * Wires the top bar first, then stops with a toast if the intent carries no id. Otherwise it
     * selects the first tab, caches the screen width needed by the image-height math, and starts
     * the detail request. The list view is looked up here because loadProductView later adds its
     * header to it.
     */
    @Override
    public void doBusiness(Context mContext) {
        Topbar topbar =  findViewById(R.id.assemble_product_bar);
        topbar.setTitle(getResources().getString(R.string.assemble_detail));
        topbar.setOnTopbarClick(new Topbar.topbarClickListener() {
            @Override
            public void leftClick() {
                finish();
            }

            @Override
            public void rightClick() {

            }
        });

        clsId = getIntent().getStringExtra("id");
        if (TextUtils.isEmpty(clsId)) {
            Toast.makeText(this, "商品id错误", Toast.LENGTH_SHORT).show();
            return;
        }
        listView = findViewById(R.id.assemble_product_list_view);
        listType = 1;
        screenWidth = MallUtil.screenWidth(this);
        fetchDetail();
    }

    @Override
    protected void onResume() {
        // The flag is checked before super, so the first resume skips the transition. notifyView
        // exists only after a successful detail reply, which also guarantees productInfo is set
        // for the id lookup. Polling restarts here because onPause stops it.
        if (!isAnim) {
            isAnim = true;
        } else {
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }
        super.onResume();
        if (notifyView != null) {
            notifyView.beginFetchData(String.valueOf(productInfo.getId()));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (notifyView != null) {
            notifyView.stopNotify();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the timer stops later ticks from updating the rows of a destroyed activity.
        if (downTimer != null) {
            downTimer.cancel();
            downTimer = null;
        }
        if (notifyView != null) {
            notifyView.stopNotify();
        }
    }

    /// 获取商品接口
    private void fetchDetail () {
        // Shows the loading dialog, then posts the class id. Success and failure both go to
        // detailResponse with the unused argument empty, and that method decides which case it
        // got. Only an error while building the JSON or sending the request reaches the catch,
        // which closes the dialog.
        try {
            LoadingDialog.make(this).show();
            JSONObject json = new JSONObject();
            json.put("PROD_CLS_ID", clsId);

            HttpClient.getInstance(this).requestAsynPost("ProductDetailFilter", json, new HttpClient.ReqCallBack() {
                @Override
                public void onReqSuccess(String result) {
                    detailResponse(result, "");
                }

                @Override
                public void onReqFailed(String errorMsg) {
                    detailResponse("", errorMsg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LoadingDialog.cancel();
        }
    }

    /**
     * Closes the dialog first so it goes away on every outcome. A non-empty failure message wins.
     * Otherwise the reply must carry CODE 200; a missing CODE reads as 0 and is rejected, showing
     * ERROR or the generic network-error text. On success the builders run in order: image-height
     * threads, bottom buttons, list header and adapter, then the notify banner laid over the frame
     * 40dp from the top. Any parse or build error is only logged, which can leave the page partly
     * built.
     */
    private void detailResponse (String result, String failed) {
        LoadingDialog.cancel();
        if (!TextUtils.isEmpty(failed)) {
            Toast.makeText(this, failed, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject object = new JSONObject(result);
            int code = object.optInt("CODE", 0);
            if (code != 200) {
                String error = object.optString("ERROR");
                if (TextUtils.isEmpty(error)) {
                    error = getResources().getString(R.string.net_error);
                }
                Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
                return;
            }

            JSONObject data = object.optJSONObject("DATA");
            productInfo = new TFProductInfo(data);
            loadImageHeight();
            loadBottomView();
            loadProductView();

            notifyView = new AssembleNotifyView(this);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, MallUtil.dp2px(this,40), 0, 0);
            FrameLayout wrap = findViewById(R.id.assemble_product_wrap);
            wrap.addView(notifyView, layoutParams);
            notifyView.beginFetchData(String.valueOf(productInfo.getId()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 图片大小信息请求
    private void loadImageHeight () {
        // Starts one background thread per detail image. Each asks the image URL, with an
        // ?imageInfo suffix, for its pixel size and stores the scaled height on the item. The
        // threads are not awaited, so rows drawn before a height arrives use the adapter's
        // measure-on-load path instead.
        for (int i = 0; i < productInfo.getDetailArr().size(); i++) {
            final ProductArticleItem item = productInfo.getDetailArr().get(i);
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String url = item.getCover() + "?imageInfo";

                        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                        // Only connecting is limited to 3 seconds. A non-200 reply, an empty body
                        // or any exception leaves the item's height unchanged.
                        connection.setConnectTimeout(3000);
                        connection.setRequestMethod("GET");
                        int responseCode = connection.getResponseCode();
                        if (responseCode == 200) {
                            InputStream inputStream = connection.getInputStream();
                            String json = MallUtil.inputStreamToString(inputStream);
                            if (TextUtils.isEmpty(json)) {
                                return;
                            }

                            JSONObject jsonObject = new JSONObject(json);
                            int width = jsonObject.optInt("width", 0);
                            int height = jsonObject.optInt("height", 0);
                            // Scales the image to the screen width. For example, screenWidth 1080
                            // and a 750x1500 image give 1080 / 750 * 1500 = 2160 px. A missing
                            // height reads as 0, so the result is 0, and the check below keeps the
                            // item's height unknown.
                            int h = (int) ((float)screenWidth / width * height);
                            if (h > 0) {
                                item.setHeight(h);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            thread.start();
        }
    }

    /**
     * Builds both bottom buttons from the current state. updateInfo calls it again after a spec is
     * chosen, and each call replaces the text and the click listener. The direct-buy text shows
     * the product sale price here; updateInfo then overrides it with the spec's sale price.
     */
    private void loadBottomView () {
        tvBuyStraight = findViewById(R.id.assemble_buy_straight);
        String str = getResources().getString(R.string.buy_straight) + " ¥" + MallUtil.doubleToString(productInfo.getSalePrice());
        tvBuyStraight.setText(str);
        tvBuyStraight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProduct(false);
            }
        });

        TextView tvGroup = findViewById(R.id.assemble_buy_group);
        // Group price rule, shared with the chooser row and submitProduct. With a spec chosen,
        // event type 1 uses the spec's sale price and any other type uses its event price. Without
        // a spec, the product's assemble price is shown.
        if (confirmItem != null) {
            if (productInfo.getEVENT_TYPE() == 1) {
                tvGroup.setText(getResources().getString(R.string.assemble_price) + " ¥" + MallUtil.doubleToString(confirmItem.getSalePrice()));
            } else {
                tvGroup.setText(getResources().getString(R.string.assemble_price) + " ¥" + MallUtil.doubleToString(confirmItem.getEventPrice()));
            }
        } else {
            tvGroup.setText(getResources().getString(R.string.assemble_price) + " ¥" + MallUtil.doubleToString(productInfo.getAssemblePrice()));
        }

        tvGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitProduct(true);
            }
        });
    }

    /**
     * Builds everything above the image rows as one header layout, top to bottom: media, name,
     * price row, spec chooser, user block, appraisals, the optional guess/hot block, shop card and
     * tab bar. The header is inflated with the list as parent but not attached, so its XML layout
     * params resolve for a list child. It is added before setAdapter, which older ListView
     * versions require.
     */
    private void loadProductView () {
        LinearLayout layout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.main_design_img, listView, false);
        layout.setBackgroundColor(getResources().getColor(R.color.viewBg));

        // 顶部效果图
        ProductMediaView mediaView = new ProductMediaView(this);
        mediaView.loadView(productInfo.getSlideArr(), productInfo.getVideoSrc(), productInfo.getVideoCover());
        layout.addView(mediaView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 10dp in pixels, the base unit of the layout. Most sizes below are multiples of it, such
        // as the 40dp tab bar, the 44dp chooser row and the 20dp arrow.
        int padding = MallUtil.dp2px(this, 10);
        int oneP = MallUtil.px2dp(this, 1);

        // 商品名称
        TextView productName = new TextView(this);
        productName.setTextSize(14);
        productName.setBackgroundColor(Color.WHITE);
        productName.setTextColor(getResources().getColor(R.color.textNormal));
        productName.setPadding(padding, padding, padding, padding);
        productName.setText(productInfo.getName());
        layout.addView(productName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 内部水平布局 商品价格，拼团原价，拼团数量
        LinearLayout horWrap = new LinearLayout(this);
        horWrap.setBackgroundColor(Color.WHITE);
        horWrap.setOrientation(LinearLayout.HORIZONTAL);
        horWrap.setPadding(padding, 0, padding, padding);
        layout.addView(horWrap, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 拼团价格
        tvPrice = new TextView(this);
        tvPrice.setTextColor(getResources().getColor(R.color.banner_red));
        tvPrice.setTextSize(13);
        // The span enlarges only the price to 16dp. It starts at the end of the label and runs for
        // price.length() characters, so with a 5-character label and "¥99" it covers indices 5 to
        // 8. The fee text after the slash stays at 13sp.
        String price = "¥" + MallUtil.doubleToString(productInfo.getAssemblePrice());
        String str = getResources().getString(R.string.assemble_price) + "：";
        SpannableString sS = new SpannableString(str + price + "/" + getResources().getString(R.string.fee_type));
        sS.setSpan(new AbsoluteSizeSpan(16, true), str.length(), str.length() + price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvPrice.setText(sS);

        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        horWrap.addView(tvPrice, layoutParams1);

        // 商品原价
        TextView productPrice = new TextView(this);
        productPrice.setTextColor(getResources().getColor(R.color.colorLightGray));
        productPrice.setTextSize(13);
        productPrice.setText("¥" + MallUtil.doubleToString(productInfo.getPrice()));
        productPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams2.weight = 1;
        layoutParams2.setMarginStart(padding);
        horWrap.addView(productPrice, layoutParams2);

        // 拼团数量
        TextView assembleCount = new TextView(this);
        assembleCount.setTextColor(getResources().getColor(R.color.banner_red));
        assembleCount.setTextSize(13);
        String assembleStr = getResources().getString(R.string.assemble_count);
        // The string resource holds a ? placeholder, which is replaced with the total group-buy
        // quantity.
        assembleStr = assembleStr.replace("?", String.valueOf(productInfo.getAssembleInfo().getTotalAssembleQty()));
        assembleCount.setText(assembleStr);
        horWrap.addView(assembleCount, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 选择商品项
        LinearLayout chooseWrap = new LinearLayout(this);
        chooseWrap.setBackground(getResources().getDrawable(R.drawable.view_bottom_line));
        chooseWrap.setPadding(padding, oneP, padding, oneP);
        // Opens the spec dialog with the same price the bottom group button currently shows. The
        // assemble flag is set when the product's event type is 1.
        chooseWrap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                double price;
                if (confirmItem != null) {
                    if (productInfo.getEVENT_TYPE() == 1) {
                        price = confirmItem.getSalePrice();
                    } else {
                        price = confirmItem.getEventPrice();
                    }
                } else {
                    price = productInfo.getAssemblePrice();
                }
                chooseProductItem(price, productInfo.getEVENT_TYPE() == 1);
            }
        });

        int cHeight = MallUtil.dp2px(this, 44);
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cHeight);
        layoutParams3.setMargins(0, padding, 0, 0);
        layout.addView(chooseWrap, layoutParams3);

        productItemView = new TextView(this);
        productItemView.setTextSize(13);
        productItemView.setTextColor(getResources().getColor(R.color.textNormal));
        productItemView.setGravity(Gravity.CENTER_VERTICAL);
        productItemView.setText(getResources().getString(R.string.choose_item));
        LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams5.weight = 1;
        chooseWrap.addView(productItemView, layoutParams5);

        ImageView directionImage = new ImageView(this);
        directionImage.setImageDrawable(getResources().getDrawable(R.drawable.right_arrow));
        directionImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(padding * 2, padding * 2);
        layoutParams4.setMargins(0, padding, 0, 0);
        chooseWrap.addView(directionImage, layoutParams4);

        // 拼单用户列表
        if (productInfo.getAssembleUsers().size() > 0) {
            loadAssembleView(layout, padding);
        }

        // 用户评价视图展示
        ProductAppraiseView productAppraiseView = new ProductAppraiseView(this);
        LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams6.setMargins(0, padding, 0, 0);
        layout.addView(productAppraiseView, layoutParams6);
        // A tap on the appraise view's show-all action opens the full appraisal screen for this
        // class id.
        productAppraiseView.setOnProductAppraiseListener(new ProductAppraiseView.OnProductAppraiseListener() {
            @Override
            public void showAllProductAppraise() {
                showAllAppraise();
            }
        });
        productAppraiseView.loadAppraise(productInfo.getCommentCount(), productInfo.getProductComment());

        // 猜你喜欢同样热销
        if (productInfo.getTemplateInfo() != null) {
            ProductGuessAndHotView guessAndHotView = new ProductGuessAndHotView(this);
            LinearLayout.LayoutParams lP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lP.setMargins(0, padding, 0, 0);
            layout.addView(guessAndHotView, lP);
            guessAndHotView.showTemplateView(productInfo.getTemplateInfo(), null, null);
            guessAndHotView.setActivity(this);
        }

        // 店铺视图展示
        ProductShopView shopView = new ProductShopView(this);
        LinearLayout.LayoutParams lP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lP.setMargins(0, padding, 0, padding);
        layout.addView(shopView, lP);
        // Tapping the shop card opens the store page using the store id from the detail reply.
        shopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpShopActivity();
            }
        });
        shopView.showShopInfo(productInfo.getStoreInfo());

        loadProductArticle(layout);

        listView.addHeaderView(layout);
        adapter = new AssembleProductAdapter(this);
        listView.setAdapter(adapter);
    }

    /**
     * Builds the group-buy block: an optional header row, a fixed-height scroll area with one row
     * per user, and then the countdown. Each row reports a join tap and its own expiry back to
     * this activity.
     */
    private void loadAssembleView(LinearLayout layout, int padding) {
        userViewWrap = new LinearLayout(this);
        userViewWrap.setBackground(getResources().getDrawable(R.drawable.view_top_line));
        userViewWrap.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.addView(userViewWrap, layoutParams);

        // With more than two users, a tappable 40dp header row shows the group count and a "more"
        // link that opens the full overlay.
        if (productInfo.getAssembleUsers().size() > 2) {
            LinearLayout topWrap = new LinearLayout(this);
            topWrap.setBackgroundColor(Color.WHITE);
            topWrap.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding * 4);
            userViewWrap.addView(topWrap, params);
            topWrap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showMoreUser();
                }
            });

            TextView tNum = new TextView(this);
            tNum.setTextColor(getResources().getColor(R.color.textNormal));
            tNum.setTextSize(14);
            tNum.setGravity(Gravity.CENTER_VERTICAL);
            tNum.setPadding(padding, 0, padding, 0);
            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams3.weight = 1;
            topWrap.addView(tNum, layoutParams3);
            tNum.setText(productInfo.getAssembleInfo().getAssembleNumber() + getResources().getString(R.string.product_assemble_num));

            TextView more = new TextView(this);
            more.setTextColor(getResources().getColor(R.color.colorLightGray));
            more.setTextSize(14);
            more.setGravity(Gravity.CENTER_VERTICAL);
            more.setPadding(padding, 0, padding, 0);
            topWrap.addView(more, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            more.setText(getResources().getString(R.string.show_more));

            ImageView imageView = new ImageView(this);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.right_arrow));
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            topWrap.addView(imageView, new LinearLayout.LayoutParams(padding * 2, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        userViewArr = new ArrayList<>();
        ScrollView scrollView = new ScrollView(this);
        scrollView.setBackgroundColor(Color.WHITE);
        // padding * 6 is 60dp, the height of one row. It is doubled to 120dp for two or more
        // users, so rows past the second scroll inside the area.
        int sHeight = padding * 6;
        if (productInfo.getAssembleUsers().size() > 1) {
            sHeight = sHeight * 2;
        }
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sHeight);
        userViewWrap.addView(scrollView, layoutParams2);

        LinearLayout wrap = new LinearLayout(this);
        wrap.setBackgroundColor(Color.WHITE);
        wrap.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(wrap, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Rows are added to the scroll content and to userViewArr in user-list order, and
        // assembleUserTimeOver relies on that index match.
        for (int i = 0; i < productInfo.getAssembleUsers().size(); i++) {
            ProductAssembleUserView aView = new ProductAssembleUserView(this);
            wrap.addView(aView);
            userViewArr.add(aView);
            aView.setOnProductAssembleUserListener(new ProductAssembleUserView.OnProductAssembleUserListener() {
                @Override
                public void productAssembleUserApply(String assembleId) {
                    applyUserAssemble(assembleId);
                }

                @Override
                public void productAssembleUserTimeOut(int assembleDetailId) {
                    assembleUserTimeOver(assembleDetailId);
                }
            });
            aView.loadUserView(productInfo.getAssembleUsers().get(i));
        }

        beginCountDown();
    }

    // 展示更多拼单用户
    private void showMoreUser () {
        // Lays the full user list over the whole frame. A callback with a non-empty assemble id
        // opens the join screen, and every callback then removes the overlay. Each call creates a
        // new overlay and replaces userListView, so only the latest one can be closed through it.
        FrameLayout wrap = findViewById(R.id.assemble_product_wrap);
        userListView = new ProductAssembelUserListView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        wrap.addView(userListView, params);
        userListView.loadUserlist(productInfo.getAssembleUsers());
        userListView.setOnAssembleUserListener(new ProductAssembelUserListView.OnAssembleListUserListener() {
            @Override
            public void assembleUserAction(String assembleId) {
                if (!TextUtils.isEmpty(assembleId)) {
                    applyUserAssemble(assembleId);
                }
                closeUserListView();
            }
        });
    }

    // 商品图文等布局显示
    private void loadProductArticle(LinearLayout layout) {
        // The detail tab is always present. The size, certification and question tabs appear only
        // when their data is non-null. The tag numbers match the listType values the adapter
        // switches on, and the bar's click value goes straight to productSegmentClick.
        int padding = MallUtil.dp2px(this, 10);

        EqualSeprateSegment segment = new EqualSeprateSegment(this);
        layout.addView(segment, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding * 4));

        ArrayList<HashMap> segmentArr = new ArrayList<>();

        HashMap map = new HashMap();
        map.put("title", getResources().getString(R.string.product_detail));
        map.put("tag", 1);
        segmentArr.add(map);

        // 判断是否有尺码表，没有不展示该分段
        if (productInfo.getSizePicItem() != null) {
            HashMap map2 = new HashMap();
            map2.put("title", getResources().getString(R.string.product_size));
            map2.put("tag", 2);
            segmentArr.add(map2);
        }

        // 判断是否有更多信息，没有不显示该分段
        if (productInfo.getCertificationArr() != null) {
            HashMap map3 = new HashMap();
            map3.put("title", getResources().getString(R.string.product_report));
            map3.put("tag", 3);
            segmentArr.add(map3);
        }

        // 判断是否有问答信息，没有不显示
        if (productInfo.getQuestionArr() != null) {
            HashMap map4 = new HashMap();
            map4.put("title", getResources().getString(R.string.product_question));
            map4.put("tag", 4);
            segmentArr.add(map4);
        }

        // Tab taps are forwarded as the new listType, so a repeated tap on the current tab does
        // nothing.
        segment.loadSegmentInfo(segmentArr);
        segment.setOnEqualSegmentListener(new EqualSeprateSegment.OnEqualSegmentListener() {
            @Override
            public void clickSegment(int index) {
                productSegmentClick(index);
            }
        });
    }

    // 四小时倒计时，每秒刷新拼单用户剩余时间
    private void beginCountDown () {
        // The duration works out to 4 * 60 * 60 * 1000 = 14,400,000 ms. When it runs out,
        // countDownEnd only drops the reference and no row is notified.
        downTimer = new CountDownTimer(4 * 60 * 60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                countDownTick();
            }

            @Override
            public void onFinish() {
                countDownEnd();

            }
        };
        downTimer.start();
    }

    private void countDownTick () {
        // Stops the timer once no user rows remain, either because all expired and were removed or
        // because none were built. Otherwise it asks every row to recompute its remaining time.
        if (userViewArr == null || userViewArr.size() == 0) {
            if (downTimer != null) {
                downTimer.cancel();
                downTimer = null;
            }
        } else {
            for (int i = 0; i < userViewArr.size(); i ++) {
                userViewArr.get(i).calcInterval();
            }
        }
    }

    private void countDownEnd () {
        if (downTimer != null) {
            downTimer.cancel();
            downTimer = null;
        }

    }

    // 关闭用户列表视图
    private void closeUserListView () {
        FrameLayout wrap = findViewById(R.id.assemble_product_wrap);
        wrap.removeView(userListView);
    }

    // 申请加入拼单用户
    private void applyUserAssemble (String assembleId) {
        // Both the inline rows and the overlay route joins here. The assemble id travels as the
        // "assemble" extra.
        Intent intent = new Intent(this, MineAssembleActivity.class);
        intent.putExtra("assemble", assembleId);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    // 过期拼单数据
    private void assembleUserTimeOver (int assembleId) {
        // Called by a row when its time runs out. It searches by id and stops at the first match,
        // because removal shifts later indices. An id that matches no user changes nothing.
        for (int i = 0; i < productInfo.getAssembleUsers().size(); i++) {
            ProductAssembleUser assembleUser = productInfo.getAssembleUsers().get(i);
            if (assembleId == assembleUser.getId()) {
                // 该用户过期：行在滚动列表里，不是 userViewWrap 的直接子视图；两个列表一起删，下标保持对应
                ProductAssembleUserView userView = userViewArr.remove(i);
                ((ViewGroup) userView.getParent()).removeView(userView);
                productInfo.getAssembleUsers().remove(i);
                break;
            }
        }

    }

    // 展示所有评价
    private void showAllAppraise () {
        NewAppraiseActivity.start(this, clsId);
    }

    private void chooseProductItem (double price, boolean isAssemble) {
        // Opens the spec dialog with the product's color and size lists and the given price. The
        // state passed is 1 when isAssemble is true, and the product's event type otherwise. Only
        // a confirm has effect: it writes the chosen color, spec and count into the chooser row,
        // stores the spec in confirmItem and refreshes the prices. The add callback does nothing.
        ProductItemDialog dialog = new ProductItemDialog(this);
        int state;
        if (isAssemble) {
            state = 1;
        } else {
            state = productInfo.getEVENT_TYPE();
        }
        dialog.itemShow(productInfo.getColorArr(), productInfo.getSizeArr(), price, state);
        dialog.setOnProductItemDialogListener(new ProductItemDialog.OnProductItemDialogListener() {
            @Override
            public void addProductItem(ProductSizeItem item) {

            }

            @Override
            public void confirmProductItem(ProductSizeItem item) {
                String itemStr = getResources().getString(R.string.product_choose) + "：" + item.getColorName() + " " + item.getSpecName() + " x" + item.getCount();
                productItemView.setText(itemStr);
                confirmItem = item;
                updateInfo();
            }
        });
    }

    // 更新布局信息
    private void updateInfo () {
        // Runs only from the dialog's confirm, so confirmItem is non-null here. It rebuilds the
        // bottom buttons, redraws the header price with the same event-type rule and 16dp span,
        // and sets the direct-buy text to the spec's sale price.
        loadBottomView();
        /// 显示价格
        if (tvPrice != null) {
            String price;
            if (productInfo.getEVENT_TYPE() == 1) {
                price = "¥" + MallUtil.doubleToString(confirmItem.getSalePrice());
            } else {
                price = "¥" + MallUtil.doubleToString(confirmItem.getEventPrice());
            }

            String str = getResources().getString(R.string.assemble_price) + "：";
            SpannableString sS = new SpannableString(str + price + "/" + getResources().getString(R.string.fee_type));
            sS.setSpan(new AbsoluteSizeSpan(16, true), str.length(), str.length() + price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvPrice.setText(sS);

        }

        // 更新底部我要买数据
        if (tvBuyStraight != null) {
            String buyStr = getResources().getString(R.string.buy_straight) + " ¥" + MallUtil.doubleToString(confirmItem.getSalePrice());
            tvBuyStraight.setText(buyStr);
        }
    }

    private void productSegmentClick (int type) {
        // A tap on the tab already shown is ignored. Otherwise listType switches and the list
        // rebuilds its rows, which changes both their count and their content.
        if (listType == type) {
            return;
        }

        listType = type;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // 跳转到店铺
    private void jumpShopActivity () {
        // The store id from the detail reply is passed as the "id" extra the shop screen reads.
        Intent intent = new Intent(this, ShopActivity.class);
        intent.putExtra("id", productInfo.getStoreInfo().getStoreId());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }


    // 提交商品
    private void submitProduct (boolean assemble) {
        // Without a chosen spec, this only opens the dialog, and the user must tap again after
        // confirming. A logged-out user is sent to the login screen instead, and nothing is
        // ordered.
        if (confirmItem == null) {
            if (assemble) {
                chooseProductItem(productInfo.getAssemblePrice(), false);
            } else {
                chooseProductItem(productInfo.getSalePrice(), true);
            }

            return;
        }

        if (!UserInfo.instance().isLogin()) {
            startActivity(new Intent(this, TFLoginActivity.class));
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            return;
        }

        ArrayList<Parcelable> infoArr = new ArrayList<>();
        // The settle list holds the shop first and the product second. Both the store id and clsId
        // are parsed as integers, so a non-numeric value throws NumberFormatException here.
        int storeId = Integer.parseInt(productInfo.getStoreInfo().getStoreId());
        ShopInfo shopInfo = new ShopInfo(productInfo.getStoreInfo().getStoreName(), productInfo.getStoreInfo().getCover(), storeId);
        infoArr.add(shopInfo);

        ProductInfo proInfo = new ProductInfo();
        proInfo.setID(confirmItem.getId());
        proInfo.setCODE(productInfo.getCode());
        proInfo.setLM_PROD_CLS_ID(Integer.valueOf(clsId));
        proInfo.setNAME(productInfo.getName());
        proInfo.setCOLOR_ID(confirmItem.getColorId());
        proInfo.setCOLOR_NAME(confirmItem.getColorName());
        proInfo.setSPEC_ID(confirmItem.getSpecId());
        proInfo.setSPEC_NAME(confirmItem.getSpecName());
        proInfo.setGIFT_RULE(productInfo.getGIFT_RULE());
        // A group order prices the line with the spec's sale price for event type 1 and its event
        // price otherwise, copying the miaosha id only when it is positive. A direct purchase
        // always uses the spec's sale price and copies the miaosha id and price unconditionally.
        if (assemble) {
            if (productInfo.getEVENT_TYPE() == 1) {
                proInfo.setPRICE(String.valueOf(confirmItem.getSalePrice()));
                if (productInfo.getMiaoshaId() > 0) {
                    proInfo.setMIAOSHA_DETAIL_ID(productInfo.getMiaoshaId());
                    proInfo.setMIAOSHA_PRICE(productInfo.getMiaoshaPrice());
                }
            } else {
                proInfo.setPRICE(String.valueOf(confirmItem.getEventPrice()));
                if (productInfo.getMiaoshaId() > 0) {
                    proInfo.setMIAOSHA_DETAIL_ID(productInfo.getMiaoshaId());
                    proInfo.setMIAOSHA_PRICE(confirmItem.getEventPrice());
                }
            }
        } else {
            proInfo.setPRICE(String.valueOf(confirmItem.getSalePrice()));
            proInfo.setMIAOSHA_DETAIL_ID(productInfo.getMiaoshaId());
            proInfo.setMIAOSHA_PRICE(productInfo.getMiaoshaPrice());
        }
        // A count of 0 from the dialog is ordered as 1.
        int qty = confirmItem.getCount();
        if (qty == 0) {
            qty = 1;
        }
        proInfo.setQTY(qty);
        // Without a spec cover, the first slide image is used, which requires at least one slide.
        String cover = confirmItem.getCover();
        if (TextUtils.isEmpty(cover)) {
            cover = productInfo.getSlideArr().get(0);
        }
        proInfo.setCOVER(cover);
        if (assemble) {
            // Only group orders carry the assemble activity id and price, and the price follows the same
            // event-type rule as above.
            proInfo.setAssembleActivityId(productInfo.getAssembleInfo().getId());
            if (productInfo.getEVENT_TYPE() == 1) {
                proInfo.setAssemblePrice(confirmItem.getSalePrice());
            } else {
                proInfo.setAssemblePrice(confirmItem.getEventPrice());
            }
        }
        infoArr.add(proInfo);

        Intent intent = new Intent(this, OrderConfirmActivity.class);
        intent.putParcelableArrayListExtra("settle", infoArr);
        // The marker extra is added only for group orders. A direct purchase sends just the settle
        // list.
        if (assemble) {
            intent.putExtra("assemble", "assemble");
        }
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);

    }

    // 使用适配器
    class AssembleProductAdapter extends BaseAdapter {
        private Context context;

        public AssembleProductAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Row count per tab: the number of detail images for tab 1, one size chart for tab 2,
            // and the list sizes for tabs 3 and 4. A missing list, or any other listType, gives 0
            // rows, so getView never reads a null list.
            if (listType == 1) {
                return productInfo.getDetailArr().size();
            } else if (listType == 2) {
                if (productInfo.getSizePicItem() != null) {
                    return 1;
                }
            } else if (listType == 3) {
                if (productInfo.getCertificationArr() != null) {
                    return productInfo.getCertificationArr().size();
                }
            } else if (listType == 4) {
                if (productInfo.getQuestionArr() != null) {
                    return productInfo.getQuestionArr().size();
                }
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return productInfo.getSlideArr().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Takes the holder from a recycled row or creates one, picks the item for the current
            // tab and records it on the holder. A known height sizes the image view before a
            // direct load. Otherwise the image is loaded into a callback that measures it.
            AssembleProductHolder holder;
            if (convertView == null) {
                convertView = View.inflate(context, R.layout.product_image_list_item, null);
                ImageView imageView = convertView.findViewById(R.id.product_detail_item_image);

                holder = new AssembleProductHolder();
                holder.imageView = imageView;
                convertView.setTag(holder);
            } else {
                holder = (AssembleProductHolder) convertView.getTag();
            }

            ProductArticleItem cItem;
            if (listType == 1) {
                cItem = productInfo.getDetailArr().get(position);
            } else if (listType == 2) {
                cItem = productInfo.getSizePicItem();
            } else if (listType == 3) {
                cItem = productInfo.getCertificationArr().get(position);
            } else {
                cItem = productInfo.getQuestionArr().get(position);
            }
            holder.item = cItem;

            // A known height comes from the ?imageInfo threads or from an earlier measured load,
            // so later binds of the same item skip measuring.
            if (cItem.getHeight() > 0) {
                // The cast assumes the row layout places the image inside a LinearLayout.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.imageView.getLayoutParams();
                layoutParams.height = cItem.getHeight();
                holder.imageView.setLayoutParams(layoutParams);
                GlideApp.with(context).load(cItem.getCover()).into(holder.imageView);
            } else {
                AssembleProductHolder boundHolder = holder;
                ProductArticleItem boundItem = cItem;
                // An earlier load into this recycled row must not land after this one.
                GlideApp.with(context).clear(holder.imageView);
                GlideApp.with(context).load(cItem.getCover()).into(new SimpleTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        // Scales the intrinsic size to the screen width, for example 1080 / 750 *
                        // 1500 = 2160 px. The height is stored on the item before the recycle
                        // check, so the next bind of that item takes the direct path.
                        int h = resource.getIntrinsicHeight();
                        int w = resource.getIntrinsicWidth();
                        int realH = (int)(screenWidth * 1.0 / (1.0 * w) * h);
                        boundItem.setHeight(realH);
                        // The row was recycled for another item meanwhile: only the height is kept.
                        if (boundHolder.item != boundItem) {
                            return;
                        }
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) boundHolder.imageView.getLayoutParams();
                        layoutParams.height = realH;
                        layoutParams.weight = screenWidth;
                        boundHolder.imageView.setLayoutParams(layoutParams);
                        boundHolder.imageView.setImageDrawable(resource);
                    }
                });
            }

            return convertView;
        }

        /**
         * Caches the row's image view and the item last bound to it. The asynchronous load
         * compares against this item to detect that the row was recycled.
         */
        class AssembleProductHolder {
            private ImageView imageView;
            private ProductArticleItem item;
        }
    }
}
