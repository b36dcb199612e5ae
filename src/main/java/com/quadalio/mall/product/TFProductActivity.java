/*
 * Shows one product's detail page and lets the buyer pick a variant, add it to the cart or go to
 * checkout. onCreate reads the product id from the launching intent and fetchData posts it to
 * ProductDetailFilter. dataResponse parses the reply into detailInfo and, when a fundingId extra
 * was given, first chains a FundingFilter request. loadProductView or loadFundingView then stacks
 * child views into wrapView, and loadBottomView builds the action bar. The selected variant lives
 * in confirmItem, set by initDefaultProduct or the item dialog, and feeds the price display, the
 * earnings figure, the cart requests and the order intent built by buyProduct.
 */
package com.quadalio.mall.product;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jzvd.Jzvd;

import com.alibaba.fastjson.JSON;
import com.dyhdyh.widget.loading.dialog.LoadingDialog;
import com.quadalio.mall.MainActivity;
import com.quadalio.mall.R;
import com.quadalio.mall.Utils.BottomSheetDialogUtils;
import com.quadalio.mall.Utils.GMallScroll;
import com.quadalio.mall.Utils.HttpClient;
import com.quadalio.mall.Utils.LocationUtils;
import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.Utils.UserInfo;
import com.quadalio.mall.extra.TagJumpParser;
import com.quadalio.mall.funding.FundingItem;
import com.quadalio.mall.kefu.ChatModel;
import com.quadalio.mall.kefu.KeFuHelper;
import com.quadalio.mall.login.TFLoginActivity;
import com.quadalio.mall.main.ProductInfo;
import com.quadalio.mall.main.ShopInfo;
import com.quadalio.mall.module.comment.NewAppraiseActivity;
import com.quadalio.mall.module.comment.bean.AddressBean;
import com.quadalio.mall.module.comment.view.CommentMainView;
import com.quadalio.mall.module.photoChoose.bean.TagLocationBean;
import com.quadalio.mall.pay.OrderConfirmActivity;
import com.quadalio.mall.product.tf.ProductAttributeView;
import com.quadalio.mall.product.tf.ProductColorInfo;
import com.quadalio.mall.product.tf.ProductDeliverView;
import com.quadalio.mall.product.tf.ProductFundingView;
import com.quadalio.mall.product.tf.ProductGuessAndHotView;
import com.quadalio.mall.product.tf.ProductItemDialog;
import com.quadalio.mall.product.tf.ProductPromotionItem;
import com.quadalio.mall.product.tf.ProductSeckillView;
import com.quadalio.mall.product.tf.ProductShopView;
import com.quadalio.mall.product.tf.ProductTopBanner;
import com.quadalio.mall.product.tf.TFProductDetailView;
import com.quadalio.mall.product.tf.TFProductInfo;
import com.quadalio.mall.product.tf.TFProductInfoView;
import com.quadalio.mall.store.TFTagInfo;
import com.quadalio.mall.views.PresaleTimerView;
import com.quadalio.mall.views.ShareDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity whose fields hold the parsed product (detailInfo), the child views built from it, and
 * the buyer's current variant and address. The network callbacks write into these fields, so the
 * view-building and purchase methods assume dataResponse has already set detailInfo.
 */
public class TFProductActivity extends AppCompatActivity {

    /**
     * Product class id from the "id" extra. It is sent as PROD_CLS_ID to fetch the detail and as
     * PRODUCT_CLS_ID in cart requests, and it opens the appraise screen.
     */
    private String clsId;
    private GMallScroll gMallScroll;
    private ProductTopBanner topBanner;
    /**
     * Scroll distance over which the top banner's background goes from transparent to opaque.
     * onCreate sets it to the screen width in pixels.
     */
    private int bannerHeight;
    private RelativeLayout menuWrap;
    private LinearLayout wrapView;

    /**
     * Sliding overlay with the full product detail. It is non-null only while the overlay is
     * attached, between showDetailView and the end of the dismiss animation.
     */
    private TFProductDetailView detailView;

    private TFProductInfo detailInfo;
    private TFProductInfoView infoView;
    private ProductAttributeView attributeView;
    private ProductDeliverView deliverView;

    /**
     * Rebuilt from scratch by loadBottomView. productSeckillTimeOut also removes it and nulls it
     * before refetching, so code must not keep a reference to an older instance.
     */
    private ProductBottomView bottomView;

    /**
     * Becomes true the first time onResume sees loaded data and a positive shop id, so the bottom
     * bar is rebuilt for that user at most once.
     */
    private boolean isOwner;
    /**
     * False until the first onResume. Later resumes play the slide-back transition, and the very
     * first display keeps the transition it was opened with.
     */
    private boolean isAnim;

    /**
     * Created only for presale products in loadProductView. updateInfo checks it for null because
     * other product types never create it.
     */
    private PresaleTimerView presaleTimerView;

    /**
     * Zero unless the launching intent carries a fundingId extra. A positive value makes
     * dataResponse fetch the funding record before any view is built.
     */
    private int fundingId;

