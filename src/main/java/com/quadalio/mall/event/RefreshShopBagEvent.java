package com.quadalio.mall.event;

/**
 * 让购物车重新加载的事件
 */
public class RefreshShopBagEvent {
}
