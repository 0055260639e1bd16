/*
 * Wraps one InfoEntity as the mutable data field of a BaseBean subclass.
 */
package com.cymezo.tuanzi.entity

data class InfoBean(var data: InfoEntity) : BaseBean()
