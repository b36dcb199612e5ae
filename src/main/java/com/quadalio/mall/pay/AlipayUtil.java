/*
 * Runs an Alipay payment on a new background thread and reports the outcome on the main thread
 * through one OnAliPayListener. toAlipay hands the prepared order string to PayTask.payV2, then
 * posts the result map to the main looper. There, the status string decides between the success
 * callback and the failure callback.
 */
package com.quadalio.mall.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * 支付宝支付：在后台线程调起 SDK，结果回到主线程通知 OnAliPayListener
 */
public class AlipayUtil {
    private OnAliPayListener listener;

    public interface OnAliPayListener {
        void aliPaySuccess();

        void aliPayFailed(String errorMsg);
    }

    public void setOnAliPayListener(OnAliPayListener listener) {
        this.listener = listener;
    }

    public void toAlipay(final Activity activity, final String orderInfo) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread; the result map is read only after it has been posted
                // back to the main looper.
                final Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // listener is read when the post runs, so a listener set or cleared after
                        // toAlipay still takes effect. With no listener set, the result is
                        // dropped.
                        if (listener == null) {
                            return;
                        }
                        // Only the status string 9000 counts as success. Any other status fails
                        // with memo, or with 支付失败 when memo is absent.
                        if ("9000".equals(result.get("resultStatus"))) {
                            listener.aliPaySuccess();
                        } else {
                            String memo = result.get("memo");
                            listener.aliPayFailed(memo == null ? "支付失败" : memo);
                        }
                    }
                });
            }
        }).start();
    }
}
