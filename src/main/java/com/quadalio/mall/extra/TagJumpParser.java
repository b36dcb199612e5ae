/*
 * Maps a tag's jump type to the product or shop screen and starts it with the tag's jump id as the
 * "id" extra; any other type opens nothing.
 */
package com.quadalio.mall.extra;

import android.content.Context;
import android.content.Intent;

import com.quadalio.mall.product.ShopActivity;
import com.quadalio.mall.product.TFProductActivity;
import com.quadalio.mall.store.TFTagInfo;

/**
 * 打开标签指向的页面：商品或店铺
 */
public class TagJumpParser {
    public static final int JUMP_PRODUCT = 1;
    public static final int JUMP_STORE = 2;

    public static void parse(Context context, TFTagInfo tagInfo) {
        Class<?> target;
        if (tagInfo.getJumpType() == JUMP_PRODUCT) {
            target = TFProductActivity.class;
        } else if (tagInfo.getJumpType() == JUMP_STORE) {
            target = ShopActivity.class;
        } else {
            // Unknown jump types return before an Intent is built, so no screen opens.
            return;
        }
        Intent intent = new Intent(context, target);
        intent.putExtra("id", tagInfo.getJumpId());
        context.startActivity(intent);
    }
}
