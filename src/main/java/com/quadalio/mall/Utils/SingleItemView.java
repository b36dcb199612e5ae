/*
 * Builds a horizontal row in code with 12dp side padding. It holds a title that takes the spare
 * width, a content text, and a ">" arrow. A click anywhere on the row calls the listener.
 */
package com.quadalio.mall.Utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 单行条目：左边标题，右边内容和箭头，点击通知 SingleItemListener
 */
public class SingleItemView extends LinearLayout {
    private final TextView titleView;
    private final TextView contentView;
    private SingleItemListener listener;

    public interface SingleItemListener {
        void clickIndexItem(int index);
    }

    /**
     * This constructor lets the view be declared in XML layouts, but no custom attributes are read
     * from attrs.
     */
    public SingleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = MallUtil.dp2px(context, 12);
        setPadding(padding, 0, padding, 0);
        titleView = new TextView(context);
        // Width 0 with weight 1 lets the title fill the space left over by the content and arrow,
        // which pushes them to the right edge.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        contentView = new TextView(context);
        addView(contentView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TextView arrow = new TextView(context);
        arrow.setText(" >");
        addView(arrow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Always passes 0, whichever row is clicked.
                    listener.clickIndexItem(0);
                }
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setContent(String content) {
        contentView.setText(content);
    }

    public void setOnItemClick(SingleItemListener listener) {
        this.listener = listener;
    }
}
