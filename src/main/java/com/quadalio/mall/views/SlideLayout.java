/*
 * Lays out a row whose first child fills the width, with a second child placed just past the right
 * edge. Horizontal drags scroll the layout itself between 0 and the second child's width, and on
 * release it snaps fully open or closed at the halfway point. onInterceptTouchEvent claims a
 * gesture only after it moves horizontally beyond the touch slop and farther than vertically, so
 * taps and vertical scrolls still reach the content and the parent.
 */
package com.quadalio.mall.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * 可左滑的一行：第一个子视图占满宽度，第二个子视图（删除按钮）在它右边，左滑后露出
 */
public class SlideLayout extends ViewGroup {
    private final int touchSlop;
    private float downX;
    private float downY;
    /**
     * The scroll offset at touch-down, so a drag on an already open row continues from where it
     * is.
     */
    private int downScroll;
    private boolean dragging;

    public SlideLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private int menuWidth() {
        // Without a second child the width is 0, which pins all scrolling at 0.
        return getChildCount() > 1 ? getChildAt(1).getMeasuredWidth() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        View content = getChildAt(0);
        // The content is forced to the full width, while its height follows its own layout params;
        // that height becomes the row height.
        content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                getChildMeasureSpec(heightMeasureSpec, 0, content.getLayoutParams().height));
        int height = content.getMeasuredHeight();
        if (getChildCount() > 1) {
            View menu = getChildAt(1);
            // The menu's height is matched to the content so the button fills the row.
            menu.measure(getChildMeasureSpec(widthMeasureSpec, 0, menu.getLayoutParams().width),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = getChildAt(0);
        content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        if (getChildCount() > 1) {
            // Placed past the right edge, the menu is visible only while scrollX is above 0.
            getChildAt(1).layout(content.getMeasuredWidth(), 0, content.getMeasuredWidth() + menuWidth(), content.getMeasuredHeight());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            downScroll = getScrollX();
            dragging = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > touchSlop
                && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
            dragging = true;
            // Stops a scrolling parent such as a list from taking over the gesture once the row is
            // dragging.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Returns true only after the drag test passes, from then on sending the moves to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downScroll = getScrollX();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The offset is clamped to the range 0 to menuWidth. For example, with a width of
                // 200 and downScroll 0, moving the finger 80 left gives scrollX 80, and moving
                // right past the start stays at 0.
                scrollTo(Math.max(0, Math.min(menuWidth(), downScroll + (int) (downX - ev.getX()))), 0);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // With a width of 200, a release at scrollX 120 opens fully, while 100 or less
                // closes.
                scrollTo(getScrollX() > menuWidth() / 2 ? menuWidth() : 0, 0);
                dragging = false;
                return true;
            default:
                return super.onTouchEvent(ev);
        }
    }
}
