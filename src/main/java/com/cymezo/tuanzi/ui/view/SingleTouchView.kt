/*
 * Lets the user move, turn, scale, remove and replace one picture on the canvas by touch, drawing
 * a dashed frame and round handles around it. All geometry comes from the picture's draw matrix:
 * corners() maps the picture's padded bounds forward through it for drawing and handle hits, and
 * inside() maps a touch back through its inverse. ACTION_DOWN picks a mode and snapshots the touch
 * point, centre, scale and angle. ACTION_MOVE works every new value out from that snapshot.
 * ACTION_UP fires remove or replace only if the finger lifts on the handle it went down on.
 * Selecting one view first deselects every sibling SingleTouchView in the same parent.
 */
package com.cymezo.tuanzi.ui.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import com.cymezo.tuanzi.entity.Figure
import com.cymezo.tuanzi.utils.Util
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * The handles of one figure on the cut-out canvas, laid over its [imageView]. The view fills its
 * parent but takes only touches on the figure or its handles. A touch on the figure selects it and
 * drags it; while selected, a frame shows with the handles: remove (top left, with
 * [isControlEnable]), replace (top right, with [isReplace]; [isCut] says whether the new picture is
 * to be cut out) and turn/scale (bottom right, with [isControlEnable]).
 */
class SingleTouchView(context: Context) : View(context), LifecycleObserver {

    /**
     * onRemove and onCheckImage fire only on ACTION_UP, after a press and release on the remove or
     * replace handle; onCheckImage passes the current isCut.
     */
    interface OnSingleListener {
        fun onRemove(view: SingleTouchView)
        fun onCheckImage(view: SingleTouchView, isCut: Boolean)
    }

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; NONE means this view does not
     * take the gesture.
     */
    private enum class Mode { NONE, DRAG, REMOVE, REPLACE, TURN }

    private var image: SingleImageView? = null
    private var editable = false
    private var mode = Mode.NONE
    /**
     * down and the three start fields below are captured on ACTION_DOWN, and each move is measured
     * from them rather than from the previous move.
     */
    private val down = PointF()
    private val startCenter = PointF()
    private var startScale = 1f
    private var startDegree = 0f
    /**
     * Drawn radius of each handle; a touch counts as on a handle within 1.5 times this.
     */
    private val iconRadius = Util.dp2Px(10).toFloat()

