/*
 * Wraps a list of bitmaps in a BaseBean subclass under the field data.
 */
package com.cymezo.tuanzi.entity

import android.graphics.Bitmap

data class FullpreBean(
    var data: List<Bitmap>
) : BaseBean()
