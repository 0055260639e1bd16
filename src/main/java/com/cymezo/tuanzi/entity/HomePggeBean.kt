/*
 * Wraps a read-only List of HomePggeEntity items as a BaseBean's data field.
 */
package com.cymezo.tuanzi.entity

data class HomePggeBean(var data: List<HomePggeEntity>) : BaseBean()
