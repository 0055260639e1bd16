/*
 * Guide overlay that dims the screen, cuts a clear circle over imgView, and draws a line, a dot, a
 * button image and two lines of text beside it. imgView's on-screen position is read once at
 * construction and combined with its measured size on every draw. Tapping anywhere saves isFactory
 * as true and removes the view from root. destroy recycles the two bitmaps when the view is
 * registered as a lifecycle observer and its owner is destroyed.
 */
package com.cymezo.tuanzi.ui.view

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.Util

class FactoryMarkView(context: Context, var imgView: LinearLayout, var root: ViewGroup) : FrameLayout(context), LifecycleObserver {

    /**
     * Black at about 69% opacity (175 of 255) for the dimmed area.
     */
    private var maskColor = Color.argb(175, 0, 0, 0)

    private val btn = resources.openRawResource(R.mipmap.factory_mark_btn).use { BitmapFactory.decodeStream(it) }
    private val round = resources.openRawResource(R.mipmap.fatory_mark_round).use { BitmapFactory.decodeStream(it) }
    private var location = IntArray(2)
    private val maskPaint: Paint
    private val paint: Paint
    private var isShowing = false
    init {
        maskPaint = Paint().apply {
            style = Paint.Style.FILL
            isAntiAlias = true
            // DST_OUT erases what lies beneath wherever the circle is drawn, turning the mask into
            // a see-through hole.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            alpha = 255

        }
        paint = Paint().apply {
            style = Paint.Style.STROKE
            isAntiAlias = true
            isDither = true
            color = Color.parseColor("#ffffff")
            strokeWidth = Util.dp2Px(0.5f).toFloat()
        }

        // Captured only once, so if imgView moves later the guide does not follow.
        imgView.getLocationOnScreen(location)
        setWillNotDraw(false)

        setOnClickListener {
            SPUtils.getInstance().put("isFactory", true)

            dismiss()
        }

    }

    public val params=LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)


        // The offscreen layer confines the DST_OUT erase to the mask instead of the content under
        // this view.
        canvas!!.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null, Canvas.ALL_SAVE_FLAG)
        // 画出蒙层
        canvas.drawColor(maskColor)
        // The circle is centred on imgView: at (100, 800) with size 120 by 120 the centre is (160,
        // 860). The halves use integer division, so a width of 121 gives 60.
        var x = location[0].toFloat() + imgView.measuredWidth / 2
        var y = location[1].toFloat() + imgView.measuredHeight / 2
        var r = Util.dp2Px(35).toFloat()
        canvas.drawCircle(x, y, r, maskPaint)

        //画线和点

        var s_x = location[0].toFloat() + imgView.measuredWidth / 2

        var s_y = location[1].toFloat()

        var e_x = location[0].toFloat() + imgView.measuredWidth / 2

        // The line runs from imgView's top edge up to 135dp above its centre. The dot is drawn
        // centred on the line with its bottom at that end.
        var e_y = location[1].toFloat() + imgView.measuredHeight / 2 - Util.dp2Px(135)
        canvas.drawLine(s_x, s_y, e_x, e_y, paint)

        //画圆点
        canvas.drawBitmap(round, s_x - round.width / 2, e_y - round.height, paint)
        //画按钮
        canvas.drawBitmap(btn, location[0].toFloat() + imgView.measuredWidth + Util.dp2Px(10), location[1].toFloat() - btn.height - Util.dp2Px(20), paint)
        //画文字
        var t_x = location[0].toFloat() + imgView.measuredWidth + Util.dp2Px(10)
        var t_y = location[1].toFloat() + imgView.measuredHeight / 2 - Util.dp2Px(142)
        val p = Paint().apply {
            textSize = Util.sp2px(16f).toFloat()
            color = Color.parseColor("#ffffff")
        }
        canvas.drawText("当前已为您选择最美表情", t_x, t_y, p)
        var t_x2 = location[0].toFloat() + imgView.measuredWidth + Util.dp2Px(10)
        var t_y2 = location[1].toFloat() + imgView.measuredHeight / 2 - Util.dp2Px(115)
        val p2 = Paint().apply {
            textSize = Util.sp2px(14f).toFloat()
            color = Color.parseColor("#EEEEEE")
        }

        canvas.drawText("点这里可以更换选择", t_x2, t_y2, p2)
    }

    fun dismiss() {
        root.removeView(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        round.recycle()
        btn.recycle()
    }
}
