/*
 * Fills in a bottom-sheet confirmation that asks whether to exit without saving. The title is
 * hidden. Confirming dismisses the sheet and then runs the activity's faceAnimationBack, while
 * cancelling only dismisses it.
 */
package com.cymezo.tuanzi.ui.facefactory

import android.view.View
import android.widget.Button
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.utils.onClick

class FaceBackCallback(private val activity: FaceFactoryActivity) : NoModeBeseActivity.Iview {
    /**
     * Both view and dialog must be non-null, because the force unwraps throw otherwise.
     */
    override fun setView(
        view: View?,
        dialog: BottomSheetDialog?
    ) {

        //弹窗点击事件
        view!!.findViewById<TextView>(R.id.dialog_title).visibility = View.GONE
        view.findViewById<TextView>(R.id.dialog_content).text = "确定不保存就退出吗？"
        view.findViewById<Button>(R.id.dialog_ok).apply {
            text = "确定"
            onClick {
                dialog!!.dismiss()
                activity.faceAnimationBack()
            }
        }
        view.findViewById<Button>(R.id.dialog_cancel).onClick {
            dialog!!.dismiss()
        }

    }

}
