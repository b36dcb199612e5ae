/*
 * Singleton for the signed-in user. Profile fields from a login answer are written to a private
 * SharedPreferences file, and each getter reads them back from it, so the data survives restarts.
 * Being logged in means the file holds a USER_ID key. The pending tab tag and wxCode live only in
 * memory on the instance.
 */
package com.quadalio.mall.Utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadalio.mall.GmallApplication;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 当前登录用户：登录应答里的字段和积分规则保存在 SharedPreferences，重启后仍然登录
 */
public class UserInfo {
    private static final String PREFS = "user_info";
    private static UserInfo instance;
    /**
     * -1 means no pending tab. MainActivity.onResume acts on a non-negative value and resets it to
     * -1.
     */
    private int tabBarTag = -1;
    private String wxCode = "";

    public static synchronized UserInfo instance() {
        if (instance == null) {
            instance = new UserInfo();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        // Relies on GmallApplication.onCreate having set mContext; every stored getter goes
        // through here.
        return GmallApplication.mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * 保存登录应答的 DATA
     */
    public void login(JSONObject data) {
        // A missing SCORE_RULE object is stored as "{}", so getScoreRuleMap then returns an empty
        // map.
        JSONObject rule = data.optJSONObject("SCORE_RULE");
        // Missing fields are saved as empty strings or 0 by the opt getters. USER_ID is written in
        // every case, so isLogin becomes true after any login call. apply writes to disk in the
        // background, but the next read already sees the values.
        prefs().edit()
                .putString("USER_ID", data.optString("USER_ID"))
                .putString("NICK_NAME", data.optString("NICK_NAME"))
                .putString("PORTRAIT", data.optString("PORTRAIT"))
                .putInt("GENDER", data.optInt("GENDER"))
                .putString("PHONE_NO", data.optString("PHONE_NO"))
                .putInt("SHOP_ID", data.optInt("SHOP_ID"))
                .putString("SCORE_RULE", rule == null ? "{}" : rule.toString())
                .apply();
    }

    public boolean isLogin() {
        // Checks mContext first, so a call before the application starts returns false instead of
        // reaching prefs().
        return GmallApplication.mContext != null && prefs().contains("USER_ID");
    }

    public String getUserId() {
        return prefs().getString("USER_ID", "");
    }

    public String getNickName() {
        return prefs().getString("NICK_NAME", "");
    }

    public String getPortrait() {
        return prefs().getString("PORTRAIT", "");
    }

    public int getGender() {
        return prefs().getInt("GENDER", 0);
    }

    public String getPhoneNo() {
        return prefs().getString("PHONE_NO", "");
    }

    public int getShopId() {
        return prefs().getInt("SHOP_ID", 0);
    }

    public Map<String, Object> getScoreRuleMap() {
        Map<String, Object> map = new HashMap<>();
        try {
            JSONObject rule = new JSONObject(prefs().getString("SCORE_RULE", "{}"));
            Iterator<String> keys = rule.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Each value is stored in its string form; for example, a rule {"A":10} gives the
                // map entry A to "10".
                map.put(key, rule.getString(key));
            }
        } catch (Exception e) {
            // Stored JSON that cannot be read leaves the map with only the entries added before
            // the error, possibly none.
            e.printStackTrace();
        }
        return map;
    }

    public String getWxCode() {
        return wxCode;
    }

    public void setWxCode(String wxCode) {
        this.wxCode = wxCode;
    }

    public int getTabBarTag() {
        return tabBarTag;
    }

    public void setTabBarTag(int tabBarTag) {
        this.tabBarTag = tabBarTag;
    }
}
