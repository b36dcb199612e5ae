/*
 * Builds a horizontal top bar whose items come in a fixed order: back, a flexible spacer, the two
 * segment labels, another spacer, then home and share. One listener receives every tap. The plain
 * menu buttons report their integer tag through clickMenuView, and the two segment labels report 0
 * or 1 through clickSegment. The white background starts fully transparent. changeState can only
 * raise it to opaque, and changeSegment recolours the two labels to mark the current segment.
 */
package com.quadalio.mall.product.tf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadalio.mall.R;
import com.quadalio.mall.Utils.MallUtil;

/**
 * 商品页滚动后出现的顶部栏：返回(1)、"商品 | 详情" 分段、首页(2)、分享(3)；
 * 背景透明度由页面按滚动距离设置
 */
public class ProductTopBanner extends LinearLayout {
    private final TextView productSegment;
    private final TextView detailSegment;
    private final TextView shareView;
    /**
     * Null until setOnProductTopBarListener is called; until then every tap is ignored.
     */
    private OnProductTopBarListener listener;

    public interface OnProductTopBarListener {
        void clickSegment(int segment);

        void clickMenuView(int tag);
    }

    public ProductTopBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackground(new ColorDrawable(Color.WHITE));
        getBackground().setAlpha(0);
        addMenu("<", 1);
        View space = new View(context);
        // A zero-width spacer with weight 1 on each side splits the leftover width equally, which
        // keeps the segment pair between the left and right buttons.
        addView(space, new LayoutParams(0, 1, 1));
        productSegment = addSegment("商品", 0);
        detailSegment = addSegment("详情", 1);
        space = new View(context);
        addView(space, new LayoutParams(0, 1, 1));
        addMenu("首页", 2);
        shareView = addMenu("分享", 3);
        // Starts with the product segment (0) highlighted in red.
        changeSegment(false);
    }

    private TextView addMenu(String text, final int tag) {
        TextView view = new TextView(getContext());
        view.setText(text);
        int padding = MallUtil.dp2px(getContext(), 10);
        view.setPadding(padding, 0, padding, 0);
        view.setTextColor(getResources().getColor(R.color.textNormal));
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.clickMenuView(tag);
                }
            }
        });
        addView(view);
        return view;
    }

    private TextView addSegment(String text, final int segment) {
        // Reuses addMenu for the padding, colour and adding to the layout. The listener it
        // installs with tag 0 is replaced just below, so a segment tap reaches only clickSegment
        // and never clickMenuView.
        TextView view = addMenu(text, 0);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.clickSegment(segment);
                }
            }
        });
        return view;
    }

    /** solid 为 true 时背景完全不透明 */
    public void changeState(boolean solid) {
        // A false argument leaves the current alpha as it is; it does not reset the background to
        // transparent.
        if (solid) {
            getBackground().setAlpha(255);
        }
    }

    /** 当前显示的是详情（true）还是商品（false） */
    public void changeSegment(boolean detailShown) {
        int red = getResources().getColor(R.color.banner_red);
        int normal = getResources().getColor(R.color.textNormal);
        // The shown segment gets banner_red and the other gets textNormal. For example, true turns
        // 详情 red and 商品 normal.
        productSegment.setTextColor(detailShown ? normal : red);
        detailSegment.setTextColor(detailShown ? red : normal);
    }

    public void forbidShare() {
        // GONE takes the share button out of the layout, so the two spacers share its width.
        shareView.setVisibility(GONE);
    }

    public void setOnProductTopBarListener(OnProductTopBarListener listener) {
        this.listener = listener;
    }
}
