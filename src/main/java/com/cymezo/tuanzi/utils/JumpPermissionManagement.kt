package com.cymezo.tuanzi.utils

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object JumpPermissionManagement {
    /** Opens the system's details page of this app, where its permissions are granted. */
    @JvmStatic
    fun GoToSetting(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }
}
