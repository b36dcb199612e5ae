/*
 * A horizontal bar of equal-width text tabs, each carrying an integer tag set through setTag. A
 * tap or a call to setCurrentTab colours the matching tab red and the others gray, records the
 * tag, and notifies the listener even when the tab was already current.
 */
package com.quadalio.mall.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 底部标签栏：每个标签有一个 tag，setCurrentTab(tag) 切换到它
 */
public class TabBar extends LinearLayout {
    private static final int COLOR_SELECTED = Color.parseColor("#E4393C");
    private static final int COLOR_NORMAL = Color.parseColor("#666666");
    private OnTabChangeListener listener;
    /**
     * Stays -1 until the first setCurrentTab call with a known tag.
     */
    private int currentTag = -1;

    public interface OnTabChangeListener {
        void onTabChange(int tag);
    }

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addTab(final int tag, String title) {
        TextView tab = new TextView(getContext());
        tab.setTag(tag);
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setTextColor(COLOR_NORMAL);
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setCurrentTab(tag);
            }
        });
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    public void setCurrentTab(int tag) {
        // findViewWithTag compares tags with equals, so boxed Integer tags match by value. An
        // unknown tag changes nothing and fires no callback.
        View tab = findViewWithTag(tag);
        if (tab == null) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            // The cast relies on every child being a TextView, as addTab creates them.
            TextView child = (TextView) getChildAt(i);
            child.setTextColor(child == tab ? COLOR_SELECTED : COLOR_NORMAL);
        }
        currentTag = tag;
        // Fires even when tag is already current, so a repeated tap calls the listener again.
        if (listener != null) {
            listener.onTabChange(tag);
        }
    }

    public int getCurrentTab() {
        return currentTag;
    }

    public void setOnTabChangeListener(OnTabChangeListener listener) {
        this.listener = listener;
    }
}
