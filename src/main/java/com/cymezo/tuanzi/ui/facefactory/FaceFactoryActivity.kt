/*
 * Shows a camera frame as an editable picture and, on request, opens a face panel built from
 * native face-point detection, with saving, sharing and a hold-to-compare view of the original
 * frame. The current picture lives in dstBitmap; an observer set up in initData copies each new
 * value into main_img, and the reset, save and share paths all read or replace it. faceState
 * decides what the face button does: it shows an error, reports that no face was found, loads
 * points under loadDialog, or slides the panels in with spring animations. Face data gathered by
 * the loader and initFace is kept in facePointMap, faceBmpMap and imgResultHandles. loadDialog and
 * shareDialog exist only after initShareDialog, which runs at the end of initView. onDestroy
 * recycles every bitmap it reaches and also empties CameraViewActivity's shared frame lists.
 */
package com.cymezo.tuanzi.ui.facefactory

import android.annotation.SuppressLint
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.transition.Transition
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.lifecycle.ViewModelLazy
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.lifecycle.MutableLiveData

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.sina.weibo.SinaWeibo
import cn.sharesdk.tencent.qq.QQ
import cn.sharesdk.tencent.qzone.QZone
import cn.sharesdk.wechat.friends.Wechat
import cn.sharesdk.wechat.moments.WechatMoments

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jakewharton.rxbinding4.view.clicks
import com.cymezo.tuanzi.App
import com.cymezo.tuanzi.Constants
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.TuanziLib
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.entity.FaceItem
import com.cymezo.tuanzi.entity.LQImage
import com.cymezo.tuanzi.entity.Point
import com.cymezo.tuanzi.entity.ReplaceBitmap
import com.cymezo.tuanzi.entity.frameBean
import com.cymezo.tuanzi.ui.camera.CameraViewActivity
import com.cymezo.tuanzi.ui.view.FacePointView
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.utils.onClick
import com.tbruyelle.rxpermissions3.RxPermissions

import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Reads the original frame through CameraViewActivity.weak with double !!, and always takes
 * frameList[0]. Most handlers therefore throw unless that activity is still reachable and has at
 * least one frame.
 */
class FaceFactoryActivity : NoModeBeseActivity() {

    /**
     * The view model is built on first access, using the activity's own store and factory
     * providers, so it shares the activity's lifetime.
     */
    internal val model: FaceFactoryModel by ViewModelLazy(FaceFactoryModel::class, ActivityViewModelStoreProvider(this), ActivityViewModelFactoryProvider(this))

    /**
     * Holds the four faceState codes that the face button switches on, and the save limit.
     */
    companion object {
        internal const val FACE_ERROR = 1003
        internal const val FACE_SUCCESS = 1002
        private const val FACE_NONE = 1000
        private const val FACE_LOADING = 1001
        internal const val MAX_FACE_SAVE = 10
    }

    /**
     * Returns the layout resource that is inflated for this screen.
     */
    override fun initVariableId(): Int {
        return R.layout.activity_facefactory
    }

    /**
     * One native result handle is added per libGetPoint call. A handle is removed only when that
     * call found no points, and the list is cleared in onDestroy.
     */
    internal val imgResultHandles = mutableListOf<Long>()
    /**
     * Keyed by frame index. The value is null when GetFacePoint returned no points for that frame.
     */
    internal var facePointMap = mutableMapOf<Int, ArrayList<Point>?>()
    /**
     * Holds the face crops for each key. onDestroy recycles each crop's bitmap and then nulls it.
     */
    internal var faceBmpMap = mutableMapOf<Int, ArrayList<FaceItem>>()
    /**
     * Emptied at the start of every imageSave. The bitmaps still held here are recycled in
     * onDestroy.
     */
    internal var replaceBitmap = mutableListOf<ReplaceBitmap>()

    /**
     * Nullable because onDestroy sets it to null, after which any dstBitmap!! access throws.
     */
    internal var dstBitmap: MutableLiveData<Bitmap>? = MutableLiveData()
    internal var dstLQImage: LQImage? = null
    internal var faceAdapter: FaceQuickAdapter? = null
    internal var facePointView: FacePointView? = null
    internal var job: Job? = null
    private var initFaceJob: Job? = null

    /**
     * faceBack asks for confirmation only while this is above 0, and faceAnimationBack resets it
     * to 0.
     */
    internal var checkNum = 0        // 选择表情的数量
    internal var lastView: View? = null  // 保存最后点击的表情
    internal var beautyBitmap: Bitmap? = null
    /**
     * Starts as FACE_LOADING, so the first tap on the face button shows loadDialog and runs
     * getFacePoint.
     */
    internal var faceState = FACE_LOADING
    internal var loadDialog: Dialog? = null
    private var shareDialog: BottomSheetDialog? = null
    /**
     * While true, the back button, face_back, the compare button and system back all ignore input.
     */
    internal var isFaceChanging = false
    /**
     * Stays empty until the share button writes a temp file. onDestroy deletes the file only when
     * this is non-empty and names an existing file.
     */
    private var sharePath = ""
    internal var isNext = true


