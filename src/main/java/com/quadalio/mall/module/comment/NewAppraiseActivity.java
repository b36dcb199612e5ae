/*
 * Lists all comments for one product class. start puts the class id in the "id" extra, onCreate
 * sends it as PROD_CLS_ID in a CommentFilter request, and each row shows the nickname and time
 * above the comment text.
 */
package com.quadalio.mall.module.comment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quadalio.mall.base.SimpleListActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品的全部评价
 */
public class NewAppraiseActivity extends SimpleListActivity {

    public static void start(Context context, String prodClsId) {
        Intent intent = new Intent(context, NewAppraiseActivity.class);
        // Callers must use start or supply the same extra; without it, getStringExtra returns null
        // and JSONObject.put drops the key, so the request carries no PROD_CLS_ID.
        intent.putExtra("id", prodClsId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        emptyView.setText("暂无评价");
        JSONObject params = new JSONObject();
        try {
            params.put("PROD_CLS_ID", getIntent().getStringExtra("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        load("CommentFilter", params);
    }

    @Override
    protected JSONArray rowsOf(JSONObject answer) throws JSONException {
        // The comments sit one level deeper than the base default, under DATA then LIST. A missing
        // level throws JSONException and leaves the current rows unchanged.
        return answer.getJSONObject("DATA").getJSONArray("LIST");
    }

    @Override
    protected String screenTitle() {
        return "全部评价";
    }

    @Override
    protected String rowTitle(JSONObject row) {
        return row.optString("NICK_NAME") + "  " + row.optString("COMMENT_TIME");
    }

    @Override
    protected String rowDetail(JSONObject row) {
        return row.optString("CONTENT");
    }
}
