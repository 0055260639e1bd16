package com.cymezo.tuanzi.entity

import android.graphics.Bitmap

/**
 * Pairs a Bitmap with a string id; both are read-only after construction.
 */
data class ReplaceBitmap(val id: String, val bmp: Bitmap)
