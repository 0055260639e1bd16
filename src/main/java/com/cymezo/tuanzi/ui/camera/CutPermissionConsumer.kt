/*
 * Handles the cut-out entry by requesting storage read and write permission. When the permission
 * is granted, it stores the first_cut_tip flag, hides the tip image and opens the cut-out screen.
 * When it is refused, it shows the activity's no-permission dialog.
 */
package com.cymezo.tuanzi.ui.camera

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.ImageView
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.ui.cutout.CutActivity
import com.cymezo.tuanzi.utils.SPUtils
import com.tbruyelle.rxpermissions3.RxPermissions
import io.reactivex.rxjava3.functions.Consumer

class CutPermissionConsumer(val activity: CameraViewActivity) : Consumer<Unit?> {
    override fun accept(t: Unit?) {
        RxPermissions(activity)
            .request(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            .subscribe(object : Consumer<Boolean> {
                override fun accept(t: Boolean) {
                    if (!t) {
                        activity.showNoPemDialog()
                    } else {

                        // The flag is written only on the granted path, so a refused request
                        // leaves the stored value unchanged.
                        SPUtils.getInstance().put("first_cut_tip", true)
                        activity.findViewById<ImageView>(R.id.cut_tips).visibility = View.GONE
                        activity.startActivity(Intent(activity, CutActivity::class.java))

                    }
                }
            })
    }
}