    /**
     * Real metrics include the system bars. They are computed once, on first use.
     */
    private val metrics: DisplayMetrics by lazy {
        val metrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.getRealMetrics(metrics)
        metrics
    }

    /**
     * Splits the height below the 3:4 image area. A third of it goes to the top bar; the rest,
     * minus the status bar, goes to linearLayout2. For example, with 1080x2340 and an 80 px status
     * bar: mh = 1440, leftover = 900, top = 300, linearLayout2 = 900 - 300 - 80 = 520.
     */
    override fun viewLoad() {
        // 修改操作栏距离顶部的距离
        // FrameLayout 比例是 3：4
        val mw = metrics.widthPixels      // 图片宽
        // The height is the width divided by 0.75, for a 3:4 portrait image. A width of 1080 gives
        // 1440.
        val mh = (mw / 0.75).toInt()   // 图片高
        Log.e("metrics.heightPixels", metrics.heightPixels.toString())
        findViewById<RelativeLayout>(R.id.linearLayout2).let {
            it.layoutParams.height = metrics.heightPixels - mh -
                    (metrics.heightPixels - mh) / 3 - Util.getStatusBarHeight()
        }


        // Screens at most 2200 px tall get a fixed top-bar height and smaller margins. Taller
        // screens instead get top margins set to a sixth of the bottom area.
        if (metrics.heightPixels <= 2200) {
            //小屏幕
            findViewById<LinearLayout>(R.id.view).let {
                // The top bar gets a third of the leftover height, for example 900 / 3 = 300.
                it.layoutParams.height = (metrics.heightPixels - mh) / 3
            }
            findViewById<RelativeLayout>(R.id.anim_top).apply {
                if (layoutParams is LinearLayout.LayoutParams) {
                    (layoutParams as LinearLayout.LayoutParams).let {
                        it.bottomMargin = Util.dp2Px(10)
                    }
                }
            }

            findViewById<LinearLayout>(R.id.anim_layout).let {
                if (it.layoutParams is RelativeLayout.LayoutParams) {
                    (it.layoutParams as RelativeLayout.LayoutParams).let { params ->
                        params.bottomMargin = Util.dp2Px(5)
                        // Edits the rules array in place rather than calling addRule, so the
                        // change shows only at the next layout pass.
                        params.rules[RelativeLayout.CENTER_IN_PARENT] = 1
                    }
                }
            }
        } else {
            // Uses the same formula as the linearLayout2 height above. With the 520 px example,
            // anim_layout's top margin becomes 520 / 6 = 86.
            val linearLayout2Height = metrics.heightPixels - mh -
                    (metrics.heightPixels - mh) / 3 - Util.getStatusBarHeight()

            findViewById<LinearLayout>(R.id.anim_layout).let {
                if (it.layoutParams is RelativeLayout.LayoutParams) {
                    (it.layoutParams as RelativeLayout.LayoutParams).let { params ->
                        params.topMargin = linearLayout2Height / 6
                    }
                }
            }

            findViewById<LinearLayout>(R.id.lin_face).let {
                if (it.layoutParams is RelativeLayout.LayoutParams) {
                    (it.layoutParams as RelativeLayout.LayoutParams).let { params ->
                        val topBarHeight = (metrics.heightPixels - mh) / 3
                        // Comes to the same value as linearLayout2Height, so lin_face and
                        // anim_layout get the same top margin.
                        val bottomBarHeight = metrics.heightPixels - mh - topBarHeight - Util.getStatusBarHeight()
                        params.topMargin = bottomBarHeight / 6
                    }
                }
            }
        }

        // Hides the tip and stores isClickTips. viewAnimator and faceRvaAnimator check that flag
        // before showing the tip again.
        findViewById<TextView>(R.id.tips_click).onClick {

            findViewById<RelativeLayout>(R.id.factory_tip).let {
                it.visibility = View.GONE
            }
            SPUtils.getInstance().put("isClickTips", true)

        }

        // With no faceNum extra, or a faceNum of 0, lin_select stays in the layout but is hidden
        // and not clickable.
        if (intent.getIntExtra("faceNum", 0) == 0) {
            findViewById<LinearLayout>(R.id.lin_select).let {
                it.visibility = View.INVISIBLE
                it.isClickable = false
            }
        }
    }



