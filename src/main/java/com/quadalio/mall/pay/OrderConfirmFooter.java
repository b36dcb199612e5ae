package com.quadalio.mall.pay;

/**
 * 订单确认页的页脚（页脚现由 ConfirmAdaper 的 ConfirmFooterHold 显示）
 */
public class OrderConfirmFooter {
}
