/*
 * Shows the user's shopping cart as one flat list of rows in shopbagArray, where each row is a map
 * holding a "type" (shop header, product or promotion) and a "data" model object. The cart is
 * loaded through HttpClient's "CartFilter" request and turned into a shop row followed by that
 * shop's product rows. Ticking a shop, a product or the all-select toggle updates the models'
 * choose flags, then discountRequest posts the chosen products to "PlatformBySkuFilter". Its reply
 * fills in the price labels and inserts promotion rows above matching products. Quantity edits go
 * through "CartModify" and deletions through "CartRemove" followed by a full reload. Settling
 * builds an ordered list of shops, chosen products and per-shop totals for OrderConfirmActivity.
 */
package com.quadalio.mall.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dyhdyh.widget.loading.dialog.LoadingDialog;
import com.jwenfeng.library.pulltorefresh.BaseRefreshListener;
import com.jwenfeng.library.pulltorefresh.PullToRefreshLayout;
import com.quadalio.mall.MainActivity;
import com.quadalio.mall.R;
import com.quadalio.mall.Utils.GlideApp;
import com.quadalio.mall.Utils.HttpClient;
import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.Utils.ToastUtils;
import com.quadalio.mall.Utils.Topbar;
import com.quadalio.mall.Utils.UserInfo;
import com.quadalio.mall.event.RefreshShopBagEvent;
import com.quadalio.mall.pay.OrderConfirmActivity;
import com.quadalio.mall.product.ShopActivity;
import com.quadalio.mall.product.TFProductActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;

/**
 * 购物车
 */
