/*
 * Receives a permission result for the outer ClickUrlConsumer. If the permission is granted, it
 * opens WebActivity with the selected home item's link as the "url" extra; otherwise it shows the
 * no-permission dialog.
 */
package com.cymezo.tuanzi.ui.camera

import android.content.Intent
import com.cymezo.tuanzi.ui.WebActivity
import io.reactivex.rxjava3.functions.Consumer

class WebLinkPermissionConsumer(val outer: ClickUrlConsumer) : Consumer<Boolean> {
    override fun accept(t: Boolean?) {
        if (t!!) {
            outer.activity.startActivity(
                Intent(
                    outer.activity,
                    WebActivity::class.java
                )
                    .putExtra("url", outer.activity.model.selectHomeData!!.link)
            )
        } else {
            outer.activity.showNoPemDialog()

        }
    }
}
