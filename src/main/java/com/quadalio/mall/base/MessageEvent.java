/*
 * Immutable holder for one string, set once in the constructor and read through getMessage.
 */
package com.quadalio.mall.base;

/**
 * 通过 EventBus 传递的一条消息
 */
public class MessageEvent {
    private final String message;

    public MessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
