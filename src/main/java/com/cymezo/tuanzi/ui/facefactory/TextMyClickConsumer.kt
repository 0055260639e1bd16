/*
 * Handles clicks that toggle the default beauty effect, switching the displayed image in dstBitmap
 * between a copy of the original frame 0 and a copy of the cached beautyBitmap. model.isBeautyOn
 * tracks which image is shown, and lin_select is visible only while beauty is off. The first time
 * beauty is enabled, the result is computed with TuanziLib.Preview in a background coroutine.
 * Until that finishes, the loading dialog is shown and lin_my is disabled, so a second computation
 * cannot be started from that control.
 */
package com.cymezo.tuanzi.ui.facefactory

import android.graphics.Bitmap
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.cymezo.tuanzi.App
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.TuanziLib
import com.cymezo.tuanzi.entity.LQImage
import com.cymezo.tuanzi.ui.camera.CameraViewActivity
import com.cymezo.tuanzi.utils.Util

import io.reactivex.rxjava3.functions.Consumer

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 *  控制美颜显示的事件
 */
internal class TextMyClickConsumer(private val activity: FaceFactoryActivity) : Consumer<Unit> {
    /**
     * The Unit argument carries nothing and is not read.
     */
    override fun accept(t: Unit?) {
        // isBeautyOn true means the beautified image is shown, so this branch switches it off.
        if (activity.model.isBeautyOn) {
            Util.MobEvent("click_meiyan_close")
            // With no cached beautified bitmap, closing is ignored and isBeautyOn stays true.
            if (activity.beautyBitmap == null) {
                return
            }
            activity.findViewById<TextView>(R.id.text_my).text = "点击开启默认美颜"
            // Bitmap.copy with mutable set to true gives a new ARGB_8888 bitmap, so the displayed
            // image is separate from the stored frame.
            activity.dstBitmap?.value =
                CameraViewActivity.weak?.get()?.frameList!![0].bytes?.copy(Bitmap.Config.ARGB_8888, true)
            activity.findViewById<LinearLayout>(R.id.lin_select).visibility = View.VISIBLE
            activity.model.isBeautyOn = false
        } else {
            Util.MobEvent("click_meiyan_open")
            // lin_select is hidden at once, even while the beautified image is still being
            // computed.
            activity.findViewById<LinearLayout>(R.id.lin_select).visibility = View.GONE
            if (activity.beautyBitmap != null) {
                activity.model.isBeautyOn = true
                activity.findViewById<TextView>(R.id.text_my).text = "点击关闭默认美颜"
                activity.dstBitmap?.value =
                    activity.beautyBitmap?.copy(Bitmap.Config.ARGB_8888, true)

            } else {
                activity.loadDialog?.show()
                activity.loadDialog?.findViewById<TextView>(R.id.textView)?.text = "正在为您美颜中..."
                activity.findViewById<LinearLayout>(R.id.lin_my).isEnabled = false
                // GlobalScope is not tied to the activity's lifecycle, so the work continues after
                // the click handler returns.
                GlobalScope.launch {
                    // The LQImage is built with height before width, as in initFaceCoroutine, but
                    // createMyBitmap below takes width before height.
                    val bytes = TuanziLib.Preview(
                        App.hd,
                        LQImage(
                            CameraViewActivity.weak?.get()?.frameBytes!![0],
                            3,
                            CameraViewActivity.weak?.get()?.frameList!![0].bytes!!.height,
                            CameraViewActivity.weak?.get()?.frameList!![0].bytes!!.width
                        )
                    )
                    activity.beautyBitmap = Util.createMyBitmap(
                        bytes,
                        CameraViewActivity.weak!!.get()!!.frameList!![0].bytes!!.width,
                        CameraViewActivity.weak!!.get()!!.frameList!![0].bytes!!.height
                    )
                    // postValue is needed here because this runs off the main thread, where
                    // LiveData's setValue is not allowed.
                    activity.dstBitmap!!.postValue(activity.beautyBitmap?.copy(Bitmap.Config.ARGB_8888, true))
                    // The state flag, dialog and views are updated on the UI thread, and
                    // isBeautyOn becomes true only once the bitmap is ready.
                    activity.runOnUiThread(object : Runnable {
                        override fun run() {
                            activity.model.isBeautyOn = true
                            activity.loadDialog?.dismiss()
                            activity.findViewById<TextView>(R.id.text_my).text = "点击关闭默认美颜"
                            activity.findViewById<LinearLayout>(R.id.lin_my).isEnabled = true
                        }
                    })
                }
            }

        }
    }

}
