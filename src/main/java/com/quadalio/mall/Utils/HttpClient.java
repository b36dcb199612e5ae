/*
 * Sends JSON POST requests to the server on a cached thread pool and delivers each outcome on the
 * main thread through a ReqCallBack. Every public request method builds a body and passes it to
 * post. The page and extra variants first copy the caller's params, so their added keys never
 * reach the caller's object. post reads the login state on the calling thread and sends the user
 * id as a header. It reports a 200 response body as success and anything else as a failure
 * message. AnswerCallBack adds handling of the server's CODE/ERROR reply on top of that.
 */
package com.quadalio.mall.Utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quadalio.mall.AppUrl;
import com.quadalio.mall.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 与商城服务器通信：每个请求都是 POST 到 地址+action，请求体为 JSON；
 * 在后台线程执行，结果回到主线程
 */
public class HttpClient {
    /**
     * Page size used by the four-argument page request.
     */
    private static final int DEFAULT_PAGE_SIZE = 20;
    private static HttpClient instance;
    /**
     * A cached pool creates threads as needed, so concurrent requests run side by side instead of
     * queuing.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so callbacks can update views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ReqCallBack {
        void onReqSuccess(String result);

        void onReqFailed(String errorMsg);
    }

    /**
     * 应答的 CODE 为 200 时交给 onAnswer；否则提示服务器的 ERROR，请求失败时提示失败原因，
     * 应答无法解析时提示网络错误
     */
    public abstract static class AnswerCallBack implements ReqCallBack {
        private final Context context;

        public AnswerCallBack(Context context) {
            this.context = context;
        }

        protected abstract void onAnswer(JSONObject answer) throws JSONException;

        @Override
        public void onReqSuccess(String result) {
            try {
                JSONObject answer = new JSONObject(result);
                // getInt throws when CODE is missing or not a number, which ends in the
                // network-error toast. A JSONException thrown from onAnswer ends there too.
                if (answer.getInt("CODE") == 200) {
                    onAnswer(answer);
                } else {
                    ToastUtils.showToast(context, answer.optString("ERROR"));
                }
            } catch (JSONException e) {
                ToastUtils.showToast(context, context.getString(R.string.net_error));
            }
        }

        @Override
        public void onReqFailed(String errorMsg) {
            ToastUtils.showToast(context, errorMsg);
        }
    }

    public static synchronized HttpClient getInstance(Context context) {
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    /**
     * A null params becomes an empty body; otherwise the caller's own object is sent as it is.
     */
    public void requestAsyn(String action, int type, JSONObject params, ReqCallBack callBack) {
        post(action, params == null ? new JSONObject() : params, callBack);
    }

    public void requestAsynPost(String action, JSONObject params, ReqCallBack callBack) {
        requestAsyn(action, 1, params, callBack);
    }

    public void requestAsynExtra(String action, JSONObject params, JSONObject extra, ReqCallBack callBack) {
        JSONObject body = copy(params);
        try {
            if (extra != null) {
                Iterator<String> keys = extra.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Keys from extra overwrite same-named keys in the copy of params. For
                    // example, params {A:1} with extra {A:2,B:3} sends {A:2,B:3}.
                    body.put(key, extra.get(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(action, body, callBack);
    }

    public void requestAsynWithPageIndex(String action, int pageIndex, JSONObject params, ReqCallBack callBack) {
        requestAsynWithPageIndex(action, pageIndex, DEFAULT_PAGE_SIZE, params, callBack);
    }

    public void requestAsynWithPageIndex(String action, int pageIndex, int pageSize, JSONObject params, ReqCallBack callBack) {
        JSONObject body = copy(params);
        try {
            // Written after the copy, so these two keys replace any same keys already in params.
            body.put("PAGE_INDEX", pageIndex);
            body.put("PAGE_SIZE", pageSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post(action, body, callBack);
    }

    /**
     * Round-trips through a string so the body is a separate object from the caller's. Null gives
     * an empty object.
     */
    private JSONObject copy(JSONObject params) {
        try {
            return params == null ? new JSONObject() : new JSONObject(params.toString());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private void post(final String action, final JSONObject body, final ReqCallBack callBack) {
        // Login state is read here on the caller's thread, before the background task starts.
        final String userId = UserInfo.instance().isLogin() ? UserInfo.instance().getUserId() : null;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result = null;
                String error;
                try {
                    // The action is appended to the slash-terminated base from AppUrl.server, so
                    // an action with a leading slash would give a double slash.
                    HttpURLConnection conn = (HttpURLConnection) new URL(AppUrl.server() + action).openConnection();
                    // Allows 10 s to connect and 20 s to read. Exceeding either throws, and that
                    // is reported as the connection failure text.
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(20000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    if (userId != null) {
                        conn.setRequestProperty("USER_ID", userId);
                    }
                    OutputStream out = conn.getOutputStream();
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    out.close();
                    int status = conn.getResponseCode();
                    // Only status 200 counts as success. Any other status passes the error body,
                    // or "HTTP " plus the code when there is no body, to onReqFailed.
                    if (status == HttpURLConnection.HTTP_OK) {
                        result = MallUtil.inputStreamToString(conn.getInputStream());
                        error = null;
                    } else {
                        InputStream err = conn.getErrorStream();
                        error = err != null ? MallUtil.inputStreamToString(err) : "HTTP " + status;
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    // Any exception, including timeouts and stream errors, leaves result null and
                    // sets the fixed failure text.
                    error = "网络连接失败";
                }
                // success is non-null only after a 200 response, and that alone decides which
                // callback runs on the main thread.
                final String success = result;
                final String failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (success != null) {
                            callBack.onReqSuccess(success);
                        } else {
                            callBack.onReqFailed(failure);
                        }
                    }
                });
            }
        });
    }
}
