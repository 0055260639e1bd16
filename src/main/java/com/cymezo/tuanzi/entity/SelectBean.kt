package com.cymezo.tuanzi.entity

import android.graphics.Bitmap

/**
 * Bundles numbered rectangles with a bitmap and a byte array; equality compares the bytes by
 * reference.
 */
data class SelectBean(val rectF: ArrayList<RectFItem>, val bytes: ByteArray, val bitmap: Bitmap)
