/*
 * Response wrapper pairing an order payload with the success and error fields from BaseBean.
 */
package com.cymezo.tuanzi.entity

data class AliPayBack(var data:AliPayBean):BaseBean()
