/*
 * Holds an order id and its order string, both non-null and mutable.
 */
package com.cymezo.tuanzi.entity

data class AliPayBean(var order_id:String,var order_string:String)
