/*
 * Handles the result of a cut-out request that replaces an existing sticker. On success it loads
 * the returned picture at the size stored on the chosen touch view, which it finds through
 * fragment.chooseIndex. It then passes the bitmap and URL to reloadPicInfo on the main thread. On
 * a failed result it shows a one-button dialog. A null result, a failed result or an error in the
 * load coroutine posts false to markObserver.
 */
package com.cymezo.tuanzi.ui.cutout

import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.entity.CutBeanBack
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.onClick
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal class CutOutReplaceConsumer(private val fragment: CutOutFragment) :
    Consumer<CutBeanBack> {
    override fun accept(back: CutBeanBack?) {
        if (back != null) {
            // success is force-unwrapped, so a result with a null success throws here.
            if (back.success!!) {
                Log.e("data", back.data)
                // Glide's submit().get() blocks and may not be called on the main thread, so the
                // load runs in the background and only reloadPicInfo is sent back to Main.
                // A picture that fails to load or a malformed size is reported, and the flag is
                // cleared.
                GlobalScope.launch(CoroutineExceptionHandler { _, _ ->
                    ToastUtils.showShort("素材加载失败！")
                    fragment.markObserver.postValue(false)
                }) {
                    // chooseIndex must still name a view in hasHumanMap. If that view was removed,
                    // the !! throws, and the handler above shows the toast and clears the flag.
                    val touchView = fragment.hasHumanMap[fragment.chooseIndex]!!
                    // size is stored as "width*height"
                    val size = touchView.mFigure?.size!!
                    // "600*800" splits to ["600","800"], and submit(600, 800) sets the target size
                    // of the decode.
                    val widthHeight = size.split("*")
                    val bitmap = Glide.with(fragment)
                        .asBitmap()
                        .load(back.data).submit(widthHeight[0].toInt(), widthHeight[1].toInt())
                        .get()
                    launch(Dispatchers.Main) {
                        // The map is read again on Main, so the entry must still exist when this
                        // block runs.
                        fragment.reloadPicInfo(
                            bitmap,
                            fragment.hasHumanMap[fragment.chooseIndex]!!,
                            back.data
                        )
                    }
                }
            } else {
                (fragment.requireActivity() as CutActivity).showBaseDialog(object :
                    NoModeBeseActivity.Iview {
                    override fun setView(dialogView: View?, dialog: BottomSheetDialog?) {

                        dialogView!!.findViewById<TextView>(R.id.dialog_title).text = "抠图失败"
                        dialogView.findViewById<TextView>(R.id.dialog_content).text =
                            "请上传背景简单且人像清晰的照片，效果会更好呦~"

                        dialogView.findViewById<Button>(R.id.dialog_ok).apply {
                            text = "确定"
                            onClick {
                                dialog?.dismiss()
                            }
                        }

                        // Hiding cancel leaves the confirm button as the only way to dismiss the
                        // dialog.
                        dialogView.findViewById<Button>(R.id.dialog_cancel).visibility = View.GONE
                    }
                })
                // postValue may be called from any thread.
                fragment.markObserver.postValue(false)
            }
        } else {
            fragment.markObserver.postValue(false)
        }
    }
}
