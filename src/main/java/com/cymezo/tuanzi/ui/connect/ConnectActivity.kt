/*
 * Runs the remote-shooting controller screen, which drives a peer device over instant messaging.
 * Button taps send short comma-separated text commands to the peer whose id is read from the model
 * of the CameraViewActivity held by CameraViewActivity.weak. Replies come back through one
 * registered message observer. A photo request shows a blocking dialog, sets isTake and arms a
 * 15-second Timer; a "1,3" or "1,-1" reply cancels the timer and clears isTake, and if neither
 * arrives ConnectCountDown shows a timeout prompt. Image replies either refresh the live preview
 * or, when named "take", are saved to the gallery and the local album.
 */
package com.cymezo.tuanzi.ui.connect

import android.app.Dialog
import android.content.Context
import android.graphics.Bitmap
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.activity.viewModels
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.entity.Point
import com.cymezo.tuanzi.roomdDb.AlbumData
import com.cymezo.tuanzi.ui.camera.CameraViewActivity
import com.cymezo.tuanzi.ui.camera.CameraViewModel
import com.cymezo.tuanzi.ui.view.ImageToast
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.utils.onClick
import com.makeramen.roundedimageview.RoundedImageView
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.attachment.ImageAttachment
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import kotlinx.android.synthetic.main.activity_connect.*
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask

class ConnectActivity: NoModeBeseActivity() {
    override fun initVariableId(): Int = R.layout.activity_connect
    internal val model: ConnectViewModel by viewModels()
    lateinit var toast: ImageToast
    /**
     * Armed once per capture request and cancelled in onDestroy; a "1,-1" or "1,3" reply also
     * cancels the timer, which discards the pending ConnectCountDown.
     */
    var timerTask: TimerTask ? = null
    var timer: Timer? = null
    /**
     * Built so the user cannot cancel it, so only a reply or ConnectCountDown dismisses it.
     */
    lateinit var dialog: Dialog
    /**
     * URL of the last image received with display name "take"; the album click does nothing while
     * this is still empty.
     */
    internal var takeUrl = ""

    /**
     * Set once a capture command is sent; it blocks further requests until a "1,-1" or "1,3"
     * reply, or until the OK button of the timeout prompt is tapped.
     */
    internal var isTake = false

    override fun initView() {
        Util.MobEvent("qpageview_yaokong1")
        toast = ImageToast(this)
        dialog = Dialog(this, R.style.AlertDialogStyle).apply {
            setCanceledOnTouchOutside(false)
            setCancelable(false)
            val view = LayoutInflater.from(this@ConnectActivity).inflate(R.layout.dialog_load, null)
            val content = view.findViewById<TextView>(R.id.content)
            content.text = "拍摄中"
            setContentView(view)
        }
        // Only the presence of the key is checked, so once the tip area is tapped the tip stays
        // hidden on later visits.
        if(SPUtils.getInstance().contains("connect_tips")){
            connect_tip.visibility = View.INVISIBLE
        }
        onClick(tips_click){
            SPUtils.getInstance().put("connect_tips", true)
            connect_tip.visibility = View.INVISIBLE
        }
        onClick(btn_disconnect){
            showBaseDialog(object: NoModeBeseActivity.Iview{
                override fun setView(view: View?, dialog: BottomSheetDialog?) {
                    view!!.findViewById<TextView>(R.id.dialog_title).visibility = View.GONE
                    view.findViewById<TextView>(R.id.dialog_content).text = "是否断开遥控拍摄连接?"
                    view.findViewById<Button>(R.id.dialog_ok).let {
                        it.text = "断开连接"
                        onClick(it){
                            // Finishing leads to onDestroy, which sends the disconnect command to
                            // the peer.
                            dialog!!.dismiss()
                            finish()}
                    }
                    view.findViewById<Button>(R.id.dialog_cancel).let {
                        onClick(it){
                            dialog!!.dismiss()
                        }
                    }
                }

            })
        }
        onClick(connect_img){
            refresh()
        }
        onClick(btn_take_photo){
            Util.MobEvent("qclick_home_yaokong")
            if(isTake){
                ToastUtils.showShort("正在拍摄中，请稍后再试！")
                return@onClick
            }
            // The dialog and a 15000 ms ConnectCountDown are armed before the command is sent. A
            // new Timer is made per request, and isTake keeps two requests from overlapping.
            dialog.show()
            timer = Timer()
            timerTask = ConnectCountDown(this)
            timer?.schedule(timerTask, 15000)
            // Requires the CameraViewActivity instance to still be reachable through its weak
            // reference with a non-null connect_id, otherwise the !! throws NullPointerException;
            // refresh and disconnect rely on the same thing.
            val sessionId = CameraViewActivity.weak?.get()?.model?.connect_id!!
            val sessionType = SessionTypeEnum.P2P
            val textMessage = MessageBuilder.createTextMessage(sessionId, sessionType, "1,2")
            NIMClient.getService(MsgService::class.java).sendMessage(textMessage, true)
            isTake = true
        }
        onClick(album){
            Util.MobEvent("qclick_yaokong_album")
            if(takeUrl != ""){
                Util.showPW2(this@ConnectActivity, R.layout.dialog_img, main, true,object: Util.IviewP{
                    override fun setView(view: View, window: PopupWindow) {
                        Glide.with(this@ConnectActivity).load(takeUrl).into(view.findViewById<ImageView>(R.id.img))
                        onClick(view){
                            window.dismiss()
                        }
                    }

                })
            }



        }

    }

