/*
 * Pairs a nullable, replaceable Bitmap with three fixed integers: w, h, drg.
 */
package com.cymezo.tuanzi.entity

import android.graphics.Bitmap

data class frameBean(
    var bytes: Bitmap?,
    val w: Int,
    val h: Int,
    val drg: Int
)
