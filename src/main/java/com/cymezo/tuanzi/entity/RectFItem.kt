package com.cymezo.tuanzi.entity

import android.graphics.RectF

/**
 * Pairs a RectF with an integer num; both are read-only after construction.
 */
data class RectFItem(val num: Int, val rectf: RectF)
