/*
 * Renders presale details as one multi-line text block on a light background: name, price,
 * optional deposit and balance, time range and booked count. updatePresaleInfo stores the name and
 * renders with the presale price. updateWK renders again with another price and reuses the stored
 * name.
 */
package com.quadalio.mall.views;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.main.tf.TFPresaleInfo;

/**
 * 预售信息：预售价、定金、尾款、预售时间、已预订件数
 */
public class PresaleTimerView extends TextView {
    /**
     * Empty until updatePresaleInfo runs, so calling updateWK first shows no name after 预售.
     */
    private String name = "";

    public PresaleTimerView(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#FFF4E5"));
        int padding = MallUtil.dp2px(context, 10);
        setPadding(padding, padding, padding, padding);
        setLineSpacing(0, 1.3f);
    }

    public void updatePresaleInfo(TFPresaleInfo info, String name, int soldCount) {
        this.name = name;
        updateWK(info.getPresalePrice(), info, soldCount);
    }

    /** price 为所选规格的价格，尾款 = 价格 - 定金 */
    public void updateWK(double price, TFPresaleInfo info, int soldCount) {
        String text = "预售 " + name + "\n预售价 ¥" + MallUtil.doubleToString(price);
        // Only presale type 1 shows a deposit and a balance. For example, price 299 with deposit
        // 50 shows 尾款 ¥249.
        if (info.getPresaleType() == 1) {
            text += "  定金 ¥" + MallUtil.doubleToString(info.getPresaleDeposit())
                    + "  尾款 ¥" + MallUtil.doubleToString(price - info.getPresaleDeposit());
        }
        setText(text + "\n预售时间 " + info.getStartTime() + " ~ " + info.getEndTime() + "\n已预订" + soldCount + "件");
    }
}