    /**
     * Shared click handler for the three header icons wired in onCreate, dispatched by view id.
     * Unknown ids are ignored.
     */
    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.tf_product_share) {
                shareAction();
            } else if (view.getId() == R.id.tf_product_back) {
                finish();
            } else if (view.getId() == R.id.tf_product_main) {
                jumpMain();
            }
        }
    };
    /**
     * Selected variant, including the quantity chosen in the dialog. It stays null until
     * initDefaultProduct or the item dialog sets it, and while it is null buyProduct and
     * addShopbag open the picker instead of proceeding.
     */
    private ProductSizeItem confirmItem;
    private ProductColorInfo currentProductColorInfo;
    /**
     * Address attached to the order intent as "addressBean". It is set by setAddressData and by
     * picking an entry in the delivery bottom sheet.
     */
    private AddressBean currentAddressBean;
    /**
     * Receiver addresses from ReceiverFilter. The list starts empty, so a tap on the delivery row
     * does nothing until addresses have arrived.
     */
    private List<AddressBean> mAddressData = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tfproduct);

        // The header buttons are wired before the id check, so back, home and share still respond
        // when the activity is opened without an id.
        ImageView share = (ImageView) findViewById(R.id.tf_product_share);
        share.setOnClickListener(listener);

        ImageView back = (ImageView) findViewById(R.id.tf_product_back);
        back.setOnClickListener(listener);

        ImageView main = (ImageView) findViewById(R.id.tf_product_main);
        main.setOnClickListener(listener);


        Intent intent = getIntent();
        clsId = intent.getStringExtra("id");
        // Without an id the page stays blank: no scroll listener, no banner height and no fetch.
        // Every later step depends on a valid clsId.
        if (TextUtils.isEmpty(clsId)) {
            return;
        }

        gMallScroll = (GMallScroll) findViewById(R.id.tf_product_scroll);
        // The scroll callback reads topBanner, menuWrap and bannerHeight lazily, so assigning them
        // a few lines below is enough, as long as that happens before the first scroll event.
        gMallScroll.setOnScrollChangeListener(new GMallScroll.OnScrollChangeListener() {
            @Override
            public void onScrollChanged(int scrollY, int oldScrollY) {
                // Near the top (under 10 px of scroll) the banner is hidden entirely rather than
                // drawn with an almost zero alpha.
                if (scrollY < 10) {
                    if (topBanner.getVisibility() == View.VISIBLE) {
                        topBanner.setVisibility(View.GONE);
                    }
                    return;
                }

                // ra is the scroll offset as a fraction of bannerHeight. Multiplying by 1.0 forces
                // floating-point division; with integer division every offset below the banner
                // height would give 0.
                double ra = scrollY * 1.0 / bannerHeight;
                // Past the full banner height the menu wrap hides and changeState(true) runs on
                // every scroll event. Back inside the range, the visibility checks let the banner
                // reappear with changeState(false) only once instead of on each event.
                if (ra > 1.0) {
                    menuWrap.setVisibility(View.GONE);
                    topBanner.changeState(true);
                } else {
                    if (topBanner.getVisibility() == View.GONE) {
                        topBanner.setVisibility(View.VISIBLE);
                        topBanner.changeState(false);
                    }
                    if (menuWrap.getVisibility() == View.GONE) {
                        menuWrap.setVisibility(View.VISIBLE);
                    }
                    // The cast truncates toward zero. With bannerHeight 1080, scrollY 540 gives ra
                    // 0.5 and alpha 127, and scrollY 1080 gives ra 1.0 and alpha 255, so this
                    // branch stays within the 0–255 range.
                    int alpha = (int) (ra * 255);
                    topBanner.getBackground().setAlpha(alpha);
                }
            }

            @Override
            public void didScrollHandler(boolean downUp) {
                // A true flag only hides the banner. A false flag attaches a new detail overlay
                // through showDetailView.
                if (downUp) {
                    if (topBanner.getVisibility() == View.VISIBLE) {
                        topBanner.setVisibility(View.GONE);
                    }
                    return;
                }

                showDetailView();
            }
        });

        topBanner = (ProductTopBanner) findViewById(R.id.tf_product_top_banner);
        topBanner.setOnProductTopBarListener(new ProductTopBanner.OnProductTopBarListener() {
            @Override
            public void clickSegment(final int segment) {
                showDetailView();
            }

            @Override
            public void clickMenuView(final int tag) {
                tapTopBarMenu(tag);
            }
        });
        // Screen width in pixels stands in for the height of the full-width media header that the
        // fade is measured against.
        bannerHeight = MallUtil.screenWidth(this);

        menuWrap = (RelativeLayout) findViewById(R.id.tf_product_menu_wrap);
        wrapView = (LinearLayout) findViewById(R.id.tf_product_wrap);

        //获取fundingId
        if (intent.hasExtra("fundingId")) {
            fundingId = intent.getIntExtra("fundingId", 0);
        }

        // Loading starts only after all fields used by the response handlers are assigned.
        fetchData();
    }

    @Override
    protected void onResume() {
        // The first resume follows creation, so the slide-back transition is used only when the
        // user returns from another screen.
        if (!isAnim) {
            isAnim = true;
        } else {
            overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
        }

        super.onResume();

        // Once detail data exists and the user has a shop id, the bottom bar is rebuilt so it can
        // show the distribution earnings that loadBottomView adds only for such users.
        if (null != detailInfo && !isOwner && UserInfo.instance().getShopId() > 0) {
            isOwner = true;
            //update bottomview
            loadBottomView();
        }
    }

    private void fetchData() {
        // The loading dialog is cancelled in dataResponse on both success and failure.
        LoadingDialog.make(this).show();

        try {
            JSONObject paramObj = new JSONObject();
            paramObj.put("PROD_CLS_ID", clsId);

            // Both callbacks go into dataResponse, with an empty string in the unused argument, so
            // a single method handles success and failure.
            HttpClient.getInstance(this).requestAsynPost("ProductDetailFilter", paramObj, new HttpClient.ReqCallBack() {
                @Override
                public void onReqSuccess(String result) {
                    dataResponse(result, "");
                }

                @Override
                public void onReqFailed(String result) {
                    dataResponse("", result);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-empty error is toasted and nothing is built. Otherwise CODE must equal 200; a missing
     * CODE reads as 0 and fails, and the toast shows ERROR or, when that is empty, the generic
     * net_error string.
     */
    private void dataResponse(String result, String error) {
        LoadingDialog.cancel();
        if (!TextUtils.isEmpty(error)) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            JSONObject json = new JSONObject(result);
            int code = json.optInt("CODE");
            if (code != 200) {
                String errorMsg = json.optString("ERROR");
                if (TextUtils.isEmpty(errorMsg)) {
                    errorMsg = getResources().getString(R.string.net_error);
                }

                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            // DATA becomes detailInfo. With a fundingId, building waits for the funding reply,
            // because loadProductView chooses its layout from the funding item attached to
            // detailInfo.
            JSONObject dataObject = json.optJSONObject("DATA");
            Log.e("tfProductInfo==", dataObject.toString());
            detailInfo = new TFProductInfo(dataObject);
            if (fundingId > 0) {
                fetchFundingInfo(fundingId);
            } else {
                loadProductView();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchFundingInfo(final int fundingId) {
        // Non-positive ids get a toast and no request.
        if (fundingId <= 0) {
            Toast.makeText(this, "商品id错误", Toast.LENGTH_SHORT).show();
            return;
        }

        LoadingDialog.make(this).show();
        try {
            JSONObject paramObj = new JSONObject();
            paramObj.put("FUNDING_ID", fundingId);
            // IS_CURRENT true asks FundingFilter for the current record of this funding id.
            paramObj.put("IS_CURRENT", true);

            HttpClient.getInstance(this).requestAsynPost("FundingFilter", paramObj, new HttpClient.ReqCallBack() {
                @Override
                public void onReqSuccess(String result) {
                    fundingResponse(result, "");
                }

                @Override
                public void onReqFailed(String result) {
                    fundingResponse("", result);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles the FundingFilter reply in the same way as dataResponse, with an explicit default of
     * 0 for a missing CODE.
     */
    private void fundingResponse(String result, String error) {
        LoadingDialog.cancel();
        if (!TextUtils.isEmpty(error)) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            JSONObject json = new JSONObject(result);
            int code = json.optInt("CODE", 0);
            if (code != 200) {
                String errorMsg = json.optString("ERROR");
                if (TextUtils.isEmpty(errorMsg)) {
                    errorMsg = getResources().getString(R.string.net_error);
                }

                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            //设置
            JSONArray dataArray = json.optJSONArray("DATA");
            // A missing or empty DATA array returns without building anything, so the product page
            // stays blank even though detailInfo is loaded.
            if (dataArray == null || dataArray.length() == 0) {
                return;
            }

            // Only the first entry is used. It becomes the FundingItem attached to detailInfo,
            // which makes loadProductView take the funding branch.
            JSONObject fundingObj = dataArray.optJSONObject(0);
            FundingItem fundingItem = new FundingItem(fundingObj);
            detailInfo.setFundingItem(fundingItem);

            loadProductView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends to wrapView in a fixed order: media, optional seckill or presale header, price info,
     * attribute picker, coupons, delivery, comments, recommendations, shop. It then builds the
     * bottom bar and preselects a variant. Views are only appended, so productSeckillTimeOut
     * empties wrapView before the data is reloaded.
     */
    private void loadProductView() {
        ProductMediaView mediaView = new ProductMediaView(TFProductActivity.this);
        // The media header gets the slide images plus the video source and cover from the detail.
        mediaView.loadView(detailInfo.getSlideArr(), detailInfo.getVideoSrc(), detailInfo.getVideoCover());

        LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapView.addView(mediaView, mediaParams);

        // Funding products get only the media view here and then switch to the shorter layout of
        // loadFundingView.
        if (detailInfo.getFundingItem() != null) {
            //configure funding color info
            loadFundingView();
            return;
        }

        // mp10 is 10 dp in pixels and serves as the unit for the heights and margins below: the
        // seckill bar is 3 × mp10, and the attribute, coupon and empty-comment rows are 4 × mp10.
        int mp10 = MallUtil.dp2px(this, 10);
        // Price shown in the info view. It starts at the sale price and is replaced below by the
        // seckill price or the presale price when those apply.
        double currentPrice = detailInfo.getSalePrice();
        //秒杀
        if (detailInfo.getMiaoshaId() != 0) {
            final ProductSeckillView seckillView = new ProductSeckillView(this);
            LinearLayout.LayoutParams seckillParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    mp10 * 3);
            wrapView.addView(seckillView, seckillParams);

            // The seckill price is shown only when laterThanNow returns true for the seckill start
            // time; otherwise the sale price stays.
            if (MallUtil.laterThanNow(detailInfo.getMiaoshaStartTime())) {
                currentPrice = detailInfo.getMiaoshaPrice();
            }

            // The countdown reports back through productSeckillTimeOut: true disables buying,
            // false clears the page and reloads it.
            seckillView.setOnSeckillTimeOutListener(new ProductSeckillView.OnSeckillTimeOutListener() {
                @Override
                public void seckillTimeOut(final boolean timeOut) {
                    productSeckillTimeOut(timeOut);
                }
            });

            seckillView.loadSeckillInfo(detailInfo.getMiaoshaStartTime(), detailInfo.getMiaoshaEndTime(),
                    detailInfo.getMiaoshaPrice());
        } //预售
        else if (detailInfo.getPresaleInfo() != null) {
            presaleTimerView = new PresaleTimerView(this);
            wrapView.addView(presaleTimerView);

            currentPrice = detailInfo.getPresaleInfo().getPresalePrice();
            // The presale header is given the presale info, the name and the sold count.
            // updateInfo later refreshes it with the selected variant's price.
            presaleTimerView.updatePresaleInfo(detailInfo.getPresaleInfo(), detailInfo.getName(), detailInfo.getSoldCount());
        }


        infoView = new TFProductInfoView(TFProductActivity.this);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapView.addView(infoView, infoParams);
        infoView.setOnProductInfoViewListener(new TFProductInfoView.OnProductInfoViewListener() {
            @Override
            public void tagAction(TFTagInfo tfTagInfo) {
                // Tag taps are handed to TagJumpParser, which decides where the tag leads.
                TagJumpParser.parse(TFProductActivity.this, tfTagInfo);
            }
        });
        //分销
        if (detailInfo.getGIFT_RULE() != null) {
            // With a gift rule, its score rebate rate is shown next to the prices; without one, 0
            // is passed.
            infoView.loadInfoView(currentPrice, detailInfo.getPrice(), detailInfo.getGIFT_RULE().getSCORE_REBATE_RATE(),
                    detailInfo.getTagArr());
        } else {
            infoView.loadInfoView(currentPrice, detailInfo.getPrice(), 0,
                    detailInfo.getTagArr());
        }
        infoView.loadProductName(detailInfo.getName(), detailInfo.getDescribe());

        // Initial progress comes from the first variant, so getSizeArr must hold at least one
        // entry. Example: list 100 and sold 30 pass 30 sold and 70 remaining. updateInfo later
        // replaces these numbers with the selected variant's.
        int saleQty = detailInfo.getSizeArr().get(0).getSaleQty();
        int remainderQty = detailInfo.getSizeArr().get(0).getListQty() - saleQty;
        infoView.setProgressData(saleQty, remainderQty);

        //选择标签
        attributeView = new ProductAttributeView(TFProductActivity.this);
        int mp4 = mp10 * 4;
        LinearLayout.LayoutParams attributeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                mp4);
        // The top margin of mp10 separates the attribute row from the price block above.
        attributeParams.setMargins(0, mp10, 0, 0);
        wrapView.addView(attributeView, attributeParams);

        attributeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the variant picker at the sale price, or at the funding price when a
                // funding item is attached.
                double salePrice = detailInfo.getSalePrice();
                if (detailInfo.getFundingItem() != null) {
                    //众筹
                    salePrice = detailInfo.getFundingPrice();
                }
                chooseProductItem(salePrice);
            }
        });

        ProductPromotionItem couponItem = new ProductPromotionItem(this);
        LinearLayout.LayoutParams couponParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mp4);
        wrapView.addView(couponItem, couponParams);
        // The coupon row is keyed by the product id, and a tap that needs a login is routed to
        // loginAction.
        couponItem.setClsId(String.valueOf(detailInfo.getId()));
        couponItem.setOnTapCouponItemListener(new ProductPromotionItem.OnTapCouponItemListener() {
            @Override
            public void couponLoginAction() {
                loginAction();
            }
        });

        //地址
        deliverView = new ProductDeliverView(TFProductActivity.this);
        LinearLayout.LayoutParams deliverParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        deliverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The address sheet opens only after ReceiverFilter has filled mAddressData.
                // Picking an entry shows its province, city, county and street, and makes it the
                // address passed on by buyProduct.
                if (mAddressData != null && mAddressData.size() > 0) {
                    BottomSheetDialogUtils.showBottomSheetDialog(TFProductActivity.this, TFProductActivity.this, mAddressData, new BottomSheetDialogUtils.OnItemSelectedLisener() {
                        @Override
                        public void onItemSelected(AddressBean addressBean) {
                            StringBuffer stringBuffer = new StringBuffer();
                            stringBuffer.append(addressBean.getPROVINCE()).append(" ").append(addressBean.getCITY()).append(" ").append(addressBean.getCOUNTY()).append(" ").append(addressBean.getADDRESS());
                            deliverView.setData(stringBuffer.toString(), true);
                            currentAddressBean = addressBean;
                        }
                    });
                }
            }
        });
        wrapView.addView(deliverView, deliverParams);
        // Runs after deliverView exists, because both address handlers write into it.
        getAddressData();

        //评论
        if (detailInfo.getCommentCount() > 0) {
            CommentMainView commentMainView = new CommentMainView(TFProductActivity.this);
            LinearLayout.LayoutParams commentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            commentParams.setMargins(0, mp10, 0, 0);
            wrapView.addView(commentMainView, commentParams);
            commentMainView.refresh(true, "" + detailInfo.getId());
        } else {
            //no appraise view
            TextView noAppraiseView = new TextView(this);
            noAppraiseView.setBackgroundColor(Color.WHITE);
            noAppraiseView.setTextSize(13);
            noAppraiseView.setTextColor(getResources().getColor(R.color.textNormal));
            noAppraiseView.setGravity(Gravity.CENTER_VERTICAL);
            noAppraiseView.setPadding(mp10, 0, 0, 0);

            LinearLayout.LayoutParams noAppraiseParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    mp4);
            // mp10 / 10 is integer division, about 1 dp. At a density of 3, mp10 is 30 px and the
            // margin is 3 px, which leaves a thin gap above the row.
            noAppraiseParams.setMargins(0, mp10 / 10, 0, 0);
            wrapView.addView(noAppraiseView, noAppraiseParams);
            noAppraiseView.setText(getResources().getString(R.string.no_appraise));
        }
        //guess
        if (detailInfo.getTemplateInfo() != null) {
            ProductGuessAndHotView guessAndHotView = new ProductGuessAndHotView(TFProductActivity.this);
            LinearLayout.LayoutParams guessParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            guessParams.setMargins(0, mp10, 0, 0);
            wrapView.addView(guessAndHotView, guessParams);
            // The recommendation template receives the product id and the category id as strings.
            guessAndHotView.showTemplateView(detailInfo.getTemplateInfo(), "" + detailInfo.getId(), "" + detailInfo.getCategoryId());
            guessAndHotView.setActivity(this);
        }

        //shop view
        ProductShopView shopView = new ProductShopView(TFProductActivity.this);
        LinearLayout.LayoutParams shopParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        shopParams.setMargins(0, mp10, 0, mp10);
        wrapView.addView(shopView, shopParams);
        shopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jumpShopActivity();
            }
        });
        // The shop card shows the store info from the detail, and tapping it opens ShopActivity.
        shopView.showShopInfo(detailInfo.getStoreInfo());

        // The bottom bar must exist before initDefaultProduct runs, because updateInfo calls
        // bottomView.showEarn for users with a shop id.
        loadBottomView();
        initDefaultProduct();
    }

    /**
     * Funding layout: funding header, attribute picker fixed to the funding price, comments,
     * recommendations, shop, then the bottom bar. It creates no info, coupon or delivery view and
     * preselects no variant, so infoView and deliverView stay null and confirmItem stays null
     * until the picker confirms.
     */
    private void loadFundingView() {
        //配置众筹标签
        final ProductFundingView fundingView = new ProductFundingView(TFProductActivity.this);
        LinearLayout.LayoutParams fundParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapView.addView(fundingView, fundParams);
        fundingView.updateFundingInfo(detailInfo.getFundingItem(), detailInfo.getName());

        int mp10 = MallUtil.dp2px(this, 10);

        //选择标签
        attributeView = new ProductAttributeView(TFProductActivity.this);
        int mp4 = mp10 * 4;
        LinearLayout.LayoutParams attributeParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                mp4);
        attributeParams.setMargins(0, mp10, 0, 0);
        wrapView.addView(attributeView, attributeParams);
        attributeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Funding products are always picked at the funding price.
                chooseProductItem(detailInfo.getFundingPrice());
            }
        });

        //评论
        if (detailInfo.getProductComment() != null) {
            CommentMainView commentView = new CommentMainView(TFProductActivity.this);
            LinearLayout.LayoutParams commentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            commentParams.setMargins(0, mp10, 0, 0);
            wrapView.addView(commentView, commentParams);
            commentView.refresh(true, "" + detailInfo.getId());
        } else {
            //no appraise view
            TextView noAppraiseView = new TextView(this);
            noAppraiseView.setBackgroundColor(Color.WHITE);
            noAppraiseView.setTextSize(13);
            noAppraiseView.setTextColor(getResources().getColor(R.color.textNormal));
            noAppraiseView.setGravity(Gravity.CENTER_VERTICAL);
            noAppraiseView.setPadding(mp10, 0, 0, 0);

            LinearLayout.LayoutParams noAppraiseParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    mp4);
            noAppraiseParams.setMargins(0, mp10 / 10, 0, 0);
            wrapView.addView(noAppraiseView, noAppraiseParams);
            noAppraiseView.setText(getResources().getString(R.string.no_appraise));
        }
        //guess
        if (detailInfo.getTemplateInfo() != null) {
            ProductGuessAndHotView guessAndHotView = new ProductGuessAndHotView(TFProductActivity.this);
            LinearLayout.LayoutParams guessParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            guessParams.setMargins(0, mp10, 0, 0);
            wrapView.addView(guessAndHotView, guessParams);
            // The recommendation template is given null product and category ids here.
            guessAndHotView.showTemplateView(detailInfo.getTemplateInfo(), null, null);
            guessAndHotView.setActivity(this);
        }

        //shop view
        ProductShopView shopView = new ProductShopView(TFProductActivity.this);
        LinearLayout.LayoutParams shopParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        shopParams.setMargins(0, mp10, 0, mp10);
        wrapView.addView(shopView, shopParams);
        shopView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jumpShopActivity();
            }
        });
        shopView.showShopInfo(detailInfo.getStoreInfo());

        loadBottomView();
    }

    /**
     * Removes any earlier bar before adding a new one, so the extra rebuild from onResume does not
     * stack bars. The kind of bar depends on the product: funding, presale (type 1 or other), or
     * normal.
     */
    private void loadBottomView() {
        //添加底部view
        LinearLayout bottomWrap = (LinearLayout) findViewById(R.id.tf_product_bottom_wrap);
        if (null != bottomView) {
            bottomWrap.removeView(bottomView);
            bottomView = null;
        }

        bottomView = new ProductBottomView(this);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        bottomWrap.addView(bottomView, bottomParams);
        bottomView.setOnProductBottomViewListener(new ProductBottomView.ProductBottomViewListener() {
            @Override
            public void bottomViewClick(final int tag) {
                bottomViewAction(tag);
            }
        });

        if (detailInfo.getFundingItem() != null) {
            //众筹
            bottomView.loadView(ProductBottomView.KIND_FUNDING);
            // A funding bar receives the funding id and status instead of favourite info.
            bottomView.setFundingInfo(detailInfo.getFundingItem().getId(), detailInfo.getFundingItem().getStatus());
            //非普通状态
            if (detailInfo.getFundingItem().getStatus() != 1) {
                topBanner.forbidShare();
                ImageView shareView = (ImageView) findViewById(R.id.tf_product_share);
                shareView.setEnabled(false);
            }
        } else if (detailInfo.getPresaleInfo() != null) {
            //预售
            if (detailInfo.getPresaleInfo().getPresaleType() == 1) {
                //锁定库存
                bottomView.loadView(ProductBottomView.KIND_PRESALE_DEPOSIT);
            } else {
                bottomView.loadView(ProductBottomView.KIND_PRESALE);
            }
            // Presale and normal bars get favourite info with the product id and type 2.
            bottomView.setFavoriteInfo(detailInfo.getId(), 2);
        } else {
            bottomView.loadView(ProductBottomView.KIND_NORMAL);
            bottomView.setFavoriteInfo(detailInfo.getId(), 2);

            // Earnings show only for users with a positive shop id. With a gift rule, earn = rate
            // × price / 100, where price is the selected variant's sale price for EVENT_TYPE 1 and
            // its event price otherwise. Before any variant is chosen, the seckill price is used
            // if a seckill exists, else the sale price. Example: rate 5 and price 200.0 give 10.0.
            if (UserInfo.instance().getShopId() > 0) {
                if (detailInfo.getGIFT_RULE() != null) {
                    double earnPrice = 0.0;

                    if (confirmItem != null) {
                        if (detailInfo.getEVENT_TYPE() == 1) {
                            earnPrice = detailInfo.getGIFT_RULE().getDISTRIBUTION_REBATE_RATE() * confirmItem.getSalePrice() / 100.0;
                        } else {
                            earnPrice = detailInfo.getGIFT_RULE().getDISTRIBUTION_REBATE_RATE() * confirmItem.getEventPrice() / 100.0;
                        }

                    } else {
                        if (detailInfo.getMiaoshaId() > 0) {
                            earnPrice = detailInfo.getGIFT_RULE().getDISTRIBUTION_REBATE_RATE() * detailInfo.getMiaoshaPrice() / 100.0;
                        } else {
                            earnPrice = detailInfo.getGIFT_RULE().getDISTRIBUTION_REBATE_RATE() * detailInfo.getSalePrice() / 100.0;
                        }
                    }

                    bottomView.showEarn(earnPrice);
                } else {
                    // Without a gift rule the bar still gets an explicit 0.0.
                    bottomView.showEarn(0.0);
                }
            }
        }
    }

    /**
     * Creates a new overlay on each call and adds it 50 dp below the top of the frame, leaving the
     * banner visible. It then slides the overlay in over 300 ms and marks the detail segment in
     * the banner.
     */
    private void showDetailView() {
        detailView = new TFProductDetailView(TFProductActivity.this);
        int mp50 = MallUtil.dp2px(this, 50);

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.tf_product_frame_layout);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, mp50, 0, 0);
        frameLayout.addView(detailView, layoutParams);

        detailView.loadDetailView(detailInfo);
        detailView.setOnTFDetailViewListener(new TFProductDetailView.OnTFDetailViewListener() {
            @Override
            public void detailViewDismiss() {
                dismissDetailView();
            }
        });

        //动画效果
        int screenWidth = MallUtil.screenWidth(this);
        // The arguments are fromX, toX, fromY, toY, so the overlay starts one screen width below
        // its resting place and moves up to 0. fillAfter keeps it at the end position.
        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, screenWidth, 0);
        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(true);
        translateAnimation.setFillEnabled(true);

        detailView.setAnimation(translateAnimation);
        translateAnimation.startNow();

        topBanner.changeSegment(true);
    }

    /**
     * Returns when no overlay is open, so productSeckillTimeOut can call it unconditionally. The
     * overlay slides down by the frame's height over 300 ms.
     */
    private void dismissDetailView() {
        if (detailView == null) {
            return;
        }

        // Cancels any slide-in still running, so the slide-out starts cleanly.
        detailView.clearAnimation();
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.tf_product_frame_layout);

        TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, frameLayout.getHeight());
        translateAnimation.setDuration(300);
        translateAnimation.setFillAfter(true);
        translateAnimation.setFillEnabled(true);

        detailView.setAnimation(translateAnimation);
        translateAnimation.startNow();

        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // The overlay is removed, detailView is nulled and the segment is reset only when the
            // slide-out ends; removing it earlier would cut the animation off.
            @Override
            public void onAnimationEnd(Animation animation) {
                FrameLayout frameLayout = (FrameLayout) findViewById(R.id.tf_product_frame_layout);
                frameLayout.removeView(detailView);
                detailView = null;

                topBanner.changeSegment(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * true greys out and disables the buy button but keeps the page. false removes the overlay,
     * every wrapView child and the bottom bar, then fetchData rebuilds everything from a fresh
     * response.
     */
    private void productSeckillTimeOut(final boolean timeout) {
        if (timeout) {
            bottomView.getBuyView().setEnabled(false);
            bottomView.getBuyView().setBackgroundColor(getResources().getColor(R.color.colorLine));
            bottomView.getBuyView().setTextColor(getResources().getColor(R.color.colorLightGray));
        } else {
            dismissDetailView();
            topBanner.changeSegment(false);

            // Needed because loadProductView only appends; without this the reload would duplicate
            // every section.
            wrapView.removeAllViews();

            LinearLayout bottomWrap = (LinearLayout) findViewById(R.id.tf_product_bottom_wrap);
            if (null != bottomView) {
                bottomWrap.removeView(bottomView);
                bottomView = null;
            }

            fetchData();
        }
    }

    /**
     * Returns 1 when the product has any of a funding item, presale info or assemble info, and 0
     * otherwise. The value is passed to the variant dialog.
     */
    public int getSellType(TFProductInfo productInfo) {
        if (productInfo.getFundingItem() == null && productInfo.getPresaleInfo() == null && productInfo.getAssembleInfo() == null) {
            return 0;
        }
        return 1;
    }

    private void chooseProductItem(final double price) {
        ProductItemDialog productItemDialog = new ProductItemDialog(TFProductActivity.this);
        // The purchase limit is the gift rule's LIMIT_QTY when it is positive. Otherwise it is
        // Integer.MAX_VALUE, for example with no gift rule or with LIMIT_QTY 0.
        int limitQty = Integer.MAX_VALUE;
        if (detailInfo.getGIFT_RULE() != null) {
            limitQty = detailInfo.getGIFT_RULE().getLIMIT_QTY() > 0 ? detailInfo.getGIFT_RULE().getLIMIT_QTY() : Integer.MAX_VALUE;
        }

        productItemDialog.itemShow(detailInfo.getColorArr(), detailInfo.getSizeArr(), price, limitQty, getSellType(detailInfo),
                detailInfo.getEVENT_TYPE(), confirmItem);
        productItemDialog.setOnProductItemDialogListener(new ProductItemDialog.OnProductItemDialogListener() {
            @Override
            public void confirmProductItem(final ProductSizeItem sizeItem) {
                updateGoodsInfo(sizeItem);
                if (detailInfo.getFundingItem() != null) {
                    //该商品是支持项目,进行的是状态检查
                    if (detailInfo.getFundingItem().getStatus() != 1) {
                        return;
                    }
                }
                buyProduct();
            }

            @Override
            public void addProductItem(final ProductSizeItem sizeItem) {
                String attributeStr = getResources().getString(R.string.product_choose) + "：" + sizeItem.getColorName()
                        + " " + sizeItem.getSpecName() + " x" + sizeItem.getCount();
                attributeView.setAttribute(attributeStr);
                confirmItem = sizeItem;
                addProductToBag();
                updateInfo();
            }
        });
    }

    /**
     * Picks the first variant with stock left (list minus sold greater than 0), sets its count to
     * 1 and makes it the selection. If every variant is sold out, confirmItem stays null. Example:
     * variants with list/sold of 5/5 and 8/3 select the second.
     */
    public void initDefaultProduct() {
        for (int index = 0; index < detailInfo.getSizeArr().size(); index++) {
            ProductSizeItem sizeItem = detailInfo.getSizeArr().get(index);
            int remainQty = sizeItem.getListQty() - sizeItem.getSaleQty();
            if (remainQty > 0) {
                sizeItem.setCount(1);
                updateGoodsInfo(sizeItem);
                break;
            }
        }
    }

    /**
     * The label is the product_choose string, a full-width colon, then color, spec and "x" with
     * the count, so color Red, spec L and count 2 end in "Red L x2".
     */
    private void updateGoodsInfo(final ProductSizeItem sizeItem) {
        String attributeStr = getResources().getString(R.string.product_choose) + "：" + sizeItem.getColorName()
                + " " + sizeItem.getSpecName() + " x" + sizeItem.getCount();
        attributeView.setAttribute(attributeStr);

        // confirmItem must be set before updateInfo, which reads it without a null check.
        confirmItem = sizeItem;
        updateInfo();
    }

    /**
     * Needs confirmItem set. The shown price is the variant's sale price when EVENT_TYPE is 1 and
     * its event price otherwise. That price feeds the presale header, the info view's price and
     * rebate, and the progress bar (sold against list minus sold).
     */
    private void updateInfo() {
        double currentPrice = confirmItem.getSalePrice();
        if (detailInfo.getEVENT_TYPE() == 1) {
            currentPrice = confirmItem.getSalePrice();
        } else {
            currentPrice = confirmItem.getEventPrice();
        }

        if (null != presaleTimerView) {
            presaleTimerView.updateWK(currentPrice, detailInfo.getPresaleInfo(), detailInfo.getSoldCount());
        }

        if (detailInfo.getGIFT_RULE() != null) {
            // infoView is null in the funding layout, so price and progress updates are skipped
            // there.
            if (infoView != null) {
                int saleQty = confirmItem.getSaleQty();
                infoView.setProgressData(saleQty, confirmItem.getListQty() - saleQty);
                infoView.updateInfo(currentPrice, detailInfo.getGIFT_RULE().getSCORE_REBATE_RATE());
            }
        } else {
            if (infoView != null) {
                int saleQty = confirmItem.getSaleQty();
                infoView.setProgressData(saleQty, confirmItem.getListQty() - saleQty);
                infoView.updateInfo(currentPrice, 0);
            }
        }

        // Recomputes the bottom-bar earnings with the rate × price / 100 rule of loadBottomView,
        // so the figure follows the selected variant. bottomView must exist for users with a shop
        // id.
        if (UserInfo.instance().getShopId() > 0) {
            if (detailInfo.getGIFT_RULE() != null) {
                double earnPrice = 0.0;
                if (confirmItem != null) {
                    if (detailInfo.getEVENT_TYPE() == 1) {
                        earnPrice = detailInfo.getGIFT_RULE().getDISTRIBUTION_REBATE_RATE() * confirmItem.getSalePrice() / 100.0;
                    } else {
                        earnPrice = detailInfo.getGIFT_RULE().getDISTRIBUTION_REBATE_RATE() * confirmItem.getEventPrice() / 100.0;
                    }
                } else {
                    earnPrice = detailInfo.getGIFT_RULE().getDISTRIBUTION_REBATE_RATE() * detailInfo.getSalePrice() / 100.0;
                }

                bottomView.showEarn(earnPrice);
            } else {
                bottomView.showEarn(0.0);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releases every Jzvd player, so video playback stops when the page leaves the foreground.
        Jzvd.releaseAllVideos();
    }

    private void showAllAppraise() {
        NewAppraiseActivity.start(this, clsId);
    }

    /**
     * The store id from the detail is passed as the "id" extra, with the same slide-in transition
     * used for other forward navigation.
     */
    private void jumpShopActivity() {
        Intent intent = new Intent(this, ShopActivity.class);
        intent.putExtra("id", detailInfo.getStoreInfo().getStoreId());
        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    private void loginAction() {
        startActivity(new Intent(TFProductActivity.this, TFLoginActivity.class));
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    private void bottomViewAction(final int tag) {
        // Every bottom-bar action requires a login first. Tags 1, 2, 4, 5 and 7 map to chat, cart,
        // buy, add to cart and share; other tags do nothing.
        if (!UserInfo.instance().isLogin()) {
            loginAction();
            return;
        }
        if (tag == 1) {
            //客服
            ChatModel chatModel = new ChatModel();
            // The chat context uses the product id as its order id, fromOrder "0", the formatted
            // sale price and the first slide as image, so at least one slide is required.
            chatModel.setTitle(detailInfo.getName());
            chatModel.setOrderId(String.valueOf(detailInfo.getId()));
            chatModel.setPrice(MallUtil.doubleToString(detailInfo.getSalePrice()));
            chatModel.setFromOrder("0");
            chatModel.setDescribe("");
            chatModel.setImageUrl(detailInfo.getSlideArr().get(0));
            chatModel.setItemUrl("");

            KeFuHelper.getInstance().configChatModel(chatModel);
            KeFuHelper.getInstance().startChat();
        } else if (tag == 2) {
            //购物车
            jumpShopBag();
        } else if (tag == 4) {
            //购买
            buyProduct();
        } else if (tag == 5) {
            //加入购物车
            addShopbag();
        } else if (tag == 7) {
            //分享
            shareAction();
        }
    }

    private void tapTopBarMenu(final int tag) {
        // Top-bar menu tags 1, 2 and 3 mirror the header's back, home and share buttons.
        if (tag == 1) {
            finish();
        } else if (tag == 2) {
            jumpMain();
        } else if (tag == 3) {
            shareAction();
        }
    }

    private void jumpShopBag() {
        // Stores tab tag 3 in UserInfo, then reopens MainActivity with FLAG_ACTIVITY_CLEAR_TOP,
        // which finishes activities above an existing instance.
        UserInfo.instance().setTabBarTag(3);
        Intent intent = new Intent(TFProductActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void jumpMain() {
        // Same as jumpShopBag but with tab tag 0.
        UserInfo.instance().setTabBarTag(0);
        Intent intent = new Intent(TFProductActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void shareAction() {
        // Sharing needs the loaded product and a cover image, so nothing happens before the
        // detail arrives or without slides.
        if (detailInfo == null || detailInfo.getSlideArr() == null || detailInfo.getSlideArr().size() == 0) {
            return;
        }

        ShareDialog shareDialog = new ShareDialog(TFProductActivity.this);
        // The cover is the first slide passed through qnUrl with 300 by 300.
        String coverUrl = detailInfo.getSlideArr().get(0);
        coverUrl = MallUtil.qnUrl(coverUrl, 300, 300);
        // Funding shares use the funding class id, the funding price and the funding id. Users
        // with a shop id get the member share type and everyone else the normal type; both of
        // those use the product id and sale price.
        if (detailInfo.getFundingItem() != null) {
            //众筹
            shareDialog.showShare(detailInfo.getName(), String.valueOf(detailInfo.getFundingItem().getClsId()),
                    ShareDialog.FundingShare, coverUrl,
                    detailInfo.getFundingPrice(), true);
            shareDialog.setShareId(detailInfo.getFundingItem().getId());
        } else if (UserInfo.instance().getShopId() > 0) {
            shareDialog.showShare(detailInfo.getName(), String.valueOf(detailInfo.getId()),
                    ShareDialog.MemberProdShare, coverUrl,
                    detailInfo.getSalePrice(), true);
        } else {
            shareDialog.showShare(detailInfo.getName(), String.valueOf(detailInfo.getId()),
                    ShareDialog.ProductNormal, coverUrl,
                    detailInfo.getSalePrice(), true);
        }

    }

    /**
     * Builds the CartAdd body from the store, variant and product ids plus the name. The price is
     * the variant's sale price for EVENT_TYPE 1 or its event price otherwise, and the seckill id
     * is added when present. Any exception while building the body cancels the loading dialog and
     * shows add_shop_bag_failed.
     */
    private void addProductToBag() {
        LoadingDialog.make(this).show();

        try {
            JSONObject object = new JSONObject();
            object.put("STORE_ID", detailInfo.getStoreInfo().getStoreId());
            object.put("PRODUCT_ID", confirmItem.getId());
            object.put("PRODUCT_CLS_ID", clsId);
            object.put("PROD_CLS_CODE", detailInfo.getCode());
            object.put("COLOR_ID", confirmItem.getColorId());
            object.put("SPEC_ID", confirmItem.getSpecId());
            object.put("NAME", detailInfo.getName());

            if (confirmItem == null) {
                object.put("PRICE", detailInfo.getSalePrice());
                if (detailInfo.getMiaoshaId() > 0) {
                    //存在秒杀活动
                    object.put("MIAOSHA_DETAIL_ID", detailInfo.getMiaoshaId());
                }
            } else {
                if (detailInfo.getMiaoshaId() > 0) {
                    object.put("MIAOSHA_DETAIL_ID", detailInfo.getMiaoshaId());
                }
                if (detailInfo.getEVENT_TYPE() == 1) {
                    object.put("PRICE", confirmItem.getSalePrice());
                } else {
                    object.put("PRICE", confirmItem.getEventPrice());
                }
            }
            // A count of 0 is sent as 1, so the request never asks for zero items.
            int qty = confirmItem.getCount();
            object.put("QTY", qty == 0 ? 1 : qty);
            // Users with a shop id send their user id as SHARE_USER_ID.
            if (UserInfo.instance().getShopId() > 0) {
                object.put("SHARE_USER_ID", UserInfo.instance().getUserId());
            }
            Log.e("shop paramObj", object.toString());

            HttpClient.getInstance(this).requestAsyn("CartAdd", 1, object, new HttpClient.ReqCallBack() {
                @Override
                public void onReqSuccess(String result) {
                    // Both outcomes go to shopbagResponse, which also cancels the loading dialog.
                    shopbagResponse(result, "");
                }

                @Override
                public void onReqFailed(String result) {
                    shopbagResponse("", result);
                }
            });
        } catch (Exception e) {
            LoadingDialog.cancel();
            Toast.makeText(this, getResources().getString(R.string.add_shop_bag_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Without a login it goes to the login screen. Without a selection it opens the picker (at the
     * funding price for funding products) and returns, and adding then happens from the dialog.
     */
    private void addShopbag() {
        if (!UserInfo.instance().isLogin()) {
            loginAction();
            return;
        }
        if (confirmItem == null) {
            double salePrice = detailInfo.getSalePrice();
            if (detailInfo.getFundingItem() != null) {
                //众筹
                salePrice = detailInfo.getFundingPrice();
            }
            chooseProductItem(salePrice);
            return;
        }

        LoadingDialog.make(this).show();
        try {
            JSONObject object = new JSONObject();
            object.put("STORE_ID", detailInfo.getStoreInfo().getStoreId());
            object.put("PRODUCT_ID", confirmItem.getId());
            object.put("PRODUCT_CLS_ID", clsId);
            object.put("PROD_CLS_CODE", detailInfo.getCode());
            object.put("COLOR_ID", confirmItem.getColorId());
            object.put("SPEC_ID", confirmItem.getSpecId());
            object.put("NAME", detailInfo.getName());

            // The EVENT_TYPE rule picks the price, and the seckill id is added in both branches
            // whenever it is positive.
            if (detailInfo.getEVENT_TYPE() == 1) {
                if (detailInfo.getMiaoshaId() > 0) {
                    object.put("MIAOSHA_DETAIL_ID", detailInfo.getMiaoshaId());
                }
                object.put("PRICE", confirmItem.getSalePrice());
            } else {
                if (detailInfo.getMiaoshaId() > 0) {
                    object.put("MIAOSHA_DETAIL_ID", detailInfo.getMiaoshaId());
                }
                object.put("PRICE", confirmItem.getEventPrice());
            }
            int qty = confirmItem.getCount();
            object.put("QTY", qty == 0 ? 1 : qty);
            if (UserInfo.instance().getShopId() > 0) {
                object.put("SHARE_USER_ID", UserInfo.instance().getUserId());
            }

            HttpClient.getInstance(this).requestAsyn("CartAdd", 1, object, new HttpClient.ReqCallBack() {
                @Override
                public void onReqSuccess(String result) {
                    shopbagResponse(result, "");
                }

                @Override
                public void onReqFailed(String result) {
                    shopbagResponse("", result);
                }
            });


        } catch (Exception e) {
            // Here the exception text itself is toasted, unlike addProductToBag, which shows a
            // fixed string.
            LoadingDialog.cancel();
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A network error shows the raw error text. A CODE other than 200 shows ERROR or
     * add_shop_bag_failed, and an unparsable reply also shows add_shop_bag_failed.
     */
    private void shopbagResponse(String result, String error) {
        LoadingDialog.cancel();
        if (!TextUtils.isEmpty(error)) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject json = new JSONObject(result);
            int code = json.optInt("CODE");
            if (code != 200) {
                String errorStr = json.optString("ERROR");
                if (TextUtils.isEmpty(errorStr)) {
                    errorStr = getResources().getString(R.string.add_shop_bag_failed);
                }

                Toast.makeText(this, errorStr, Toast.LENGTH_SHORT).show();
                return;
            }

            Toast.makeText(this, getResources().getString(R.string.add_shop_bag_success), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, getResources().getString(R.string.add_shop_bag_failed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The login and selection checks mirror addShopbag. The settle list holds a ShopInfo followed
     * by a ProductInfo, passed to OrderConfirmActivity under "settle".
     */
    private void buyProduct() {
        if (!UserInfo.instance().isLogin()) {
            loginAction();
            return;
        }
        if (null == confirmItem) {
            double salePrice = detailInfo.getSalePrice();
            if (detailInfo.getFundingItem() != null) {
                //众筹
                salePrice = detailInfo.getFundingPrice();
            }
            chooseProductItem(salePrice);
            return;
        }
        ArrayList<Parcelable> array = new ArrayList<>();
        // The store id arrives as a string and is parsed to int; a non-numeric value throws
        // NumberFormatException.
        int storeId = Integer.parseInt(detailInfo.getStoreInfo().getStoreId());

        ShopInfo shopInfo = new ShopInfo(detailInfo.getStoreInfo().getStoreName(),
                detailInfo.getStoreInfo().getCover(),
                storeId);
        array.add(shopInfo);

        ProductInfo productInfo = new ProductInfo();
        productInfo.setSTORE_ID(storeId);
        productInfo.setID(confirmItem.getId());
        productInfo.setCODE(detailInfo.getCode());
        productInfo.setLM_PROD_CLS_ID(detailInfo.getId());
        productInfo.setNAME(detailInfo.getName());
        productInfo.setCOLOR_ID(confirmItem.getColorId());
        productInfo.setCOLOR_NAME(confirmItem.getColorName());
        productInfo.setSPEC_ID(confirmItem.getSpecId());
        productInfo.setSPEC_NAME(confirmItem.getSpecName());
        if (detailInfo.getGIFT_RULE() != null) {
            productInfo.setGIFT_RULE(detailInfo.getGIFT_RULE());
        }

        // Seckill takes priority over funding and presale. The seckill and funding branches store
        // the variant price in their own fields, and PRICE is set again below for every product
        // type, so the presale branch's value is overwritten with the same number.
        if (detailInfo.getMiaoshaId() > 0) {
            productInfo.setMIAOSHA_DETAIL_ID(detailInfo.getMiaoshaId());
            if (detailInfo.getEVENT_TYPE() == 1) {
                productInfo.setMIAOSHA_PRICE(confirmItem.getSalePrice());
            } else {
                productInfo.setMIAOSHA_PRICE(confirmItem.getEventPrice());
            }

        } else if (detailInfo.getFundingItem() != null) {
            //众筹
            if (detailInfo.getEVENT_TYPE() == 1) {
                productInfo.setFundingPrice(confirmItem.getSalePrice());
            } else {
                productInfo.setFundingPrice(confirmItem.getEventPrice());
            }
            productInfo.setFundingId(detailInfo.getFundingItem().getId());
        } else if (detailInfo.getPresaleInfo() != null) {
            //wk
            if (detailInfo.getEVENT_TYPE() == 1) {
                productInfo.setPRICE(String.valueOf(confirmItem.getSalePrice()));
            } else {
                productInfo.setPRICE(String.valueOf(confirmItem.getEventPrice()));
            }
        }
        if (detailInfo.getEVENT_TYPE() == 1) {
            productInfo.setPRICE(String.valueOf(confirmItem.getSalePrice()));
        } else {
            productInfo.setPRICE(String.valueOf(confirmItem.getEventPrice()));
        }
        int qty = confirmItem.getCount();
        // A count of 0 becomes 1, as in the cart requests.
        productInfo.setQTY(qty == 0 ? 1 : qty);

        // The cover falls back from the variant's cover to the first slide, and to an empty string
        // when there are no slides.
        String cover = confirmItem.getCover();
        if (TextUtils.isEmpty(cover)) {
            if (detailInfo.getSlideArr() == null || detailInfo.getSlideArr().size() == 0) {
                cover = "";
            } else {
                cover = detailInfo.getSlideArr().get(0);
            }
        }
        productInfo.setCOVER(cover);

        array.add(productInfo);

        Intent intent = new Intent(this, OrderConfirmActivity.class);
        intent.putParcelableArrayListExtra("settle", array);
        // At most one kind marker is added, in the same priority: seckill, then funding, then the
        // presale info object itself.
        if (detailInfo.getMiaoshaId() > 0) {
            //存在秒杀活动
            intent.putExtra("seckill", "seckill");
        } else if (detailInfo.getFundingItem() != null) {
            //众筹
            intent.putExtra("funding", "funding");
        } else if (detailInfo.getPresaleInfo() != null) {
            //wk
            intent.putExtra("presale", detailInfo.getPresaleInfo());
        }

        // The address is attached only if one was chosen or loaded.
        if (null != currentAddressBean) {
            intent.putExtra("addressBean", currentAddressBean);
        }

        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    /**
     * Skipped in the funding layout, where deliverView is null. Stored addresses are shown when
     * any exist; an empty list or a non-200 CODE falls back to the device location. A failed
     * request is ignored and the delivery row stays unchanged.
     */
    private void getAddressData() {
        if (deliverView == null) return;

        HttpClient.getInstance(this).requestAsynWithPageIndex("ReceiverFilter", 0, 50, null,
                new HttpClient.ReqCallBack() {

                    @Override
                    public void onReqSuccess(String result) {
                        Log.e("ReceiverFilter s=", result);
                        // CODE is read as a string and compared with "200".
                        if (JSON.parseObject(result).getString("CODE").equals(String.valueOf(200))) {
                            if (JSON.parseObject(result).getJSONArray("DATA") != null && JSON.parseObject(result).getJSONArray("DATA").size() > 0) {
                                // Replaces mAddressData with the parsed list, which makes the
                                // delivery row's bottom sheet usable.
                                mAddressData = JSON.parseArray(String.valueOf(JSON.parseObject(result).getJSONArray("DATA")), AddressBean.class);
                                setAddressData(mAddressData);
                            } else {
                                getAddressByLatLng();
                            }
                        } else {
                            getAddressByLatLng();
                        }
                    }

                    @Override
                    public void onReqFailed(String result) {
                    }
                });
    }


    private void getAddressByLatLng() {
        // Only onLocationResult triggers a LocationFilter request; onLocationChange updates are
        // ignored.
        LocationUtils.getInstance(this).getLngAndLat(new LocationUtils.OnLocationResultListener() {
            @Override
            public void onLocationResult(Location location) {
                try {
                    JSONObject paramObj = new JSONObject();
                    paramObj.put("LONGITUDE", location.getLongitude());
                    paramObj.put("LATITUDE", location.getLatitude());
                    // The loading dialog is cancelled in getDefaultAddressResponse or in the catch
                    // below.
                    LoadingDialog.make(TFProductActivity.this).show();
                    HttpClient.getInstance(TFProductActivity.this).requestAsyn("LocationFilter", 1, paramObj, new HttpClient.ReqCallBack() {
                        @Override
                        public void onReqSuccess(String result) {
                            getDefaultAddressResponse(result, "");
                        }

                        @Override
                        public void onReqFailed(String result) {
                            getDefaultAddressResponse("", result);
                        }
                    });
                } catch (Exception e) {
                    LoadingDialog.cancel();
                    e.printStackTrace();
                }
            }

            @Override
            public void onLocationChange(Location location) {

            }
        });

    }

    /**
     * On a network failure result is empty, so new JSONObject throws and the catch toasts the
     * error text. getInt also throws on a missing CODE. For a non-200 CODE the message falls back
     * from ERROR to the error argument, then to a fixed message.
     */
    private void getDefaultAddressResponse(String result, String error) {
        LoadingDialog.cancel();

        try {
            JSONObject json = new JSONObject(result);
            int code = json.getInt("CODE");
            if (code != 200) {
                String errorMsg = json.optString("ERROR");
                if (TextUtils.isEmpty(errorMsg)) {
                    errorMsg = error;
                    if (TextUtils.isEmpty(errorMsg)) {
                        errorMsg = "获取默认地址失败，请稍后重试";
                    }
                }

                Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                return;
            }

            // An empty DATA array returns quietly and leaves the delivery row unchanged.
            if (JSON.parseObject(result).getJSONArray("DATA") == null || JSON.parseObject(result).getJSONArray("DATA").size() <= 0) {
                return;
            }
            List<TagLocationBean> tagLocationBeans = JSON.parseArray(String.valueOf(JSON.parseObject(result).getJSONArray("DATA")), TagLocationBean.class);
            if (tagLocationBeans == null || tagLocationBeans.size() <= 0) {
                return;
            }
            // Only the first location is used, and only its province, city and district are shown.
            // currentAddressBean is not changed here.
            TagLocationBean tagLocationBean = tagLocationBeans.get(0);
            deliverView.setData(tagLocationBean.getPROVINCE() + " " + tagLocationBean.getCITY() + " " + tagLocationBean.getDISTRICT(), true);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, TextUtils.isEmpty(error) ? "获取默认地址失败，请稍后重试" : error, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Shows the last entry flagged ISDEFAULT 1, or the first entry when none is flagged;
     * currentAddressBean is set to the first entry. Example: with three addresses and the second
     * flagged, the second is displayed. The list must be non-empty, which getAddressData checks
     * before calling this.
     */
    private void setAddressData(List<AddressBean> mAddressData) {
        StringBuffer stringBuffer = new StringBuffer();
        AddressBean addressBean = mAddressData.get(0);
        currentAddressBean = addressBean;
        for (int i = 0; i < mAddressData.size(); i++) {
            if (mAddressData.get(i).getISDEFAULT() == 1) {
                addressBean = mAddressData.get(i);
            }
        }
        stringBuffer.append(addressBean.getPROVINCE()).append(" ").append(addressBean.getCITY()).append(" ").append(addressBean.getCOUNTY()).append(" ").append(addressBean.getADDRESS());
        deliverView.setData(stringBuffer.toString(), true);
    }


}
