/*
 * Crowdfunding summary in one four-line text view, rebuilt in full by updateFundingInfo from a
 * FundingItem plus the display name passed in.
 */
package com.quadalio.mall.product.tf;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.funding.FundingItem;

/**
 * 众筹卡片：名称、已筹/目标金额、支持人数、截止时间、状态
 */
public class ProductFundingView extends TextView {

    public ProductFundingView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        int padding = MallUtil.dp2px(context, 10);
        setPadding(padding, padding, padding, padding);
        setLineSpacing(0, 1.3f);
    }

    public void updateFundingInfo(FundingItem item, String name) {
        // Status 1 reads as in progress; any other value shows the not-in-progress text.
        setText(name + "\n已筹 ¥" + MallUtil.doubleToString(item.getCurrentAmount())
                + " / 目标 ¥" + MallUtil.doubleToString(item.getTargetAmount())
                + "\n" + item.getSupportCount() + "人支持  截止 " + item.getEndTime()
                + "\n" + (item.getStatus() == 1 ? "众筹进行中" : "众筹未在进行中"));
    }
}
