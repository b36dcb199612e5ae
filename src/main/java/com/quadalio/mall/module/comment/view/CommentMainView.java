/*
 * Shows a product's review summary: a clickable title with the total review count, and review rows
 * below it. refresh stores the product id and asks the CommentFilter service for the first page. A
 * reply with CODE 200 goes to show, which rewrites the title and replaces the rows. The stored id
 * is what the title's click handler later passes to NewAppraiseActivity, so the click opens
 * whichever product was refreshed last.
 */
package com.quadalio.mall.module.comment.view;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadalio.mall.R;
import com.quadalio.mall.Utils.HttpClient;
import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.module.comment.NewAppraiseActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品评价：评价数和前几条评价，"查看全部" 打开全部评价
 */
public class CommentMainView extends LinearLayout {
    /**
     * Page size for the preview request; show renders every row the server actually returns.
     */
    private static final int FIRST_PAGE_SIZE = 3;
    private final TextView titleView;
    private final LinearLayout listView;
    private String prodClsId;

    public CommentMainView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        int padding = MallUtil.dp2px(context, 10);
        setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setTextColor(getResources().getColor(R.color.textNormal));
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads prodClsId at click time, so a click before any refresh passes null.
                NewAppraiseActivity.start(getContext(), prodClsId);
            }
        });
        addView(titleView);
        listView = new LinearLayout(context);
        listView.setOrientation(VERTICAL);
        addView(listView);
    }

    public void refresh(boolean firstPage, String prodClsId) {
        this.prodClsId = prodClsId;
        JSONObject params = new JSONObject();
        try {
            params.put("PROD_CLS_ID", prodClsId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Always asks for page index 0 with FIRST_PAGE_SIZE rows, filtered by PROD_CLS_ID.
        HttpClient.getInstance(getContext()).requestAsynWithPageIndex("CommentFilter", 0, FIRST_PAGE_SIZE, params,
                new HttpClient.ReqCallBack() {
                    @Override
                    public void onReqSuccess(String result) {
                        try {
                            JSONObject object = new JSONObject(result);
                            // Any other CODE, a parse error or a failed request leaves the title
                            // and rows already shown unchanged.
                            if (object.getInt("CODE") == 200) {
                                show(object.getJSONObject("DATA"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                    }
                });
    }

    private void show(JSONObject data) throws JSONException {
        // getInt throws if TOTAL is missing; this happens before the old rows are removed, so a
        // malformed reply changes nothing on screen.
        titleView.setText("商品评价(" + data.getInt("TOTAL") + ")    查看全部 >");
        listView.removeAllViews();
        JSONArray comments = data.getJSONArray("LIST");
        for (int i = 0; i < comments.length(); i++) {
            JSONObject comment = comments.getJSONObject(i);
            TextView row = new TextView(getContext());
            row.setPadding(0, MallUtil.dp2px(getContext(), 8), 0, 0);
            // optString gives an empty string for a missing field, so a row without a nickname
            // still shows the colon followed by the content.
            row.setText(comment.optString("NICK_NAME") + "：" + comment.optString("CONTENT"));
            listView.addView(row);
        }
    }
}
