/*
 * Pairs a nullable, reassignable Bitmap with two fixed Int values, w and h.
 */
package com.cymezo.tuanzi.entity

import android.graphics.Bitmap

data class BframeBean(var bytes: Bitmap?, val w: Int, val h: Int)
