/*
 * Pairs an optional image URL with an optional bitmap in a BaseBean subclass.
 */
package com.cymezo.tuanzi.entity

import android.graphics.Bitmap

data class FullImgEntity(
    var url : String?,
    val bitmap: Bitmap?
) : BaseBean()