    /**
     * Sets up the window transitions, the layout for each intent mode, every click handler, and
     * finally the dialogs.
     */
    override fun initView() {
        Util.MobEvent("qpageview_save")
        // 动画和滑动呼吸
        window.sharedElementEnterTransition.duration = 100L
        window.sharedElementReturnTransition.duration = 100L

        // The status-bar top margin is applied only when the bar sits in a ConstraintLayout; other
        // parent types are left alone.
        if (findViewById<LinearLayout>(R.id.view).layoutParams is
                    ConstraintLayout.LayoutParams
        ) {
            val params = findViewById<LinearLayout>(R.id.view).layoutParams
                    as ConstraintLayout.LayoutParams
            params.topMargin = Util.getStatusBarHeight()
        }


        // A nonzero rotation, or a radio of 0, pushes the frame down 24 dp and waits for the enter
        // transition. Any other radio switches to white icons, shows anim_layout at once, and
        // frees the frame from its top and bottom constraints.
        if (intent.getIntExtra("rotation", 0) != 0) {
            findViewById<FrameLayout>(R.id.frame_layout).let {
                val params = it.layoutParams as ConstraintLayout.LayoutParams
                params.topMargin = Util.dp2Px(24)
                it.layoutParams = params
            }

            viewAnimator()
        } else {
            if (intent.getIntExtra("radio", 0) == 0) {
                viewAnimator()
            } else {
                findViewById<RelativeLayout>(R.id.factory_tip).let {
                    if (it.layoutParams is ConstraintLayout.LayoutParams) {
                        val params = it.layoutParams as ConstraintLayout.LayoutParams
                        params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                        params.bottomToTop = R.id.linearLayout2
                    }
                }
                findViewById<ImageView>(R.id.factory_back).setImageResource(R.mipmap.factory_back_w)
                findViewById<ImageView>(R.id.factory_face).setImageResource(R.mipmap.factory_face_w)
                findViewById<ImageButton>(R.id.factory_save).setImageResource(R.mipmap.factory_save_w)
                findViewById<ImageView>(R.id.factory_share).setImageResource(R.mipmap.factory_share_w)
                findViewById<TextView>(R.id.tv_back).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.tv_face).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.tv_share).setTextColor(Color.WHITE)

                findViewById<LinearLayout>(R.id.anim_layout).visibility = View.VISIBLE

                findViewById<FrameLayout>(R.id.frame_layout).let {
                    val params = it.layoutParams as ConstraintLayout.LayoutParams
                    params.topToBottom = ConstraintLayout.LayoutParams.UNSET
                    params.bottomToTop = ConstraintLayout.LayoutParams.UNSET
                    it.layoutParams = params
                }
            }
        }
        // throttleFirst drops any further taps for one second after the first one.
        findViewById<LinearLayout>(R.id.lin_back).clicks().throttleFirst(
            1, TimeUnit.SECONDS
        )
            .subscribe {
                if (isFaceChanging) return@subscribe
                finish()
            }


        findViewById<ImageButton>(R.id.factory_save).clicks().throttleFirst(
            1, TimeUnit.SECONDS
        )
            // 保存修改后的图片
            .subscribe(SaveConsumer(this))
        findViewById<Button>(R.id.face_save).clicks().throttleFirst(
            1, TimeUnit.SECONDS
        )
            // 保存修改后的图片
            .subscribe(OperateSaveConsumer(this))

        // Acts only while lin_face is INVISIBLE, which is the state faceAnimationBack leaves it
        // in. While the panel is VISIBLE, or GONE, taps are ignored.
        findViewById<ImageView>(R.id.factory_face).clicks().throttleFirst(
            1, TimeUnit.SECONDS
        )
            .subscribe {
                Util.MobEvent("qclick_save_select")
                if (findViewById<LinearLayout>(R.id.lin_face).visibility != View.INVISIBLE) return@subscribe
                if (faceState == FACE_ERROR) {
                    showError()
                } else if (faceState == FACE_NONE) {
                    ToastUtils.showShort("当前图片没有检测到人脸")
                } else if (faceState == FACE_LOADING) {
                    // Needs loadDialog, which only initShareDialog creates. getFacePoint then
                    // blocks this thread until loading finishes.
                    loadDialog!!.show()
                    loadDialog?.findViewById<TextView>(R.id.textView)?.text = "正在生成表情列表供您挑选..."
                    getFacePoint()
                } else {
                    faceRvaAnimator()
                }
            }
        findViewById<ImageView>(R.id.face_back).clicks().throttleFirst(
            1, TimeUnit.SECONDS
        ).subscribe {
            if (isFaceChanging) return@subscribe
            faceBack()
        }
        // Writes the current picture to a temp file first. The platform buttons and the "more"
        // button share whatever file sharePath names at the moment they are tapped.
        findViewById<ImageView>(R.id.factory_share).clicks().throttleFirst(
            1, TimeUnit.SECONDS
        ).subscribe {
            sharePath = Util.saveBitmap(dstBitmap!!.value, Constants.DRI_TEMP, "SHARE_TEMP")
            shareDialog!!.show()
        }
        // 对比原图
        findViewById<ImageButton>(R.id.factory_compare).setOnTouchListener { _, ev ->
            if (isFaceChanging) return@setOnTouchListener true
            // ACTION_DOWN shows the untouched frame 0 and ACTION_UP puts dstBitmap back. Returning
            // true consumes the whole touch sequence.
            when (ev.action) {
                MotionEvent.ACTION_DOWN -> {
                    findViewById<ImageView>(R.id.main_img).setImageBitmap(
                        CameraViewActivity.weak!!.get()!!.frameList[0].bytes
                    )
                }
                MotionEvent.ACTION_UP -> {
                    findViewById<ImageView>(R.id.main_img).setImageBitmap(dstBitmap!!.value)
                }
            }
            true
        }


        // 默认美颜开关
        findViewById<LinearLayout>(R.id.lin_my).clicks().throttleFirst(
            200, TimeUnit.MILLISECONDS
        ).subscribe(TextMyClickConsumer(this))
        initShareDialog()
    }

    /**
     * Builds the share sheet and the loading dialog; both are only created here.
     */
    private fun initShareDialog() {

        shareDialog = BottomSheetDialog(this@FaceFactoryActivity)

        shareDialog!!.setCancelable(false)
        shareDialog!!.setCanceledOnTouchOutside(true)
        val view = LayoutInflater.from(this@FaceFactoryActivity).inflate(R.layout.dialog_share, null)
        shareDialog!!.setContentView(view)
        shareDialog!!.window!!.findViewById<View>(R.id.design_bottom_sheet)
            .setBackgroundResource(
                android.R.color.transparent
            )


        view.findViewById<View>(R.id.back).onClick {
            shareDialog!!.dismiss()
        }

        // also returns the row itself, so the click listener is attached even when the row has
        // been hidden because the platform client is missing.
        view.findViewById<LinearLayout>(R.id.qqzone).also {
            val sp = ShareSDK.getPlatform(QZone.NAME)
            if (!sp.isClientValid) {
                it.visibility = View.GONE
            }
        }.setOnClickListener {
            share(QZone.NAME)
        }

        view.findViewById<LinearLayout>(R.id.qq).also {
            val sp = ShareSDK.getPlatform(QQ.NAME)
            if (!sp.isClientValid) {
                it.visibility = View.GONE
            }
        }.setOnClickListener {
            share(QQ.NAME)
        }

        view.findViewById<LinearLayout>(R.id.sina).also {
            val sp = ShareSDK.getPlatform(SinaWeibo.NAME)
            if (!sp.isClientValid) {
                it.visibility = View.GONE
            }
        }.setOnClickListener {
            share(SinaWeibo.NAME)
        }

        view.findViewById<LinearLayout>(R.id.wx).also {
            val sp = ShareSDK.getPlatform(Wechat.NAME)
            if (!sp.isClientValid) {
                it.visibility = View.GONE
            }
        }.setOnClickListener {
            share(Wechat.NAME)
        }

        view.findViewById<LinearLayout>(R.id.wxpyq).also {
            val sp = ShareSDK.getPlatform(WechatMoments.NAME)
            if (!sp.isClientValid) {
                it.visibility = View.GONE
            }
        }.setOnClickListener {
            share(WechatMoments.NAME)
        }


        view.findViewById<LinearLayout>(R.id.more).setOnClickListener {
            shareMore()
        }
        // The loading dialog cannot be cancelled by the user, so only code can dismiss it. When it
        // is dismissed, ShareDialogDismissListener runs first, then the loading GIF is reloaded if
        // faceState is SUCCESS or ERROR.
        loadDialog = Dialog(this, R.style.AlertDialogStyle).apply {
            setCanceledOnTouchOutside(false)//点击其他区域禁止关闭dialog
            setCancelable(false)
            val inflate =
                LayoutInflater.from(this@FaceFactoryActivity).inflate(R.layout.dialog_gif, null)
            setContentView(inflate)
            setOnDismissListener {
                ShareDialogDismissListener(this@FaceFactoryActivity).onDismiss(it)
                if (faceState == FACE_SUCCESS || faceState == FACE_ERROR) {
                    try {
                        // Inside apply, findViewById resolves to the Dialog's own view lookup, not
                        // the activity's.
                        findViewById<ImageView>(R.id.img_gif)?.let {
                            Glide.with(this@FaceFactoryActivity)
                                .load(R.mipmap.face_loading).into(it)
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Adds two listeners to the shared-element enter transition. The second one shows the tip when
     * the transition ends, unless isClickTips has already been stored.
     */
    private fun viewAnimator() {
        window.sharedElementEnterTransition.addListener(ViewAnimatorTransitionListener(this))
        window.sharedElementEnterTransition.addListener(object : Transition.TransitionListener {
            override fun onTransitionEnd(transition: Transition?) {
                if (!SPUtils.getInstance().getBoolean("isClickTips")) {
                    findViewById<RelativeLayout>(R.id.factory_tip).let {
                        it.visibility = View.VISIBLE
                    }
                }
            }

            override fun onTransitionResume(transition: Transition?) {
            }

            override fun onTransitionPause(transition: Transition?) {
            }

            override fun onTransitionCancel(transition: Transition?) {
            }

            override fun onTransitionStart(transition: Transition?) {
            }

        })

    }

    /**
     * Copies frame 0 into a mutable ARGB_8888 bitmap, so later edits never touch the camera frame.
     * With an empty frameList, dstBitmap keeps no value until something sets it.
     */
    override fun initData() {

        if (!CameraViewActivity.weak!!.get()!!.frameList.isNullOrEmpty()) {
            dstBitmap?.let {
                it.value = CameraViewActivity.weak!!.get()!!.frameList[0].bytes!!.copy(
                    Bitmap.Config
                        .ARGB_8888, true
                )
            }
        }
        // The observer is tied to this activity's lifecycle and skips null or recycled bitmaps, so
        // a recycled image is never set on main_img.
        dstBitmap?.observe(this@FaceFactoryActivity) {
            if (it != null && !it.isRecycled) {
                findViewById<ImageView>(R.id.main_img).setImageBitmap(it)
            }
        }

    }


    /**
     * Asks for confirmation through FaceBackCallback only when at least one face was chosen;
     * otherwise it closes the panel at once.
     */
    private fun faceBack() {
        if (checkNum > 0) {
            showBaseDialog(FaceBackCallback(this))
        } else faceAnimationBack()

    }

    /**
     * Closes the face panel. lin_face springs down to linearLayout2's measured height and anim_top
     * springs up by the measured height of view, with no bounce, and each panel turns INVISIBLE
     * when its spring ends. dstBitmap is then replaced with an immutable copy of frame 0, which
     * drops all face edits, and checkNum returns to 0.
     */
    internal fun faceAnimationBack() {

        findViewById<LinearLayout>(R.id.lin_my).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.factory_tip).visibility = View.GONE
        findViewById<ImageButton>(R.id.factory_compare).visibility = View.GONE

        // Only for radio 2. The frame is re-anchored: with no rotation its top is left free,
        // otherwise it sits below view, and its bottom is always left free.
        if (intent.getIntExtra("radio", 0) == 2) {
            findViewById<FrameLayout>(R.id.frame_layout).let {
                val params = it.layoutParams as ConstraintLayout.LayoutParams
                params.topToBottom = if (intent.getIntExtra("rotation", 0) == 0)
                    ConstraintLayout.LayoutParams.UNSET else R.id.view
                params.bottomToTop = ConstraintLayout.LayoutParams.UNSET
                it.layoutParams = params
            }
        }

        // Fades the frame background from the panel grey back to white over 400 ms, the reverse of
        // the 700 ms fade in faceRvaAnimator.
        if (intent.getIntExtra("radio", 0) == 2) {
            ObjectAnimator.ofInt(
                findViewById<FrameLayout>(R.id.frame_layout),
                "backgroundColor", Color.parseColor("#F6F6F6"), Color.WHITE
            ).let {
                it.duration = 400L
                it.setEvaluator(ArgbEvaluator())
                it.start()
            }
        }

        val ani1 = SpringAnimation(findViewById<LinearLayout>(R.id.lin_face), DynamicAnimation.Y)
        ani1.spring = SpringForce(
            findViewById<RelativeLayout>(R.id.linearLayout2).measuredHeight.toFloat()
        ).apply {
            dampingRatio = SpringForce.DAMPING_RATIO_NO_BOUNCY
            stiffness = 400F
        }
        ani1.addEndListener { _, _, _, _ ->
            findViewById<LinearLayout>(R.id.lin_face).visibility = View.INVISIBLE
        }

        // top animator
        val ani2 = SpringAnimation(findViewById<RelativeLayout>(R.id.anim_top), DynamicAnimation.Y)
        ani2.spring = SpringForce(-findViewById<LinearLayout>(R.id.view).measuredHeight.toFloat()).apply {
            dampingRatio = SpringForce.DAMPING_RATIO_NO_BOUNCY
            stiffness = 400F
        }
        // end Listener
        ani2.addEndListener { _, _, _, _ ->
            findViewById<RelativeLayout>(R.id.anim_top).visibility = View.INVISIBLE
            // The face point overlay is dismissed only after the top panel has finished sliding
            // away.
            if (facePointView != null) facePointView?.dismiss()
        }
        ani1.start()
        ani2.start()
        dstBitmap!!.value = CameraViewActivity.weak!!.get()!!.frameList[0]
            .bytes!!.copy(Bitmap.Config.ARGB_8888, false)
        checkNum = 0

    }

    // 获取表情列表
    private fun getFacePoint() {
             try {
                 // runBlocking holds the calling thread until FacePointLoader.load returns. Any exception
                 // is swallowed, so faceState keeps whatever value the loader last set.
                 runBlocking {
                     FacePointLoader(this@FaceFactoryActivity).load()
                 }
             }catch (e: Exception){

             }
    }

    /**
     * Shows the base dialog with a ShowErrorView; the tap handler reaches this when faceState is
     * FACE_ERROR.
     */
    @SuppressLint("SetTextI18n")
    internal fun showError() {
        showBaseDialog(ShowErrorView())
    }


    /**
     * Hides the last chosen face view and clears replaceBitmap before saving into a folder named
     * after the current milliseconds, Constants.DRI_HEYING + "/<millis>/". The launched coroutine
     * is not kept in job or initFaceJob, so onDestroy does not cancel it.
     */
    internal fun imageSave() {
        if (lastView != null) {
            lastView!!.visibility = View.GONE
        }
        replaceBitmap.clear()
        val timeTemp = System.currentTimeMillis().toString()
        val path = Constants.DRI_HEYING + "/" + timeTemp + "/"
        GlobalScope.launch {
            saveImage(this@FaceFactoryActivity, path, timeTemp)
        }

    }

    internal fun initFace() {
        // Kept in initFaceJob so onDestroy can cancel it.
        initFaceJob = GlobalScope.launch {
            initFaceCoroutine(this)
        }
    }

    /**
     * Runs native face-point detection on frameBytes[index], using the width and height of frame
     * index in it. The result, or null, is stored under that index. The method returns true in
     * every case, so callers learn the outcome only from facePointMap.
     */
    internal fun libGetPoint(it: List<frameBean>, index:Int): Boolean {
        val imgResult = TuanziLib.CreateImgResult()
        // Each native result handle is kept in imgResultHandles; it is dropped again only when no points
        // came back.
        imgResultHandles.add(imgResult)
       val list =  TuanziLib.GetFacePoint(App.hd, imgResult,
                    LQImage(
                        CameraViewActivity.weak!!.get()!!.frameBytes[index], 3, it[index].h,
                        it[index].w)
                )
        facePointMap[index] = list
       if(list == null) imgResultHandles.remove(imgResult)
        return true
    }

    /* 将Bitmap处理成Point表示的图形 */
    internal fun createFaceBmp(bitmap: Bitmap, point: Point): Bitmap {
        // Origins at or below zero become 1, and a non-positive width or height becomes 1, so
        // createBitmap always gets a positive size inside the source.
        val x = if (point.left <= 0) 1 else point.left
        val y = if (point.top <= 0) 1 else point.top
        val width = if (point.right - point.left <= 0) 1 else point.right - point.left
        val height = if (point.bottom - point.top <= 0) 1 else point.bottom - point.top
        // The requested crop is the face box; it is then clipped to the bitmap. For a 100x100
        // bitmap with left 80, right 120, top 70, bottom 110: x = 80, y = 70, 40 by 40, so the
        // crop is 20 wide (100 - 80) and 30 high (100 - 70).
        return Bitmap.createBitmap(
            bitmap, x, y, if (x + width > bitmap.width)
                bitmap.width - x else width
            , if (y + height > bitmap.height) bitmap.height - y else height
        )
    }


    /**
     * Returns five floats: displayed width / bitmap width, displayed height / bitmap height, the
     * drawable's left and top after the image matrix is applied, and 0. For example, a 1080x1440
     * bitmap whose drawable bounds are 1080x1440 with a matrix scale of 0.5 gives realW 540, so
     * the first value is 0.5.
     */
    internal fun getRatio(bitmap: Bitmap?): FloatArray? {
        val drawableRect = RectF()
        val drawable =
            findViewById<ImageView>(R.id.main_img).drawable
        val bounds: Rect = drawable.getBounds()

        // 图片真实大小
        val bmpW = bitmap!!.width
        val bmpH = bitmap.height

        // 展示到屏幕上的大小
        val vW = bounds.width()
        val vH = bounds.height()

        // The indexed assignment calls RectF.set(0, 0, intrinsicWidth, intrinsicHeight), and
        // mapRect then moves that rectangle to where the matrix draws it.
        drawableRect[0f, 0f, findViewById<ImageView>(R.id.main_img).drawable.intrinsicWidth.toFloat()] =
            findViewById<ImageView>(R.id.main_img).drawable.intrinsicHeight.toFloat()
        val savedMatrix = findViewById<ImageView>(R.id.main_img).imageMatrix
        savedMatrix.mapRect(drawableRect)

        // Matrix.getValues needs at least 9 slots; the tenth is never read.
        val matrixValue = FloatArray(10)
        savedMatrix.getValues(matrixValue)
        val scaleX = matrixValue[Matrix.MSCALE_X]
        val scaleY = matrixValue[Matrix.MSCALE_Y]
        val realW = (vW * scaleX).toInt()
        val realH = (vH * scaleY).toInt()

        Log.e(
            "getRatio==========",
            bmpW.toString() + " | " + bmpH + " |||||  " + vW + " | " + vH + " |||  real " + realW + " | " + realH
        )

        return floatArrayOf(
            realW / bmpW.toFloat(),
            realH / bmpH.toFloat(), drawableRect.left, drawableRect.top, 0f
        )


    }

    /**
     * System back closes the open face panel through faceBack, and otherwise finishes the
     * activity. Like the on-screen back button, it does nothing while a face change is running.
     */
    override fun onBackPressed() {
        if (isFaceChanging) return
        if (findViewById<LinearLayout>(R.id.lin_face).visibility == View.VISIBLE) {
            faceBack()
        } else {
            finish()
        }
    }

    /**
     * Cancels job and initFaceJob, recycles dstBitmap, the face crops, the replaceBitmap entries
     * and every CameraViewActivity frame, then empties the shared frameList and frameBytes. After
     * this, no other screen can read those frames.
     */
    override fun onDestroy() {
        if (sharePath != "") {
            File(sharePath).let {
                if (it.isFile) {
                    it.delete()
                }
            }
        }

        // Only job and initFaceJob are cancelled here.
        job?.cancel()
        initFaceJob?.cancel()
        initFaceJob = null
        job = null
        faceAdapter = null

        // The current image is recycled before the LiveData is nulled; a LiveData holding no value
        // (no camera frame to start from) has nothing to recycle.
        dstBitmap?.let {
            if (it.value != null && !it.value!!.isRecycled) {
                dstBitmap!!.value!!.recycle()
            }
        }
        dstBitmap = null


        facePointMap.clear()
        faceBmpMap.forEach {
            it.value.forEach { v ->
                if (v.bitmap != null && !v.bitmap!!.isRecycled) {
                    v.bitmap!!.recycle()
                    v.bitmap = null
                }
            }
        }


        replaceBitmap.forEach {
            if (!it.bmp.isRecycled) {
                it.bmp.recycle()
            }
        }

        CameraViewActivity.weak!!.get()!!.frameList.forEach {
            if (!it.bytes!!.isRecycled) {
                it.bytes!!.recycle()
                it.bytes = null
            }
        }
        CameraViewActivity.weak!!.get()!!.frameList.clear()
        CameraViewActivity.weak!!.get()!!.frameBytes.clear()

        imgResultHandles.clear()


        replaceBitmap.clear()
        faceBmpMap.clear()
        facePointView?.remove()
        facePointView = null
        dstLQImage = null
        lastView = null
            shareDialog = null
        loadDialog = null
        super.onDestroy()
        System.gc()


    }

    /**
     * Stops the animation, recycles the bitmap of each BitmapDrawable frame and clears every frame
     * callback, so the drawable cannot draw again afterwards.
     */
    private fun tryRecycleAnimationDrawable(animationDrawables: AnimationDrawable?) {

        if (animationDrawables != null) {
            animationDrawables.stop()

            val frameCount = animationDrawables.numberOfFrames
            for (i in 0 until frameCount) {
                val frame = animationDrawables.getFrame(i)

                if (frame is BitmapDrawable) {
                    frame.bitmap.recycle()
                }

                frame.callback = null
            }
            animationDrawables.callback = null
        }
    }

    /**
     * Opens the face panel. The frame is constrained below view, and for radio 2 also above
     * linearLayout2 with a white-to-grey fade. Both panels are placed just off screen and then
     * spring to their laid-out tops with damping 0.66, which gives a small overshoot.
     */
    internal fun faceRvaAnimator() {
        // 隐藏我的相册
        findViewById<LinearLayout>(R.id.lin_my).visibility = View.GONE

        Util.MobEvent("qpageview_operate")
        if (!SPUtils.getInstance().getBoolean("isClickTips")) {
            findViewById<RelativeLayout>(R.id.factory_tip).visibility = View.VISIBLE
        }


        findViewById<FrameLayout>(R.id.frame_layout).let {
            val params = it.layoutParams as ConstraintLayout.LayoutParams
            params.topToBottom = R.id.view
            it.layoutParams = params
        }

        if (intent.getIntExtra("radio", 0) == 2) {
            findViewById<FrameLayout>(R.id.frame_layout).let {
                val params = it.layoutParams as ConstraintLayout.LayoutParams
                params.bottomToTop = R.id.linearLayout2
                it.layoutParams = params
            }
            ObjectAnimator.ofInt(
                findViewById<FrameLayout>(R.id.frame_layout),
                "backgroundColor", Color.WHITE, Color.parseColor("#F6F6F6")
            ).let {
                it.duration = 700L
                it.setEvaluator(ArgbEvaluator())
                it.start()
            }


        }
        // 动画起点：两个面板先移出可见区域
        findViewById<LinearLayout>(R.id.lin_face).y =
            findViewById<RelativeLayout>(R.id.linearLayout2).measuredHeight.toFloat()
        findViewById<RelativeLayout>(R.id.anim_top).let {
            it.y = -it.measuredHeight.toFloat()
        }
        findViewById<LinearLayout>(R.id.lin_face).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.anim_top).visibility = View.VISIBLE
        // Setting y only changes the translation, so top still holds each panel's laid-out
        // position and can serve as the spring target.
        val bottomTarget = findViewById<LinearLayout>(R.id.anim_layout).top
        val topTarget = findViewById<RelativeLayout>(R.id.anim_top).top

        // Bottom animator
        val ani1 = SpringAnimation(findViewById<LinearLayout>(R.id.lin_face), DynamicAnimation.Y)
        ani1.spring = SpringForce(
            bottomTarget.toFloat()
        ).apply {
            dampingRatio = 0.66F
            stiffness = 400F
        }


        // top animator
        val ani2 = SpringAnimation(findViewById<RelativeLayout>(R.id.anim_top), DynamicAnimation.Y)
        ani2.spring = SpringForce(
            topTarget.toFloat()
        ).apply {
            dampingRatio = 0.66F
            stiffness = 400F
        }


        ani2.addEndListener { _, _, _, _ ->
                findViewById<RelativeLayout>(R.id.anim_top).visibility = View.VISIBLE
            }
        // FaceRvaAnimationListener receives the measured height of view as it stands when the
        // animation is set up.
        ani2.addEndListener(FaceRvaAnimationListener(this, findViewById<LinearLayout>(R.id.view).measuredHeight))
        ani1.start()
        ani2.start()


        findViewById<ImageButton>(R.id.factory_compare).also {
            it.visibility = View.VISIBLE
        }

    }

    /**
     * Asks for storage permissions on every share tap. If they are granted it shares to the chosen
     * platform; otherwise it shows showNoPemDialog.
     */
    private fun share(type: String) {
        RxPermissions(this).request(
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).subscribe {
            if (it) shareToPlatform(type) else showNoPemDialog()
        }
    }

    /**
     * Checks the client again, because the sheet may have been built before the client's state
     * changed. The Weibo share is the only one that adds a hashtag text to the image.
     */
    private fun shareToPlatform(type: String) {
        Util.MobEvent("qclick_save_share")
        val it = ShareSDK.getPlatform(type)
        if (!it.isClientValid) {
            //  1. 应用未安装   2. 平台不支持分享功能
            ToastUtils.showShort("请先安装应用！")
            return
        }
        val sp = Platform.ShareParams()
        sp.setImagePath(sharePath)
        if (type == SinaWeibo.NAME) {
            sp.text = "#团子相机#"
        }
        sp.shareType = Platform.SHARE_IMAGE
        // shareSdk 平台
        val platform = ShareSDK.getPlatform(type)
        // 设置分享事件回调
        platform.platformActionListener = object : PlatformActionListener {
            override fun onComplete(p0: Platform?, p1: Int, p2: HashMap<String, Any>?) {
                ToastUtils.showShort("分享成功")
            }

            override fun onCancel(p0: Platform?, p1: Int) {
            }

            override fun onError(p0: Platform?, p1: Int, p2: Throwable?) {
                p2?.printStackTrace()
                ToastUtils.showShort("分享失败")
            }

        }

        // 执行图文分享
        platform.share(sp)
        Log.e("share sdk", "share open")
    }


    /**
     * Inserts the temp file into the media store and passes the returned content URI to the system
     * chooser as an image/jpeg stream.
     */
    private fun shareMore() {
        RxPermissions(this).request(
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).subscribe {
            if (it) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "image/jpeg"
                val uri =
                    Uri.parse(MediaStore.Images.Media.insertImage(contentResolver, sharePath, null, null))
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                startActivity(Intent.createChooser(intent, "分享"))
            }

        }
    }


    /**
     * Binds one row per FaceItem from the list it is given; each row's label is its one-based
     * position.
     */
    inner class FaceQuickAdapter(list: ArrayList<FaceItem>) : BaseQuickAdapter<FaceItem, BaseViewHolder>(
        R.layout.item_factory_face, list
    ) {
        @SuppressLint("SetTextI18n")
        override fun convert(helper: BaseViewHolder, item: FaceItem) {
            // PNG is lossless, so the quality value 80 is ignored. A null bitmap leaves the stream
            // empty and gives Glide an empty byte array.
            val bs = ByteArrayOutputStream().let {
                item.bitmap?.compress(Bitmap.CompressFormat.PNG, 80, it)
                it.toByteArray()
            }

            Glide.with(Util.getContext()).load(bs).into(
                helper.getView<ImageView>(R.id.img)
            )


            // adapterPosition starts at 0, so the first row reads "表情 1".
            helper.getView<TextView>(R.id.tv).text = "表情 ${helper.adapterPosition + 1}"
        }
    }


}
