package com.cymezo.tuanzi.entity

/**
 * Records whether a call succeeded, along with the function name.
 */
data class ResultBean(val success: Boolean, val funName: String)
