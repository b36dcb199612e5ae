/*
 * White overlay with centered text, shown when loading fails. Tapping anywhere on it calls the
 * registered listener, if there is one.
 */
package com.quadalio.mall.Utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * 加载失败时盖在页面上的占位视图，点击重试
 */
public class PlaceholdView extends TextView {
    /**
     * Stays null until setPlaceholdListener is called; taps before that do nothing.
     */
    private OnPlaceholdListener listener;

    public interface OnPlaceholdListener {
        void placeholdOnclick();
    }

    public PlaceholdView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        setText("加载失败，点击重试");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.placeholdOnclick();
                }
            }
        });
    }

    public void setHoldTitle(String title) {
        // The given title always gets the fixed retry suffix appended.
        setText(title + "，点击重试");
    }

    public void setPlaceholdListener(OnPlaceholdListener listener) {
        this.listener = listener;
    }
}
