/*
 * Horizontal bar of equal-width text segments, rebuilt from a list of maps that each give a
 * "title" and an integer "tag". Loading selects the first segment without calling the listener. A
 * tap recolours every segment so that only the tapped one is highlighted, then reports that
 * segment's tag.
 */
package com.quadalio.mall.groupbuy;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadalio.mall.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 等宽分段：每段有 "title" 和 "tag"，点击一段时高亮并报告它的 tag
 */
public class EqualSeprateSegment extends LinearLayout {
    private OnEqualSegmentListener listener;

    public interface OnEqualSegmentListener {
        void clickSegment(int tag);
    }

    public EqualSeprateSegment(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.WHITE);
    }

    public void loadSegmentInfo(ArrayList<HashMap> segments) {
        removeAllViews();
        for (HashMap segment : segments) {
            // The cast unboxes the value, so a missing "tag" or a non-Integer value throws.
            final int tag = (int) segment.get("tag");
            TextView view = new TextView(getContext());
            view.setText(String.valueOf(segment.get("title")));
            view.setGravity(Gravity.CENTER);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(v);
                    if (listener != null) {
                        listener.clickSegment(tag);
                    }
                }
            });
            // Width 0 with weight 1 splits the bar evenly. Example: three segments each take a
            // third.
            addView(view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Guarded because an empty list leaves no child to select.
        if (getChildCount() > 0) {
            select(getChildAt(0));
        }
    }

    private void select(View selected) {
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(getResources().getColor(
                    getChildAt(i) == selected ? R.color.banner_red : R.color.textNormal));
        }
    }

    public void setOnEqualSegmentListener(OnEqualSegmentListener listener) {
        this.listener = listener;
    }
}
