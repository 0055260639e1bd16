/*
 * Overlay that draws one nine-patch frame per point box and reports taps on those boxes. The
 * constructor maps each Point through ratio into a view-space RectF. onDraw frames the box at
 * selectIndex with the select bitmap and the rest with un_select. Taps go through onTouch to a
 * FacePointTouchListener, and remove releases the bitmaps and clears the boxes and the listener.
 */
package com.cymezo.tuanzi.ui.view

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.NinePatch
import android.graphics.Paint
import android.graphics.RectF
import android.util.Log
import android.util.Size
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleObserver
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.entity.Point
import com.cymezo.tuanzi.utils.Util

/**
 * ratio maps point coordinates to view pixels as [x scale, y scale, x offset, y offset].
 * For example, left 100 with scale 0.5 and offset 20 gives 70.
 */
class FacePointView(
        context: Context, var size: Size, var points: ArrayList<Point>, var ratio: FloatArray, var rotation: Int)
    : FrameLayout(context), LifecycleObserver, View.OnTouchListener {
    /**
     * Index into rectArray of the box drawn as selected; 0 highlights the first box. onTouch never
     * changes it.
     */
    var selectIndex = 0
    private val rectArray = ArrayList<RectF>()
    private val select = resources.openRawResource(R.drawable.face_select).use { BitmapFactory.decodeStream(it) }
    private val un_select = resources.openRawResource(R.drawable.face_un_select).use { BitmapFactory.decodeStream(it) }
    private var paint: Paint? = null
    private var listener: FacePointTouchListener? = null

    init {
        paint = Paint().apply {
            style = Paint.Style.STROKE
            isAntiAlias = true
            isDither = true
            color = Color.parseColor("#ffffff")
            strokeWidth = Util.dp2Px(1).toFloat()
        }

        for (point in points) {
            rectArray.add(RectF(point.left * ratio[0] + ratio[2],
                    point.top * ratio[1] + ratio[3],
                    point.right * ratio[0] + ratio[2],
                    point.bottom * ratio[1] + ratio[3]
                    ))
        }
        // FrameLayout skips onDraw by default, so without this no frames would be drawn.
        setWillNotDraw(false)
        setOnTouchListener(this)


    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores the measure specs and always takes the constructor's fixed size.
        setMeasuredDimension(size.width,size.height)

        Log.e("onMeasure",size.width.toString()+" "+size.height)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        for (n in rectArray.withIndex()) {
            if (n.index == selectIndex) {
                // The nine-patch chunk lets the frame's borders stretch to any box size instead of
                // scaling the whole bitmap.
                NinePatch(select, select.ninePatchChunk, null).draw(canvas, n.value)
            } else {
                NinePatch(un_select, un_select.ninePatchChunk, null).draw(canvas, n.value)
            }
        }
    }

    fun remove() {
        if (select != null && !select.isRecycled) {
            select.recycle()

        }

        if (un_select != null && !un_select.isRecycled) {
            un_select.recycle()

        }
        // With rectArray empty, later draws and taps do nothing.
        rectArray.clear()
        paint = null
        listener = null

    }

    fun show() {
        this.visibility = View.VISIBLE
    }

    fun dismiss() {
        this.visibility = View.GONE
    }

    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (event!!.action == MotionEvent.ACTION_UP) {
            for (s in rectArray.withIndex()) {

                // Every box that contains the lift point and whose index isn't selectIndex is
                // reported, so overlapping boxes can give more than one callback.
                if (s.value.contains(event.x, event.y)) {
                    if (selectIndex != s.index) {
                        listener?.OnFaceItemClick(s.index)
                    }
                }

            }
        }

        // Consuming ACTION_DOWN is what lets the matching ACTION_UP arrive here.
        return true

    }

    fun setFacePointTouchListener(ls: FacePointTouchListener) {
        this.listener = ls
    }


    interface FacePointTouchListener {
        fun OnFaceItemClick(pos: Int)
    }
}
