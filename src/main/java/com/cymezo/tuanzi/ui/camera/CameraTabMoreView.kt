/*
 * Fills the content of the camera screen's "more" popup: it hides the top tip bar, ties the flash
 * and countdown icons to the activity model's LiveData, and wires the settings, torch and
 * countdown controls. The click handlers only change `isFlashOpen` and `countDownTimer` in the
 * model, and the observers then redraw the icons. So the icons and the real camera state meet only
 * in the model, which is shared with the activity. The torch control also depends on
 * `activity.cameraProvider` and `activity.camera` already being set up.
 */
package com.cymezo.tuanzi.ui.camera

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.lifecycle.Observer
import com.jakewharton.rxbinding4.view.clicks
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.ui.setting.SettingActivity
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.utils.onClick
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.TimeUnit

class CameraTabMoreView(val activity: CameraViewActivity):Util.IviewP {
    override fun setView(view: View, window: PopupWindow) {
       // Hide the top tip bar while this popup is set up. The dismiss listener is handed the
       // activity.
       val camera_top_tip= activity.findViewById<LinearLayout>(R.id.camera_top_tip)
        camera_top_tip.visibility=View.GONE
        window.setOnDismissListener(TabMoreDismissListener(activity))
       val flash=view.findViewById<ImageView>(R.id.flash)
       val counttime=view.findViewById<ImageView>(R.id.counttime)
        // The lifecycle owner is the activity, not the popup, so this observer stays active after
        // the popup is dismissed, until the activity is destroyed.
        activity.model.isFlashOpen.observe(activity, Observer {
            if(it){
                flash.setImageResource(R.mipmap.flash_on)

            }else{
                flash.setImageResource(R.mipmap.flash_off)

            }
        })
        // Only 0, 3, 7 and 10 have icons; any other value leaves the current icon unchanged.
        activity.model.countDownTimer.observe(activity, Observer {
            when(it) {
                0 -> counttime.setImageResource(R.mipmap.icon_time)
                3 -> counttime.setImageResource(R.mipmap.icon_time_3)
                7 -> counttime.setImageResource(R.mipmap.icon_time_7)
                10 -> counttime.setImageResource(R.mipmap.icon_time_10)
            }
        })
        val lin_setting =  view.findViewById<LinearLayout>(R.id.lin_setting)
        lin_setting.onClick {

            // The settings screen is started before the popup is dismissed, so the dismiss
            // listener runs after the new screen has been requested.
            activity.startActivity( Intent( activity, SettingActivity::class.java))
            window.dismiss()
        }
        val lin_flash =  view.findViewById<LinearLayout>(R.id.lin_flash)
        // throttleFirst lets the first click in each 500 ms window through and drops the rest, so
        // clicks at 0, 200 and 600 ms toggle the torch twice, not three times.
        lin_flash
                .clicks()
                .throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribe(object: Consumer<Unit> {
                    override fun accept(t: Unit) {
                        // Clicks before the camera provider exists are ignored, so the icon and
                        // the torch cannot disagree.
                        if (activity.cameraProvider!=null){
                            // Flipping the LiveData makes the flash observer swap the icon; `!!`
                            // throws if the value was never set.
                            activity.model.isFlashOpen.value=!activity.model.isFlashOpen.value!!
                            // The torch gets the value just written, e.g. false becomes true, and
                            // the torch is switched on.
                            activity.camera!!.getCameraControl().enableTorch(activity.model.isFlashOpen.value!!)

                        }

                    }
                })

        val click_time =  view.findViewById<LinearLayout>(R.id.click_time)
        // 倒计时按 0 -> 3 -> 7 -> 10 -> 0 循环切换
        click_time.onClick {
            // With no else branch, a null or unlisted value leaves the timer as it is.
            when( activity.model.countDownTimer.value)  {
                0 ->  activity.model.countDownTimer.value=3
                3 ->  activity.model.countDownTimer.value=7
                7 ->  activity.model.countDownTimer.value=10
                10 ->  activity.model.countDownTimer.value=0
            }
        }
    }

}
