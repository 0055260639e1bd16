/*
 * Focus indicator view that animates an outer container and an inner fill while autofocus runs. It
 * inflates the marker layout into itself and keeps both child views, which every animation
 * dereferences with !!, so the layout must supply both ids. onAutoFocusStart resets the views and
 * settles them at their resting size. onAutoFocusEnd then either fades both out or, on failure,
 * collapses the fill and pulses the container before a delayed fade.
 */
package com.cymezo.tuanzi.ui.camera

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import com.cymezo.tuanzi.R

class DefaultAutoFocusMarker(context: Context) : FrameLayout(context) {
    var mContainer: View? = null
    var mFill: View? = null

    init {
        val view: View =
            inflate(getContext(), R.layout.cameraview_layout_focus_marker, this)
        mContainer = view.findViewById(R.id.focusMarkerContainer)
        mFill = view.findViewById(R.id.focusMarkerFill)
    }

    fun onAutoFocusStart() {
        Log.e("aaa","3")
        mContainer!!.clearAnimation()
        mFill!!.clearAnimation()
        // The container starts enlarged at 1.26 and shrinks to 1 over 300 ms, while the fill grows
        // from 0 to 1; both stay fully opaque.
        mContainer!!.scaleX = 1.26f
        mContainer!!.scaleY = 1.26f
        mContainer!!.alpha = 1f
        mFill!!.scaleX = 0.0f
        mFill!!.scaleY = 0.0f
        mFill!!.alpha = 1.0f
        animate(mContainer!!, 1f, 1f, 300, 0, null)
        animate(mFill!!, 1f, 1f, 300, 0, null)
    }

    fun onAutoFocusEnd(successful: Boolean) {
        if (successful) {
            animate(mContainer!!, 1f, 0f, 500, 0, null)
            animate(mFill!!, 1f, 0f, 500, 0, null)//对焦成功后焦点框lay消失
        } else {
            // On failure the fill shrinks to 0 and fades out, and the container grows to 1.36 over
            // 500 ms. When that ends, it holds at 1.36 and fades out over 200 ms after a 1000 ms
            // delay.
            animate(mFill!!,  0f, 0f, 500, 0, null)
            animate(mContainer!!, 1.36f, 1f, 500, 0, object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    animate(mContainer!!, 1.36f, 0f, 200, 1000, null)
                }
            })
        }
    }

    companion object {
        /**
         * Sets the same scale on X and Y and replaces the listener on every call, so passing null
         * clears a listener left by an earlier call.
         */
        private fun animate(
            view: View,
            scale: Float,
            alpha: Float,
            duration: Long,
            delay: Long,
            listener: Animator.AnimatorListener?
        ) {
            view.animate().scaleX(scale).scaleY(scale).alpha(alpha).setDuration(duration)
                .setStartDelay(delay).setListener(listener).start()
        }
    }
}
