/*
 * Single-row text for the chosen options. It starts with the product_choose label and a colon;
 * setAttribute then overwrites the whole text, label included, with the given string plus an
 * arrow.
 */
package com.quadalio.mall.product.tf;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.quadalio.mall.R;
import com.quadalio.mall.Utils.MallUtil;

/**
 * "已选：颜色 尺码 x数量" 一行，点击由页面处理
 */
public class ProductAttributeView extends TextView {

    public ProductAttributeView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(MallUtil.dp2px(context, 10), 0, 0, 0);
        setTextColor(getResources().getColor(R.color.textNormal));
        // Replaced entirely by the first setAttribute call.
        setText(getResources().getString(R.string.product_choose) + "：");
    }

    public void setAttribute(String attribute) {
        setText(attribute + "  >");
    }
}
