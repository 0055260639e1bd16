/*
 * Lets the user pick an expression for each detected face from a set of bundled test photos, and
 * shows the combined photo that matches the picks. initView loads every image under assets/test
 * into mapList, keyed by file name, and builds the share and loading dialogs. initData then shows
 * the loading dialog and starts a background job. That job detects face boxes on 1-1.png, crops
 * each face from three photos into faceBmpMap, and fills a horizontal list with face 0's crops.
 * After that, dismissing the loading dialog springs the face panel in and adds a FacePointView
 * over the photo; tapping a box swaps the list to that face's crops, and tapping a crop sets face1
 * or face2 so the observer draws "face1-face2.png". onDestroy cancels both jobs and recycles every
 * bitmap the activity holds.
 */
package com.cymezo.tuanzi.ui.facefactory

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.os.Handler
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.LinearLayoutManager

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.sina.weibo.SinaWeibo
import cn.sharesdk.tencent.qq.QQ
import cn.sharesdk.tencent.qzone.QZone
import cn.sharesdk.wechat.friends.Wechat
import cn.sharesdk.wechat.moments.WechatMoments

import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jakewharton.rxbinding4.view.clicks
import com.cymezo.tuanzi.App
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.TuanziLib
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.entity.FaceItem
import com.cymezo.tuanzi.entity.LQImage
import com.cymezo.tuanzi.entity.Point
import com.cymezo.tuanzi.ui.view.FacePointView
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.utils.onClick
import com.tbruyelle.rxpermissions3.RxPermissions

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_facefactory.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class TestFaceFactoryActivity : NoModeBeseActivity() {
    /**
     * Coroutine running the native face detection; getFacePoint joins it before building crops,
     * and onDestroy cancels it.
     */
    var job: Job? = null
    /**
     * Coroutine that builds the crops and the adapter; onDestroy cancels it.
     */
    private var initFaceJob: Job? = null
    var faceAdapter: FaceQuickAdapter? = null
    /**
     * Created in initShareDialog, shown by initData and dismissed once the crops are ready; its
     * dismiss listener starts faceRvaAnimator.
     */
    var loadDialog: Dialog? = null
    /**
     * Created the first time the top spring animation ends; later runs only call show(). Its
     * selectIndex decides whether a crop tap sets face1 or face2.
     */
    var facePointView: FacePointView? = null
    /**
     * Hidden whenever a face box is tapped.
     */
    var lastView: View? = null
    /**
     * face1 and face2 are the two digits of the shown photo's name, "face1-face2.png". Both start
     * at "1", so the first picture is 1-1.png. face1 follows the crop picked for face 0, and face2
     * the crop picked for any other face.
     */
    var face1 = "1"
    var face2 = "1"
    private var checkNum = 0

    /**
     * Full display size including system bars, because getRealMetrics is used; viewLoad sizes the
     * panels from it.
     */
    private val metrics by lazy {
        val metrics1 = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(metrics1)
        metrics1
    }

    @SuppressLint("SetTextI18n")
    override fun viewLoad() {
        // The photo area is 3:4, width to height. For a 1080-pixel-wide screen, height = 1080 /
        // 0.75 = 1440.
        val width = metrics.widthPixels
        val height = (width / 0.75).toInt()
        Log.e("metrics.heightPixels", metrics.heightPixels.toString())
        // The bottom panel gets two thirds of the height left under the photo, minus the status
        // bar. For a 2340-pixel screen: 2340 - 1440 = 900, 900 - 300 = 600, then minus the status
        // bar.
        linearLayout2.layoutParams.height = (metrics.heightPixels - height) - (((metrics.heightPixels - height) / 3)) - Util.getStatusBarHeight()

        // On screens 2200 pixels high or less, the top strip takes the remaining third and the
        // animated views get small fixed margins. Taller screens instead push anim_layout and
        // lin_face down by a sixth of the bottom panel height.
        if (2200 >= metrics.heightPixels) {
            view.layoutParams.height = (metrics.heightPixels - height) / 3
            val layoutParams = anim_top.layoutParams
            if (layoutParams is LinearLayout.LayoutParams) {
                layoutParams.bottomMargin = Util.dp2Px(10)

            }
            val params = anim_layout.layoutParams
            if (params is RelativeLayout.LayoutParams) {
                params.bottomMargin = Util.dp2Px(5)
                params.rules[RelativeLayout.CENTER_IN_PARENT] = 1
            }
        } else {
            // Same formula as the linearLayout2 height, so the example's 600 minus the status bar
            // gives a top margin of about 100.
            val lay_all_height =
                (metrics.heightPixels - height) - (((metrics.heightPixels - height) / 3)) - Util.getStatusBarHeight()
            val params = anim_layout.layoutParams
            if (params is RelativeLayout.LayoutParams) {
                params.topMargin = (lay_all_height.toFloat() / 6).toInt()
            }

            val linFaceParams = lin_face.layoutParams
            if (linFaceParams is RelativeLayout.LayoutParams) {
                val bottomBarHeight = metrics.heightPixels - height - (((metrics.heightPixels - height) / 3)) - Util.getStatusBarHeight()
                linFaceParams.topMargin = (bottomBarHeight / 6)
            }

        }
        // Saving isClickTips stops faceRvaAnimator from showing the tip on later visits.
        tips_click.onClick {
            factory_tip.visibility = View.GONE
            SPUtils.getInstance().put("isClickTips", true)
        }
        // With no faceNum extra, or 0, the selection row keeps its space in the layout but is
        // hidden and ignores clicks.
        val faceNum = intent.getIntExtra("faceNum", 0)

        if (faceNum == 0) {
            lin_select.visibility = View.INVISIBLE
            lin_select.isClickable = false
        }
    }

    override fun initView() {
        lin_my.visibility = View.GONE
        // Each file under assets/test becomes a bitmap in mapList, keyed by its bare name such as
        // "1-1.png", which are the names the rest of the class looks up. The stream is closed in
        // finally, and an IOException only skips that file.
        val assets = resources.assets
        assets.list("test")?.let { paths ->
            for (path in paths) {

                var `is`: InputStream? = null
                try {
                    `is` = assets.open("test/$path")
                    val bitmap = BitmapFactory.decodeStream(`is`)
                    mapList[path] = bitmap

                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    try {
                        `is`?.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        }
        Log.e("$", mapList.toString() + "")
        Util.MobEvent("qpageview_save")
        // Shared-element transitions take 100 ms both ways; the back press and both buttons leave
        // through finishAfterTransition.
        window.sharedElementEnterTransition.duration = 100
        window.sharedElementReturnTransition.duration = 100
        val layoutParams = view.layoutParams
        if (layoutParams is ConstraintLayout.LayoutParams) {
            layoutParams.topMargin = Util.getStatusBarHeight()
        }
        anim_layout.visibility = View.INVISIBLE
        // This button only closes the screen. throttleFirst drops further taps within one second,
        // so finishAfterTransition runs once per burst.
        face_save.text = "去拍合影"
        face_save.clicks()
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                finishAfterTransition()
            }
        face_back.clicks()
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe { finishAfterTransition() }
        // Holding the button shows the original photo, releasing it shows the current result
        factory_compare.setOnTouchListener(View.OnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    main_img.setImageBitmap(mapList["1-1.png"])
                }
                MotionEvent.ACTION_UP -> {
                    main_img.setImageBitmap(dstBitmap!!.value)
                }
            }
            // Returning true consumes the gesture, which is what lets ACTION_UP arrive after
            // ACTION_DOWN.
            true
        })
        // initShareDialog also creates loadDialog, which initData shows through !!, so initView
        // has to run before initData.
        initShareDialog()
    }

    /**
     * File name to bitmap for every bundled photo, owned here and recycled in onDestroy.
     */
    var mapList = HashMap<String, Bitmap>()
    /**
     * The photo currently selected. The initData observer draws it, the compare button restores it
     * on release, and onDestroy recycles its value and nulls it.
     */
    var dstBitmap: MutableLiveData<Bitmap>? = MutableLiveData()

    override fun initData() {
        dstBitmap?.value = mapList["1-1.png"]
        // The observer skips null or recycled bitmaps, so a bitmap freed in onDestroy is never
        // drawn.
        dstBitmap?.observe(this) { it ->
            if (it != null && !it.isRecycled) {
                main_img.setImageBitmap(it)
            }
        }
        loadDialog!!.show()

        // getFacePoint returns at once; the crops and the adapter arrive later on the UI thread.
        getFacePoint()
    }


    private fun getFacePoint() {
        try {
            // runBlocking does not wait for GlobalScope coroutines, because they are not its
            // children, so the UI thread moves on right after launch. Inside, the detection job is
            // joined, so initFace reads the facePoint list that libGetPoint wrote.
            runBlocking {
                GlobalScope.launch {
                    job = GlobalScope.launch { libGetPoint(mapList["1-1.png"]!!) }
                    job!!.join()
                    initFace()
                }
            }
        } catch (e: Exception) {

        }

    }

    companion object {
        private const val MAX_FACE_SAVE = 10

        /**
         * faceState holds one of these; only FACE_SUCCESS makes dismissing loadDialog start the
         * animation.
         */
        private const val FACE_NONE = 1000
        private const val FACE_LOADING = 1001
        private const val FACE_SUCCESS = 1002
        private const val FACE_ERROR = 1003
    }

    /**
     * Face index to its three crops; LinkedHashMap keeps insertion order, with keys 0 and 1 first.
     */
    val faceBmpMap = LinkedHashMap<Int, ArrayList<FaceItem>>()

    @SuppressLint("SetTextI18n")
    private fun showError() {
        // Bottom sheet showing only the message and the OK button, which dismisses it.
        showBaseDialog(object : NoModeBeseActivity.Iview {
            override fun setView(root: View?, dialog: BottomSheetDialog?) {
                root!!.findViewById<TextView>(R.id.dialog_title).visibility = View.GONE
                root.findViewById<TextView>(R.id.dialog_content).text = "当前照片由于拍摄时晃动幅度过大，无法生成清晰的表情供您选择，请重新拍摄"
                root.findViewById<View>(R.id.dialog_ok).onClick {
                    dialog!!.dismiss()
                }
                root.findViewById<Button>(R.id.dialog_cancel).visibility = View.GONE
            }
        })
    }

    /**
     * Face boxes in the pixel coordinates of 1-1.png, in the order GetFacePoint returns them; a
     * box's index is the face index used by faceBmpMap and FacePointView.
     */
    var facePoint = ArrayList<Point>()

    /**
     * Converts bmp with Util.Pixels2BGR and wraps the result in an LQImage with 3, height and
     * width. It calls GetFacePoint with App.hd and a fresh result handle, which is deleted right
     * after. It replaces facePoint rather than appending to it, and always returns true.
     */
    fun libGetPoint(bmp: Bitmap): Boolean {
        val result = TuanziLib.CreateImgResult()
        val dmArr = Util.Pixels2BGR(bmp)
        val points = TuanziLib.GetFacePoint(App.hd, result, LQImage(dmArr, 3, bmp.height, bmp.width))
        facePoint = points
        TuanziLib.DeleteImgResult(result)
        return true
    }

    var faceState = FACE_LOADING

    fun initFace() {

        initFaceJob = GlobalScope.launch {

            faceBmpMap[0] = ArrayList()
            faceBmpMap[1] = ArrayList()
            // Keys 0 and 1 always get a list, every further face its own. Face 0's crops come from
            // 1-1, 2-1 and 3-1, where the first digit varies. Every other face's crops come from
            // 1-1, 1-2 and 1-3, where the second digit varies. This matches the name the click
            // handler builds.
            for ((index, p) in facePoint.withIndex()) {
                faceBmpMap.getOrPut(index) { ArrayList() }
                if (index == 0) {
                    for (i in 0 until 3) {
                        Log.e("name", (i + 1).toString() + "-1.png")
                        var photo = mapList[(i + 1).toString() + "-1.png"]!!
                        faceBmpMap[index]!!.add(FaceItem(index, createFaceBmp(photo, p), false, "照片 0 的 $index 号人脸"))
                    }
                } else {
                    for (i in 0 until 3) {
                        Log.e("name", "1-" + (i + 1).toString() + ".png")
                        var photo = mapList["1-" + (i + 1).toString() + ".png"]!!
                        faceBmpMap[index]!!.add(FaceItem(index, createFaceBmp(photo, p), false, "照片 0 的 $index 号人脸"))
                    }
                }


            }

            // The adapter is built only while face_recycler has none. faceBmpMap[0] is always set
            // above, so the check passes even when no face was found, giving an empty list.
            runOnUiThread {
                if (face_recycler.adapter == null) {
                    if (faceBmpMap[0] != null) {
                        faceAdapter = FaceQuickAdapter(faceBmpMap[0]!!)
                        faceAdapter!!.setAnimationWithDefault(BaseQuickAdapter.AnimationType.ScaleIn)
                        face_recycler.layoutManager = LinearLayoutManager(this@TestFaceFactoryActivity).apply {
                            orientation = LinearLayoutManager.HORIZONTAL
                        }
                        face_recycler.adapter = faceAdapter
                        // Example: with face 0 selected and face2 still "1", tapping the third
                        // crop sets face1 to "3" and shows 3-1.png.
                        faceAdapter!!.setOnItemClickListener { adapter, view, pos ->
                            // Before the face boxes are shown, face 0 is the selected one.
                            if ((facePointView?.selectIndex ?: 0) == 0) {
                                face1 = (pos + 1).toString()
                            } else {
                                face2 = (pos + 1).toString()
                            }
                            dstBitmap?.value = mapList["$face1-$face2.png"]
                        }
                    }
                    // Set before the dismiss is posted, so the dismiss listener sees SUCCESS and
                    // schedules faceRvaAnimator.
                    faceState = FACE_SUCCESS
                    rootview.post(Runnable {
                        loadDialog?.dismiss()
                    })
                }
            }
        }
    }

    inner class FaceQuickAdapter(list: ArrayList<FaceItem>) :
        BaseQuickAdapter<FaceItem, BaseViewHolder>(R.layout.item_factory_face, list) {
        /**
         * PNG is lossless, so the quality value of 70 has no effect. Glide loads the byte array,
         * and the label numbers items from 1 by adapter position.
         */
        override fun convert(holder: BaseViewHolder, item: FaceItem) {
            val bos = ByteArrayOutputStream()
            item.bitmap?.compress(Bitmap.CompressFormat.PNG, 70, bos)
            val bytes = bos.toByteArray()
            Glide.with(Util.getContext()).load(bytes).into(holder.getView<ImageView>(R.id.img))
            holder.getView<TextView>(R.id.tv).text = "表情 ${holder.adapterPosition+1}"
        }
    }


    /**
     * Clamps the box to the bitmap. A left or top of 0 or less becomes 1, width and height are at
     * least 1, and either is cut where the box passes the right or bottom edge. Example: in a
     * 1080-wide bitmap, left 1000 and right 1200 give width 200; since 1000 + 200 > 1080, the
     * width becomes 80. Left and top must lie inside the bitmap.
     */
    fun createFaceBmp(bmp: Bitmap, p: Point): Bitmap {
        val left = if (p.left <= 0) 1 else p.left
        val top = if (p.top <= 0) 1 else p.top
        val width = if (p.right - p.left <= 0) 1 else p.right - p.left
        val height = if (p.bottom - p.top <= 0) 1 else p.bottom - p.top

        val faceBmp =
            Bitmap.createBitmap(bmp, left, top, if (left + width > bmp.width) bmp.width - left else width, if (top + height > bmp.height) bmp.height - top else height)
        return faceBmp
    }

    /**
     * Returns five values: the x and y ratios of displayed size to image pixels, the left and top
     * of the drawable after imageMatrix, and 0. Example: drawable bounds 1440 wide, MSCALE_X 0.75
     * and an image 1440 wide give 1080 / 1440 = 0.75. main_img must have a drawable, and dstBitmap
     * must not be null.
     */
    fun getRatio(dstBitmap: Bitmap?): FloatArray {
        val drawableRect = RectF()
        val drawable = main_img.drawable
        val bounds = drawable.bounds

        val imgWidth = dstBitmap!!.width
        val imgHeight = dstBitmap.height

        val drawableWidth = bounds.width()
        val drawableHeight = bounds.height()

        drawableRect.set(0f, 0f, main_img.drawable.intrinsicWidth.toFloat(), main_img.drawable.intrinsicHeight.toFloat())
        val matrix = main_img.imageMatrix
        matrix.mapRect(drawableRect)

        // Matrix.getValues fills only the first nine entries.
        val values = FloatArray(10)
        matrix.getValues(values)
        val scalex = values[Matrix.MSCALE_X]
        val scaley = values[Matrix.MSCALE_Y]
        val realWidth = (drawableWidth * scalex).toInt()
        val realHeight = (drawableHeight * scaley).toInt()
        Log.e("getRatio==========", "$imgWidth | $imgHeight |||||  $drawableWidth | $drawableHeight |||  real $realWidth | $realHeight")

        return floatArrayOf(realWidth.toFloat() / imgWidth, realHeight.toFloat() / imgHeight, drawableRect.left, drawableRect.top,0f)
    }


    /**
     * Back leaves through the shared-element return transition, like the two buttons.
     */
    override fun onBackPressed() {
        finishAfterTransition()
    }


    override fun onDestroy() {
        // Cancels both jobs, then recycles the current photo, every crop and every bundled photo,
        // and drops the references before super.onDestroy.
        job?.cancel()
        initFaceJob?.cancel()
        job=null
        initFaceJob=null
        faceAdapter=null
        dstBitmap?.let {
            if (!it.value!!.isRecycled){
                it.value!!.recycle()
            }
        }
        dstBitmap=null
        facePoint.clear()
        // The crops are separate bitmaps made by createBitmap, so each is recycled on its own.
        for (p in faceBmpMap){
            for (pp in p.value){
                pp.bitmap?.let {
                    if (!it.isRecycled){
                        it.recycle()
                    }
                }
            }
        }
        faceBmpMap.clear()
        for ((p,pp) in mapList){
            pp.recycle()
        }
        mapList.clear()
        facePointView=null
        lastView=null
        shareDialog=null
        loadDialog=null
        super.onDestroy()
        System.gc()
    }

    /**
     * Built in initShareDialog.
     */
    private var shareDialog: BottomSheetDialog? = null

    private fun initShareDialog() {
        shareDialog = BottomSheetDialog(this)

        // The back key does not cancel this sheet, but a tap outside it or on the back view closes
        // it.
        shareDialog!!.setCancelable(false)
        shareDialog!!.setCanceledOnTouchOutside(true)
        val root = LayoutInflater.from(this).inflate(R.layout.dialog_share, null)
        shareDialog!!.setContentView(root)
        // Clears the sheet container's background so the layout's own background shows.
        shareDialog!!.window!!.findViewById<View>(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent)
        root.findViewById<View>(R.id.back).onClick {
            shareDialog!!.dismiss()
        }
        //qzone
        val qzone = root.findViewById<LinearLayout>(R.id.qqzone)
        // Each platform row is hidden when that app's client is not valid; shareToPlatform checks
        // again before sharing.
        if (!ShareSDK.getPlatform(QZone.NAME).isClientValid) {
            qzone.visibility = View.GONE
        }
        qzone.setOnClickListener { share(QZone.NAME) }

        val qq = root.findViewById<LinearLayout>(R.id.qq)
        if (!ShareSDK.getPlatform(QQ.NAME).isClientValid) {
            qq.visibility = View.GONE
        }
        qq.setOnClickListener { share(QQ.NAME) }

        val weibo = root.findViewById<LinearLayout>(R.id.sina)
        if (!ShareSDK.getPlatform(SinaWeibo.NAME).isClientValid) {
            weibo.visibility = View.GONE
        }
        weibo.setOnClickListener { share(SinaWeibo.NAME) }

        val wechat = root.findViewById<LinearLayout>(R.id.wx)
        if (!ShareSDK.getPlatform(Wechat.NAME).isClientValid) {
            wechat.visibility = View.GONE
        }
        wechat.setOnClickListener { share(Wechat.NAME) }

        val wechatMoment = root.findViewById<LinearLayout>(R.id.wxpyq)
        if (!ShareSDK.getPlatform(WechatMoments.NAME).isClientValid) {
            wechatMoment.visibility = View.GONE
        }
        wechatMoment.setOnClickListener { share(WechatMoments.NAME) }

        root.findViewById<LinearLayout>(R.id.more).setOnClickListener { shareMore() }




        // The user cannot dismiss the loading dialog; it closes only through the dismiss that
        // initFace posts.
        loadDialog = Dialog(this, R.style.AlertDialogStyle)
        loadDialog!!.setCanceledOnTouchOutside(false)
        loadDialog!!.setCancelable(false)
        val gifRoot = LayoutInflater.from(this).inflate(R.layout.dialog_gif, null)
        loadDialog!!.setContentView(gifRoot)
        // After success, waits 300 ms and then animates the panels; the Lottie animation is
        // stopped in every case.
        loadDialog!!.setOnDismissListener(DialogInterface.OnDismissListener {
            if (faceState == FACE_SUCCESS) {
                Handler().postDelayed({ faceRvaAnimator() }, 300)
            }
            gifRoot.findViewById<LottieAnimationView>(R.id.image).cancelAnimation()
        })
    }

    fun faceRvaAnimator() {
        Util.MobEvent("qpageview_operate")
        val is_click = SPUtils.getInstance().getBoolean("isClickTips")
        if (!is_click) {
            factory_tip.visibility = View.VISIBLE
        }

        // frame_layout is anchored below lin_my. With radio extra 2, it is also anchored above
        // lin_face, and its background fades from white to #F6F6F6 over 700 ms. ArgbEvaluator
        // blends each colour channel instead of the raw int.
        val params = frame_layout.layoutParams as ConstraintLayout.LayoutParams
        params.topToBottom = R.id.lin_my
        if(2 == intent.getIntExtra("radio", 0)){
            params.bottomToTop = R.id.lin_face
            val colorAnimator = ObjectAnimator.ofInt(frame_layout, "backgroundColor", Color.WHITE,Color.parseColor("#F6F6F6"))
            colorAnimator.duration = 700
            colorAnimator.setEvaluator(ArgbEvaluator())
            colorAnimator.start()
        }
        frame_layout.layoutParams = params

        // Both panels start shifted down by a measured height, then spring to tops read before the
        // animation starts; lin_face springs to anim_layout's top.
        lin_face.y = linearLayout2.measuredHeight.toFloat()
        anim_top.y = anim_top.measuredHeight.toFloat()
        lin_face.visibility = View.VISIBLE
        anim_top.visibility = View.VISIBLE
        val top1 = anim_layout.top
        val top2 = anim_top.top
        val faceAnim = SpringAnimation(lin_face, SpringAnimation.Y)
        val springForce = SpringForce(top1.toFloat())
        // A damping ratio below 1 gives a slight overshoot; both springs share the same settings.
        springForce.dampingRatio = 0.66f
        springForce.stiffness = 400f
        faceAnim.spring = springForce

        val top_anim = SpringAnimation(anim_top, SpringAnimation.Y)
        val springForce_top = SpringForce(top2.toFloat())
        springForce_top.dampingRatio = 0.66f
        springForce_top.stiffness = 400f
        top_anim.spring = springForce_top

        top_anim.addEndListener(object : DynamicAnimation.OnAnimationEndListener {
            override fun onAnimationEnd(animation: DynamicAnimation<*>?, p1: Boolean, p2: Float, p3: Float) {

                // Runs when the top panel settles, when main_img has its measured size. The ratio
                // computed from 1-1.png lets the view place the facePoint boxes over the displayed
                // photo.
                if (facePointView == null) {
                    facePointView = FacePointView(
                        this@TestFaceFactoryActivity,
                        Size(main_img.measuredWidth, main_img.measuredHeight),
                        facePoint,
                        getRatio(mapList["1-1.png"]!!),0
                    )
                    facePointView!!.setFacePointTouchListener(object: FacePointView.FacePointTouchListener{
                        override fun OnFaceItemClick(pos: Int) {
                            // Any non-zero selectIndex makes the next crop tap set face2.
                            facePointView?.selectIndex=pos
                            facePointView?.postInvalidate()


                            lastView?.visibility = View.GONE
                            if (faceAdapter!=null){
                                // Switching faces clears every item's click flag and shows the
                                // crops for the tapped face. faceBmpMap holds a key per face.
                                faceBmpMap[pos]!!.forEach { it.isClick=false }
                                faceAdapter!!.setNewInstance(faceBmpMap[pos])
                            }
                        }
                    })
                    frame_layout.addView(facePointView)
                } else {
                    facePointView!!.show()
                }
            }
        })
        faceAnim.start()
        top_anim.start()

        // The compare button appears only once the panels start animating in.
        factory_compare.visibility = View.VISIBLE
    }


    private fun share(type: String) {
        // Asks for storage permission before sharing; if it is refused, showNoPemDialog runs.
        RxPermissions(this).request(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).subscribe { granted ->
            if (granted) {
                shareToPlatform(type)
            } else {
              showNoPemDialog()
            }
        }
    }

    /**
     * Image file path that both sharing routes send.
     */
    private var sharePath = ""

    private fun shareToPlatform(type: String) {
        Util.MobEvent("qclick_save_share")
        // Checks the client again, then shares sharePath as an image; Weibo also gets the hashtag
        // text.
        val plat = ShareSDK.getPlatform(type)
        if (!plat.isClientValid) {
            ToastUtils.showShort("请先安装应用！")
            return
        }
        val sp = Platform.ShareParams()
        sp.imagePath = sharePath
        if (type == SinaWeibo.NAME) {
            sp.text = "#团子相机#"
        }
        sp.shareType = Platform.SHARE_IMAGE
        val platform = ShareSDK.getPlatform(type)
        platform.platformActionListener = Share2qkListener()
        platform.share(sp)
        Log.e("share sdk", "share open")
    }

    private fun shareMore() {
        // Copies the file at sharePath into MediaStore with insertImage, then sends the returned
        // content URI through the system chooser. If permission is refused, nothing happens.
        RxPermissions(this).request(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).subscribe { granted ->
            if (granted) {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "image/jpeg"
                val uri = Uri.parse(MediaStore.Images.Media.insertImage(contentResolver, sharePath, null, null))
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                startActivity(Intent.createChooser(intent, "分享"))
            }
        }
    }

    override fun initVariableId() = R.layout.activity_facefactory

}
