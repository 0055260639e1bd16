/*
 * Handles a click on the preview link. With a selected home item, it requests camera and storage
 * permissions for type 1 or shows an upgrade dialog otherwise, then advances the selection. With
 * no selection, it opens the web page keyed "cut".
 */
package com.cymezo.tuanzi.ui.camera

import android.content.Intent
import com.cymezo.tuanzi.config.CutOutDataHolder
import com.cymezo.tuanzi.ui.WebActivity
import com.cymezo.tuanzi.utils.Util
import com.tbruyelle.rxpermissions3.RxPermissions
import io.reactivex.rxjava3.functions.Consumer

/*
* 点击链接：按当前选中的首页数据进入对应玩法，并轮换到下一项
* */
class ClickUrlConsumer( val activity: CameraViewActivity) :
    Consumer<Unit> {
    override fun accept(t: Unit) {
        Util.MobEvent("click_url")
        if (activity.model.selectHomeData != null) {
            if (activity.model.selectHomeData!!.type == 1)
                RxPermissions(activity).request(
                    "android.permission.CAMERA",
                    "android.permission.READ_EXTERNAL_STORAGE",
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                )
                    .subscribe(WebLinkPermissionConsumer(this))
            else
                activity.showBaseDialog(UpgradeTipDialogView())
            // Rotates to the next home item and wraps to 0; with three items, index 2 becomes 3
            // and is reset to 0. This requires the home page data value to be non-null.
            activity.model.selectIndex++
            if (activity.model.selectIndex >= CutOutDataHolder.get().getHomePageData().value!!.size) activity.model.selectIndex =
                0

        } else activity. startActivity(
            Intent(activity, WebActivity::class.java).putExtra(
                "url",
                "cut"
            )
        )

    }

}
