/*
 * Shows the coupons passed in as a JSON array in a list under a fixed no-coupon header row, and
 * closes with result code 300 and the picked index once the user chooses. onCreate builds the
 * header and marks the preselected coupon. rowTitle and rowDetail render each row from its JSON
 * fields. onRowClick and the header click both end in choose.
 */
package com.quadalio.mall.webview;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.Utils.ToastUtils;
import com.quadalio.mall.base.SimpleListActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择优惠券："coupon" 为优惠券 JSON 数组，"index" 为当前所选（-1 为不使用）；
 * 选择后 resultCode 300 返回 "index"
 */
public class CouponWebActivity extends SimpleListActivity {
    private int index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 is the default when no index extra is sent and means no coupon is chosen, so the
        // header gets the check mark.
        index = getIntent().getIntExtra("index", -1);
        emptyView.setText("暂无优惠券");
        TextView noCoupon = new TextView(this);
        int padding = MallUtil.dp2px(this, 14);
        noCoupon.setPadding(padding, padding, padding, padding);
        noCoupon.setText("不使用优惠券" + (index < 0 ? "  ✓" : ""));
        noCoupon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choose(-1);
            }
        });
        listView.addHeaderView(noCoupon);
        try {
            JSONArray coupons = new JSONArray(getIntent().getStringExtra("coupon"));
            // Only an in-range index is marked, and the "chosen" flag set here is what rowTitle
            // turns into the check mark.
            if (index >= 0 && index < coupons.length()) {
                coupons.getJSONObject(index).put("chosen", true);
            }
            adapter.setRows(coupons);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void choose(int chosen) {
        Intent intent = new Intent();
        intent.putExtra("index", chosen);
        setResult(300, intent);
        finish();
    }

    @Override
    protected String screenTitle() {
        return "优惠券";
    }

    @Override
    protected String rowTitle(JSONObject row) {
        return "¥" + MallUtil.doubleToString(row.optDouble("price")) + "  " + row.optString("name")
                + (row.optInt("canUse") == 1 ? "" : "  (不可用)") + (row.optBoolean("chosen") ? "  ✓" : "");
    }

    @Override
    protected String rowDetail(JSONObject row) {
        return row.optString("text") + "  " + row.optString("time");
    }

    @Override
    protected void onRowClick(int index, JSONObject row) {
        // A row whose "canUse" is not 1 only shows a toast and keeps the screen open; this
        // includes a row without the field, since optInt then gives 0.
        if (row.optInt("canUse") == 1) {
            choose(index);
        } else {
            ToastUtils.showToast(this, "该优惠券不满足使用条件");
        }
    }
}
