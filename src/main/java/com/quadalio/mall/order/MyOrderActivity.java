/*
 * Order list screen built on SimpleListActivity. The intent's "type" extra chooses both the screen
 * title and the ORDER_STATUS filter sent to OrderFilter. Each returned row is shown as a
 * store-and-status title over the order number and the paid amount.
 */
package com.quadalio.mall.order;

import android.os.Bundle;

import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.base.SimpleListActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的订单："type" 0 为全部订单，1 为待付款订单
 */
public class MyOrderActivity extends SimpleListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        emptyView.setText("暂无订单");
        JSONObject params = new JSONObject();
        try {
            // A type of 1 sends ORDER_STATUS 0. Any other value, including a missing extra (read
            // as 0), sends -1.
            params.put("ORDER_STATUS", getIntent().getIntExtra("type", 0) == 1 ? 0 : -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        load("OrderFilter", params);
    }

    @Override
    protected String screenTitle() {
        return getIntent().getIntExtra("type", 0) == 1 ? "待付款" : "我的订单";
    }

    @Override
    protected String rowTitle(JSONObject row) {
        // Only status 0 is labelled 待付款; every other value, including a missing one, shows 已付款.
        return row.optString("STORE_NAME") + "  " + (row.optInt("ORDER_STATUS") == 0 ? "待付款" : "已付款");
    }

    @Override
    protected String rowDetail(JSONObject row) {
        return "订单号 " + row.optString("ORDER_NO") + "  实付 ¥" + MallUtil.doubleToString(row.optDouble("ORDER_TOTAL_PRICE"));
    }
}
