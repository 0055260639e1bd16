/*
 * Holds a numbered, nullable bitmap with a mutable click flag, a string and a frame index.
 */
package com.cymezo.tuanzi.entity

import android.graphics.Bitmap

data class FaceItem(
    val num : Int,
    var bitmap: Bitmap?,
    var isClick : Boolean,
    var st : String,
    val frame : Int = 0 // 截图所在的帧（照片）序号
)
