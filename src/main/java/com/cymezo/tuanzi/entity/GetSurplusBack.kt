/*
 * Wraps one GetSurplusBean as the mutable data field of a BaseBean subclass.
 */
package com.cymezo.tuanzi.entity

data class GetSurplusBack(var data: GetSurplusBean) : BaseBean()
