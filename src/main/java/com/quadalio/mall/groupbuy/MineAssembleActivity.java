package com.quadalio.mall.groupbuy;

import android.os.Bundle;
import android.widget.TextView;

import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.base.SimpleListActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的拼团："type" 为 "open" 时 "id" 是刚付款的订单；否则 "assemble" 是团的 id。
 * 显示商品、成员、还差几人、剩余时间
 */
public class MineAssembleActivity extends SimpleListActivity {
    private TextView headerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        headerView = new TextView(this);
        int padding = MallUtil.dp2px(this, 14);
        headerView.setPadding(padding, padding, padding, padding);
        listView.addHeaderView(headerView, null, false);
        JSONObject params = new JSONObject();
        try {
            if ("open".equals(getIntent().getStringExtra("type"))) {
                params.put("ORDER_ID", getIntent().getStringExtra("id"));
            } else {
                params.put("ASSEMBLE_ID", getIntent().getStringExtra("assemble"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        load("AssembleGroupFilter", params);
    }

    @Override
    protected JSONArray rowsOf(JSONObject answer) throws JSONException {
        JSONObject group = answer.getJSONObject("DATA");
        long left = MallUtil.timeMillis(group.optString("END_TIME")) - System.currentTimeMillis();
        headerView.setText(group.optString("PRODUCT_NAME") + "\n拼团价 ¥" + MallUtil.doubleToString(group.optDouble("ASSEMBLE_PRICE"))
                + "\n还差" + group.optInt("NEED_NUMBER") + "人成团"
                + "  剩余" + MallUtil.countdown(left));
        return group.getJSONArray("MEMBERS");
    }

    @Override
    protected String screenTitle() {
        return "我的拼团";
    }

    @Override
    protected String rowTitle(JSONObject row) {
        return row.optString("NICK_NAME") + (row.optInt("IS_OPENER") == 1 ? "  团长" : "");
    }

    @Override
    protected String rowDetail(JSONObject row) {
        return row.optString("JOIN_TIME") + " 参团";
    }
}
