/*
 * Runs when a dynamic animation ends and shows the face selection overlay for the first frame,
 * provided facePointMap has an entry at key 0. An existing FacePointView is simply shown again.
 * Otherwise one is built, sized to main_img's measured size, from frame 0's points, from getRatio
 * applied to frame 0's bytes, and from frame 0's drg value, then added to frame_layout. Tapping a
 * face on it selects that face and swaps the adapter's list to that face's bitmaps.
 */
package com.cymezo.tuanzi.ui.facefactory

import android.util.Size
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.dynamicanimation.animation.DynamicAnimation

import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.ui.camera.CameraViewActivity
import com.cymezo.tuanzi.ui.view.FacePointView

class FaceRvaAnimationListener(
    private val activity: FaceFactoryActivity,
    private val topBarHeight: Int
) : DynamicAnimation.OnAnimationEndListener {
    override fun onAnimationEnd(
        animation: DynamicAnimation<*>?,
        canceled: Boolean,
        value: Float,
        velocity: Float
    ) {
        //人脸的框
        if (null != activity.facePointMap[0]) {
            if (null != activity.facePointView){
                activity.facePointView!!.show()
            }else{
                // Creation happens only while the field is null, so later animation ends reuse
                // this view and frame_layout holds a single overlay.
                activity.facePointView =
                    FacePointView(
                        activity,
                        Size(
                            activity.findViewById<ImageView>(R.id.main_img).measuredWidth,
                            activity.findViewById<ImageView>(R.id.main_img).measuredHeight
                        ),
                        activity.facePointMap[0]!!,
                        activity.getRatio(
                            CameraViewActivity.weak!!.get()!!.frameList[0].bytes!!
                        )!!,
                        CameraViewActivity.weak!!.get()!!.frameList[0].drg
                    )
                activity.facePointView!!.setFacePointTouchListener(
                    object : FacePointView.FacePointTouchListener {
                        override fun OnFaceItemClick(pos: Int) {
                            //人脸动画过程不响应选择
                            if (activity.isFaceChanging) {
                                return
                            }
                            activity.facePointView?.selectIndex = pos
                            activity.facePointView?.postInvalidate()
                            if (null != activity.lastView) {
                                activity.lastView!!.visibility = View.GONE
                            }
                            if (null != activity.faceAdapter) {
                                // The bitmaps in replaceBitmap are recycled and the list is
                                // cleared before the new face's list is shown, so none of them may
                                // be drawn afterwards.
                                activity.replaceBitmap.forEach {
                                    it.bmp.recycle()
                                }
                                activity.replaceBitmap.clear()
                                // Clearing isClick on every item of the chosen face makes its list
                                // appear with nothing selected; if pos has no entry, this line
                                // throws.
                                activity.faceBmpMap[pos]!!.forEach { s ->
                                    s.isClick = false
                                }
                                activity.faceAdapter!!.setNewInstance(activity.faceBmpMap[pos])

                            }
                        }

                    })

                activity.findViewById<FrameLayout>(R.id.frame_layout)
                    .addView(activity.facePointView)
            }
        }
    }
}
