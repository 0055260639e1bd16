/*
 * Fills the shared bottom-sheet dialog layout with a notice that the feature needs the newest app
 * version, and wires both of its buttons to dismiss the dialog.
 */
package com.cymezo.tuanzi.ui.camera

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.utils.onClick

class UpgradeTipDialogView : NoModeBeseActivity.Iview {
    override fun setView(view: View?, dialog: BottomSheetDialog?) {

        view!!.findViewById<TextView>(R.id.dialog_title).text = "温馨提示"
        view.findViewById<TextView>(R.id.dialog_content).text = "该功能仅限最新版本使用，请去应用商店下载团子相机最新版本"
        val ok = view.findViewById<Button>(R.id.dialog_ok)
        ok.text = "确定"
        ok.onClick {
            dialog!!.dismiss()
        }
        val cancel = view.findViewById<Button>(R.id.dialog_cancel)
        cancel.text = "取消"
        // Neither button opens a store or changes any state, so confirm and cancel behave the
        // same.
        cancel.onClick {
            dialog!!.dismiss()
        }

    }
}
