/*
 * Handles the main save click by logging an event and requesting storage read and write
 * permissions. On grant it disables the face image, saves it, and plays a save animation. The
 * activity closes once that animation ends. On refusal it shows the no-permission dialog.
 */
package com.cymezo.tuanzi.ui.facefactory

import android.Manifest
import android.animation.Animator
import android.os.Handler
import android.view.View
import android.widget.ImageView

import com.airbnb.lottie.LottieAnimationView
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.utils.Util
import com.tbruyelle.rxpermissions3.RxPermissions

import io.reactivex.rxjava3.functions.Consumer

internal class SaveConsumer(private val activity: FaceFactoryActivity) : Consumer<Unit> {
    override fun accept(unit: Unit) {
        Util.MobEvent("qclick_save")
        RxPermissions(activity)
            .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            .subscribe { b: Boolean ->
                if (b) {
                    // The face view is disabled before saving so it cannot be tapped again during
                    // the animation. Nothing here re-enables it, because the activity finishes
                    // afterwards.
                    activity.findViewById<ImageView>(R.id.factory_face).isEnabled = false
                    activity.imageSave()
                    // The "radio" extra picks the animation asset: 0, or a missing extra, uses
                    // img_save, and any other value uses save_white.
                    if (activity.intent.getIntExtra("radio", 0) == 0) {
                        activity.findViewById<LottieAnimationView>(R.id.save_lottie).setAnimation(R.raw.img_save)
                    } else {
                        activity.findViewById<LottieAnimationView>(R.id.save_lottie).setAnimation(R.raw.save_white)
                    }
                    activity.findViewById<LottieAnimationView>(R.id.save_lottie).visibility = View.VISIBLE
                    activity.findViewById<LottieAnimationView>(R.id.save_lottie).playAnimation()
                    // Only onAnimationEnd acts; the other callbacks are left empty on purpose.
                    activity.findViewById<LottieAnimationView>(R.id.save_lottie).addAnimatorListener(object : Animator.AnimatorListener {
                        override fun onAnimationRepeat(animation: Animator?) {
                        }

                        // Close the screen shortly after the save animation has finished.
                        override fun onAnimationEnd(animation: Animator?) {
                            Handler().postDelayed({
                                activity.finish()
                            }, 310)
                        }


                        override fun onAnimationCancel(animation: Animator?) {
                        }

                        override fun onAnimationStart(animation: Animator?) {
                        }

                    })
                } else {
                    activity.showNoPemDialog()
                }
            }
    }
}
