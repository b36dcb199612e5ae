/*
 * Shows a white panel with a centred "收起详情" header that asks the listener to dismiss the panel,
 * above a vertical scroll area of stacked images. loadDetailView adds one full-width image for
 * each detail item of a TFProductInfo and loads it through Glide with a placeholder.
 */
package com.quadalio.mall.product.tf;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quadalio.mall.R;
import com.quadalio.mall.Utils.GlideApp;
import com.quadalio.mall.Utils.MallUtil;

/**
 * 商品详情浮层：详情图片；点顶部 "收起详情" 关闭
 */
public class TFProductDetailView extends LinearLayout {
    private final LinearLayout imageWrap;
    private OnTFDetailViewListener listener;

    public interface OnTFDetailViewListener {
        void detailViewDismiss();
    }

    public TFProductDetailView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        TextView closeView = new TextView(context);
        closeView.setText("收起详情 ∨");
        closeView.setGravity(Gravity.CENTER);
        int padding = MallUtil.dp2px(context, 10);
        closeView.setPadding(0, padding, 0, padding);
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.detailViewDismiss();
                }
            }
        });
        addView(closeView);
        ScrollView scrollView = new ScrollView(context);
        imageWrap = new LinearLayout(context);
        imageWrap.setOrientation(VERTICAL);
        scrollView.addView(imageWrap);
        // A height of 0 with weight 1 lets the scroll area take all the height left below the
        // header.
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void loadDetailView(TFProductInfo info) {
        // Images are appended after any already in imageWrap, so each call adds its full set
        // again.
        for (ProductArticleItem item : info.getDetailArr()) {
            ImageView imageView = new ImageView(getContext());
            // Adjusting bounds keeps each image's aspect ratio, so a full-width image gets a
            // matching height rather than its source height.
            imageView.setAdjustViewBounds(true);
            GlideApp.with(getContext()).load(item.getCover())
                    .placeholder(R.drawable.placehold_main).into(imageView);
            imageWrap.addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setOnTFDetailViewListener(OnTFDetailViewListener listener) {
        this.listener = listener;
    }
}
