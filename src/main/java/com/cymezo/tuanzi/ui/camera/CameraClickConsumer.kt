/*
 * Handles the shutter click. Unless the camera state is 300, it logs an event and requests camera
 * permission. It then starts the camera, captures at once or starts a countdown, depending on
 * whether CameraX is initialized and on the model's countdown setting. A refusal shows the
 * no-permission dialog.
 */
package com.cymezo.tuanzi.ui.camera

import android.Manifest
import android.widget.TextView
import androidx.camera.core.CameraX
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.utils.Util
import com.tbruyelle.rxpermissions3.RxPermissions
import io.reactivex.rxjava3.functions.Consumer

class CameraClickConsumer(val activity: CameraViewActivity) : Consumer<Unit?> {
    override fun accept(t: Unit?) {
        if(activity.cameraState ==300)
            return
        Util.MobEvent("qclick_home_paishe")
        RxPermissions(activity).request(Manifest.permission.CAMERA).subscribe(
            object : Consumer<Boolean> {
                override fun accept(t: Boolean) {
                    if (t) {


                        // A press made before CameraX is initialized only starts the camera, so no
                        // photo is taken until a later press.
                        if (!CameraX.isInitialized()) {
                            activity.startCamera()
                        } else {
                            if (activity.model.countDownTimer.value == 0) {
                                activity.takeFastBmp()
                            } else {
                                activity.isCountDown = true
                                val time =
                                    ((activity.model.countDownTimer.value!! - 1) * 1000 + 200).toLong()
                                val timeTask =
                                    CameraViewActivity.TakePhotoCountDownTimer(
                                        time,
                                        1000,
                                        activity.findViewById<TextView>(R.id.time_out)
                                    )

                                timeTask.start()

                                // The timer is kept on the activity so it can still be reached
                                // after this handler returns.
                                activity.timeTask = timeTask
                            }
                        }


                    } else {
                        activity.showNoPemDialog()
                    }

                }
            }
        )

    }
}
