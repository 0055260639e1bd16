/*
 * Waits until the preview layout has a real size, then installs one touch listener on the
 * viewfinder. That listener turns a one-finger tap into tap-to-focus and a two-finger gesture into
 * pinch zoom. The activity's isZoomStart flag carries state between events: a second finger sets
 * it, moves reach the scale detector only while it is set, and each lift clears it so the next tap
 * focuses again.
 */
package com.cymezo.tuanzi.ui.camera

import android.annotation.SuppressLint
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.SurfaceOrientedMeteringPointFactory
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.utils.Util

/*
* 预览页布局完成后，为取景框设置点击对焦与双指缩放
* */
class PreviewLayoutListener(val view: View, val activity: CameraViewActivity) :
    ViewTreeObserver.OnGlobalLayoutListener {

    @SuppressLint("ClickableViewAccessibility")
    override fun onGlobalLayout() {
        // Global layout can fire before measurement, so the listener is removed only once the size
        // is non-zero; the touch listener is then set exactly once.
        if (view.measuredWidth > 0 && view.measuredHeight > 0) { // view加载完成
            view.viewTreeObserver.removeOnGlobalLayoutListener(this) // 移除监听器，完成此操作后，该监听将不再被触发
            activity.findViewById<PreviewView>(R.id.viewFinder).setOnTouchListener { _, event ->
                when (event.action and MotionEvent.ACTION_MASK) {
                    // Down is consumed by falling through to true, so the view keeps receiving the
                    // move and up events of the gesture.
                    MotionEvent.ACTION_DOWN -> {
                    }
                    MotionEvent.ACTION_UP -> {
                        // A lift that ends a pinch skips focusing; the flag is cleared below in
                        // either case.
                        if (activity.camera != null && !activity.isZoomStart) {
                            activity.mAutoFocusMarker?.apply {
                                val focusSize = 65
                                // Centres the marker on the tap; if dp2Px(65) gave 180, a tap at
                                // (400, 600) moves the marker's corner to (310, 510).
                                val offsetX =
                                    event.x - Util.dp2Px(focusSize) / 2
                                val offsetY =
                                    event.y - Util.dp2Px(focusSize) / 2
                                translationX = offsetX
                                translationY = offsetY
                                onAutoFocusStart()
                            }
                            // Maps view coordinates to metering points using the viewfinder's
                            // current width and height.
                            val factory: MeteringPointFactory =
                                SurfaceOrientedMeteringPointFactory(
                                    activity.findViewById<PreviewView>(R.id.viewFinder).measuredWidth.toFloat(),
                                    activity.findViewById<PreviewView>(R.id.viewFinder).measuredHeight.toFloat()
                                )
                            val point = factory.createPoint(event.x, event.y)
                            try {
                                val camera = activity.camera!!
                                val cameraControl = camera.cameraControl
                                // Requests autofocus only, with auto-cancel disabled so the focus
                                // point holds instead of being reset after a timeout.
                                val future =
                                    cameraControl.startFocusAndMetering(
                                        FocusMeteringAction.Builder(
                                            point,
                                            FocusMeteringAction.FLAG_AF
                                        )
                                            .disableAutoCancel()
                                            .build()
                                    )
                                // Runs on the main executor because it updates the marker view.
                                future.addListener(Runnable {
                                    activity.mAutoFocusMarker!!.onAutoFocusEnd(true)
                                }, ContextCompat.getMainExecutor(activity))
                            } catch (e: CameraInfoUnavailableException) { // 无法访问相机进行对焦。
                                Log.d("ERROR", "cannot access camera", e)
                            }
                        }
                        activity.isZoomStart = false
                    }
                    MotionEvent.ACTION_POINTER_DOWN ->
                        if (event.pointerCount == 2) activity.isZoomStart = true
                    // Moves reach the scale detector only after a second finger went down; actions
                    // not listed return false as unhandled.
                    MotionEvent.ACTION_MOVE -> if (activity.isZoomStart) {
                        activity.scaleDetector?.onTouchEvent(event)
                    }
                    else -> return@setOnTouchListener false
                }
                true
            }
        }
    }
}
