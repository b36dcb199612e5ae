package com.dyhdyh.widget.loading.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Stand-in for the loading-dialog library (com.dyhdyh.widget:loading-dialog), which no registry
 * serves: a plain progress dialog. Only the members the app calls.
 */
public class LoadingDialog {
    private static ProgressDialog current;
    private final ProgressDialog dialog;

    private LoadingDialog(Context context) {
        dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
    }

    public static LoadingDialog make(Context context) {
        return new LoadingDialog(context);
    }

    public LoadingDialog setMessage(String message) {
        dialog.setMessage(message);
        return this;
    }

    public void show() {
        cancel();
        current = dialog;
        dialog.show();
    }

    public static void cancel() {
        if (current != null) {
            try {
                current.dismiss();
            } catch (RuntimeException e) {
                // 所属的页面已经关闭
            }
            current = null;
        }
    }
}
