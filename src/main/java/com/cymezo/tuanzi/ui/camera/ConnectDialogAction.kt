/*
 * Acts on the connect button. When the model reports a successful connection, it shows a
 * bottom-sheet dialog asking whether to disconnect from the partner named in the model. Otherwise
 * it logs a page-view event and shows the activity's prepared connect sheet. Confirming the
 * disconnect sends a peer-to-peer text message through the NIM MsgService to the connected
 * account, closes the dialog and sets the model's status to CONNECT_CANCEL.
 */
package com.cymezo.tuanzi.ui.camera

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.utils.onClick
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum

class ConnectDialogAction(val activity: CameraViewActivity) : () -> Unit {

    override fun invoke() {
        Util.MobEvent("qclick_wanfa33")
        if (activity.model.connectStatus.value == CameraViewModel.ConnectStatus.CONNECT_SUCCESS) {
            activity.showBaseDialog(object : NoModeBeseActivity.Iview {
                override fun setView(view: View?, dialog: BottomSheetDialog?) {
                    view!!.findViewById<TextView>(R.id.dialog_title).text = "断开提示"
                    view.findViewById<TextView>(R.id.dialog_content).text =
                        "与“" + activity.model.connect_name + "”配对连接中，是否断开连接?"
                    val ok = view.findViewById<Button>(R.id.dialog_ok)
                    ok.text = "确定"
                    ok.onClick {
                        val sessionType = SessionTypeEnum.P2P
                        // The fixed body "1,1" goes as an ordinary text message to the account
                        // held in connect_id.
                        val msg = MessageBuilder.createTextMessage(
                            activity.model.connect_id, sessionType,
                            "1,1"
                        )
                        NIMClient.getService(MsgService::class.java).sendMessage(msg, true)
                        dialog!!.dismiss()
                        // The status changes only after the send call and the dismissal, while the
                        // cancel button below leaves the status untouched.
                        activity.model.connectStatus.value =
                            CameraViewModel.ConnectStatus.CONNECT_CANCEL
                    }
                    view.findViewById<Button>(R.id.dialog_cancel).onClick {
                        dialog!!.dismiss()
                    }
                }
            }
            )
        } else {
            Util.MobEvent("qpageview_wanfa3")
            // connectBsDialog is asserted non-null, so the activity must create it before this
            // action can run.
            activity.connectBsDialog!!.show()
        }
    }
}
