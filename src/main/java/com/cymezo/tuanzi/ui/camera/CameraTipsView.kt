/*
 * Fills a bottom-sheet tips dialog and makes it modal: it cannot be dragged away, closed by
 * tapping outside or closed with back. Agreeing saves the "isReadTips" flag, asks the activity for
 * permissions, then dismisses. Declining dismisses, finishes the activity and ends the process. On
 * any dismiss, the listener undoes the modal settings, resets the cancel label and removes itself.
 */
package com.cymezo.tuanzi.ui.camera

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.onClick
import kotlin.system.exitProcess

class CameraTipsView(val activity: CameraViewActivity):NoModeBeseActivity.Iview {
    override fun setView(view: View?, dialog: BottomSheetDialog?) {
        // `!!` throws if the dialog has no view with this id.
        val parent: View =
            dialog!!.getDelegate().findViewById<View>(R.id.design_bottom_sheet)!!
// 获取BottomSheetBehavior
        val behavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(parent)
// 设置是否可以下滑隐藏BottomSheet
        behavior.isHideable=false
// 设置Dialog点击外部不消失
        dialog.setCanceledOnTouchOutside(false)
        // Not cancelable also means the back key cannot close the sheet.
        dialog.setCancelable(false)
        // This runs on every kind of dismiss, including both buttons below.
        dialog.setOnDismissListener { di ->
            behavior.isHideable = true
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            val dialog_cancel= view!!.findViewById<Button>(R.id.dialog_cancel)
            dialog_cancel.text="取消"
            // The listener clears itself, so the reset runs once per setView.
            dialog.setOnDismissListener(null)
        }

        val dialog_title= view!!.findViewById<TextView>(R.id.dialog_title)
        dialog_title.text="温馨提示"
        val dialog_content= view.findViewById<TextView>(R.id.dialog_content)
        // The body text is not set here; the activity fills it.
        activity.initText(dialog_content)


        val dialog_ok= view.findViewById<Button>(R.id.dialog_ok)
        dialog_ok.text="同意并开始"
        dialog_ok.onClick {
            // The flag is saved before the permission request and the dismiss, so it is kept even
            // if the permission flow leaves the screen.
            SPUtils.getInstance().put("isReadTips",true)
            activity.getPermissions()
            dialog.dismiss()
        }
        val dialog_cancel= view.findViewById<Button>(R.id.dialog_cancel)
        dialog_cancel.text="不同意并退出"
        dialog_cancel.onClick {
            dialog.dismiss()
            activity.finish()
            // Ends the process with status 0 right after finish.
            exitProcess(0)
        }

    }
}
