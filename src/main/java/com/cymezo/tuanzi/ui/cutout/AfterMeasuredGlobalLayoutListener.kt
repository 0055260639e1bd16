/*
 * Waits until the measured view has a nonzero size, then adds one cut-out sticker view to the
 * fragment's frame layout. It detaches itself first, builds a SingleTouchView whose Figure records
 * the task bitmap's size, and registers the view in the fragment's lifecycle, in hasHumanMap under
 * its index and in the layout. The view's remove callback undoes those registrations. Its
 * check-image callback stores the view's index and cut flag in the fragment before opening the
 * gallery, and the replace handlers later read those values.
 */
package com.cymezo.tuanzi.ui.cutout

import android.view.View
import android.view.ViewTreeObserver
import com.cymezo.tuanzi.entity.Figure
import com.cymezo.tuanzi.ui.view.SingleImageView
import com.cymezo.tuanzi.ui.view.SingleTouchView

class AfterMeasuredGlobalLayoutListener(
    private val measuredView: View,
    private val task: HumanBitmapTask,
    private val singleImageView: SingleImageView
) :
    ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Global layout fires on every layout pass, and a zero size means the view is not measured
        // yet, so the work waits for a later pass.
        if (measuredView.measuredWidth > 0 && measuredView.measuredHeight > 0) {
            // Detaching before the work means a later layout pass cannot add a second touch view.
            measuredView.viewTreeObserver.removeOnGlobalLayoutListener(this)

            task.fragment.apply {
                val touchView = SingleTouchView(requireContext())


                // A 600x800 bitmap gives "600*800", the format the replace loaders split on "*".
                val size =
                    task.bitmap.width.toString() + "*" + task.bitmap.height.toString()
                val color = arrayOf<Int>()
                val standard_id = arrayOf<Int>()
                touchView.mFigure =
                    Figure(
                        "",
                        size,
                        0,
                        true,
                        color,
                        standard_id,
                        "",
                        "",
                        1,
                        "",
                        true,
                        true,
                        true
                    )
                touchView.isCut = true
                touchView.humanUrl = task.reply.data
                touchView.mScale = 0.5f
                touchView.isReplace = true
                touchView.isControlEnable = true
                // The hasHumanMap key: childCount before addView, or the next key not in use when
                // a removal has left that one taken. onCheckImage copies it into chooseIndex so a
                // later replace finds this view.
                touchView.index = generateSequence(frameLayout.childCount) { it + 1 }.first { it !in hasHumanMap }
                touchView.imageView = singleImageView

                touchView.onSingleListener = object : SingleTouchView.OnSingleListener {
                    override fun onRemove(view: SingleTouchView) {
                        task.fragment.apply {
                            if (hasHumanUrl.contains(view.humanUrl)) {
                                hasHumanUrl.remove(view.humanUrl)
                            }
                            // Dropping the map entry frees this key, so generateSequence can hand
                            // it to a later view.
                            hasHumanMap.remove(view.index)
                            // The observer is removed before onDestroy so lifecycle events no
                            // longer reach the destroyed view.
                            lifecycle.removeObserver(view)
                            view.onDestroy()
                            frameLayout.removeView(view)

                        }
                    }

                    override fun onCheckImage(view: SingleTouchView, isCut: Boolean) {
                        task.fragment.apply {
                            chooseIndex = view.index
                            chooseCut = isCut
                            gotoGallery()
                        }
                    }
                }
                // The map entry is written before addView, so the key still matches the childCount
                // that was read when the index was chosen.
                lifecycle.addObserver(touchView)
                hasHumanMap[touchView.index] = touchView
                frameLayout.addView(touchView)
                // Places the new sticker above the existing children.
                touchView.bringToFront()
            }
        }
    }
}
