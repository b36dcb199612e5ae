/*
 * Stores the application as a static Context in onCreate; UserInfo later uses it to open its
 * preferences.
 */
package com.quadalio.mall;

import android.app.Application;
import android.content.Context;

public class GmallApplication extends Application {
    public static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
    }
}
