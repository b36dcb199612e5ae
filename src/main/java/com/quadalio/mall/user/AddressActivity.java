/*
 * Lists shipping addresses loaded with "ReceiverFilter" through the base list screen. Each row
 * shows the name, the phone and a default mark as its title, and the joined region and street as
 * its detail. When the screen is started with the extra "address" set to "choose", tapping a row
 * packs that row into a map, returns it with result code 100 and closes the screen. Otherwise taps
 * do nothing.
 */
package com.quadalio.mall.user;

import android.content.Intent;
import android.os.Bundle;

import com.quadalio.mall.base.SimpleListActivity;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 收货地址列表；"address" 为 "choose" 时点一行返回该地址（resultCode 100）
 */
public class AddressActivity extends SimpleListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        emptyView.setText("暂无收货地址");
        load("ReceiverFilter", null);
    }

    @Override
    protected String screenTitle() {
        return "收货地址";
    }

    @Override
    protected String rowTitle(JSONObject row) {
        // Only ISDEFAULT equal to 1 adds the default marker; any other value, including a missing
        // one, adds nothing.
        return row.optString("NAME") + "  " + row.optString("PHONENO") + (row.optInt("ISDEFAULT") == 1 ? "  [默认]" : "");
    }

    @Override
    protected String rowDetail(JSONObject row) {
        return row.optString("PROVINCE") + row.optString("CITY") + row.optString("COUNTY") + row.optString("ADDRESS");
    }

    @Override
    protected void onRowClick(int index, JSONObject row) {
        // Calling equals on the constant also covers a missing extra, which counts as not
        // choosing.
        if (!"choose".equals(getIntent().getStringExtra("address"))) {
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("id", row.optInt("ID"));
        map.put("name", row.optString("NAME"));
        map.put("province", row.optString("PROVINCE"));
        map.put("city", row.optString("CITY"));
        map.put("county", row.optString("COUNTY"));
        map.put("address", row.optString("ADDRESS"));
        map.put("phone", row.optString("PHONENO"));
        map.put("isDefault", row.optInt("ISDEFAULT"));
        Intent intent = new Intent();
        // HashMap is Serializable, so the whole map travels as one extra under the key "address".
        intent.putExtra("address", map);
        setResult(100, intent);
        finish();
    }
}
