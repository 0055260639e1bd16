/*
 * Closes the floating panel. It clears the posture image and brings back the cut-out button when
 * there is no connection and a home item is selected. If the panel is showing, it slides the panel
 * left with a spring and then hides it.
 */
package com.cymezo.tuanzi.ui.camera

import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import com.cymezo.tuanzi.R
import io.reactivex.rxjava3.functions.Consumer

class FloatingViewConsumer(val activity: CameraViewActivity) : Consumer<Unit?> {
    override fun accept(t: Unit?) {
        CameraViewActivity.setPostureImg("")
        if (activity.model.connectStatus.value != CameraViewModel.ConnectStatus.CONNECT_SUCCESS) {
            if (activity.model.selectHomeData != null)
                activity.findViewById<ImageButton>(R.id.cut_out).visibility = View.VISIBLE
        }
        if (activity.findViewById<RelativeLayout>(R.id.floating_view).visibility == View.VISIBLE) {
            val springAnim = SpringAnimation(
                activity.findViewById<RelativeLayout>(R.id.floating_view),
                SpringAnimation.TRANSLATION_X
            )
            // The target translation is minus the panel's measured width, so a panel 300 px wide
            // ends at -300, shifted left by its full width.
            val springForce = SpringForce(-activity.findViewById<RelativeLayout>(
                R.id.floating_view
            ).measuredWidth.toFloat())
            // A damping ratio of 1 is critical damping, so the panel settles without overshooting
            // past the target.
            springForce.dampingRatio = 1f // 设置阻尼值
            springForce.stiffness = 400f // 设置弹簧刚度
            springAnim.spring = springForce

            // The listener runs at any end of the animation, including cancellation, so the panel
            // becomes GONE either way.
            springAnim.addEndListener { animation, canceled, value, velocity ->
                activity.findViewById<RelativeLayout>(R.id.floating_view).visibility =
                    View.GONE
            }
            springAnim.start()
        }
    }
}
