/*
 * Flash-sale price bar that redraws itself through a Runnable reposted on each whole second.
 * loadSeckillInfo parses the start and end times and queues the first tick. update then picks the
 * before-start, started or ended text from the current time.
 */
package com.quadalio.mall.product.tf;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import com.quadalio.mall.Utils.MallUtil;

/**
 * 秒杀倒计时：开始前倒数到开始，开始后倒数到结束。
 * 开始时通知 seckillTimeOut(false)，结束时通知 seckillTimeOut(true)
 */
public class ProductSeckillView extends TextView {
    private OnSeckillTimeOutListener listener;
    private long startMillis;
    private long endMillis;
    private double price;
    /**
     * True once the start has been seen, either at load time or by the tick that sends the start
     * notice; a sale already running at load never sends that notice.
     */
    private boolean started;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    public interface OnSeckillTimeOutListener {
        void seckillTimeOut(boolean timeOut);
    }

    public ProductSeckillView(Context context) {
        super(context);
        setBackgroundColor(Color.parseColor("#E4393C"));
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(MallUtil.dp2px(context, 10), 0, 0, 0);
    }

    public void loadSeckillInfo(String start, String end, double price) {
        this.startMillis = MallUtil.timeMillis(start);
        this.endMillis = MallUtil.timeMillis(end);
        this.price = price;
        started = System.currentTimeMillis() >= startMillis;
        // The first tick is posted, so a seckill that has already ended reports it to a built page
        post(tick);
    }

    private void update() {
        // Drops any queued tick, so repeated loads never leave two tick chains running.
        removeCallbacks(tick);
        long now = System.currentTimeMillis();
        String priceText = "秒杀价 ¥" + MallUtil.doubleToString(price) + "  ";
        if (now < startMillis) {
            setText(priceText + "距开始 " + MallUtil.countdown(startMillis - now));
        } else if (!started) {
            started = true;
            if (listener != null) {
                listener.seckillTimeOut(false);
            }
            return;
        } else if (now < endMillis) {
            setText(priceText + "距结束 " + MallUtil.countdown(endMillis - now));
        } else {
            // Shows the ended text, notifies once for this tick chain, and queues no further tick.
            setText(priceText + "已结束");
            if (listener != null) {
                listener.seckillTimeOut(true);
            }
            return;
        }
        // Aligns the next tick to the next whole second; for example, at now % 1000 = 250 it waits
        // 750 ms.
        postDelayed(tick, 1000 - now % 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the tick chain so a detached view no longer runs callbacks.
        removeCallbacks(tick);
    }

    public void setOnSeckillTimeOutListener(OnSeckillTimeOutListener listener) {
        this.listener = listener;
    }
}
