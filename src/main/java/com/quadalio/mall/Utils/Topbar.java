/*
 * Builds a white title bar in code from three text views. A "back" label is pinned left, a 17sp
 * black title is centered in the bar, and a label with no text is pinned right. Taps on the side
 * labels go to a single topbarClickListener. It is null until set, so earlier taps do nothing.
 * finishOnBack installs a listener that closes the given activity on the left label and ignores
 * the right one.
 */
package com.quadalio.mall.Utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * 标题栏：左边返回，中间标题
 */
public class Topbar extends RelativeLayout {
    private TextView leftView;
    private TextView titleView;
    /**
     * Starts with no text but keeps its 24dp of horizontal padding, so it still has a tappable
     * area at the right edge.
     */
    private TextView rightView;
    private topbarClickListener listener;

    public interface topbarClickListener {
        void leftClick();

        void rightClick();
    }

    public Topbar(Context context) {
        // Code-only constructor; it passes null attributes to the XML constructor, which builds
        // all three views.
        this(context, null);
    }

    public Topbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.WHITE);
        int padding = MallUtil.dp2px(context, 12);

        leftView = new TextView(context);
        leftView.setText("返回");
        leftView.setGravity(Gravity.CENTER);
        leftView.setPadding(padding, 0, padding, 0);
        // Full height with wrap width makes the whole left strip the tap target.
        LayoutParams leftParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        leftParams.addRule(ALIGN_PARENT_LEFT);
        addView(leftView, leftParams);

        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Centered in the whole bar rather than between the side labels, so a long title can run
        // under them.
        titleParams.addRule(CENTER_IN_PARENT);
        addView(titleView, titleParams);

        rightView = new TextView(context);
        rightView.setGravity(Gravity.CENTER);
        rightView.setPadding(padding, 0, padding, 0);
        LayoutParams rightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        rightParams.addRule(ALIGN_PARENT_RIGHT);
        addView(rightView, rightParams);

        leftView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.leftClick();
                }
            }
        });
        rightView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.rightClick();
                }
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setLeftIsVisible(boolean visible) {
        // GONE removes the label from layout. The title stays where it is because it is positioned
        // against the parent.
        leftView.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnTopbarClick(topbarClickListener listener) {
        this.listener = listener;
    }

    /**
     * 左边的返回关闭页面
     */
    public void finishOnBack(final Activity activity) {
        // Replaces any listener set earlier, and a later setOnTopbarClick replaces this one.
        setOnTopbarClick(new topbarClickListener() {
            @Override
            public void leftClick() {
                activity.finish();
            }

            @Override
            public void rightClick() {
            }
        });
    }
}
