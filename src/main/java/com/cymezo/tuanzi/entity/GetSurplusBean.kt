/*
 * Holds three mutable integer counts: adv_count, surplus_count and wx_share.
 */
package com.cymezo.tuanzi.entity

data class GetSurplusBean(var adv_count: Int, var surplus_count: Int, var wx_share: Int)
