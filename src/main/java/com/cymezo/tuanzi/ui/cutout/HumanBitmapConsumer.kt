/*
 * Handles a cutout result. On success, a background coroutine loads the picture at t.data into a
 * bitmap and records that URL at the front of hasHumanUrl. On the main thread it then wraps the
 * bitmap in a half-scale SingleImageView, puts that view on top of the frame layout, and lets
 * HumanBitmapTask place handles once the view is measured. On failure it shows a dialog with a
 * single confirm button. Success, failure and a failed load all end by posting false to
 * markObserver.
 */
package com.cymezo.tuanzi.ui.cutout

import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.entity.CutBeanBack
import com.cymezo.tuanzi.entity.Figure
import com.cymezo.tuanzi.ui.view.SingleImageView
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.onClick
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class HumanBitmapConsumer(private val fragment: CutOutFragment) : Consumer<CutBeanBack> {
    override fun accept(t: CutBeanBack) {
        // success must be non-null; a null value throws here instead of opening the failure
        // dialog.
        if (t.success!!) {
            // A picture that fails to load is reported like a failed template, and the flag is
            // cleared.
            GlobalScope.launch(CoroutineExceptionHandler { _, _ ->
                ToastUtils.showShort("素材加载失败！")
                fragment.markObserver.postValue(false)
            }) {
                // submit().get() blocks until the bitmap is ready, which is why this runs in a
                // GlobalScope coroutine off the main thread; any exception from it reaches the
                // handler above.
                val bitmap = Glide.with(fragment).asBitmap().skipMemoryCache(false).load(t.data).submit().get()
                // Index 0 keeps the newest URL first in the list.
                fragment.hasHumanUrl.add(0, t.data)
                // The view is built and attached on the main thread because views may only be
                // touched there.
                launch(Dispatchers.Main) {
                    val view =
                        SingleImageView(fragment.requireContext()).apply {
                            mScale = 0.5f
                            // The size string is width*height of the loaded bitmap, so an 800 by
                            // 600 picture gives "800*600".
                            mFigure = Figure(
                                "",
                                "${bitmap.width}*${bitmap.height}", 0,
                                true, arrayOf(), arrayOf(), "",
                                "", 1, "", true, true, true
                            )
                            imageBitamp = bitmap
                        }
                    // Wait for the image view's first measured layout pass
                    // then put the handles over it
                    view.viewTreeObserver.addOnGlobalLayoutListener(
                        AfterMeasuredGlobalLayoutListener(view, HumanBitmapTask(fragment, bitmap, t), view)
                    )
                    // Using childCount as the index appends the view last, so it is drawn above
                    // every existing child.
                    fragment.frameLayout.addView(view, fragment.frameLayout.childCount)
                    delay(300)
                    fragment.markObserver.postValue(false)
                }
            }
        } else {
            (fragment.requireActivity() as CutActivity).showBaseDialog(object : NoModeBeseActivity.Iview {
                override fun setView(view: View?, dialog: BottomSheetDialog?) {
                    with(view!!){
                        findViewById<TextView>(R.id.dialog_title).text = "抠图失败"
                        findViewById<TextView>(R.id.dialog_content).text = "请上传背景简单且只包含单一人像的照片，效果会更好呦~"
                        findViewById<Button>(R.id.dialog_ok).apply {
                            text = "确定"
                            onClick {
                                dialog?.dismiss()
                            }
                        }
                        // Hiding the cancel button leaves the confirm button as the only way to
                        // close the dialog.
                        findViewById<Button>(R.id.dialog_cancel).visibility = View.GONE
                    }
                }
            })
            // The flag is cleared right away here, while the dialog may still be open.
            fragment.markObserver.postValue(false)
        }
    }
}
