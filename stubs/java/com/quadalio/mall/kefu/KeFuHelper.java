package com.quadalio.mall.kefu;

import android.content.Intent;

import com.quadalio.mall.GmallApplication;

/**
 * Stand-in for the customer-service chat SDK, whose service can't be had here: startChat opens a
 * plain screen showing the configured product card (KeFuChatActivity).
 */
public class KeFuHelper {
    private static final KeFuHelper INSTANCE = new KeFuHelper();
    private ChatModel chatModel;

    public static KeFuHelper getInstance() {
        return INSTANCE;
    }

    public void configChatModel(ChatModel chatModel) {
        this.chatModel = chatModel;
    }

    public void startChat() {
        Intent intent = new Intent(GmallApplication.mContext, KeFuChatActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (chatModel != null) {
            intent.putExtra("title", chatModel.title);
            intent.putExtra("price", chatModel.price);
            intent.putExtra("image", chatModel.imageUrl);
        }
        GmallApplication.mContext.startActivity(intent);
    }
}
