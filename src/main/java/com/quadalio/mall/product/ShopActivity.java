/*
 * Shows one store. It reads the store id from the launching intent's "id" extra and requests
 * "StoreFilter" with it as STORE_ID. When the answer arrives, it fills the top bar title, the name
 * text and a cover image from the DATA object.
 */
package com.quadalio.mall.product;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadalio.mall.R;
import com.quadalio.mall.Utils.GlideApp;
import com.quadalio.mall.Utils.HttpClient;
import com.quadalio.mall.Utils.MallUtil;
import com.quadalio.mall.Utils.Topbar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 店铺页："id" 为店铺 id，显示店铺封面和名称
 */
public class ShopActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);
        final Topbar topbar = findViewById(R.id.topbar);
        // Placeholder title, replaced by STORE_NAME once the answer arrives.
        topbar.setTitle("店铺");
        topbar.finishOnBack(this);
        JSONObject params = new JSONObject();
        try {
            params.put("STORE_ID", getIntent().getStringExtra("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.getInstance(this).requestAsyn("StoreFilter", 1, params, new HttpClient.AnswerCallBack(this) {
            @Override
            protected void onAnswer(JSONObject answer) throws JSONException {
                JSONObject store = answer.getJSONObject("DATA");
                // The same STORE_NAME value feeds both the title bar and the name text below it.
                topbar.setTitle(store.optString("STORE_NAME"));
                ((TextView) findViewById(R.id.shop_name)).setText(store.optString("STORE_NAME"));
                // The cover is requested at full screen width and half that height; for example, a
                // 1080 px wide screen asks for 1080 x 540.
                int width = MallUtil.screenWidth(ShopActivity.this);
                GlideApp.with(ShopActivity.this).load(MallUtil.qnUrl(store.optString("COVER"), width, width / 2))
                        .placeholder(R.drawable.placehold_main).into((ImageView) findViewById(R.id.shop_cover));
            }
        });
    }
}
