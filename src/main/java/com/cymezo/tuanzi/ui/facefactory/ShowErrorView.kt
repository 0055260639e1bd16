/*
 * Fills a bottom-sheet dialog view as a one-button notice. It hides the title and cancel button
 * and asks the user to retake a photo that was too shaky to give clear expressions. OK dismisses
 * the dialog.
 */
package com.cymezo.tuanzi.ui.facefactory

import android.view.View
import android.widget.Button
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.utils.onClick

class ShowErrorView : NoModeBeseActivity.Iview {
    override fun setView(view: View?, dialog: BottomSheetDialog?) {
        // Both view and dialog are force-unwrapped, so neither may be null.
        view!!.findViewById<TextView>(R.id.dialog_title).visibility = View.GONE
        view.findViewById<TextView>(R.id.dialog_content).text = "当前照片由于拍摄时晃动幅度过大，无法生成清晰的表情供您选择，请重新拍摄"
        view.findViewById<Button>(R.id.dialog_ok).onClick {
            dialog!!.dismiss()
        }
        view.findViewById<Button>(R.id.dialog_cancel).visibility = View.GONE

    }
}
