/*
 * Runs the main camera screen: a CameraX preview with tap-to-focus and pinch zoom, throttled
 * buttons that hand off to consumer classes, a pairing sheet, and a listener for text commands
 * from a paired phone. Live data from CutOutDataHolder and CameraViewModel keeps the home item,
 * album thumbnail and pairing state on screen. A capture sets cameraState to 300, clears frameList
 * and frameBytes, then runs off the main thread. The static weak reference lets the companion
 * functions and the count-down timer reach whichever screen last ran initView.
 */
package com.cymezo.tuanzi.ui.camera

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.CountDownTimer
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.Base64
import android.util.Log
import android.view.OrientationEventListener
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.cymezo.tuanzi.Constants
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.config.CutOutDataHolder
import com.cymezo.tuanzi.entity.Point
import com.cymezo.tuanzi.entity.frameBean
import com.cymezo.tuanzi.http.HttpFactory
import com.cymezo.tuanzi.roomdDb.AlbumData
import com.cymezo.tuanzi.ui.WebActivity
import com.cymezo.tuanzi.ui.connect.QRActivity
import com.cymezo.tuanzi.ui.connect.ScanActivity
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.utils.onClick
import com.jakewharton.rxbinding4.view.clicks
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.tbruyelle.rxpermissions3.RxPermissions
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * The main camera screen; the listeners, consumers and views in this package act on it.
 */
class CameraViewActivity : NoModeBeseActivity() {

    companion object {
        /**
         * Replaced in each initView and not cleared in onDestroy; callers go through get() and do
         * nothing once it yields null.
         */
        var weak: WeakReference<CameraViewActivity>? = null

        // Set by the web page's "remotshoot" return (a JS thread); read when this screen resumes.
        @Volatile
        private var returnCode = 0

        /** Shows the pose picture over the preview; "" only clears it (the panel slides out itself). */
        fun setPostureImg(url: String) {
            weak?.get()?.showPosture(url)
        }

        /**
         * Only 1 has an effect: the next onResume resets it to 0 and runs the pairing action. Any
         * other value is ignored on every resume.
         */
        fun setReturnCode(code: Int) {
            returnCode = code
        }
    }

