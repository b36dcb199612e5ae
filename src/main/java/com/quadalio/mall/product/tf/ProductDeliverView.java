/*
 * One-line delivery address text. It starts as "送至" alone, and setData rewrites it with the
 * address and an optional arrow.
 */
package com.quadalio.mall.product.tf;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.quadalio.mall.R;
import com.quadalio.mall.Utils.MallUtil;

/**
 * 配送地址一行："送至 地址"
 */
public class ProductDeliverView extends TextView {

    public ProductDeliverView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        int padding = MallUtil.dp2px(context, 10);
        setPadding(padding, padding, padding, padding);
        setTextColor(getResources().getColor(R.color.textNormal));
        setText("送至");
    }

    public void setData(String text, boolean showArrow) {
        // For text "Beijing" with showArrow true the row reads "送至  Beijing  >"; with false the
        // trailing arrow is dropped.
        setText("送至  " + text + (showArrow ? "  >" : ""));
    }
}