    private fun refresh(){
        val sessionId = CameraViewActivity.weak?.get()?.model?.connect_id!!
        val sessionType = SessionTypeEnum.P2P
        // Sends "1,0" and changes no local state; any image reply not named "take" is drawn into
        // connect_img by the observer.
        val textMessage = MessageBuilder.createTextMessage(sessionId, sessionType, "1,0")
        NIMClient.getService(MsgService::class.java).sendMessage(textMessage, true)

    }
    private fun disconnect(){
        val sessionId = CameraViewActivity.weak?.get()?.model?.connect_id!!
        val sessionType = SessionTypeEnum.P2P
        val textMessage = MessageBuilder.createTextMessage(sessionId, sessionType, "1,1")
        NIMClient.getService(MsgService::class.java).sendMessage(textMessage, true)
        // Besides sending "1,1", this sets the camera screen's model to CONNECT_CANCEL so that
        // screen sees the link has ended.
        CameraViewActivity.weak!!.get()!!.model.connectStatus.value = CameraViewModel.ConnectStatus.CONNECT_CANCEL
        finish()
    }

    override fun initData() {
        // Registers the observer, and onDestroy later unregisters it by passing false; without
        // this call no replies are handled.
        NIMClient.getService(MsgServiceObserve::class.java).observeReceiveMessage(observer, true)
    }