public class ShopbagFragment extends Fragment {
    /**
     * Row type stored under "type" in each row map; the adapter also returns these values as view
     * types, so they must stay within 0..2 to match getViewTypeCount.
     */
    private static final int SHOPBAG_ITEM_TYPE_SHOP = 0;
    private static final int SHOPBAG_ITEM_TYPE_PRODUCT = 1;
    private static final int SHOPBAG_ITEM_TYPE_PROMOTION = 2;
    private ListView listView;
    private ShopbagAdapter adapter;
    private PullToRefreshLayout refreshLayout;
    private ImageView allChooseImg;
    /**
     * Stays null until the first fetchShopbag call made while logged in. Rows are kept in display
     * order: each shop row is followed by its own product rows, and promotion rows are inserted
     * directly above a matching product.
     */
    private ArrayList<Map<String,Object>> shopbagArray;
    private TextView payTextView;
    private TextView totalTextView;
    private TextView tvGO;
    /**
     * Mirrors the all-select toggle image; it is reset to false on pull-to-refresh, after a
     * removal, and when discountRequest finds no chosen product.
     */
    private boolean isAllChoose = false;
    /**
     * Placeholder shown when the cart is empty, the reply is not CODE 200, or the user is logged
     * out; shopbagResponse shows and hides it opposite to bottomView.
     */
    private RelativeLayout holdView;
    private RelativeLayout bottomView;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shopbag_fragment,container,false);
        Topbar topbar = view.findViewById(R.id.shop_bag_top_bar);
        topbar.setLeftIsVisible(false);
        topbar.setTitle(getResources().getString(R.string.shop_bag_title));

        // Paired with unregister in onDestroyView, so each created view registers the fragment
        // exactly once.
        EventBus.getDefault().register(this);
        listView = view.findViewById(R.id.shopbag_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                jumpDetail(position);
            }
        });
        refreshLayout = view.findViewById(R.id.shopbag_refresh);
        refreshLayout.setCanLoadMore(false);
        refreshLayout.setRefreshListener(new BaseRefreshListener() {
            @Override
            public void refresh() {
                // When logged in, fetchShopbag has already emptied shopbagArray by the time
                // unchooseAllShopbag runs, so only the labels are reset. When logged out the old
                // rows stay, and their choose flags are cleared here.
                fetchShopbag(true);
                isAllChoose = false;
                unchooseAllShopbag();
            }

            @Override
            public void loadMore() {

            }
        });

        LinearLayout allChooseView = view.findViewById(R.id.shopbag_all_view);
        allChooseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickAllChooseBtn();
            }
        });

        allChooseImg = view.findViewById(R.id.shopbag_all_img);
        payTextView = view.findViewById(R.id.shopbag_pay_price);
        totalTextView = view.findViewById(R.id.shopbag_total_price);
        tvGO = view.findViewById(R.id.tv_go);
        tvGO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Jumps the host activity's tab bar to index 0; this only works while the fragment
                // is attached to a MainActivity.
                MainActivity activity = (MainActivity)getActivity();
                if(activity.getTabBar()!=null) {
                    activity.getTabBar().setCurrentTab(0);
                }
            }
        });
        holdView = view.findViewById(R.id.shop_bag_holder_view);
        bottomView = view.findViewById(R.id.shopbag_bottom_view);
        // The price label starts at zero and only changes once a discount reply arrives or the
        // selection is reset.
        payTextView.setText(String.format("总计：¥%s", MallUtil.doubleToString(0)));
        Button settleBtn = view.findViewById(R.id.shopbag_settle_btn);
        settleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settleProduct();
            }
        });

        // The first load needs holdView and bottomView to be looked up already, because the
        // logged-out branch of refreshBagData touches holdView.
        refreshBagData();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // With show/hide fragment switching, onCreateView does not run again, so the cart is
        // reloaded each time the fragment becomes visible.
        if (hidden == false) {
            refreshBagData();
        }
    }

    /**
     * Empties the visible list at once so stale rows do not linger while the request is pending.
     * It fetches only when logged in; otherwise it just reveals the placeholder.
     */
    private void refreshBagData() {
        if (adapter != null) {
            shopbagArray.clear();
            adapter.notifyDataSetChanged();
        }


        if (UserInfo.instance().isLogin()) {
            fetchShopbag(true);
        } else {
            if (holdView.getVisibility() == View.GONE) {
                holdView.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Only product rows open the product page, passing LM_PROD_CLS_ID as a string under "id". Shop
     * rows have their own click listener in getView, and promotion rows do nothing.
     */
    private void jumpDetail(int position) {
        Map<String,Object> dataMap = shopbagArray.get(position);
        int type = (int)dataMap.get("type");
        if (type == SHOPBAG_ITEM_TYPE_PRODUCT) {
            ProductInfo productInfo = (ProductInfo)dataMap.get("data");
            Intent intent = new Intent(getContext(), TFProductActivity.class);
            intent.putExtra("id", String.valueOf( productInfo.getLM_PROD_CLS_ID()));
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);
        }
    }


    /**
     * Sums quantity and price times quantity over every ProductInfo in the array whose STORE_ID
     * matches; ShopInfo entries and earlier totals maps are skipped. Example: two products of
     * store 7, priced "12.5" x2 and "3" x1, give count 3 and total 28.0, formatted by
     * MallUtil.doubleToString. PRICE goes through Double.valueOf, so a non-numeric price throws
     * NumberFormatException.
     */
    private HashMap saveShopTotalInfo(int shopId,ArrayList array) {
        HashMap<String,Object> dataMap = new HashMap<>();
        int count = 0;
        double total = 0;
        for (int i = 0; i < array.size(); i ++) {
            Object obj = array.get(i);
            if (obj instanceof ProductInfo) {
                ProductInfo productInfo = (ProductInfo)obj;
                if (productInfo.getSTORE_ID() == shopId) {
                    count += productInfo.getQTY();
                    total += Double.valueOf(productInfo.getPRICE()) * productInfo.getQTY();
                }
            }
        }
        dataMap.put("id", shopId);
        dataMap.put("count", count);
        dataMap.put("price", MallUtil.doubleToString(total));
        return dataMap;
    }

    /**
     * Walks the rows in order and remembers the last shop row as pending. When a chosen product is
     * found and a shop is pending, it closes the previous shop with a totals map, then adds the
     * shop and the product. Example: [S1, P1 chosen, P2, S2, P3 chosen] becomes [S1, P1, totals
     * S1, S2, P3, totals S2]. A shop with no chosen product never appears, because the next shop
     * row replaces it as pending.
     */
    private void settleProduct() {
        ArrayList settleArray = new ArrayList();
        // A value above zero signals that at least one shop was added; the closing totals map for
        // the last shop depends on it.
        int shopId = 0;
        ShopInfo shopInfo = null;
        for (int i = 0; i < shopbagArray.size(); i ++) {
            Map<String, Object> dataMap = shopbagArray.get(i);
            int type = (int)dataMap.get("type");
            if (type == SHOPBAG_ITEM_TYPE_SHOP) {
                shopInfo = (ShopInfo) dataMap.get("data");
            } else if (type == SHOPBAG_ITEM_TYPE_PRODUCT) {
                ProductInfo productInfo = (ProductInfo) dataMap.get("data");
                if (productInfo.isChoose() == true) {
                    if (shopInfo != null) {
                        // A non-empty list here means an earlier shop is still open, so its totals
                        // are appended before the new shop header.
                        if (settleArray.size() > 0) {
                            HashMap shopTotalInfo = saveShopTotalInfo(shopId, settleArray);
                            settleArray.add(shopTotalInfo);
                        }
                        settleArray.add(shopInfo);
                        shopId = shopInfo.getSTORE_ID();
                        // Cleared so that further chosen products of the same shop do not repeat
                        // its header.
                        shopInfo = null;
                    }
                    settleArray.add(productInfo);

                }
            }
        }

        if (shopId > 0) {
            HashMap shopTotalInfo = saveShopTotalInfo(shopId, settleArray);
            settleArray.add(shopTotalInfo);
        }



        // An empty list means nothing was chosen, so a toast is shown and no order screen opens.
        if (settleArray.size() == 0) {
            Toast.makeText(getContext(), "请选择要购买的商品", Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(getContext(), OrderConfirmActivity.class);
            // The mixed list of ShopInfo, ProductInfo and totals maps is passed under the "settle"
            // key in the order built above.
            intent.putParcelableArrayListExtra("settle", settleArray);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_right_in,R.anim.slide_left_out);

        }



    }

    /**
     * 加载购物车数据
     * @param isRefresh
     */
    private void fetchShopbag(boolean isRefresh) {

        // When logged out, only the refresh spinner is stopped; the existing rows are left
        // untouched.
        if (UserInfo.instance().isLogin() == false) {
            refreshLayout.finishRefresh();
            return;
        }
        // Creates the list on first use; otherwise it clears the list and notifies the adapter so
        // it never renders positions that no longer exist while the request runs.
        if (shopbagArray == null) {

            shopbagArray = new ArrayList<>();
        } else {
            shopbagArray.clear();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

        }
        // The dialog is cancelled in shopbagResponse on both the success and failure paths.
        LoadingDialog.make(getContext()).setMessage("加载中...").show();
        // Both callbacks go to shopbagResponse; an empty errorMsg is how that method tells a
        // success from a failure.
        HttpClient.getInstance(getContext()).requestAsyn("CartFilter", 1, null, new HttpClient.ReqCallBack() {
            @Override
            public void onReqSuccess(String result) {
                shopbagResponse(result,"",isRefresh);
            }

            @Override
            public void onReqFailed(String errorMsg) {
                shopbagResponse("",errorMsg,isRefresh);
            }
        });
    }

    /**
     * Always stops the refresh spinner and loading dialog first. A non-empty errorMsg only shows a
     * toast. Otherwise the JSON is parsed: a missing CODE reads as 0, and any CODE other than 200,
     * a missing DATA, or an empty CART_GROUPS shows the placeholder and hides the bottom bar.
     */
    private void shopbagResponse(String result,String errorMsg,boolean isRefresh) {
        refreshLayout.finishRefresh();
        LoadingDialog.cancel();
        if (TextUtils.isEmpty(errorMsg) == false) {
            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
        } else {
            try {
                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.optInt("CODE",0);
                if (code == 200) {
                    JSONObject data = jsonObject.optJSONObject("DATA");
                    if (data == null) {
                        holdView.setVisibility(View.VISIBLE);
                        bottomView.setVisibility(View.GONE);
                    } else {
                        JSONArray groups = data.optJSONArray("CART_GROUPS");
                        if (groups == null || groups.length() == 0) {
                            holdView.setVisibility(View.VISIBLE);
                            bottomView.setVisibility(View.GONE);
                        } else {
                            // The bars are only swapped when the placeholder is currently visible,
                            // so repeated loads with items leave them as they are.
                            if (holdView.getVisibility() == View.VISIBLE) {
                                holdView.setVisibility(View.GONE);
                                bottomView.setVisibility(View.VISIBLE);
                            }
                            // Every caller in this class passes true, so the list is rebuilt from
                            // scratch from this reply.
                            if (isRefresh) {
                                shopbagArray.clear();
                            }
                            // Each group adds one shop row and then one row per entry of PRODUCTS.
                            // Each ProductInfo is built with the group's STORE_ID, which
                            // selection, totals and settling later use to match products to their
                            // shop.
                            for (int i = 0; i < groups.length(); i ++) {
                                JSONObject store = groups.getJSONObject(i);
                                int storeId = store.optInt("STORE_ID");
                                HashMap shopData = new HashMap();
                                shopData.put("type",SHOPBAG_ITEM_TYPE_SHOP);
                                ShopInfo shopInfo = new ShopInfo(store.optString("STORE_NAME", ""), store.optString("COVER", ""), storeId);
                                shopData.put("data", shopInfo);
                                shopbagArray.add(shopData);
                                JSONArray goods = store.getJSONArray("PRODUCTS");
                                Log.e("products==",goods.toString());
                                for (int j = 0; j < goods.length(); j ++) {
                                    JSONObject productObject = goods.getJSONObject(j);
                                    HashMap productData = new HashMap();
                                    productData.put("type", SHOPBAG_ITEM_TYPE_PRODUCT);
                                    ProductInfo productInfo = new ProductInfo(productObject, storeId);
                                    productData.put("data", productInfo);
                                    shopbagArray.add(productData);

                                }
                            }
                            // The adapter is created on the first successful load only; until then
                            // the ListView has no adapter, which is why other methods check
                            // adapter for null.
                            if (adapter == null) {

                                adapter = new ShopbagAdapter();
                                listView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }

                        }
                    }

                } else {
                    holdView.setVisibility(View.VISIBLE);
                    bottomView.setVisibility(View.GONE);
                }

            } catch (Exception e) {}


        }
    }

    /**
     * Reads shopbagArray directly, so every change to the list must be followed by
     * notifyDataSetChanged.
     */
    class ShopbagAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shopbagArray.size();
        }

        @Override
        public Object getItem(int position) {
            return shopbagArray.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Three view types match the three row constants, so recycled convertViews always come
            // from a row of the same type and layout.
            return 3;
        }
        @Override
        public int getItemViewType(int position) {
            return (int)shopbagArray.get(position).get("type");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);
            if (type == SHOPBAG_ITEM_TYPE_SHOP) {
                ImageButton shopBtn = null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.shopbag_item_shop,parent,false);
                    shopBtn = convertView.findViewById(R.id.shopbag_shop_btn);
                } else {
                    shopBtn = convertView.findViewById(R.id.shopbag_shop_btn);
                }
                // The listener captures the bound position and looks the row up again when
                // clicked, then opens that store's page.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        ShopInfo shopinfo  = (ShopInfo) shopbagArray.get(position).get("data");
                        showStore(String.valueOf(shopinfo.getSTORE_ID()));

                    }
                });
                ShopInfo shopinfo  = (ShopInfo) shopbagArray.get(position).get("data");
                // The shared listener takes the model from the tag, so the tag must be reset on
                // every bind of a recycled view.
                shopBtn.setTag(shopinfo);
                shopBtn.setOnClickListener(listener);
                if (shopinfo.isChoose()) {
                    shopBtn.setImageResource(R.drawable.select);
                } else {
                    shopBtn.setImageResource(R.drawable.unselect);
                }
                TextView shopName = convertView.findViewById(R.id.shopbag_shop_name);
                shopName.setText(shopinfo.getSTORE_NAME());

            } else if (type == SHOPBAG_ITEM_TYPE_PRODUCT) {
                ImageButton productBtn = null;
                TextView tvDelete = null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_root,parent,false);
                    productBtn = convertView.findViewById(R.id.shopbag_product_btn);
                    tvDelete = convertView.findViewById(R.id.tv_delete);
                    // The shared listener is attached only when the view is inflated; that is
                    // enough because it reads the model from the tag, which is refreshed below on
                    // every bind.
                    productBtn.setOnClickListener(listener);
                } else {
                    productBtn = convertView.findViewById(R.id.shopbag_product_btn);
                    tvDelete = convertView.findViewById(R.id.tv_delete);
                }
                // Attached again on every bind because it captures position. It passes the row's
                // CART_ID to removeShopbag, which asks for confirmation before deleting.
                tvDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Map<String, Object> data = shopbagArray.get(position);
                        int type = (int)data.get("type");
                        if (type == SHOPBAG_ITEM_TYPE_PRODUCT) {
                            ProductInfo productInfo = (ProductInfo) data.get("data");
                            removeShopbag(productInfo.getCART_ID());
                        }
                    }
                });


                ProductInfo productInfo = (ProductInfo) shopbagArray.get(position).get("data");
                productBtn.setTag(productInfo);

                if (productInfo.isChoose() == true) {
                    productBtn.setImageResource(R.drawable.select);
                } else {
                    productBtn.setImageResource(R.drawable.unselect);
                }

                Button minusBtn = convertView.findViewById(R.id.shopbag_product_minus);
                minusBtn.setTag(productInfo);
                minusBtn.setOnClickListener(listener);

                Button addBtn = convertView.findViewById(R.id.shopbag_product_add);
                addBtn.setTag(productInfo);
                addBtn.setOnClickListener(listener);

                ImageView productImg = convertView.findViewById(R.id.shopbag_product_img);
                GlideApp.with(getContext()).load(productInfo.getCOVER()).override(productImg.getWidth(),productImg.getHeight()).into(productImg);

                TextView title = convertView.findViewById(R.id.shopbag_product_title);
                title.setText(productInfo.getNAME());

                TextView value = convertView.findViewById(R.id.shopbag_product_value);
                // Color name and spec name are joined with no separator.
                value.setText(productInfo.getCOLOR_NAME() + productInfo.getSPEC_NAME());

                TextView price = convertView.findViewById(R.id.shopbag_product_price);
                price.setText("¥" + productInfo.getPRICE());

                TextView count = convertView.findViewById(R.id.shopbag_product_count);
                count.setText(String.valueOf(productInfo.getQTY()));

            } else if (type == SHOPBAG_ITEM_TYPE_PROMOTION) {

                if (convertView == null) {
                    // Promotion rows are inflated without a parent and show only the promotion's
                    // remark text.
                    convertView = View.inflate(getContext(),R.layout.shopbag_item_promotion,null);
                }

                PromotionInfo promotionInfo = (PromotionInfo) shopbagArray.get(position).get("data");
                TextView promotionTitle = convertView.findViewById(R.id.shopbag_item_promotion_title);
                promotionTitle.setText(promotionInfo.getPromotionStr());
            }
            return convertView;
        }

        /**
         * One instance serves every row's tick, minus and add buttons. It dispatches on the view
         * id and takes the ShopInfo or ProductInfo from the view's tag.
         */
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.shopbag_shop_btn: {
                        ShopInfo shopInfo = (ShopInfo) v.getTag();
                        changeShopState(shopInfo);
                    } break;
                    case R.id.shopbag_product_btn: {
                        ProductInfo productInfo = (ProductInfo) v.getTag();
                        checkProductState(productInfo);
                    } break;
                    case R.id.shopbag_product_minus: {
                        ProductInfo productInfo = (ProductInfo) v.getTag();
                        changeShopbagCount(productInfo,true);
                    } break;
                    case R.id.shopbag_product_add: {
                        ProductInfo productInfo = (ProductInfo) v.getTag();
                        changeShopbagCount(productInfo,false);
                    }
                }
            }
        };

        /**
         * Works out the new quantity, then syncs it with the server. Minus stops at 1 without any
         * request. For add, a missing GIFT_RULE or a LIMIT_QTY of 0 means no limit; otherwise the
         * new count must not exceed LIMIT_QTY. Example: with LIMIT_QTY 3, QTY 2 becomes 3, while
         * QTY 3 shows the limit toast and sends nothing.
         */
        private void changeShopbagCount(ProductInfo product,boolean isMinus) {
            int count = product.getQTY();
            if (isMinus) {
                if (count <= 1) {
                    return;
                } else {
                    count -= 1;
                }
            } else {
                if (product.getGIFT_RULE() == null || product.getGIFT_RULE().getLIMIT_QTY() == 0) {
                    count += 1;
                } else if (count + 1 <= product.getGIFT_RULE().getLIMIT_QTY()) {
                    count += 1;
                } else {
                    ToastUtils.showToast(getActivity(), getResources().getString(R.string.limit));

                    return;
                }
            }

            synShopbagCount(product,count);
        }

        /**
         * Sends the cart row ID and the new QTY, both as strings, to "CartModify". The local QTY
         * is only updated from the DATA.QTY in the reply, so the display follows the server's
         * value. Prices are then recomputed through discountRequest.
         */
        private void synShopbagCount(ProductInfo product,int count) {

            try {
                LoadingDialog.make(getContext()).setMessage("").show();
                JSONObject parm = new JSONObject();
                parm.put("ID",String.valueOf(product.getCART_ID()));
                parm.put("QTY",String.valueOf(count));
                HttpClient.getInstance(getContext()).requestAsyn("CartModify", 1, parm, new HttpClient.ReqCallBack() {
                    @Override
                    public void onReqSuccess(String result) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int code = jsonObject.getInt("CODE");
                            if (code == 200) {
                                JSONObject object = jsonObject.getJSONObject("DATA");
                                int qty = object.getInt("QTY");
                                product.setQTY(qty);
                                notifyDataSetChanged();
                                discountRequest();
                            } else {
                                Toast.makeText(getContext(), "数量更改失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {e.printStackTrace();
                            Toast.makeText(getContext(), "数量更改失败，请稍后重试", Toast.LENGTH_SHORT).show();
                        }
                        // Cancelled after both the success and the non-200 branch, so the dialog
                        // closes whatever the reply code.
                        LoadingDialog.cancel();
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                        LoadingDialog.cancel();
                        Toast.makeText(getContext(), "数量更改失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {e.printStackTrace();
                LoadingDialog.cancel();
                Toast.makeText(getContext(), "数量更改失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        }

        /**
         * 选择，反选
         * @param shopInfo
         */
        private void changeShopState(ShopInfo shopInfo) {
            if (shopInfo == null) {
                return;
            }
            shopInfo.setChoose(!shopInfo.isChoose());
            boolean choose = shopInfo.isChoose();
            for (int i = 0; i < shopbagArray.size(); i ++) {
                Map<String, Object> dataMap = shopbagArray.get(i);
                int type = (int)dataMap.get("type");
                if (type == SHOPBAG_ITEM_TYPE_PRODUCT) {
                    ProductInfo productInfo = (ProductInfo) dataMap.get("data");
                    if (productInfo.getSTORE_ID() == shopInfo.getSTORE_ID()) {
                        productInfo.setChoose(choose);
                    }
                }
            }
            notifyDataSetChanged();
            discountRequest();
        }

        /**
         * Flips the product, then finds the shop row with the product's STORE_ID and checks the
         * products after it. The shop stays chosen only if all of them are chosen, and the scan
         * stops at the first one that is not. Products before the shop row are skipped, which
         * works because rows are always shop-first. Example: P1 chosen and P2 just unticked gives
         * false.
         */
        private void checkProductState(ProductInfo product) {
            if (product == null) {
                return;
            }
            product.setChoose(!product.isChoose());
            Map<String, Object> dataMap;
            int type;
            ShopInfo shopInfo = null;
            boolean allChoose = true;
            for (int i = 0; i < shopbagArray.size(); i ++) {
                dataMap = shopbagArray.get(i);
                type = (int)dataMap.get("type");
                if (type == SHOPBAG_ITEM_TYPE_SHOP) {
                    ShopInfo _shopInfo  = (ShopInfo)dataMap.get("data");
                    if (_shopInfo.getSTORE_ID() == product.getSTORE_ID()) {
                        shopInfo = _shopInfo;
                    }
                } else if (type == SHOPBAG_ITEM_TYPE_PRODUCT && shopInfo != null) {
                    ProductInfo productInfo = (ProductInfo)dataMap.get("data");
                    if (productInfo.getSTORE_ID() == shopInfo.getSTORE_ID() && productInfo.isChoose() == false) {
                        allChoose = false;
                        break;
                    }
                }
            }

            shopInfo.setChoose(allChoose);

            notifyDataSetChanged();
            discountRequest();
        }
    }

    /** 删除购物车
     *
     * @param productId
     */
    private void removeShopbag(int productId) {
        // The request is sent only after the positive button; the negative button just dismisses
        // the dialog. The id passed in is a CART_ID, not a product id.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("确定删除？");
        builder.setTitle("提示");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                requestRemove(productId);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();

    }

    /**
     * Wraps the single id in an ID_LIST array for "CartRemove"; the dialog is closed in
     * removeResponse or in the failure callback.
     */
    private void requestRemove(int id) {
        try {
            LoadingDialog.make(getContext()).show();
            ArrayList ids = new ArrayList();
            ids.add(id);
            JSONObject parm = new JSONObject();
            parm.put("ID_LIST",new JSONArray(ids));

            HttpClient.getInstance(getContext()).requestAsyn("CartRemove", 1, parm, new HttpClient.ReqCallBack() {
                @Override
                public void onReqSuccess(String result) {
                    removeResponse(result);
                }

                @Override
                public void onReqFailed(String errorMsg) {
                    LoadingDialog.cancel();
                    Toast.makeText(getContext(), "删除失败，请稍后重试", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * A CODE of 200 reloads the whole cart and clears every selection, because the row positions
     * change. Any other code or a parse error shows a toast. Each path cancels the dialog.
     */
    private void removeResponse(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt("CODE");
            if (code == 200) {
                LoadingDialog.cancel();
                fetchShopbag(true);
                isAllChoose = false;
                unchooseAllShopbag();
            } else {
                LoadingDialog.cancel();
                Toast.makeText(getContext(), "删除失败，请稍后重试", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            LoadingDialog.cancel();
            Toast.makeText(getContext(), "删除失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 全选，全不选
     */
    private void clickAllChooseBtn() {
        // Selecting all triggers a pricing request through changeShopbagItemState; deselecting
        // resets both labels locally and sends no request.
        isAllChoose = !isAllChoose;
        if (isAllChoose) {
            allChooseImg.setImageResource(R.drawable.select);
            changeShopbagItemState(true);
        } else {
            allChooseImg.setImageResource(R.drawable.unselect);
            payTextView.setText(String.format("总计：¥%s", MallUtil.doubleToString(0)));
            totalTextView.setText("");
            changeShopbagItemState(false);
        }
    }

    /**
     * Resets the toggle image and labels without touching isAllChoose; callers set that flag
     * themselves.
     */
    private void unchooseAllShopbag() {
        allChooseImg.setImageResource(R.drawable.unselect);
        payTextView.setText(String.format("总计：¥%s", MallUtil.doubleToString(0)));
        totalTextView.setText("");
        changeShopbagItemState(false);
    }

    /**
     * 全选状态改变
     * @param state
     */
    private void changeShopbagItemState(boolean state) {
        // With no rows there is nothing to flag and no request; this also covers the time before
        // the first fetch, when shopbagArray is null.
        if (shopbagArray == null || shopbagArray.size() == 0) {
            return;
        }
        for (Map map : shopbagArray) {
            int type = (int)map.get("type");
            if (type == SHOPBAG_ITEM_TYPE_SHOP) {
                 ((ShopInfo) map.get("data")).setChoose(state);
            } else if (type == SHOPBAG_ITEM_TYPE_PRODUCT) {
                ((ProductInfo) map.get("data")).setChoose(state);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Only selecting triggers repricing. On deselect, callers reset the labels directly. This
        // also means the call from discountRequest's empty case cannot loop back here.
        if (state == true) {
            discountRequest();
        }

    }

    /**
     * Builds two arrays from the chosen products: param_array in params, and SKU_DATA in the extra
     * params, which also carries PROD_ID. If nothing is chosen, it clears the all-select state and
     * returns without any request. The loading dialog is cancelled in both callbacks.
     */
    private void discountRequest() {

        try {
            JSONObject params = new JSONObject();
            JSONObject extraParams = new JSONObject();
            JSONArray array = new JSONArray();
            JSONArray skuArray = new JSONArray();
            for (Map map : shopbagArray) {
                int type = (int)map.get("type");
                if (type != SHOPBAG_ITEM_TYPE_PRODUCT) {
                    continue;
                }
                ProductInfo info = (ProductInfo) map.get("data");
                if (info.isChoose()) {
                    Log.e("info==",info.toString());
                    JSONObject param = new JSONObject();
                    param.put("PROD_CLS_ID",info.getLM_PROD_CLS_ID());
                    param.put("Sale_Price",info.getPRICE());
                    param.put("Qty",info.getQTY());
                    array.put(param);

                    JSONObject skuData = new JSONObject();
                    skuData.put("PROD_CLS_ID",info.getLM_PROD_CLS_ID());
                    skuData.put("Sale_Price",info.getPRICE());
                    skuData.put("Qty",info.getQTY());
                    skuData.put("PROD_ID",info.getID());
                    skuArray.put(skuData);
                }
            }
            if (array.length() == 0) {
                isAllChoose = false;
                unchooseAllShopbag();
                return;
            }
            LoadingDialog.make(getContext()).setMessage("加载中...").show();
            params.put("param_array",array);

            extraParams.put("SKU_DATA",skuArray);


            HttpClient.getInstance(getActivity()).requestAsynExtra("PlatformBySkuFilter", params,extraParams, new HttpClient.ReqCallBack() {
                @Override
                public void onReqSuccess(String result) {
                    LoadingDialog.cancel();
                    discountResponse(result);
                }

                @Override
                public void onReqFailed(String errorMsg) {
                    LoadingDialog.cancel();
                }
            });

        } catch (Exception e){
            e.printStackTrace();
        }


    }

    /**
     * On CODE 200, sets the pay label from TOTAL_AMOUNT and the total label from ORIGIN_AMOUNT and
     * DIS_AMOUNT. Each promotion with IsUse true is inserted above the first product whose
     * LM_PROD_CLS_ID equals its ProdClsId. Example: [S, P cls 5] plus a promotion for 5 becomes
     * [S, promo, P].
     */
    private void discountResponse(String result) {
        try {

            JSONObject data = new JSONObject(result);
            int code = data.getInt("CODE");
            if (code == 200) {
                JSONObject obj = data.getJSONObject("DATA");
                payTextView.setText(String.format("合计：¥%s",MallUtil.doubleToString(obj.getDouble("TOTAL_AMOUNT"))));
                double totalAmount = obj.getDouble("ORIGIN_AMOUNT");
                double disAmount = obj.getDouble("DIS_AMOUNT");
                String totalString = String.format("总额：¥%s 折扣：¥%s",MallUtil.doubleToString(totalAmount),MallUtil.doubleToString(disAmount));
                totalTextView.setText(totalString);
                JSONArray array = obj.getJSONArray("ProdClsList");
                for (int i = 0; i < array.length(); i ++) {
                    JSONObject param = array.getJSONObject(i);
                    JSONArray promotionsArray = param.getJSONArray("PromPlatComList");
                    if (promotionsArray == null || promotionsArray.length() == 0) {
                        continue;
                    }
                    int prodClsId = param.getInt("ProdClsId");

                    for (int j = 0; j < promotionsArray.length(); j ++ ) {
                        JSONObject dataObj = promotionsArray.getJSONObject(j);
                        if (dataObj.getBoolean("IsUse") == false) {
                            continue;
                        }
                        int position = -1;
                        // The scan stops early when it meets a promotion row for the same
                        // ProdClsId before the product, leaving position at -1. So a later reply,
                        // or a second IsUse promotion for the same ProdClsId, adds no duplicate.
                        // Promotion rows stay until the list is rebuilt.
                        for (int k = 0; k < shopbagArray.size(); k ++) {
                            Map<String, Object> objMap = shopbagArray.get(k);
                            int type = (int)objMap.get("type");
                            if (type == SHOPBAG_ITEM_TYPE_PROMOTION) {
                                PromotionInfo promotionInfo = (PromotionInfo) objMap.get("data");
                                if (promotionInfo.getProdClsId() == prodClsId) {
                                    break;
                                }
                            } else if (type == SHOPBAG_ITEM_TYPE_PRODUCT) {
                                ProductInfo productInfo = (ProductInfo) objMap.get("data");
                                if (productInfo.getLM_PROD_CLS_ID() == prodClsId) {
                                    position = k;
                                    break;
                                }
                            }
                        }


                        if (position < 0) {
                            continue;
                        }
                        PromotionInfo promotion = new PromotionInfo(dataObj.getString("REMARK"), dataObj.getInt("PROMOTION_FLAT_ID"), prodClsId);
                        HashMap itemMap = new HashMap();
                        itemMap.put("type", SHOPBAG_ITEM_TYPE_PROMOTION);
                        itemMap.put("data", promotion);
                        shopbagArray.add(position, itemMap);
                    }

                }

                adapter.notifyDataSetChanged();

            } else {
                // A non-200 code or any parse error shows a fixed failure text in place of the
                // price and clears the total line.
                payTextView.setText("价格获取失败");
                totalTextView.setText("");

            }
        } catch (Exception e) {
            payTextView.setText("价格获取失败");
            totalTextView.setText("");

        }
    }

    /**
     * Opens the store page with the STORE_ID as a string under "id".
     */
    private void showStore(String id) {

        Intent intent = new Intent(getActivity(),ShopActivity.class);
        intent.putExtra("id",id);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);

    }

    /**
     * Model for an inserted promotion row: REMARK text, PROMOTION_FLAT_ID and the ProdClsId it
     * belongs to. discountResponse uses prodClsId to avoid inserting the same promotion twice.
     */
    class PromotionInfo {
        int promotionFlagId;
        String promotionStr;
        int prodClsId;

        public PromotionInfo(String promotionStr,int promotionFlagId,int prodClsId) {
            this.promotionFlagId = promotionFlagId;
            this.promotionStr = promotionStr;
            this.prodClsId = prodClsId;
        }

        public String getPromotionStr() {
            return promotionStr;
        }

        public void setPromotionStr(String promotionStr) {
            this.promotionStr = promotionStr;
        }

        public int getPromotionFlagId() {
            return promotionFlagId;
        }

        public void setPromotionFlagId(int promotionFlagId) {
            this.promotionFlagId = promotionFlagId;
        }

        public int getProdClsId() {
            return prodClsId;
        }

        public void setProdClsId(int prodClsId) {
            this.prodClsId = prodClsId;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the register in onCreateView, so events stop once the view is gone.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Any RefreshShopBagEvent posted on the default EventBus reloads the cart, or shows the
     * placeholder if the user is logged out.
     */
    @Subscriber
    public void onRefreshShopBagEvent(RefreshShopBagEvent event) {
        refreshBagData();
    }
}