    private val framePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = Util.dp2Px(1).toFloat()
        pathEffect = DashPathEffect(floatArrayOf(Util.dp2Px(4).toFloat(), Util.dp2Px(3).toFloat()), 0f)
    }
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val glyphPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.WHITE
        strokeWidth = Util.dp2Px(2).toFloat()
    }

    var mFigure: Figure? = null
    var humanUrl: String = ""
    var index = 0
    var onSingleListener: OnSingleListener? = null
    var isCut = false
    var isReplace = false
    var isControlEnable = false
        set(value) {
            field = value
            invalidate()
        }

    var mScale = 1f
        set(value) {
            // Pushed to the picture so the frame, which is computed from the picture, moves with
            // it; a turn gesture also sets scale through here.
            field = value
            image?.mScale = value
            invalidate()
        }

    var imageDegree = 0
        set(value) {
            // A turn gesture writes the picture's degree directly rather than through this
            // property.
            field = value
            image?.degree = value.toFloat()
            invalidate()
        }

    /** The picture this view moves; it takes this view's scale and angle. */
    var imageView: SingleImageView
        get() = image!!
        set(value) {
            // Copies the current scale and angle over, so a picture attached after mScale or
            // imageDegree were set starts in step with them.
            image = value
            value.mScale = mScale
            value.degree = imageDegree.toFloat()
            invalidate()
        }

    /**
     * Reads and writes go through imageView, so a picture must already be attached.
     */
    var centerPoint: PointF
        get() = imageView.centerPoint
        set(value) {
            imageView.centerPoint = value
            invalidate()
        }

    val mViewWidth: Int
        get() = imageView.mViewWidth

    val mViewHeight: Int
        get() = imageView.mViewHeight

    fun setEditable(editable: Boolean) {
        // editable means selected: the frame and handles are drawn and handle hits are checked
        // only while it is true.
        this.editable = editable
        invalidate()
    }

    fun replaceImage(bitmap: Bitmap) {
        imageView.imageBitamp = bitmap
        invalidate()
    }

    /** Takes the picture off the canvas with this view; runs at the latest when the screen goes. */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        // Removes the picture from its own parent before destroying it; with image null, live() is
        // null, so touches and drawing stop.
        image?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.onDestroy()
        }
        image = null
        onSingleListener = null
    }

    /** The picture while it is still shown. */
    private fun live(): SingleImageView? = image?.takeIf { it.hasPicture }

    /** Frame corners in parent coordinates: top left, top right, bottom right, bottom left. */
    private fun corners(): FloatArray {
        // With no live picture this returns all zeros; onTouchEvent and onDraw check live() before
        // calling it.
        val img = live() ?: return FloatArray(8)
        val bmp = img.bitmap
        // Padding is divided by the scale before the matrix maps the points.
        val p = img.framePadding / img.mScale
        val pts = floatArrayOf(-p, -p, bmp.width + p, -p, bmp.width + p, bmp.height + p, -p, bmp.height + p)
        img.drawMatrix().mapPoints(pts)
        return pts
    }

    /**
     * corner indexes follow corners(): 0 top left, 1 top right, 2 bottom right. With iconRadius 30
     * px, a touch within 45 px of the corner hits.
     */
    private fun near(pts: FloatArray, corner: Int, x: Float, y: Float) =
        hypot(x - pts[corner * 2], y - pts[corner * 2 + 1]) <= iconRadius * 1.5f

    /** Whether (x, y) is on the picture or its frame. */
    private fun inside(x: Float, y: Float): Boolean {
        val img = live() ?: return false
        val inverse = Matrix()
        // A matrix that cannot be inverted, for example one with scale 0, makes every point count
        // as outside.
        if (!img.drawMatrix().invert(inverse)) return false
        val pt = floatArrayOf(x, y)
        inverse.mapPoints(pt)
        val p = img.framePadding / img.mScale
        return pt[0] >= -p && pt[1] >= -p && pt[0] <= img.bitmap.width + p && pt[1] <= img.bitmap.height + p
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a live picture the touch is refused, so it reaches the views underneath.
        val img = live() ?: return false
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val pts = corners()
                // Checked in order remove, replace, turn, then body, so a point near two handles
                // takes the first. Handles are tested only while editable, so the first touch on
                // an unselected figure can only select and drag it.
                mode = when {
                    editable && isControlEnable && near(pts, 0, x, y) -> Mode.REMOVE
                    editable && isReplace && near(pts, 1, x, y) -> Mode.REPLACE
                    editable && isControlEnable && near(pts, 2, x, y) -> Mode.TURN
                    inside(x, y) -> Mode.DRAG
                    else -> Mode.NONE
                }
                // This view fills its parent, so a touch off the figure must return false to reach
                // overlapping figures or the canvas below.
                if (mode == Mode.NONE) return false
                // Clears editable on every SingleTouchView sibling, this one included, and then
                // selects this one, so only one frame shows at a time.
                if (!editable) {
                    (parent as? ViewGroup)?.let { group ->
                        for (i in 0 until group.childCount) (group.getChildAt(i) as? SingleTouchView)?.setEditable(false)
                    }
                    setEditable(true)
                }
                down.set(x, y)
                startCenter.set(img.centerPoint)
                startScale = img.mScale
                startDegree = img.degree
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                when (mode) {
                    // The new centre is the start centre plus the total finger offset since the
                    // touch went down.
                    Mode.DRAG -> centerPoint = PointF(startCenter.x + x - down.x, startCenter.y + y - down.y)
                    Mode.TURN -> {
                        // Scale grows by the ratio of the finger's distances from the start
                        // centre: 100 px at the touch-down and 150 px now gives startScale times
                        // 1.5. A touch-down exactly on the centre gives 0, so scaling is skipped
                        // there.
                        val from = hypot(down.x - startCenter.x, down.y - startCenter.y)
                        if (from > 0f) mScale = startScale * hypot(x - startCenter.x, y - startCenter.y) / from
                        // The turn is the change in the finger's angle around the start centre:
                        // from 0° to 90° adds 90 to startDegree.
                        val turned = Math.toDegrees(
                            (atan2(y - startCenter.y, x - startCenter.x) - atan2(down.y - startCenter.y, down.x - startCenter.x)).toDouble()
                        ).toFloat()
                        img.degree = startDegree + turned
                        invalidate()
                    }
                    else -> {}
                }
                return mode != Mode.NONE
            }
            MotionEvent.ACTION_UP -> {
                // Remove or replace fires only if the finger is still near the same handle on
                // release; sliding off cancels it. Drag and turn need nothing more on release.
                val pts = corners()
                val done = mode
                mode = Mode.NONE
                when {
                    done == Mode.REMOVE && near(pts, 0, x, y) -> onSingleListener?.onRemove(this)
                    done == Mode.REPLACE && near(pts, 1, x, y) -> onSingleListener?.onCheckImage(this, isCut)
                }
                return done != Mode.NONE
            }
            // After a cancel the mode is NONE, so the call returns false.
            MotionEvent.ACTION_CANCEL -> mode = Mode.NONE
        }
        return mode != Mode.NONE
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Only the selected view draws its frame and handles.
        if (!editable || live() == null) return
        val pts = corners()
        val frame = Path().apply {
            moveTo(pts[0], pts[1])
            // The four mapped corners are joined in order, so the frame follows the picture's
            // rotation.
            for (i in 1..3) lineTo(pts[i * 2], pts[i * 2 + 1])
            close()
        }
        canvas.drawPath(frame, framePaint)
        val r = iconRadius
        // Remove handle at the top left with an X glyph, turn handle at the bottom right with a
        // 270° arc; both are shown only when isControlEnable is set, matching the hit tests.
        if (isControlEnable) {
            icon(canvas, pts[0], pts[1], Color.parseColor("#FF5A5F"))
            canvas.drawLine(pts[0] - r / 2, pts[1] - r / 2, pts[0] + r / 2, pts[1] + r / 2, glyphPaint)
            canvas.drawLine(pts[0] + r / 2, pts[1] - r / 2, pts[0] - r / 2, pts[1] + r / 2, glyphPaint)
            icon(canvas, pts[4], pts[5], Color.parseColor("#2EAA5A"))
            canvas.drawArc(pts[4] - r / 2, pts[5] - r / 2, pts[4] + r / 2, pts[5] + r / 2, 0f, 270f, false, glyphPaint)
        }
        if (isReplace) {
            // Replace handle at the top right with a square glyph.
            icon(canvas, pts[2], pts[3], Color.parseColor("#3F8CFF"))
            canvas.drawRect(pts[2] - r / 2, pts[3] - r / 2, pts[2] + r / 2, pts[3] + r / 2, glyphPaint)
        }
    }

    private fun icon(canvas: Canvas, x: Float, y: Float, color: Int) {
        iconPaint.color = color
        canvas.drawCircle(x, y, iconRadius, iconPaint)
    }
}
