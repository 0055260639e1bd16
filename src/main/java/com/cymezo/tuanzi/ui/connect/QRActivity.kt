/*
 * Shows a QR code built from the stored IM account and, while open, answers pairing requests that
 * arrive as IM text messages. initData encodes the code off the main thread, posts the bitmap to
 * the image view and registers the message observer; onDestroy removes the observer and recycles
 * the bitmap. A request moves the camera screen's shared connectStatus from CONNECT_READY to
 * CONNECT_ING, and the allow/refuse sheet then sets it to CONNECT_SUCCESS or back to CONNECT_READY
 * while replying to the sender. That state lives on the view model reached through
 * CameraViewActivity.weak, which the code expects to still hold a live activity.
 */
package com.cymezo.tuanzi.ui.connect

import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.ui.camera.CameraViewActivity
import com.cymezo.tuanzi.ui.camera.CameraViewModel.ConnectStatus
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.onClick
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class QRActivity : NoModeBeseActivity() {

    override fun initView() {
        findViewById<ImageButton>(R.id.back).onClick {
            finish()
        }
    }

    override fun initData() {
        // The QR payload is the share URL followed by the stored im_account value.
        val code =
            "https://qrshare.example/share/index.html?id=" + SPUtils.getInstance()
                .getString("im_account")
        Log.e("code", code)
        // The 700-pixel code is encoded on a background coroutine, and runOnUiThread hands the
        // bitmap back because views may only be changed on the main thread.
        GlobalScope.launch {
            val bitmap = QRCodeEncoder.syncEncodeQRCode(code, 700)
            this@QRActivity.runOnUiThread {
                findViewById<ImageView>(R.id.img_qr_code).setImageBitmap(bitmap)
            }
        }
        // Passing true registers the observer; onDestroy passes false, so messages are handled
        // only while this activity exists.
        NIMClient.getService(MsgServiceObserve::class.java).observeReceiveMessage(observer, true)
    }

    override fun initVariableId(): Int = R.layout.activity_qrcode

    /**
     * Receives each batch of incoming IM messages while registered and turns a pairing request
     * into either the confirmation sheet or an immediate busy reply.
     */
    private val observer: Observer<List<IMMessage>> = object : Observer<List<IMMessage>> {
        override fun onEvent(messages: List<IMMessage>?) {
            Log.e("observer", "connect")
            messages?.forEach {
                // Each message in the batch is read in turn, and one with a null content is
                // skipped; replies go to that message's sender.
                val content = it.content ?: return@forEach
                // Messages are comma-separated. A first field of "0" is a pairing request whose
                // second field is the requesting device's name. Replies: "0,0" allowed, "0,-1"
                // refused, "0,1" when the camera is not in CONNECT_READY. A request without the
                // second field is ignored.
                val fields = content.split(",")
                // split never returns an empty list, so fields[0] always exists; "0,My,Cam" gives
                // fields[1] = "My" and the rest is dropped.
                if (fields[0] == "0" && fields.size > 1) {
                    // Switching to CONNECT_ING before the sheet shows means any further request
                    // that arrives meanwhile gets the "0,1" reply instead of a second sheet.
                    if (CameraViewActivity.weak!!.get()!!.model.connectStatus.value == ConnectStatus.CONNECT_READY) {
                        CameraViewActivity.weak!!.get()!!.model.connectStatus.value = ConnectStatus.CONNECT_ING
                        showYesOrNo(fields[1], it.fromAccount)
                    } else {
                        NIMClient.getService(MsgService::class.java).sendMessage(
                            MessageBuilder.createTextMessage(
                                it.fromAccount,
                                SessionTypeEnum.P2P,
                                "0,1"
                            ), true
                        ) // 发送单聊文本消息
                    }
                }
            }
        }
    }

    /**
     * Asks through the base class's bottom sheet whether to allow the named device; id is the
     * sender account that every reply goes to and that is saved as connect_id on approval.
     */
    private fun showYesOrNo(name: String, id: String) {
        showBaseDialog(object : NoModeBeseActivity.Iview {
            override fun setView(view: View?, dialog: BottomSheetDialog?) {
                // A sheet closed without an answer (outside tap, back, leaving) frees the camera again.
                dialog!!.setOnCancelListener { CameraViewActivity.weak?.get()?.model?.connectStatus?.run { if (value == ConnectStatus.CONNECT_ING) value = ConnectStatus.CONNECT_READY } }
                view!!.findViewById<TextView>(R.id.dialog_title).text = "连接提示"
                view.findViewById<TextView>(R.id.dialog_content).text = "是否允许设备“${name}”进行遥控配对?"
                view.findViewById<Button>(R.id.dialog_ok).apply {
                    text = "允许"
                    onClick {
                        // The peer's account and name are stored before the status turns to
                        // CONNECT_SUCCESS, so observers of that status already find the target
                        // set.
                        CameraViewActivity.weak!!.get()!!.model.connect_id = id
                        CameraViewActivity.weak!!.get()!!.model.connect_name = name
                        NIMClient.getService(MsgService::class.java).sendMessage(
                            MessageBuilder.createTextMessage(
                                id,
                                SessionTypeEnum.P2P,
                                "0,0"
                            ), true
                        ) // 发送单聊文本消息
                        // dismiss does not fire the cancel listener, so the status stays
                        // CONNECT_ING until the next line marks success and this screen closes.
                        dialog!!.dismiss()
                        CameraViewActivity.weak!!.get()!!.model.connectStatus.value=ConnectStatus.CONNECT_SUCCESS
                        finish()
                    }
                }
                view.findViewById<Button>(R.id.dialog_cancel).apply {

                    onClick {
                        // Refusing frees the camera for the next request and leaves this screen
                        // open, still showing the code.
                        CameraViewActivity.weak!!.get()!!.model.connectStatus.value = ConnectStatus.CONNECT_READY
                        NIMClient.getService(MsgService::class.java).sendMessage(
                            MessageBuilder.createTextMessage(
                                id,
                                SessionTypeEnum.P2P,
                                "0,-1"
                            ), true
                        ) // 发送单聊文本消息
                        dialog!!.dismiss()
                    }
                }
            }
        })
    }

    /**
     * The bitmap is recycled only if it has not been already, and removing the observer stops
     * sheets from being shown for a finished activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        val imageView = findViewById<ImageView>(R.id.img_qr_code)
        val drawable = imageView.drawable
        if (drawable != null && drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap
            if (!bitmap.isRecycled) {
                drawable.bitmap.recycle()
            }
        }
        NIMClient.getService(MsgServiceObserve::class.java).observeReceiveMessage(observer, false)
    }
}