    /** Shows the seconds left in tv, then takes the photo. */
    class TakePhotoCountDownTimer(millisInFuture: Long, countDownInterval: Long, private val tv: TextView) :
        CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            tv.visibility = View.VISIBLE
            // Adding 1 rounds the whole seconds up: 2,999 ms left shows 3 and 999 ms shows 1, so 0
            // is never shown.
            tv.text = (millisUntilFinished / 1000 + 1).toString()
        }

        override fun onFinish() {
            tv.visibility = View.GONE
            // Does nothing if the screen is gone. The count-down state is cleared before the
            // capture starts, so a remote "1,2" is then refused only because cameraState is 300.
            weak?.get()?.apply {
                isCountDown = false
                timeTask = null
                takeFastBmp()
            }
        }
    }

    val model: CameraViewModel by viewModels()

    // 300: capture running, taps are ignored; 301: idle.
    var cameraState = 301
    /**
     * True only while a TakePhotoCountDownTimer runs. onPause and onFinish both reset it, and
     * imObserver treats it as busy.
     */
    var isCountDown = false
    var timeTask: TakePhotoCountDownTimer? = null

    var cameraProvider: ProcessCameraProvider? = null
    var camera: Camera? = null
    /**
     * Read only when bindCameraUseCases builds its selector, so a new value takes effect at the
     * next bind.
     */
    var lensFacing = CameraSelector.LENS_FACING_BACK
    var rotation = 0
    var orientationListener: OrientationEventListener? = null

    var mAutoFocusMarker: DefaultAutoFocusMarker? = null
    var scaleDetector: ScaleGestureDetector? = null
    var isZoomStart = false

    /**
     * Both lists are emptied at the start of each capture. imageSave reads frameList[0], so it
     * needs at least one frame.
     */
    var frameList = ArrayList<frameBean>()
    var frameBytes = ArrayList<ByteArray>()
    var wmBitmap: Bitmap? = null
    /**
     * Written by imageSave and read by sendImg("take"). It stays "" until a paired photo has been
     * saved.
     */
    private var savePath = ""

    var connectBsDialog: BottomSheetDialog? = null
    /**
     * Holds every click and permission subscription plus photo uploads; all are disposed together
     * in onDestroy.
     */
    private val mCompositeDisposable = CompositeDisposable()

    override fun initVariableId() = R.layout.activity_camera

    override fun initView() {
        // Set first, so the timer and companion calls can reach this screen as soon as anything
        // else starts.
        weak = WeakReference(this)
        wmBitmap = BitmapFactory.decodeResource(resources, R.drawable.wm)
        val viewFinder = findViewById<PreviewView>(R.id.viewFinder)

        // Tap to focus and pinch to zoom on the preview.
        val marker = DefaultAutoFocusMarker(this)
        (viewFinder.parent as ViewGroup).addView(marker, ViewGroup.LayoutParams(Util.dp2Px(65), Util.dp2Px(65)))
        mAutoFocusMarker = marker
        scaleDetector = ScaleGestureDetector(this, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            // Returning false while there is no zoom state makes the detector keep accumulating
            // the factor. After a true return, each factor is relative to the previous event, so
            // multiplying the current ratio compounds: 2.0 at factor 1.1 becomes 2.2.
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val zoom = camera?.cameraInfo?.zoomState?.value?.zoomRatio ?: return false
                camera!!.cameraControl.setZoomRatio(zoom * detector.scaleFactor)
                return true
            }
        })
        viewFinder.viewTreeObserver.addOnGlobalLayoutListener(PreviewLayoutListener(viewFinder, this))

        // Throttling keeps the first tap and drops others inside the window: 500 ms for the
        // shutter, 1 s for the album, cut and home-item buttons. The pose close button is not
        // throttled.
        mCompositeDisposable.addAll(
            findViewById<View>(R.id.camera_take).clicks().throttleFirst(500L, TimeUnit.MILLISECONDS)
                .subscribe(CameraClickConsumer(this)),
            findViewById<View>(R.id.camera_album).clicks().throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(AlbumClickConsumer(this)),
            findViewById<View>(R.id.camera_cut).clicks().throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(CutPermissionConsumer(this)),
            findViewById<View>(R.id.cut_out).clicks().throttleFirst(1, TimeUnit.SECONDS)
                .subscribe(ClickUrlConsumer(this)),
            findViewById<View>(R.id.posture_close).clicks().subscribe(FloatingViewConsumer(this))
        )
        findViewById<View>(R.id.camera_more).onClick {
            Util.showPW2(this, R.layout.pop_camera_more, findViewById(R.id.camera_top_bar), false, CameraTabMoreView(this))
        }
        findViewById<View>(R.id.camera_tip).onClick {
            SPUtils.getInstance().put("isClickCameraTip", true)
            findViewById<View>(R.id.camera_top_tip).visibility = View.GONE
            Util.showPW2(this, R.layout.pop_camera_tip, findViewById(R.id.camera_root), true, CameraTipViewSetter(this))
        }
        findViewById<View>(R.id.camera_connect).onClick(ConnectDialogAction(this))
        // Only the key's presence is checked, so any stored value keeps the top tip hidden.
        if (!SPUtils.getInstance().contains("isClickCameraTip"))
            findViewById<View>(R.id.camera_top_tip).visibility = View.VISIBLE
        if (SPUtils.getInstance().getBoolean("first_cut_tip"))
            findViewById<View>(R.id.cut_tips).visibility = View.GONE

        // The pairing sheet: rb1 makes this phone the camera (QR code), otherwise the remote (scan).
        val connectView = layoutInflater.inflate(R.layout.dialog_connect, null)
        // Shared by the radio listener and the connect button. It starts true, so with no change
        // the connect button opens the QR side.
        val isJt = Ref.BooleanRef().apply { element = true }
        connectView.findViewById<RadioGroup>(R.id.radioGroup)
            .setOnCheckedChangeListener(ConnectRadioListener(isJt, connectView))
        connectView.findViewById<View>(R.id.btn_connect).onClick {
            // connectBsDialog is assigned at the end of this same initView, before any tap can
            // reach this handler.
            connectBsDialog!!.dismiss()
            startActivity(Intent(this, if (isJt.element) QRActivity::class.java else ScanActivity::class.java))
        }
        connectBsDialog = BottomSheetDialog(this).apply { setContentView(connectView) }
    }

    override fun initData() {
        // Any change to the home list re-picks and redraws the cut_out item.
        CutOutDataHolder.get().getHomePageData().observe(this, Observer { showHomeItem() })
        CutOutDataHolder.get().isNewVersion().observe(this, Observer {
            // The update prompt shares the bottom sheet with the consent sheet, so it waits for consent.
            if (!it && SPUtils.getInstance().getBoolean("isReadTips")
                && SPUtils.getInstance().getString("update_version") != CutOutDataHolder.get().getVersion().value
            ) showBaseDialog(CameraUpdateView())
        })
        model.lastAlbumImage.observe(this, Observer {
            // A null value leaves the previous thumbnail on the button.
            if (it != null) Glide.with(this).load(it.img_path).into(findViewById<ImageView>(R.id.camera_album))
        })
        model.connectStatus.observe(this, Observer {
            when (it) {
                CameraViewModel.ConnectStatus.CONNECT_SUCCESS ->
                    findViewById<View>(R.id.cut_out).visibility = View.GONE
                // Setting READY inside this observer re-dispatches to it, and the else branch then
                // restores the home item.
                CameraViewModel.ConnectStatus.CONNECT_CANCEL -> {
                    ToastUtils.showShort("连接已断开")
                    model.connectStatus.value = CameraViewModel.ConnectStatus.CONNECT_READY
                }
                else -> showHomeItem()
            }
        })
        // imObserver is a property initialized at construction, so it already exists here.
        // onDestroy unregisters the same instance.
        NIMClient.getService(MsgServiceObserve::class.java).observeReceiveMessage(imObserver, true)

        // The camera permission is asked for only once consent has been recorded under isReadTips.
        if (SPUtils.getInstance().getBoolean("isReadTips")) getPermissions()
        else showBaseDialog(CameraTipsView(this))
    }

    override fun onResume() {
        super.onResume()
        model.getLastAlbum()
        showHomeItem()
        if (returnCode == 1) {
            returnCode = 0
            // The same action as the connect button, invoked directly.
            ConnectDialogAction(this)()
        }
    }

    override fun onPause() {
        super.onPause()
        // Cancelling means onFinish never runs, so no photo is taken while the screen is in the
        // background.
        if (isCountDown) {
            timeTask?.cancel()
            timeTask = null
            isCountDown = false
            findViewById<View>(R.id.time_out).visibility = View.GONE
        }
    }

    override fun onDestroy() {
        NIMClient.getService(MsgServiceObserve::class.java).observeReceiveMessage(imObserver, false)
        mCompositeDisposable.dispose()
        timeTask?.cancel()
        orientationListener?.disable()
        connectBsDialog?.dismiss()
        super.onDestroy()
    }

    /** Camera side of remote control: "1,0" preview, "1,1" disconnect, "1,2" take (or "1,-1" when busy). */
    private val imObserver = com.netease.nimlib.sdk.Observer<List<IMMessage>> { messages ->
        val message = messages?.lastOrNull() ?: return@Observer
        if (message.msgType != MsgTypeEnum.text
            || model.connectStatus.value != CameraViewModel.ConnectStatus.CONNECT_SUCCESS
        ) return@Observer
        when (message.content) {
            "1,0" -> sendImg("preview")
            "1,1" -> model.connectStatus.value = CameraViewModel.ConnectStatus.CONNECT_CANCEL
            "1,2" -> if (cameraState == 300 || isCountDown) {
                NIMClient.getService(MsgService::class.java).sendMessage(
                    MessageBuilder.createTextMessage(model.connect_id, SessionTypeEnum.P2P, "1,-1"), true
                )
            } else takeFastBmp()
        }
    }

    /** The selected home item (advanced by ClickUrlConsumer) is shown on cut_out. */
    private fun showHomeItem() {
        val list = CutOutDataHolder.get().getHomePageData().value
        if (list.isNullOrEmpty()) return
        // Wraps a stale index after the list shrinks: index 5 with 3 items becomes 0.
        if (model.selectIndex >= list.size) model.selectIndex = 0
        model.selectHomeData = list[model.selectIndex]
        val cutOut = findViewById<ImageButton>(R.id.cut_out)
        Glide.with(this).load(model.selectHomeData!!.icon.thumbnail).into(cutOut)
        // cut_out is made visible only when not paired and no pose panel is up. Otherwise its
        // visibility is left as it was.
        if (model.connectStatus.value != CameraViewModel.ConnectStatus.CONNECT_SUCCESS
            && findViewById<View>(R.id.floating_view).visibility != View.VISIBLE
        ) cutOut.visibility = View.VISIBLE
    }

    private fun showPosture(url: String) {
        if (url.isEmpty()) return
        findViewById<View>(R.id.floating_view).apply {
            // Resets any slide offset so the panel sits back in place before it is shown.
            translationX = 0f
            visibility = View.VISIBLE
        }
        // Hidden while the pose is up; showHomeItem will not reshow it while floating_view stays
        // visible.
        findViewById<View>(R.id.cut_out).visibility = View.GONE
        Glide.with(this).load(url).into(findViewById<ImageView>(R.id.posture_img))
    }

    /** The consent text, with links to the terms and the privacy policy. */
    fun initText(tv: TextView) {
        val text = "感谢您使用团子相机！在使用前请仔细阅读《用户协议》和《隐私政策》。" +
                "拍照需要使用相机权限，保存照片需要存储权限。点击“同意并开始”即表示您已阅读并同意上述协议。"
        val span = SpannableString(text)
        // Each bracketed title is found by indexOf and made a link that opens WebActivity with its
        // "url" extra.
        for ((key, url) in arrayOf("《用户协议》" to "sytk", "《隐私政策》" to "yszc")) {
            val start = text.indexOf(key)
            span.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(Intent(this@CameraViewActivity, WebActivity::class.java).putExtra("url", url))
                }
            }, start, start + key.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        tv.text = span
        // Without LinkMovementMethod the ClickableSpans would not receive taps.
        tv.movementMethod = LinkMovementMethod.getInstance()
    }

    fun getPermissions() {
        mCompositeDisposable.add(RxPermissions(this).request(Manifest.permission.CAMERA).subscribe {
            // Granted leads to startCamera; a refusal shows the no-permission dialog.
            if (it) startCamera() else showNoPemDialog()
        })
    }

    fun startCamera() {
        // Posting defers the start until the main thread has handled the preview's pending work.
        findViewById<PreviewView>(R.id.viewFinder).post(StartCameraRunnable(this))
    }

    fun bindCameraUseCases() {
        val viewFinder = findViewById<PreviewView>(R.id.viewFinder)
        viewFinder.setPreferredImplementationMode(PreviewView.ImplementationMode.TEXTURE_VIEW)
        val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
        val preview = Preview.Builder().build()
        // Unbinding first means a rebind, for example after a lens change, replaces the old use
        // case instead of adding to it.
        cameraProvider?.unbindAll()
        try {
            camera = cameraProvider?.bindToLifecycle(this, cameraSelector, preview)
            // The surface provider is attached after binding. If binding throws, the error is only
            // logged and no preview appears.
            preview.setSurfaceProvider(viewFinder.createSurfaceProvider())
            // The !! requires isFlashOpen to hold a value before any bind.
            camera?.cameraControl?.enableTorch(model.isFlashOpen.value!!)
        } catch (e: Exception) {
            Log.e("CameraViewActivity", "Use case binding failed", e)
        }
    }

    /** Starts the capture of TakeFastBmp.kt off the main thread. */
    fun takeFastBmp() {
        // A second call during a capture is ignored, whether it comes from the shutter, the timer
        // or the paired phone.
        if (cameraState == 300) return
        cameraState = 300
        findViewById<View>(R.id.camera_take).visibility = View.INVISIBLE
        findViewById<View>(R.id.lottie_take).visibility = View.VISIBLE
        frameList.clear()
        frameBytes.clear()
        // Runs in GlobalScope, so the capture is not tied to this screen's lifecycle. The overload
        // with the two refs does the work.
        GlobalScope.launch {
            takeFastBmp(Ref.BooleanRef(), Ref.IntRef())
            // No frame at all (no preview yet): give the shutter back.
            if (frameList.isEmpty()) runOnUiThread {
                findViewById<View>(R.id.camera_take).visibility = View.VISIBLE
                findViewById<View>(R.id.lottie_take).visibility = View.INVISIBLE
                cameraState = 301
            }
        }
    }

    fun uploadPhoto(bmp: Bitmap) {
        val out = ByteArrayOutputStream()
        // JPEG at quality 80, Base64 with NO_WRAP so the string has no line breaks inside the
        // JSON.
        bmp.compress(Bitmap.CompressFormat.JPEG, 80, out)
        val map = HashMap<String, String>()
        map["uuid"] = Util.getAndroidId(Util.getContext())
        map["photo"] = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        // A successful reply is ignored and a failure is only logged. The call is disposed with
        // the screen.
        mCompositeDisposable.add(
            HttpFactory.uploadPhoto(
                Gson().toJson(map).toRequestBody(Constants.JSONTYPE.toMediaTypeOrNull()),
                Consumer { }, Consumer { Log.e("uploadPhoto", it.message.toString()) })
        )
    }

    /** Paired mode: the photo is saved on this phone with its album row. */
    fun imageSave() {
        val tm = System.currentTimeMillis()
        // The same timestamp tm fills several of the row's fields, so they all agree with each
        // other.
        savePath = Util.save2Photo(this, frameList[0].bytes)
        model.insert(AlbumData(tm, "合影", 1, Util.timeStamp2Date(tm), "", "", ArrayList<Point>(), tm.toString(), 1, savePath))
    }

    /** Sends the saved photo ("take") or the current preview ("preview") to the paired phone. */
    fun sendImg(displayName: String) {
        val path = if (displayName == "take") savePath else {
            // With no preview frame the bitmap is null and nothing is sent. Otherwise the frame is
            // written to DRI_TEMP under the name "preview".
            val bmp = findViewById<PreviewView>(R.id.viewFinder).bitmap ?: return
            Util.saveBitmap(bmp, Constants.DRI_TEMP, "preview")
        }
        // displayName travels with the image, so the paired phone can tell a preview from a taken
        // photo.
        val msg = MessageBuilder.createImageMessage(model.connect_id, SessionTypeEnum.P2P, File(path), displayName)
        NIMClient.getService(MsgService::class.java).sendMessage(msg, true)
    }
}
