/*
 * Store row built in code: a square cover image, the store name taking the free width, and a fixed
 * "进店逛逛 >" label. showShopInfo fills the name and cover from a TFProductInfo.StoreInfo.
 */
package com.quadalio.mall.product.tf;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadalio.mall.R;
import com.quadalio.mall.Utils.GlideApp;
import com.quadalio.mall.Utils.MallUtil;

/**
 * 店铺一行：封面、名称、进店逛逛
 */
public class ProductShopView extends LinearLayout {
    private final ImageView coverView;
    private final TextView nameView;

    public ProductShopView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.WHITE);
        int padding = MallUtil.dp2px(context, 10);
        setPadding(padding, padding, padding, padding);
        coverView = new ImageView(context);
        // 5 * padding equals 50 dp, matching the 50 dp size requested for the image in
        // showShopInfo.
        addView(coverView, new LayoutParams(padding * 5, padding * 5));
        nameView = new TextView(context);
        nameView.setPadding(padding, 0, 0, 0);
        nameView.setTextColor(getResources().getColor(R.color.textNormal));
        // Zero width with weight 1 lets the name absorb the leftover space and pushes the label to
        // the right edge.
        addView(nameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView enter = new TextView(context);
        enter.setText("进店逛逛 >");
        addView(enter);
    }

    public void showShopInfo(TFProductInfo.StoreInfo storeInfo) {
        nameView.setText(storeInfo.getStoreName());
        int size = MallUtil.dp2px(getContext(), 50);
        GlideApp.with(getContext()).load(MallUtil.qnUrl(storeInfo.getCover(), size, size))
                .placeholder(R.drawable.placehold_main).into(coverView);
    }
}
