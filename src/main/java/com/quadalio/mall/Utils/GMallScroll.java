/*
 * Scroll view that forwards every change in vertical offset to one listener and signals two
 * gestures. Any scroll back toward the top calls didScrollHandler(true). Lifting the finger at the
 * bottom after dragging more than 60dp upward calls didScrollHandler(false).
 */
package com.quadalio.mall.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * 商品页的滚动视图：报告竖直滚动距离；在底部继续上拉时 didScrollHandler(false)，
 * 往顶部回滚时 didScrollHandler(true)
 */
public class GMallScroll extends ScrollView {
    private OnScrollChangeListener listener;
    private float downY;

    public interface OnScrollChangeListener {
        void onScrollChanged(int scrollY, int oldScrollY);

        void didScrollHandler(boolean downUp);
    }

    public GMallScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener == null) {
            return;
        }
        listener.onScrollChanged(t, oldt);
        if (t < oldt) {
            listener.didScrollHandler(true);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP && listener != null) {
            // Counts as the bottom when there is no child or the visible bottom edge reaches the
            // child's height. For example, scrollY 900 plus a height of 1000 against a 1900px
            // child is the bottom.
            boolean atEnd = getChildCount() == 0 || getScrollY() + getHeight() >= getChildAt(0).getHeight();
            // downY minus the lift position is positive when the finger moved up. At density 2 the
            // 60dp threshold is 120px.
            if (atEnd && downY - ev.getY() > MallUtil.dp2px(getContext(), 60)) {
                listener.didScrollHandler(false);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public void setOnScrollChangeListener(OnScrollChangeListener listener) {
        this.listener = listener;
    }
}
