/*
 * When the activity's transition ends, slides the anim_layout panel up into place with a
 * non-bouncy spring. When the spring settles, it may add a FactoryMarkView, built around
 * lin_select, to the window's decor view. The listener removes itself after its first end, so this
 * runs once per attachment.
 */
package com.cymezo.tuanzi.ui.facefactory

import android.transition.Transition
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce

import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.ui.view.FactoryMarkView
import com.cymezo.tuanzi.utils.SPUtils

internal class ViewAnimatorTransitionListener(private val activity: FaceFactoryActivity) : Transition.TransitionListener {
    override fun onTransitionStart(transition: Transition?) {
    }

    override fun onTransitionResume(transition: Transition?) {
    }

    override fun onTransitionEnd(transition: Transition?) {
        // Posting waits for the layout pass, so measuredHeight and top hold real values when they
        // are read.
        activity.findViewById<LinearLayout>(R.id.anim_layout).post {
            // Start below its place and spring up to its laid-out top.
            activity.findViewById<LinearLayout>(R.id.anim_layout).y = activity.findViewById<LinearLayout>(R.id.anim_layout).measuredHeight.toFloat()
            activity.findViewById<LinearLayout>(R.id.anim_layout).visibility = View.VISIBLE
            // Setting y only shifts the translation and leaves top unchanged, so top is still the
            // laid-out spot. With top 0 and height 300, the panel starts at y 300 and springs to
            // 0.
            val endY = activity.findViewById<LinearLayout>(R.id.anim_layout).top.toFloat()
            val springAnim = SpringAnimation(activity.findViewById<LinearLayout>(R.id.anim_layout), DynamicAnimation.Y)
            val spring = SpringForce(endY)
            spring.dampingRatio = SpringForce.DAMPING_RATIO_NO_BOUNCY
            spring.stiffness = 400f
            springAnim.spring = spring
            springAnim.addEndListener { _, _, _, _ ->
                if (!SPUtils.getInstance().contains("isFactory")) {
                    if (activity.intent.getIntExtra("faceNum", 0) > 0) {
                        activity.findViewById<LinearLayout>(R.id.lin_select).post {
                            (activity.window.decorView as ViewGroup).addView(FactoryMarkView(activity, activity.findViewById<LinearLayout>(R.id.lin_select), activity.window.decorView as ViewGroup))
                        }
                    }
                }
            }
            springAnim.start()
        }
        transition!!.removeListener(this)
    }

    override fun onTransitionCancel(transition: Transition?) {
    }

    override fun onTransitionPause(transition: Transition?) {

    }

}
