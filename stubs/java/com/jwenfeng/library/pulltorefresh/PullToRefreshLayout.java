package com.jwenfeng.library.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for the pull-to-refresh library (com.jwenfeng.library.pulltorefresh), which no
 * registry serves: a layout around one list. Pulling the list down from its top far enough calls
 * the listener's refresh(); finishRefresh() puts the list back. Loading more is not offered.
 */
public class PullToRefreshLayout extends FrameLayout {
    private final int touchSlop;
    private final int threshold;
    private final TextView header;
    private BaseRefreshListener listener;
    private float downY;
    private boolean pulling;
    private boolean refreshing;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setVisibility(GONE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, threshold));
    }

    private View list() {
        return getChildAt(getChildCount() - 1);
    }

    /**
     * This stub ignores the argument and never detects a pull up, so the listener's loadMore() is
     * never called; the library's layout calls loadMore() on a pull up from the bottom while
     * loading more is enabled.
     */
    public void setCanLoadMore(boolean canLoadMore) {
    }

    public void setRefreshListener(BaseRefreshListener listener) {
        this.listener = listener;
    }

    public void finishRefresh() {
        refreshing = false;
        header.setVisibility(GONE);
        list().setTranslationY(0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pulling = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && !refreshing && ev.getY() - downY > touchSlop
                && !list().canScrollVertically(-1)) {
            pulling = true;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float pull = Math.max(0, ev.getY() - downY) / 2;
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            list().setTranslationY(pull);
            header.setVisibility(VISIBLE);
            header.setText(pull >= threshold ? "释放刷新" : "下拉刷新");
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            if (pull >= threshold && listener != null) {
                refreshing = true;
                header.setText("正在刷新…");
                list().setTranslationY(threshold);
                listener.refresh();
            } else {
                finishRefresh();
            }
        }
        return true;
    }
}
