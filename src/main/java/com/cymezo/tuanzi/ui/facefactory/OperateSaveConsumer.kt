/*
 * Handles the save click on the operate screen. Unless a face change is in progress, it logs an
 * event and requests storage read and write permissions. On grant it saves the image, calls
 * faceAnimationBack after 200 ms and shows a saved toast; on refusal it shows the no-permission
 * dialog.
 */
package com.cymezo.tuanzi.ui.facefactory

import android.Manifest
import android.os.Handler

import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.Util
import com.tbruyelle.rxpermissions3.RxPermissions

import io.reactivex.rxjava3.functions.Consumer

internal class OperateSaveConsumer(private val activity: FaceFactoryActivity) : Consumer<Unit> {
    override fun accept(unit: Unit) {
        // A click during a face change is dropped, so nothing is saved mid-change.
        if (activity.isFaceChanging) {
            return
        }
        Util.MobEvent("qclick_operate_save")
        RxPermissions(activity)
            .request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
            .subscribe { b: Boolean ->
                if (b) {
                    activity.imageSave()
                    Handler().postDelayed({ activity.faceAnimationBack() }, 200)
                    ToastUtils.showShort("图片已保存至相册")
                } else {
                    activity.showNoPemDialog()
                }
            }
    }
}
