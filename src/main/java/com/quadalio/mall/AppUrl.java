/*
 * Supplies the server base URL and the mini program share type. server() adds a trailing slash
 * when it is missing, so callers such as HttpClient can append an action path directly.
 */
package com.quadalio.mall;

import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;

/**
 * 服务器地址：JVM 属性 mall.server 指定时用它，否则用本机的默认地址
 */
public class AppUrl {
    public static final String DEFAULT_SERVER = "http://127.0.0.1:8900/";

    public static String server() {
        String url = System.getProperty("mall.server", DEFAULT_SERVER);
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * 分享的小程序类型：正式版
     */
    public static int shareType() {
        return WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE;
    }
}
