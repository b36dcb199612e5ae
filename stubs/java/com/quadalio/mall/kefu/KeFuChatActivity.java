package com.quadalio.mall.kefu;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadalio.mall.Utils.GlideApp;
import com.quadalio.mall.Utils.MallUtil;

/**
 * Stand-in for the customer-service chat screen, whose service can't be had here: it shows the
 * product card the chat was opened with (title, price, image) and nothing else.
 */
public class KeFuChatActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        int padding = MallUtil.dp2px(this, 16);
        card.setPadding(padding, padding, padding, padding);
        TextView notice = new TextView(this);
        notice.setText("客服（演示）：您咨询的商品");
        card.addView(notice);
        ImageView image = new ImageView(this);
        image.setId(android.R.id.icon);
        card.addView(image, new LinearLayout.LayoutParams(padding * 6, padding * 6));
        GlideApp.with(this).load(getIntent().getStringExtra("image")).into(image);
        TextView title = new TextView(this);
        title.setId(android.R.id.title);
        title.setText(getIntent().getStringExtra("title"));
        card.addView(title);
        TextView price = new TextView(this);
        price.setId(android.R.id.summary);
        price.setText("¥" + getIntent().getStringExtra("price"));
        card.addView(price);
        setContentView(card);
    }
}
