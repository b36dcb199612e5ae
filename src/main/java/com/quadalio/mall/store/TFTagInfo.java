/*
 * Reads a tag's display name and its jump target from a JSON object. Missing keys give an empty
 * name or id and jump type 0, which is neither of the two types above.
 */
package com.quadalio.mall.store;

import org.json.JSONObject;

/**
 * 商品标签：名称，以及它指向的商品（JUMP_TYPE 1）或店铺（JUMP_TYPE 2）
 */
public class TFTagInfo {
    private final String name;
    private final int jumpType;
    private final String jumpId;

    public TFTagInfo(JSONObject object) {
        name = object.optString("TAG_NAME");
        jumpType = object.optInt("JUMP_TYPE");
        jumpId = object.optString("JUMP_ID");
    }

    public String getName() {
        return name;
    }

    public int getJumpType() {
        return jumpType;
    }

    public String getJumpId() {
        return jumpId;
    }
}
