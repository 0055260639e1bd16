package com.cymezo.tuanzi.entity

/**
 * BaseBean subtype whose data payload is a single string.
 */
data class NewVersionBean(var data: String) : BaseBean()
