/*
 * Overlay panel listing open group-buy groups. loadUserlist rebuilds one ProductAssembleUserView
 * row per entry inside a scrolling column under a fixed header. A row's apply button and the
 * header both report to a single OnAssembleListUserListener, passing the group id or the close
 * signal.
 */
package com.quadalio.mall.product.tf;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.quadalio.mall.Utils.MallUtil;

import java.util.ArrayList;

/**
 * 全部正在拼的团，盖在页面上；"去拼单" 交出团 id，关闭交出 ""
 */
public class ProductAssembelUserListView extends LinearLayout {
    private final LinearLayout listWrap;
    private OnAssembleListUserListener listener;

    public interface OnAssembleListUserListener {
        void assembleUserAction(String groupId);
    }

    public ProductAssembelUserListView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // Clickable, so taps on the panel's empty areas are consumed here instead of reaching
        // views underneath.
        setClickable(true);
        int padding = MallUtil.dp2px(context, 10);
        TextView header = new TextView(context);
        header.setText("正在拼单    ×");
        header.setGravity(Gravity.CENTER);
        header.setPadding(padding, padding, padding, padding);
        header.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.assembleUserAction("");
                }
            }
        });
        addView(header);
        ScrollView scrollView = new ScrollView(context);
        listWrap = new LinearLayout(context);
        listWrap.setOrientation(VERTICAL);
        scrollView.addView(listWrap);
        // Height 0 with weight 1 makes the scroll area fill whatever height the header leaves.
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    public void loadUserlist(ArrayList<ProductAssembleUser> users) {
        // Clearing first makes each call replace the list instead of appending to it.
        listWrap.removeAllViews();
        for (ProductAssembleUser user : users) {
            ProductAssembleUserView row = new ProductAssembleUserView(getContext());
            // The row is loaded before its listener is attached, so a group that has already
            // expired at load marks the row timed out without sending any notice.
            row.loadUserView(user);
            row.setOnProductAssembleUserListener(new ProductAssembleUserView.OnProductAssembleUserListener() {
                @Override
                public void productAssembleUserApply(String groupId) {
                    // The listener is read at tap time, so a listener set after loading still
                    // receives taps.
                    if (listener != null) {
                        listener.assembleUserAction(groupId);
                    }
                }

                @Override
                public void productAssembleUserTimeOut(int id) {
                }
            });
            listWrap.addView(row);
        }
    }

    public void setOnAssembleUserListener(OnAssembleListUserListener listener) {
        this.listener = listener;
    }
}
