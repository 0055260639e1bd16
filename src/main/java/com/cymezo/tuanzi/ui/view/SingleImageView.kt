package com.cymezo.tuanzi.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.view.View
import com.cymezo.tuanzi.entity.Figure
import com.cymezo.tuanzi.utils.Util

/**
 * A picture pasted on the cut-out canvas. The view fills its parent and draws [bitmap] scaled by
 * [mScale] and turned by the figure's angle about [centerPoint] (parent coordinates; the middle of
 * the view until one is set). [viewMatrix] and [bitmapLoction] are what the export uses to draw the
 * same picture on the background. A SingleTouchView moves, turns and scales it.
 */
class SingleImageView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private var source: Bitmap? = null
    private var center: PointF? = null

    /** The gap between the picture and the frame drawn around it. */
    internal val framePadding = Util.dp2Px(4)

    /** Degrees the picture is turned clockwise; starts at the figure's angle. */
    internal var degree = 0f
        set(value) {
            field = value
            invalidate()
        }

    var mFigure: Figure? = null
        set(value) {
            field = value
            degree = value?.angle?.toFloat() ?: 0f
        }

    /** View pixels per bitmap pixel. */
    var mScale = 1f
        set(value) {
            field = value
            invalidate()
        }

    val bitmap: Bitmap
        get() = source!!

    internal val hasPicture: Boolean
        get() = source != null

    var imageBitamp: Bitmap
        get() = bitmap
        set(value) {
            source = value
            invalidate()
        }

    var centerPoint: PointF
        get() = center ?: PointF(width / 2f, height / 2f)
        set(value) {
            center = value
            invalidate()
        }

    /** The picture's centre in the parent, where the export places it. */
    val bitmapLoction: PointF
        get() = centerPoint

    /** Scale and turn, without the move: what the picture looks like on screen. */
    val viewMatrix: Matrix
        get() = Matrix().apply {
            postScale(mScale, mScale)
            postRotate(degree)
        }

    /** The size the picture takes on screen, frame padding included. */
    val mViewWidth: Int
        get() = shownBounds().width().toInt() + 2 * framePadding

    val mViewHeight: Int
        get() = shownBounds().height().toInt() + 2 * framePadding

    /** Bitmap to parent coordinates. */
    internal fun drawMatrix(): Matrix = Matrix().apply {
        val bmp = source ?: return@apply
        postTranslate(-bmp.width / 2f, -bmp.height / 2f)
        postConcat(viewMatrix)
        val c = centerPoint
        postTranslate(c.x, c.y)
    }

    private fun shownBounds(): RectF {
        val bmp = source ?: return RectF()
        return RectF(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat()).also { viewMatrix.mapRect(it) }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bmp = source ?: return
        if (bmp.isRecycled) return
        canvas.drawBitmap(bmp, drawMatrix(), paint)
    }

    /** Lets go of the picture; the view draws nothing after this. */
    fun onDestroy() {
        source = null
        invalidate()
    }
}