    private val observer = object : Observer<List<IMMessage>> {
        override fun onEvent(list: List<IMMessage>?) {
            // Every message of a batch is handled in order, so a capture reply and the captured
            // image that arrive together are both taken.
            if (list != null) for (message in list) {
                if(null == message) continue
                if(message.msgType == MsgTypeEnum.text){
                    // Only the first two comma-separated fields are compared. For example, "1,3"
                    // gives ["1","3"] and counts as success, "1,3,x" counts too, and "5" has one
                    // field and is skipped.
                    val fields = message.content.split(",")
                    if(fields.size < 2) continue
                    if(fields[0] == "1" && fields[1] == "1"){
                        // A "1,1" from the peer closes this screen, and onDestroy then still sends
                        // its own "1,1" back.
                        finish()
                    }else if(fields[0] == "1" && fields[1] == "-1"){
                        // Cancelling the Timer drops the pending ConnectCountDown, so no timeout
                        // prompt follows this reply.
                        if (timer != null) timer?.cancel()
                        dialog.dismiss()
                        isTake = false
                        ToastUtils.showLong("点击太快啦，请重试！")
                    }else if(fields[0] == "1" && fields[1] == "3"){
                        if (timer != null) timer?.cancel()
                        dialog.dismiss()
                        ToastUtils.showShort("拍摄成功")
                        vibrate()
                        isTake = false
                    }
                }else if(message.msgType == MsgTypeEnum.image){
                    // The attachment is cast without a check, and its display name decides between
                    // storing a captured photo and updating the live preview.
                    val imgAttachment = message.attachment as ImageAttachment
                    when(imgAttachment.displayName){
                        "take" ->{
                            takeUrl = imgAttachment.url!!
                            // The bitmap gets 6 dp rounded corners. Glide calls onResourceReady on
                            // the main thread, where the placeholder is swapped for the thumbnail
                            // and the photo is saved.
                            Glide.with(this@ConnectActivity).asBitmap().load(takeUrl).apply(RequestOptions.bitmapTransform(
                                RoundedCorners(Util.dp2Px(6)))).into(object: SimpleTarget<Bitmap>(){
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    findViewById<ImageView>(R.id.connect_album).visibility = View.GONE
                                    findViewById<RoundedImageView>(R.id.album).visibility = View.VISIBLE
                                    // One millisecond timestamp feeds the numeric first argument,
                                    // the formatted date and the string field of AlbumData, so
                                    // these agree within each record.
                                    val tm: String = System.currentTimeMillis().toString()
                                    Util.MobEvent("ykps_save")
                                    findViewById<RoundedImageView>(R.id.album).setImageBitmap(resource)
                                    // Writes the bitmap to the device photos and passes the
                                    // returned path into the album record that is inserted through
                                    // the view model.
                                    val path = Util.save2Photo2(this@ConnectActivity,resource)
                                    val data = AlbumData(
                                        tm.toLong(),
                                        "合影",
                                        1,
                                        Util.timeStamp2Date(tm.toLong()),
                                        "",
                                        "",
                                        ArrayList<Point>(),
                                        tm,
                                        1,
                                        path
                                    )
                                    model.insert(data)
                                    ToastUtils.showShort("已保存到本地")
                                }

                            })
                        }
                        "preview" ->{
                            Glide.with(this@ConnectActivity).load(imgAttachment.url).into(connect_img)
                        }
                        else -> {
                            // Any other display name is handled the same as "preview", so those
                            // images also refresh the preview.
                            Glide.with(this@ConnectActivity).load(imgAttachment.url).into(connect_img)
                        }
                    }
                }
            }
        }
    }

    internal fun vibrate() {
        val vibrator = this.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // Vibrates for 50 ms only when the device reports having a vibrator.
        if (vibrator.hasVibrator()) {
            vibrator.vibrate(50)
        }
    }

    override fun onDestroy() {
        // Timers are cancelled first so ConnectCountDown cannot fire on a destroyed activity. Then
        // the disconnect command is sent and the observer is unregistered before the base class
        // cleans up.
        if (timerTask != null) timerTask?.cancel()
        timerTask = null
        if (timer != null) timer?.cancel()
        timer = null
        disconnect()
        NIMClient.getService(MsgServiceObserve::class.java).observeReceiveMessage(observer, false)
        super.onDestroy()
    }

    // Fires when no capture result arrived in time: hides the loading dialog and shows a timeout prompt.
    class ConnectCountDown: TimerTask {
        /**
         * Held weakly so the pending task does not keep the activity alive; each get()!! throws if
         * the activity has already been collected.
         */
        internal var weakReference: WeakReference<ConnectActivity>?

        constructor(connectActivity: ConnectActivity) {
            weakReference = WeakReference<ConnectActivity>(connectActivity)
        }

        /**
         * Runs on the Timer's background thread after 15000 ms, so the prompt is built through
         * runOnUiThread. isTake stays true until the prompt's OK button is tapped.
         */
        override fun run() {
            weakReference!!.get()!!.dialog.dismiss()
            weakReference!!.get()!!.runOnUiThread(java.lang.Runnable {
                weakReference!!.get()!!.showBaseDialog(object : NoModeBeseActivity.Iview{
                    override fun setView(view: View?, dialog: BottomSheetDialog?) {
                        view!!.findViewById<TextView>(R.id.dialog_title).visibility = View.GONE
                        view.findViewById<TextView>(R.id.dialog_content).text = "连接超时，请检查双方网络连接是否正常或更新双方应用至最新版本！"
                        view.findViewById<Button>(R.id.dialog_ok).let {
                            it.text = "确定"
                            onClick(it){
                                weakReference!!.get()!!.isTake = false
                                dialog!!.dismiss()
                            }
                        }
                    view.findViewById<Button>(R.id.dialog_cancel).let {
                        it.visibility = View.GONE
                    }
                    }

                })
            })
        }

    }
}
