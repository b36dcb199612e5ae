/*
 * Polls the server for recent group-buy joins of one product and shows them one at a time as a
 * single line of text. beginFetchData starts the loop, and a new request goes out 10 seconds after
 * each answer or failure. Each successful answer restarts the display from its first record,
 * advancing every 3 seconds and wrapping around. The shared state is the running flag plus two
 * posted Runnables, and stopNotify clears both so late answers stop rescheduling.
 */
package com.quadalio.mall.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.quadalio.mall.Utils.HttpClient;
import com.quadalio.mall.Utils.MallUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 拼团动态：不时向服务器取商品最新的参团记录，依次显示在页面上方
 */
public class AssembleNotifyView extends TextView {
    private static final long FETCH_INTERVAL = 10000;
    private static final long SHOW_INTERVAL = 3000;
    private JSONArray joins = new JSONArray();
    /**
     * Grows without bound; showNext reduces it modulo the current list length.
     */
    private int index;
    private String prodClsId;
    private boolean running;
    private final Runnable fetch = new Runnable() {
        @Override
        public void run() {
            fetchData();
        }
    };
    private final Runnable next = new Runnable() {
        @Override
        public void run() {
            showNext();
        }
    };

    public AssembleNotifyView(Context context) {
        super(context);
        setBackgroundColor(0x99000000);
        setTextColor(0xFFFFFFFF);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = MallUtil.dp2px(context, 8);
        setPadding(padding, padding / 2, padding, padding / 2);
        setVisibility(GONE);
    }

    public void beginFetchData(String prodClsId) {
        this.prodClsId = prodClsId;
        // Cancelling first means that restarting, for example for another product, leaves a single
        // polling loop.
        stopNotify();
        running = true;
        fetchData();
    }

    private void fetchData() {
        JSONObject params = new JSONObject();
        try {
            params.put("PROD_CLS_ID", prodClsId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.getInstance(getContext()).requestAsyn("AssembleNotifyFilter", 1, params, new HttpClient.ReqCallBack() {
            @Override
            public void onReqSuccess(String result) {
                // An answer that arrives after stopNotify is dropped, and nothing more is
                // scheduled.
                if (!running) {
                    return;
                }
                try {
                    JSONObject object = new JSONObject(result);
                    // getInt throws when CODE is missing, which lands in the catch. Polling still
                    // continues below, because the reschedule sits outside the try.
                    if (object.getInt("CODE") == 200) {
                        joins = object.getJSONArray("DATA");
                        index = 0;
                        // Removing the pending step keeps exactly one rotation loop when a fresh
                        // list starts it again.
                        removeCallbacks(next);
                        showNext();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                postDelayed(fetch, FETCH_INTERVAL);
            }

            @Override
            public void onReqFailed(String errorMsg) {
                if (running) {
                    postDelayed(fetch, FETCH_INTERVAL);
                }
            }
        });
    }

    private void showNext() {
        // An empty list hides the view and ends the rotation until the next successful fetch.
        if (joins.length() == 0) {
            setVisibility(GONE);
            return;
        }
        // The modulo wraps the rotation. For example, with 3 records an index of 4 shows record 1.
        JSONObject join = joins.optJSONObject(index % joins.length());
        String time = join.optString("JOIN_TIME");
        // A JOIN_TIME of 16 or more characters shows only characters 11 to 15; a shorter one is
        // shown whole.
        setText(join.optString("NICK_NAME") + " " + (time.length() >= 16 ? time.substring(11, 16) : time) + " 参加了拼团");
        setVisibility(VISIBLE);
        index++;
        postDelayed(next, SHOW_INTERVAL);
    }

    public void stopNotify() {
        running = false;
        removeCallbacks(fetch);
        removeCallbacks(next);
    }
}
