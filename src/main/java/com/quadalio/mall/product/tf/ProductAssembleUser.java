/*
 * Immutable values read once from a non-null JSON object; absent keys take the JSON library's opt
 * defaults. The end time stays a raw string that the row view converts to milliseconds when
 * counting down.
 */
package com.quadalio.mall.product.tf;

import org.json.JSONObject;

/**
 * 一个正在进行的拼团：团 id、团长昵称和头像、还差几人、结束时间
 */
public class ProductAssembleUser {
    private final int id;
    private final String nickName;
    private final String portrait;
    private final int needNumber;
    private final String endTime;

    public ProductAssembleUser(JSONObject object) {
        id = object.optInt("ID");
        nickName = object.optString("NICK_NAME");
        portrait = object.optString("PORTRAIT");
        needNumber = object.optInt("NEED_NUMBER");
        endTime = object.optString("END_TIME");
    }

    public int getId() {
        return id;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPortrait() {
        return portrait;
    }

    public int getNeedNumber() {
        return needNumber;
    }

    public String getEndTime() {
        return endTime;
    }
}
