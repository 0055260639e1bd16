package com.cymezo.tuanzi.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

object GoToScoreUtils {
    /** Opens the app's page in a store app; without one, in the browser. */
    @JvmStatic
    fun goToMarket(context: Context, packageName: String) {
        // FLAG_ACTIVITY_NEW_TASK is needed because context need not be an Activity.
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (market.resolveActivity(context.packageManager) != null) {
            context.startActivity(market)
        } else {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
