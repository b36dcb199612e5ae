/*
 * Builds the product page's bottom bar: icons of weight 1 and action buttons of weight 2, each
 * tagged with the number that clicks report. loadView must run first, because it creates the views
 * that showEarn, setFundingInfo, getBuyView and the favorite requests write to. Clicks go to the
 * listener, except the favorite button while logged in, which sends FavoriteToggle itself.
 * setFavoriteInfo supplies the id and type those requests send, and when logged in it fetches the
 * current state with FavoriteCheck. Both requests update the favorite label from the reply's
 * IS_FAVORITE.
 */
package com.quadalio.mall.product;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadalio.mall.R;
import com.quadalio.mall.Utils.HttpClient;
import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.Utils.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品页底部栏：客服(1)、购物车(2)、收藏(3)、分享(7)、加入购物车(5)、购买(4)。
 * 点击交给 ProductBottomViewListener；已登录时收藏在这里直接与服务器同步
 */
public class ProductBottomView extends LinearLayout {
    /**
     * Kinds for loadView. Only KIND_NORMAL adds an add-to-cart button; the others change only the
     * buy label.
     */
    public static final int KIND_NORMAL = 10;
    public static final int KIND_FUNDING = 11;
    public static final int KIND_PRESALE_DEPOSIT = 12;
    public static final int KIND_PRESALE = 13;
    private ProductBottomViewListener listener;
    private TextView favoriteView;
    private TextView shareView;
    private TextView addView;
    private TextView buyView;
    /**
     * Stays 0 until setFavoriteInfo runs, so a toggle before then sends ID 0 and TYPE 0.
     */
    private int favoriteId;
    private int favoriteType;

    public interface ProductBottomViewListener {
        void bottomViewClick(int tag);
    }

    public ProductBottomView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);
    }

    private TextView addButton(String text, final int tag, float weight) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTag(tag);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(12);
        view.setTextColor(getResources().getColor(R.color.textNormal));
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login is checked on every click. The same button goes to the listener with tag 3
                // while logged out, and toggles on the server once the user is logged in.
                if (tag == 3 && UserInfo.instance().isLogin()) {
                    toggleFavorite();
                } else if (listener != null) {
                    listener.bottomViewClick(tag);
                }
            }
        });
        // Width 0 with a weight splits the bar by weight. In KIND_NORMAL four icons of weight 1
        // plus two buttons of weight 2 total 8, so each icon gets 1/8 of the width and each action
        // button 2/8.
        addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, weight));
        return view;
    }

    public void loadView(int kind) {
        // Clearing first lets loadView run again for another kind without duplicating buttons.
        removeAllViews();
        addButton("客服", 1, 1);
        addButton("购物车", 2, 1);
        favoriteView = addButton("收藏", 3, 1);
        shareView = addButton("分享", 7, 1);
        if (kind == KIND_NORMAL) {
            addView = addButton("加入购物车", 5, 2);
            addView.setBackgroundColor(Color.parseColor("#FF9500"));
            addView.setTextColor(Color.WHITE);
        }
        // Any kind other than the three named ones falls back to 立即购买.
        String buyText = kind == KIND_FUNDING ? "立即支持" : kind == KIND_PRESALE_DEPOSIT ? "支付定金"
                : kind == KIND_PRESALE ? "立即预订" : "立即购买";
        buyView = addButton(buyText, 4, 2);
        buyView.setBackgroundColor(getResources().getColor(R.color.banner_red));
        buyView.setTextColor(Color.WHITE);
    }

    public TextView getBuyView() {
        return buyView;
    }

    public void showEarn(double earn) {
        shareView.setText("分享赚\n¥" + MallUtil.doubleToString(earn));
    }

    /** 众筹未在进行中（status 不为 1）时不能购买和分享 */
    public void setFundingInfo(int fundingId, int status) {
        // Only status 1 leaves the buttons as loadView made them. A later call with status 1 does
        // not re-enable them; only a new loadView rebuilds the buttons.
        if (status != 1) {
            buyView.setEnabled(false);
            buyView.setText("暂不可支持");
            buyView.setBackgroundColor(getResources().getColor(R.color.colorLine));
            shareView.setEnabled(false);
        }
    }

    public void setFavoriteInfo(int id, int type) {
        favoriteId = id;
        favoriteType = type;
        if (UserInfo.instance().isLogin()) {
            favoriteRequest("FavoriteCheck");
        }
    }

    private void toggleFavorite() {
        favoriteRequest("FavoriteToggle");
    }

    private void favoriteRequest(String action) {
        JSONObject params = new JSONObject();
        try {
            params.put("ID", favoriteId);
            params.put("TYPE", favoriteType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.getInstance(getContext()).requestAsyn(action, 1, params, new HttpClient.AnswerCallBack(getContext()) {
            @Override
            protected void onAnswer(JSONObject answer) throws JSONException {
                // getJSONObject and getBoolean throw JSONException if DATA or IS_FAVORITE is
                // missing, and the label is then left unchanged.
                boolean isFavorite = answer.getJSONObject("DATA").getBoolean("IS_FAVORITE");
                favoriteView.setText(isFavorite ? "已收藏" : "收藏");
                favoriteView.setTextColor(getResources().getColor(isFavorite ? R.color.banner_red : R.color.textNormal));
            }
        });
    }

    public void setOnProductBottomViewListener(ProductBottomViewListener listener) {
        this.listener = listener;
    }
}
