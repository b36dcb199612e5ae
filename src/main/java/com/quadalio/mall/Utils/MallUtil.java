/*
 * Static helpers for image URLs, number and time formatting, dp/px conversion, and reading a
 * stream into a UTF-8 string. The time helpers share one "yyyy-MM-dd HH:mm:ss" parse, and -1 marks
 * text that could not be parsed.
 */
package com.quadalio.mall.Utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MallUtil {

    /**
     * 服务器图片缩放裁剪到 w×h
     */
    public static String qnUrl(String url, int w, int h) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        // Appends a scale-and-crop query. For example, w 200 and h 100 give
        // url?imageView2/1/w/200/h/100. A null or empty URL is returned unchanged.
        return url + "?imageView2/1/w/" + w + "/h/" + h;
    }

    public static String doubleToString(double value) {
        // Always two decimals with a dot, whatever the device locale; for example, 3.456 gives
        // 3.46.
        return String.format(Locale.US, "%.2f", value);
    }

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return context.getPackageManager().getApplicationLabel(info).toString();
    }

    public static int screenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dp2px(Context context, int dp) {
        // Adds 0.5 before truncating, to round to the nearest pixel. For example, 10dp at density
        // 2.75 is 27.5, plus 0.5 gives 28.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dp(Context context, int px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" 的时间已经过去时为 true
     */
    public static boolean laterThanNow(String time) {
        long millis = timeMillis(time);
        // Unparsable text gives -1 and therefore false. A time equal to now counts as already
        // passed.
        return millis >= 0 && millis <= System.currentTimeMillis();
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" 的毫秒数，无法解析时为 -1
     */
    public static long timeMillis(String time) {
        try {
            // Parsed in the device's default time zone. A null time throws NullPointerException
            // inside parse and also yields -1.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time).getTime();
        } catch (ParseException | NullPointerException e) {
            return -1;
        }
    }

    /**
     * 倒计时文字 "HH:mm:ss"
     */
    public static String countdown(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        // Hours are not capped at 24: 90061000 ms is 90061 s, shown as 25:01:01. Negative input
        // shows 00:00:00.
        return String.format(Locale.CHINA, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String inputStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        inputStream.close();
        // Decodes only after every byte is collected, so multibyte characters split across
        // 4096-byte reads stay intact. The stream is closed here.
        return out.toString("UTF-8");
    }
}
