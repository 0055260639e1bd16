/*
 * Handles a click on the album entry by logging an analytics event, ignoring the click while the
 * camera state is 300, and then asking for storage read and write permission. It opens the album
 * screen when the permission is granted and shows the activity's no-permission dialog when it is
 * not.
 */
package com.cymezo.tuanzi.ui.camera

import android.Manifest
import android.content.Intent
import androidx.core.app.ActivityOptionsCompat
import com.cymezo.tuanzi.ui.album.AlbumActivity
import com.cymezo.tuanzi.utils.Util
import com.tbruyelle.rxpermissions3.RxPermissions
import io.reactivex.rxjava3.functions.Consumer

class AlbumClickConsumer(val activity: CameraViewActivity) : Consumer<Unit>{
    override fun accept(t: Unit) {
        Util.MobEvent("qclick_home_ablum")

        // The analytics event above is sent even when this early return skips everything else.
        if(activity.cameraState ==300)
            return
        RxPermissions(activity).request(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ).subscribe(object : Consumer<Boolean> {
            override fun accept(t: Boolean?) {
                // RxPermissions emits one Boolean for the whole request, and it is true only when
                // both storage permissions are granted.
                if (t!!) {
                    ActivityOptionsCompat
                        .makeSceneTransitionAnimation(activity);
                    activity.startActivity(
                        Intent(
                            activity,
                            AlbumActivity::class.java
                        ), null
                    );
                } else {
                    activity.showNoPemDialog()

                }
            }
        })

    }
}
