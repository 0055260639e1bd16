/*
 * Couples a title with a non-null Bitmap and a mask flag; all three are mutable.
 */
package com.cymezo.tuanzi.entity

import android.graphics.Bitmap

data class CameraEntity(var title: String, var path: Bitmap, var isMask: Boolean)
