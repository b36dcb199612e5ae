/*
 * Inflates the product info layout and fills it with the current price, a struck-through list
 * price, rebate points, name, description, tappable tag chips and a sales progress bar.
 * loadInfoView sets the list price and the tags and passes the price and rate to updateInfo.
 * updateInfo can also be called alone to change the price and points without rebuilding the tags.
 * A tap on a tag hands that TFTagInfo to the listener.
 */
package com.quadalio.mall.product.tf;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quadalio.mall.R;
import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.store.TFTagInfo;

import java.util.ArrayList;

/**
 * 商品信息：价格、划线价、返积分、名称、描述、标签、销售进度
 */
public class TFProductInfoView extends LinearLayout {
    private final TextView priceView;
    private final TextView listPriceView;
    private final TextView rebateView;
    private final TextView nameView;
    private final TextView describeView;
    private final LinearLayout tagWrap;
    private final ProgressBar progressBar;
    private final TextView progressView;
    private OnProductInfoViewListener listener;

    public interface OnProductInfoViewListener {
        void tagAction(TFTagInfo tfTagInfo);
    }

    public TFProductInfoView(Context context) {
        super(context);
        inflate(context, R.layout.tf_product_info_view, this);
        setOrientation(VERTICAL);
        priceView = findViewById(R.id.info_price);
        listPriceView = findViewById(R.id.info_list_price);
        listPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        rebateView = findViewById(R.id.info_rebate);
        nameView = findViewById(R.id.info_name);
        describeView = findViewById(R.id.info_describe);
        tagWrap = findViewById(R.id.info_tags);
        progressBar = findViewById(R.id.info_progress);
        progressView = findViewById(R.id.info_progress_text);
    }

    public void loadInfoView(double price, double listPrice, double scoreRebateRate, ArrayList<TFTagInfo> tags) {
        listPriceView.setText("¥" + MallUtil.doubleToString(listPrice));
        updateInfo(price, scoreRebateRate);
        // Clearing first makes a reload replace the tags instead of adding a second set.
        tagWrap.removeAllViews();
        // The same 6dp value is used for each chip's side padding and for the gap after each chip.
        int padding = MallUtil.dp2px(getContext(), 6);
        for (final TFTagInfo tag : tags) {
            TextView tagView = new TextView(getContext());
            tagView.setText(tag.getName());
            tagView.setTextColor(getResources().getColor(R.color.banner_red));
            tagView.setBackgroundResource(R.drawable.corner_gray);
            tagView.setPadding(padding, 0, padding, 0);
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.tagAction(tag);
                    }
                }
            });
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, padding, 0);
            tagWrap.addView(tagView, params);
        }
    }

    public void loadProductName(String name, String describe) {
        nameView.setText(name);
        describeView.setText(describe);
    }

    public void setProgressData(int sold, int left) {
        // The maximum is kept at 1 or more so the bar stays valid when both counts are 0. For
        // example, sold 30 and left 70 give a maximum of 100 with progress 30.
        progressBar.setMax(Math.max(1, sold + left));
        progressBar.setProgress(sold);
        progressView.setText("已售" + sold + "件  剩余" + left + "件");
    }

    /** 价格和按返利比例（%）得到的积分 */
    public void updateInfo(double price, double rate) {
        priceView.setText("¥" + MallUtil.doubleToString(price));
        // Points are shown only for a positive rate. The text below is still set while the view is
        // hidden.
        rebateView.setVisibility(rate > 0 ? VISIBLE : GONE);
        // Points are price × rate / 100, cut down to a whole number. For example, price 199 at
        // rate 5 gives 9.95, which shows as 9.
        rebateView.setText("购买返" + (int) (price * rate / 100) + "积分");
    }

    public void setOnProductInfoViewListener(OnProductInfoViewListener listener) {
        this.listener = listener;
    }
}
