/*
 * Card with a tappable review-count title and a single line of review text. loadAppraise fills
 * both, and a tap on the title is passed to the registered listener's showAllProductAppraise.
 */
package com.quadalio.mall.product.tf;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadalio.mall.R;
import com.quadalio.mall.Utils.MallUtil;

import org.json.JSONObject;

/**
 * 评价：评价数、第一条评价和 "查看全部"
 */
public class ProductAppraiseView extends LinearLayout {
    private final TextView titleView;
    private final TextView commentView;
    private OnProductAppraiseListener listener;

    public interface OnProductAppraiseListener {
        void showAllProductAppraise();
    }

    public ProductAppraiseView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        int padding = MallUtil.dp2px(context, 10);
        setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setTextColor(getResources().getColor(R.color.textNormal));
        // Only the title reacts to taps; the comment line has no click handler.
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the tap does nothing.
                if (listener != null) {
                    listener.showAllProductAppraise();
                }
            }
        });
        addView(titleView);
        commentView = new TextView(context);
        commentView.setPadding(0, padding / 2, 0, 0);
        addView(commentView);
    }

    public void loadAppraise(int count, JSONObject comment) {
        // With count 12, the title reads "商品评价(12)    查看全部 >".
        titleView.setText("商品评价(" + count + ")    查看全部 >");
        // A null comment shows the no_appraise string; otherwise the nickname and content are
        // joined by a full-width colon.
        commentView.setText(comment == null ? getResources().getString(R.string.no_appraise)
                : comment.optString("NICK_NAME") + "：" + comment.optString("CONTENT"));
    }

    public void setOnProductAppraiseListener(OnProductAppraiseListener listener) {
        this.listener = listener;
    }
}
