/*
 * Wraps one ImBean as the mutable data field of a BaseBean subclass.
 */
package com.cymezo.tuanzi.entity

data class ImBeanBack(var data: ImBean) : BaseBean()
