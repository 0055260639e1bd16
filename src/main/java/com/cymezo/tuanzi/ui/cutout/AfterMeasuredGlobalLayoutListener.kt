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
        // Layout passes can run before measurement. This waits for a nonzero size, then
        // unregisters so the view is added only once.
        if (measuredView.measuredWidth > 0 && measuredView.measuredHeight > 0) {
            measuredView.viewTreeObserver.removeOnGlobalLayoutListener(this)

            task.fragment.apply {
                val outMsg = SingleTouchView(requireContext())


                // Uses the same "width*height" form the replace code splits, so a 300x400 bitmap
                // gives "300*400".
                val size =
                    task.bmp.width.toString() + "*" + task.bmp.height.toString()
                val color = arrayOf<Int>()
                val standard_id = arrayOf<Int>()
                outMsg.mFigure =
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
                outMsg.isCut = true
                outMsg.humanUrl = task.it.data
                outMsg.mScale = 0.5f
                outMsg.isReplace = true
                outMsg.isControlEnable = true
                // The hasHumanMap key: childCount before addView, or the next key not in use when
                // a removal has left that one taken. onCheckImage copies it into chooseIndex so a
                // later replace finds this view.
                outMsg.index = generateSequence(frameLayout.childCount) { it + 1 }.first { it !in hasHumanMap }
                outMsg.imageView = singleImageView

                outMsg.onSingleListener = object : SingleTouchView.OnSingleListener {
                    override fun onRemove(view: SingleTouchView) {
                        task.fragment.apply {
                            if (hasHumanUrl.contains(view.humanUrl)) {
                                hasHumanUrl.remove(view.humanUrl)
                            }
                            hasHumanMap.remove(view.index)
                            // The lifecycle observer is removed before onDestroy, so the view no
                            // longer gets fragment lifecycle events.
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
                lifecycle.addObserver(outMsg)
                hasHumanMap[outMsg.index] = outMsg
                frameLayout.addView(outMsg)
                outMsg.bringToFront()
            }
        }
    }
}
