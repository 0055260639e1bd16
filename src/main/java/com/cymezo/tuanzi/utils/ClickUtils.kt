package com.cymezo.tuanzi.utils

import android.graphics.Bitmap
import android.graphics.RectF
import android.os.SystemClock
import android.view.View
import android.widget.ImageView

/** Taps closer together than this are dropped, so a double tap acts once. */
private const val CLICK_INTERVAL_MS = 500L

/** Runs block on a tap of this view. */
fun View.onClick(block: () -> Unit) {
    var last = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (last == 0L || now - last >= CLICK_INTERVAL_MS) {
            last = now
            block()
        }
    }
}

/** The same as view.onClick(block). */
@JvmName("onClickOf")
fun onClick(view: View, block: () -> Unit) = view.onClick(block)

/**
 * Where the bitmap shows in this ImageView: [x scale, y scale, left offset, top offset, 0], the
 * scales being shown size / bitmap size and the offsets the picture's top-left corner in the view.
 * Needs the view laid out (its image matrix set).
 */
fun ImageView.getRatio(bitmap: Bitmap?): FloatArray {
    val d = drawable
    val rect = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
    imageMatrix.mapRect(rect)
    val bmpW = bitmap?.width ?: d.intrinsicWidth
    val bmpH = bitmap?.height ?: d.intrinsicHeight
    return floatArrayOf(rect.width() / bmpW, rect.height() / bmpH, rect.left, rect.top, 0f)
}

/** The same as imageView.getRatio(bitmap). */
@JvmName("getRatioOf")
fun getRatio(imageView: ImageView, bitmap: Bitmap): FloatArray = imageView.getRatio(bitmap)
