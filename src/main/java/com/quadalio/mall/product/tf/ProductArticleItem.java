/*
 * Pairs an image path read from COVER with a height field that stays writable, so a measured size
 * can be cached on the item after construction.
 */
package com.quadalio.mall.product.tf;

import org.json.JSONObject;

/**
 * 商品图文中的一张图片，高度量出之前为 0
 */
public class ProductArticleItem {
    private final String cover;
    private int height;

    public ProductArticleItem(JSONObject object) {
        cover = object.optString("COVER");
    }

    public String getCover() {
        return cover;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
