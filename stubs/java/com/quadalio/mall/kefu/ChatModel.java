package com.quadalio.mall.kefu;

/**
 * Stand-in for the customer-service chat SDK, whose service can't be had here: the product card
 * a chat opens with. Only the members the app calls.
 */
public class ChatModel {
    String title;
    String orderId;
    String price;
    String fromOrder;
    String describe;
    String imageUrl;
    String itemUrl;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setFromOrder(String fromOrder) {
        this.fromOrder = fromOrder;
    }

    public void setDescribe(String describe) {
        this.describe = describe;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setItemUrl(String itemUrl) {
        this.itemUrl = itemUrl;
    }
}
