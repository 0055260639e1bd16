/*
 * Pairs an order_id string with the WeChatOrder stored in wechatpay_order_string.
 */
package com.cymezo.tuanzi.entity

data class WeChatBean(var order_id: String,
                      var wechatpay_order_string: WeChatOrder) {
}
