/*
 * Shows one group-buy group as a list of members under a header of product, price, missing member
 * count and time left. The request parameter is chosen once in onCreate from the Intent and reused
 * by onRestart, which reloads the group on return. rowsOf stores the group, fills the header,
 * decides whether the join footer appears and hands the members to the list. joinGroup sends a
 * signed-out user to the login screen; otherwise it builds a one-item order at the group price and
 * opens order confirmation.
 */
package com.quadalio.mall.groupbuy;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.quadalio.mall.R;
import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.Utils.UserInfo;
import com.quadalio.mall.base.SimpleListActivity;
import com.quadalio.mall.login.TFLoginActivity;
import com.quadalio.mall.main.ProductInfo;
import com.quadalio.mall.main.ShopInfo;
import com.quadalio.mall.pay.OrderConfirmActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 我的拼团："type" 为 "open" 时 "id" 是刚付款的订单；否则 "assemble" 是团的 id。
 * 显示商品、成员、还差几人、剩余时间；团未满、未结束、自己不在团里时可以参团
 */
public class MineAssembleActivity extends SimpleListActivity {
    private TextView headerView;
    private TextView joinView;
    private final JSONObject params = new JSONObject();
    /**
     * Holds the last group answer. It is set in rowsOf and read by joinGroup, which is reachable
     * only from the footer that rowsOf adds after setting it.
     */
    private JSONObject group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        headerView = new TextView(this);
        int padding = MallUtil.dp2px(this, 14);
        headerView.setPadding(padding, padding, padding, padding);
        // Added with isSelectable false, so taps on the header raise no item click.
        listView.addHeaderView(headerView, null, false);
        joinView = new TextView(this);
        joinView.setText("参团");
        joinView.setGravity(Gravity.CENTER);
        joinView.setTextColor(Color.WHITE);
        joinView.setBackgroundResource(R.drawable.corner_red_bg);
        joinView.setPadding(padding, padding, padding, padding);
        joinView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinGroup();
            }
        });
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

    /** 登录或下单后回到这里，团已变化 */
    @Override
    protected void onRestart() {
        super.onRestart();
        load("AssembleGroupFilter", params);
    }

    @Override
    protected JSONArray rowsOf(JSONObject answer) throws JSONException {
        group = answer.getJSONObject("DATA");
        // Milliseconds until END_TIME; zero or negative means the group has ended.
        long left = MallUtil.timeMillis(group.optString("END_TIME")) - System.currentTimeMillis();
        headerView.setText(group.optString("PRODUCT_NAME") + "\n拼团价 ¥" + MallUtil.doubleToString(group.optDouble("ASSEMBLE_PRICE"))
                + "\n还差" + group.optInt("NEED_NUMBER") + "人成团"
                + "  剩余" + MallUtil.countdown(left));
        JSONArray members = group.getJSONArray("MEMBERS");
        // Joining needs at least one missing member and time left. Example: NEED_NUMBER 2 with 30
        // minutes left starts true, then any member whose USER_ID equals the signed-in user's id
        // turns it false. Signed-out users skip the member check.
        boolean canJoin = group.optInt("NEED_NUMBER") > 0 && left > 0;
        for (int i = 0; i < members.length() && UserInfo.instance().isLogin(); i++) {
            canJoin &= !UserInfo.instance().getUserId().equals(members.getJSONObject(i).optString("USER_ID"));
        }
        // Removed first so that repeated loads, such as the one from onRestart, never stack a
        // second footer.
        listView.removeFooterView(joinView);
        if (canJoin) {
            listView.addFooterView(joinView);
        }
        return members;
    }

    /** 参团：团的商品一件、团的价格，订单带上团的 id */
    private void joinGroup() {
        if (!UserInfo.instance().isLogin()) {
            startActivity(new Intent(this, TFLoginActivity.class));
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            return;
        }
        try {
            // getInt, getString and getDouble throw when the answer lacks these keys, which skips
            // opening the order screen.
            int storeId = group.getInt("STORE_ID");
            ArrayList<Parcelable> settle = new ArrayList<>();
            settle.add(new ShopInfo(group.getString("STORE_NAME"), group.optString("STORE_COVER"), storeId));
            ProductInfo item = new ProductInfo(group.getJSONObject("ITEM"), storeId);
            item.setAssemblePrice(group.getDouble("ASSEMBLE_PRICE"));
            item.setAssembleId(group.getInt("ASSEMBLE_ID"));
            settle.add(item);
            Intent intent = new Intent(this, OrderConfirmActivity.class);
            // The list holds the shop first and then the item, both as Parcelable.
            intent.putParcelableArrayListExtra("settle", settle);
            intent.putExtra("assemble", "assemble");
            startActivity(intent);
            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String screenTitle() {
        return "我的拼团";
    }

    @Override
    protected String rowTitle(JSONObject row) {
        // An IS_OPENER value of 1 appends the opener mark to the nickname.
        return row.optString("NICK_NAME") + (row.optInt("IS_OPENER") == 1 ? "  团长" : "");
    }

    @Override
    protected String rowDetail(JSONObject row) {
        return row.optString("JOIN_TIME") + " 参团";
    }
}
