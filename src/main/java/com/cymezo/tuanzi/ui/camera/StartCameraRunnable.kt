/*
 * Obtains the CameraX provider asynchronously and, once it resolves on the main thread, stores it
 * on the activity, restores the saved lens setting, replaces the orientation listener and binds
 * the use cases. The listener keeps activity.rotation snapped to a multiple of 90 for the capture
 * code to read.
 */
package com.cymezo.tuanzi.ui.camera

import android.view.OrientationEventListener
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import com.cymezo.tuanzi.utils.SPUtils

internal class StartCameraRunnable(private val activity: CameraViewActivity) : Runnable {

    override fun run() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(activity)
        cameraProviderFuture.addListener({
            activity.cameraProvider = cameraProviderFuture.get()
            activity.lensFacing = SPUtils.getInstance().getInt("hasBack", 1)

            // One listener per screen: a restart replaces the old one, and onDestroy disables it.
            activity.orientationListener?.disable()
            activity.orientationListener = object : OrientationEventListener(activity) {
                override fun onOrientationChanged(orientation: Int) {
                    // Snaps to the nearest quarter turn: 100 gives 90 and 350 gives 0. An unknown
                    // orientation (-1) also gives 0.
                    activity.rotation = when (orientation) {
                        in 45..134 -> 90
                        in 135..224 -> 180
                        in 225..314 -> 270
                        else -> 0
                    }
                }
            }.apply { enable() }

            // Build and bind the camera use cases
            activity.bindCameraUseCases()
        }, ContextCompat.getMainExecutor(activity))
    }
}
