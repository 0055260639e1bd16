/*
 * Fills a bottom-sheet dialog that announces a new app version. One button opens the app's market
 * page, and the other only closes the dialog. Either way, the dismiss listener stores the current
 * version from CutOutDataHolder under "update_version". It then resets both button labels and
 * removes itself.
 */
package com.cymezo.tuanzi.ui.camera

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.config.CutOutDataHolder
import com.cymezo.tuanzi.utils.GoToScoreUtils
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.utils.onClick

class CameraUpdateView:NoModeBeseActivity.Iview {
    override fun setView(view: View?, dialog: BottomSheetDialog?) {
        // This runs on any dismissal, so a closed prompt counts as seen for this version. The `!!`
        // throws if the version LiveData holds no value.
        dialog!!.setOnDismissListener { _ ->
            SPUtils.getInstance().put("update_version", CutOutDataHolder.get().getVersion().value!!)
            val dialog_ok= view!!.findViewById<Button>(R.id.dialog_ok)
            dialog_ok.text="确定"
            val dialog_cancel= view.findViewById<Button>(R.id.dialog_cancel)
            dialog_cancel.text="取消"
            // The listener is removed after one run, so the version is stored once per setView.
            dialog.setOnDismissListener(null)
        }
        val dialog_title= view!!.findViewById<TextView>(R.id.dialog_title)
        dialog_title.text="团子相机新版本上线啦！"
        val dialog_content= view.findViewById<TextView>(R.id.dialog_content)
        dialog_content.text="更新后会有更好的拍摄效果，还能体验我们最新推出的功能，强烈建议您更新！"


        val dialog_ok= view.findViewById<Button>(R.id.dialog_ok)
        dialog_ok.text="去应用市场更新"
        dialog_ok.onClick {
            // The app's own package id is passed, so the market opens this app's page. The dismiss
            // that follows triggers the listener above.
            GoToScoreUtils.goToMarket( Util.getContext(), "com.cymezo.tuanzi")
            dialog?.dismiss()
        }
        val dialog_cancel= view.findViewById<Button>(R.id.dialog_cancel)
        dialog_cancel.text="暂不考虑"
        // This does nothing but dismiss; the version is still recorded by the dismiss listener.
        dialog_cancel.onClick {
            dialog?.dismiss()
        }

    }

}
