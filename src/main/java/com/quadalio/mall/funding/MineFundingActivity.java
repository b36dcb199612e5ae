/*
 * Lists the user's funding orders by sending OrderFilter with fixed ORDER_STATUS and SALE_TYPE
 * values through the shared list screen. Each row shows the first product's name and quantity,
 * then the order number with its total.
 */
package com.quadalio.mall.funding;

import android.os.Bundle;

import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.base.SimpleListActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的众筹：用户的众筹订单
 */
public class MineFundingActivity extends SimpleListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        emptyView.setText("暂无众筹");
        JSONObject params = new JSONObject();
        try {
            params.put("ORDER_STATUS", -1);
            params.put("SALE_TYPE", 5);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        load("OrderFilter", params);
    }

    @Override
    protected String screenTitle() {
        return "我的众筹";
    }

    @Override
    protected String rowTitle(JSONObject row) {
        // Only the first entry of PRODUCTS is shown. Example: a product named Cup with QTY 2
        // yields "Cup ×2".
        JSONObject product = row.optJSONArray("PRODUCTS").optJSONObject(0);
        return product.optString("NAME") + " ×" + product.optInt("QTY");
    }

    @Override
    protected String rowDetail(JSONObject row) {
        return "订单号 " + row.optString("ORDER_NO") + "  ¥" + MallUtil.doubleToString(row.optDouble("ORDER_TOTAL_PRICE"));
    }
}
