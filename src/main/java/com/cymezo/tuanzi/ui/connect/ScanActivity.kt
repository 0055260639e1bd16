/*
 * Scans a QR code with the back camera, takes the peer account from the text after "?id=", adds
 * that account as a friend through the NIM SDK and sends it a "0,<manufacturer>" text message. A
 * modal loading dialog and a 15-second Timer cover the wait for a reply. The message observer
 * registered in initData reads the peer's "a,b" reply and then either shows a failure sheet or
 * opens ConnectActivity. If isConnect is still false when the timer fires, an expiry sheet is
 * shown instead. onDestroy cancels the timer, unregisters the observer and shuts down the analysis
 * executor.
 */
package com.cymezo.tuanzi.ui.connect

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Vibrator
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.base.NoModeBeseActivity.Iview
import com.cymezo.tuanzi.ui.camera.CameraViewActivity
import com.cymezo.tuanzi.ui.camera.CameraViewModel
import com.cymezo.tuanzi.utils.onClick
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.RequestCallback
import com.netease.nimlib.sdk.friend.FriendService
import com.netease.nimlib.sdk.friend.constant.VerifyType
import com.netease.nimlib.sdk.friend.model.AddFriendData
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage

import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ScanActivity : NoModeBeseActivity() {
    override fun initView() {
        // A loading dialog that the user cannot cancel stays up during pairing. Every path that
        // dismisses it (a reply, a failure or the countdown) also cancels the timer through the
        // dismiss listener.
        dialog = Dialog(this, R.style.AlertDialogStyle)
        dialog!!.setCanceledOnTouchOutside(false)
        dialog!!.setCancelable(false)
        val v: View = LayoutInflater.from(this).inflate(R.layout.dialog_load, null)
        dialog!!.setContentView(v)
        dialog!!.setOnDismissListener {
            if (timer != null) {
                timer!!.cancel()
            }
        }
        findViewById<ImageButton>(R.id.back).onClick { finish() }
        // This must be created before startCamera, because bindCameraUseCases passes it to
        // setAnalyzer and the lateinit property would throw if it were still unset.
        cameraExecutor = Executors.newSingleThreadExecutor()
        startCamera()
    }


    private fun startCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor after the future completes, so get() returns
        // without blocking. unbindAll clears any earlier use cases before they are rebound.
        cameraProviderFuture.addListener(Runnable {
            cameraProvider = cameraProviderFuture.get()
            cameraProvider?.unbindAll()
            bindCameraUseCases()
        }, ContextCompat.getMainExecutor(this))
    }

    private fun bindCameraUseCases() {
        findViewById<PreviewView>(R.id.previewView).setPreferredImplementationMode(PreviewView.ImplementationMode.TEXTURE_VIEW)
        val cameraSelector = CameraSelector.Builder()
            .requireLensFacing(CameraSelector.LENS_FACING_BACK)
            .build()
        preview = Preview.Builder().build()
        // KEEP_ONLY_LATEST drops frames while the analyzer is busy, so decoding never works
        // through a backlog of stale frames.
        val imageAnalysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        imageAnalysis.setAnalyzer(cameraExecutor, analyzer)
        try {
            // Binding to this activity's lifecycle starts and stops the camera with it. If binding
            // throws, the error is only logged and the preview gets no surface provider.
            camera = cameraProvider?.bindToLifecycle(
                this as LifecycleOwner,
                cameraSelector,
                preview,
                imageAnalysis
            )
            preview?.setSurfaceProvider(findViewById<PreviewView>(R.id.previewView).createSurfaceProvider())
        } catch (exception: Exception) {
            Log.e("ScanActivity", "Use case binding failed", exception)
        }
    }

    private var timer: Timer? = null
    /**
     * Set to true when the peer's reply arrives and reset to false on each scan. ConnectCountDown
     * reads it to decide whether to show the expiry sheet.
     */
    var isConnect = false
    var dialog: Dialog? = null

    private var qrCode: String? = null
    /**
     * Set in scanQRCodeSuccess. The observer ignores messages from any other account, and it
     * ignores every message while this is still null.
     */
    private var peerAccount: String? = null
    /**
     * Callbacks arrive on the cameraExecutor thread, so a found code is handed to the UI thread
     * before the dialog and timer are touched. The failure sheets call analyzer.startScan() from
     * their OK buttons.
     */
    val analyzer = QRCodeImageAnalyzer(object : QRCodeFoundListener {
        override fun onQRCodeFound(_qrCode: String) {
            Log.e("qrcoide", _qrCode)
            runOnUiThread {
                scanQRCodeSuccess(_qrCode)
            }
        }

        override fun qrCodeNotFound() {
        }
    })
    private val observer: Observer<List<IMMessage>> = Observer<List<IMMessage>> { messages ->
        val peer = peerAccount
        // Only the last message in the batch from the peer counts. For the batch [x from A, y from
        // peer, z from peer], z is used.
        val message = if (peer != null) messages?.lastOrNull { it.fromAccount == peer } else null
        if (message != null) {
            // isConnect is set and the dialog dismissed before the content is parsed. Any reply
            // from the peer therefore stops the countdown, even one with fewer than two fields.
            isConnect = true
            dialog!!.dismiss()
            val content: String? = message.content
            if (content != null) {
                // Replies are "<a>,<b>": "0,-1" means the peer refused, "0,1" means the camera is
                // busy (not ready for pairing), "0,0" means paired. Fewer than two fields are ignored.
                val split = content.split(",")
                if (split.size < 2) {
                    return@Observer
                }
                // Only the first two fields are compared. A reply such as "0,-1,x" still matches
                // the refusal case.
                if (split[0] == "0" && split[1] == "-1") {
                    showBaseDialog(object : Iview {
                        override fun setView(view: View?, dialog: BottomSheetDialog?) {
                            view!!.findViewById<TextView>(R.id.dialog_title).visibility = View.GONE
                            view.findViewById<TextView>(R.id.dialog_content).text = "配对失败，对方拒绝与您配对！"

                            view.findViewById<Button>(R.id.dialog_ok).text = "确定"
                            view.findViewById<Button>(R.id.dialog_ok).onClick {
                                analyzer.startScan()
                                dialog!!.dismiss()
                            }
                            view.findViewById<Button>(R.id.dialog_cancel).visibility = View.GONE
                        }

                    })
                } else if (split[0] == "0" && split[1] == "1") {
                    showBaseDialog(object : Iview {
                        override fun setView(view: View?, dialog: BottomSheetDialog?) {
                            view!!.findViewById<TextView>(R.id.dialog_title).visibility = View.GONE
                            view.findViewById<TextView>(R.id.dialog_content).text =
                                "配对失败，对方相机正忙，请稍后重试"
                            view.findViewById<Button>(R.id.dialog_ok).text = "确定"
                            view.findViewById<Button>(R.id.dialog_ok).onClick {
                                analyzer.startScan()
                                dialog!!.dismiss()
                            }
                            view.findViewById<Button>(R.id.dialog_cancel).visibility = View.GONE
                        }

                    })
                } else if (split[0] == "0" && split[1] == "0") {
                    // On "0,0" it opens ConnectActivity, closes this screen and marks
                    // CameraViewActivity's model as connected through that activity's static weak
                    // reference. The !! calls throw if that activity is gone.
                    startActivity(Intent(this, ConnectActivity::class.java))
                    finish()
                    CameraViewActivity.weak!!.get()!!.model.connectStatus.value = CameraViewModel.ConnectStatus.CONNECT_SUCCESS

                }
            }
        }
    }

    override fun initData() {
        // Registered here and unregistered in onDestroy with the same observer instance.
        NIMClient.getService(MsgServiceObserve::class.java).observeReceiveMessage(observer, true)
    }

    fun scanQRCodeSuccess(result: String?) {
        dialog!!.show()
        isConnect = false
        // Each scan creates a new Timer whose task fires once after 15000 ms unless the dialog is
        // dismissed first.
        timer = Timer()
        timerTask = ConnectCountDown(this)
        timer!!.schedule(
            timerTask!!, 15000L
        )
        val verifyType = VerifyType.DIRECT_ADD
        Log.e("result", result)
        var split: List<String> = emptyList()
        try {
            // For "scheme?id=abc" the split gives ["scheme", "abc"], so the peer is "abc". A null
            // result throws, and the method returns with the dialog still shown, leaving only the
            // timer to end the wait.
            split = result!!.split("?id=")

        } catch (e: Exception) {
            return
        }
        // Text without "?id=" splits into one element and is treated like an expired code.
        if (split.size < 2) {
            dialog?.dismiss()
            addError()
        } else {
            // If "?id=" appears more than once, only the segment between the first and second
            // occurrence is used.
            peerAccount = split[1]
            // DIRECT_ADD with an empty message adds the friend without a verification step. The
            // pairing message is sent only after this succeeds.
            NIMClient.getService(FriendService::class.java)
                .addFriend(AddFriendData(split[1], verifyType, ""))
                .setCallback(object : RequestCallback<Void> {
                    override fun onSuccess(param: Void?) {
                        vibrate()
                        // The peer account is stored on CameraViewActivity's model before the
                        // "0,<manufacturer>" message goes out.
                        CameraViewActivity.weak!!.get()!!.model.connect_id = split[1]
                        Log.e("im", "添加成功！")
                        val textMessage = MessageBuilder.createTextMessage(
                            split[1],
                            SessionTypeEnum.P2P, "0," + Build.MANUFACTURER
                        )
                        NIMClient.getService(MsgService::class.java)
                            .sendMessage(textMessage, true)
                    }

                    // Dismissing the dialog here also cancels the timer. addError then cancels it
                    // again along with the task.
                    override fun onFailed(code: Int) {
                        dialog?.dismiss()
                        Log.e("im", "添加失败" + code)
                        addError()
                    }

                    override fun onException(exception: Throwable?) {
                        dialog?.dismiss()

                        addError()
                        Log.e("im", exception.toString())

                    }

                })
        }
    }


    /**
     * Stops the countdown so its expiry sheet cannot appear on top of this one, gives a short
     * vibration and shows the expired-code sheet.
     */
    private fun addError() {
        timer?.cancel()
        timerTask?.cancel()
        vibrate()
        showBaseDialog(object : Iview {
            override fun setView(view: View?, dialog: BottomSheetDialog?) {
                view!!.findViewById<TextView>(R.id.dialog_title).visibility = View.GONE
                view.findViewById<TextView>(R.id.dialog_content).text = "配对失败，配对二维码已过期，请重新获取最新二维码进行扫描"
                view.findViewById<Button>(R.id.dialog_ok).text = "确定"
                view.findViewById<Button>(R.id.dialog_ok).onClick {
                    analyzer.startScan()
                    dialog!!.dismiss()
                }
                view.findViewById<Button>(R.id.dialog_cancel).visibility = View.GONE
            }

        })
    }


    fun vibrate() {
        val vib = getSystemService(VIBRATOR_SERVICE) as Vibrator
        // Only vibrates, for 50 ms, when the device has a vibrator.
        if (vib.hasVibrator()) { //判断手机硬件是否有振动器
            vib.vibrate(50)
        }
    }

    private var timerTask: TimerTask? = null

    /**
     * Runs on the Timer's own thread and holds the activity only weakly. The dialog is dismissed
     * directly from that thread, while the sheet is built on the UI thread. Nothing happens if a
     * reply already set isConnect.
     */
    class ConnectCountDown constructor(activity: ScanActivity) : TimerTask() {
        var weakReference: WeakReference<ScanActivity>? = null

        override fun run() {
            if (!weakReference!!.get()!!.isConnect) {
                if (weakReference!!.get()!!.dialog != null) {
                    weakReference!!.get()!!.dialog!!.dismiss()
                }
                weakReference!!.get()!!.runOnUiThread {
                    weakReference!!.get()!!.showBaseDialog(object : Iview {
                        override fun setView(view: View?, dialog: BottomSheetDialog?) {
                            view!!.findViewById<TextView>(R.id.dialog_title).visibility = View.GONE
                            view.findViewById<TextView>(R.id.dialog_content).text = "配对失败，配对二维码已过期，请重新获取最新二维码进行扫描"
                            view.findViewById<Button>(R.id.dialog_ok).text = "确定"
                            view.findViewById<Button>(R.id.dialog_ok).onClick {
                                weakReference!!.get()!!.analyzer.startScan()
                                dialog!!.dismiss()
                            }
                            view.findViewById<Button>(R.id.dialog_cancel).visibility = View.GONE
                        }

                    })
                }
            }

        }

        init {
            this.weakReference = WeakReference(activity)
        }
    }

    /**
     * Cancels both the task and the timer so no countdown fires after the activity is destroyed.
     */
    private fun cancelTimer() {
        if (timerTask != null) {
            timerTask?.cancel()
        }
        if (timer != null) {
            timer?.cancel()
        }
    }

    /**
     * The observer is removed before super.onDestroy, and the analysis executor is shut down so no
     * new frames are analyzed.
     */
    override fun onDestroy() {
        dialog = null
        cancelTimer()
        NIMClient.getService(MsgServiceObserve::class.java).observeReceiveMessage(observer, false)
        cameraExecutor.shutdown()
        super.onDestroy()
    }

    override fun initVariableId(): Int {
        // Supplies the layout the base activity inflates, which contains the previewView and back
        // ids used above.
        return R.layout.activity_qrcode_scan
    }
    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Null until the provider future completes in startCamera, which is why it is used with ?.
     * calls.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var preview: Preview? = null
    private lateinit var cameraExecutor: ExecutorService
}
