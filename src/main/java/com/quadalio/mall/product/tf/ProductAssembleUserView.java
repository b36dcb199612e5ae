/*
 * One inflated row for an open group. loadUserView stores the group, fills portrait, name and
 * needed count, and computes the remaining time once. calcInterval recomputes the time only when
 * called, so a caller must call it repeatedly for the countdown to move. The first expiry it sees
 * is reported through the listener, which also receives apply taps.
 */
package com.quadalio.mall.product.tf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.quadalio.mall.R;
import com.quadalio.mall.Utils.GlideApp;
import com.quadalio.mall.Utils.MallUtil;

/**
 * 一行拼团：团长、还差几人、剩余时间、"去拼单"。calcInterval 每秒刷新剩余时间，到点时通知一次
 */
public class ProductAssembleUserView extends LinearLayout {
    private ProductAssembleUser user;
    private final TextView leftView;
    private OnProductAssembleUserListener listener;
    /**
     * Set on the first expired calculation, even when no listener is attached, so expiry is
     * reported at most once per row.
     */
    private boolean timedOut;

    public interface OnProductAssembleUserListener {
        void productAssembleUserApply(String groupId);

        void productAssembleUserTimeOut(int id);
    }

    public ProductAssembleUserView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.assemble_user_item, this, true);
        leftView = findViewById(R.id.assemble_user_left);
        findViewById(R.id.assemble_user_apply).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Requires loadUserView to have run, since the id comes from the stored group.
                    listener.productAssembleUserApply(String.valueOf(user.getId()));
                }
            }
        });
    }

    public void loadUserView(ProductAssembleUser user) {
        this.user = user;
        // The portrait is requested at 36 dp square and cropped to a circle.
        int size = MallUtil.dp2px(getContext(), 36);
        GlideApp.with(getContext()).load(MallUtil.qnUrl(user.getPortrait(), size, size))
                .apply(RequestOptions.bitmapTransform(new CircleCrop()))
                .placeholder(R.drawable.icon_myself).into((ImageView) findViewById(R.id.assemble_user_portrait));
        ((TextView) findViewById(R.id.assemble_user_name)).setText(user.getNickName());
        ((TextView) findViewById(R.id.assemble_user_need)).setText("还差" + user.getNeedNumber() + "人成团");
        calcInterval();
    }

    public void calcInterval() {
        // Negative once the end time has passed; left <= 0 is the expiry test below.
        long left = MallUtil.timeMillis(user.getEndTime()) - System.currentTimeMillis();
        leftView.setText("剩余 " + MallUtil.countdown(left));
        // If the listener is set only after loadUserView, an expiry detected during loading flips
        // the flag here without any notice.
        if (left <= 0 && !timedOut) {
            timedOut = true;
            if (listener != null) {
                listener.productAssembleUserTimeOut(user.getId());
            }
        }
    }

    public void setOnProductAssembleUserListener(OnProductAssembleUserListener listener) {
        this.listener = listener;
    }
}
