/*
 * Shows posture materials as tabs of pages, with the user's collection first when it is non-empty,
 * and opens a full-height bottom-sheet preview whenever a MaterialInfo is posted to shownMaterial.
 * initData fetches the collection and then the categories, and builds one PostureFragment per
 * category that has secondary classes. In the preview, the heart adds the shown material to or
 * removes it from both the local userCollection list and the server. The share button composes a
 * screenshot-like image into a temp file at sharePath, opens the share sheet, and deletes that
 * file when the sheet closes.
 */
package com.cymezo.tuanzi.ui.posture

import android.Manifest
import android.graphics.Bitmap
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.view.animation.AlphaAnimation
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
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
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jakewharton.rxbinding4.view.clicks
import com.cymezo.tuanzi.Constants
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.adpater.PostureFragmentPageAdapter
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.entity.ClassInfo
import com.cymezo.tuanzi.entity.MaterialBean
import com.cymezo.tuanzi.entity.MaterialInfo
import com.cymezo.tuanzi.http.HttpFactory
import com.cymezo.tuanzi.ui.camera.CameraViewActivity
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.utils.onClick
import com.tbruyelle.rxpermissions3.RxPermissions
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.android.synthetic.main.activity_posture.*
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Supplies initVariableId, initView and initData to NoModeBeseActivity; the order in which they
 * run is set by that base class.
 */
class PostureActivity : NoModeBeseActivity() {
    /**
     * Holds the HTTP subscriptions made here, so onDestroy can dispose them all with one clear
     * call.
     */
    private val mCompositeDisposable: CompositeDisposable = CompositeDisposable()
    private var bottomSheetDialog: BottomSheetDialog? = null
    private var shareDialog: BottomSheetDialog? = null
    /**
     * Set by loadUserCollection; the heart handlers add to and remove from its data list in place,
     * so it is the local view of what the user has collected.
     */
    var userCollection: MaterialBean? = null
    private var fragmentPagerAdapter: PostureFragmentPageAdapter? = null
    private val titleArray = ArrayList<String>()
    private val classArray = ArrayList<ClassInfo>()
    private val fragments = ArrayList<PostureFragment>()
    /**
     * Path of the most recent composed share image. createShareImg writes it, share and shareMore
     * read it, and the share sheet's dismiss listener deletes the file.
     */
    private var sharePath = ""
    /**
     * Published after a material is removed from userCollection.data, holding the position it had
     * in that list, for observers to drop the same item.
     */
    var removedCollectionIndex = MutableLiveData<Int>(0)
    /**
     * Posting a non-null value opens the preview sheet through the observer set in initView; the
     * sheet's handlers read it with !!, so it must stay set while the sheet is open.
     */
    var shownMaterial = MutableLiveData<MaterialInfo>()
    /**
     * Sent by btn_set to useMaterial; it is kept apart from shownMaterial and starts at 0.
     */
    var materialId = MutableLiveData<Int>(0)

    override fun initView() {
        Util.MobEvent("zsbg")
        back.onClick { this.finishAfterTransition() }
        btn_reload.onClick { initData() }
        // Built first so shareDialog exists before the preview's share button can call
        // createShareImg.
        initShareDialog()

        bottomSheetDialog = BottomSheetDialog(this)
        bottomSheetDialog!!.setCancelable(false)
        bottomSheetDialog!!.setCanceledOnTouchOutside(true)
        val sheetView = LayoutInflater.from(this).inflate(R.layout.dialog_posture, null)
        val dialogTip = sheetView.findViewById<RelativeLayout>(R.id.dialog_tip)
        val relHeart = sheetView.findViewById<LinearLayout>(R.id.rel_heart)
        val heartLottie = sheetView.findViewById<LottieAnimationView>(R.id.heart_lottie)
        val heartBg = sheetView.findViewById<ImageView>(R.id.heart_bg)
        val img = sheetView.findViewById<ImageView>(R.id.img)
        heartLottie.speed = 2f
        heartLottie.setMaxProgress(0.6f)
        bottomSheetDialog!!.setContentView(sheetView)
        // Puts the sheet back to its default state on every close: tip and heart row hidden,
        // picture cleared, outline heart shown. The next material then starts from a clean view.
        bottomSheetDialog!!.setOnDismissListener {
            dialogTip.visibility = View.GONE
            img.setImageBitmap(null)
            dialogTip.clearAnimation()
            relHeart.clearAnimation()
            heartLottie.visibility = View.GONE
            relHeart.visibility = View.GONE
            heartBg.visibility = View.VISIBLE
        }
        // Materials are matched by id; when the shown one is already collected, the filled
        // animated heart replaces the outline heart.
        bottomSheetDialog!!.setOnShowListener {
            if (userCollection != null) {
                if (userCollection!!.data.any { it.id == shownMaterial.value!!.id }) {
                    heartLottie.visibility = View.VISIBLE
                    heartBg.visibility = View.GONE
                    heartLottie.playAnimation()
                }
            }
        }
        // design_bottom_sheet is the Material library's sheet container. Making it transparent,
        // setting its peek height to the full real screen height and expanding it makes the sheet
        // open at full height.
        val bottomSheetInternal =
            bottomSheetDialog!!.window!!.findViewById<View>(R.id.design_bottom_sheet)
        bottomSheetInternal.setBackgroundResource(android.R.color.transparent)
        val behavior = BottomSheetBehavior.from(bottomSheetInternal)
        behavior.peekHeight = metrics.heightPixels
        behavior.state = BottomSheetBehavior.STATE_EXPANDED

        sheetView.findViewById<ImageButton>(R.id.back).onClick {
            bottomSheetDialog!!.dismiss()
        }

        sheetView.findViewById<ImageButton>(R.id.share).onClick {
            createShareImg()
        }
        // Reports the material as used without handling the result, then passes its original image
        // link to CameraViewActivity.setPostureImg and closes this screen.
        sheetView.findViewById<Button>(R.id.btn_set).onClick {
            mCompositeDisposable.add(
                HttpFactory.useMaterial(
                    materialId.value!!,
                    Consumer { },
                    Consumer { })
            )
            bottomSheetDialog?.dismiss()
            CameraViewActivity.setPostureImg(shownMaterial.value!!.oss_link.original)
            this.finishAfterTransition()
        }

        // Adds the shown material to the collection. throttleFirst drops further taps for one
        // second after a tap. When the collection was empty, no "我的" page existed, so one is
        // inserted at position 0 first. The server call's errors are only logged, and the local
        // add stays in place.
        heartBg.clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
            if (userCollection?.data!!.isEmpty()) {
                fragmentPagerAdapter?.addFragmentAtPosition(
                    0, PostureFragment.newInstance(
                        ClassInfo(
                            "我的", -1, arrayListOf(
                                ClassInfo("我的收藏", -1, arrayListOf(), 0)
                            ), 0
                        )
                    )
                )
            }
            userCollection?.data!!.add(shownMaterial.value!!)
            mCompositeDisposable.add(
                HttpFactory.addUserCollection(Util.getAndroidId(this),
                    shownMaterial.value!!.id,
                    Consumer { },
                    Consumer { Log.e("error", it.message.toString()) })
            )
            heartLottie.visibility = View.VISIBLE
            heartBg.visibility = View.GONE
            heartLottie.playAnimation()
        }
        // Removes the shown material from the collection. If its ids were [5, 9] and 9 is shown,
        // index is 1, removedCollectionIndex becomes 1 and the list becomes [5]. On page 0 the
        // sheet closes. If the list is now empty, page 0 is removed.
        heartLottie.clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe {
            val index =
                userCollection?.data!!.indexOf(userCollection?.data!!.first { it.id == shownMaterial.value!!.id })
            if (index != -1) {
                userCollection?.data!!.removeAt(index)
                removedCollectionIndex.value = index
                if (viewpager.currentItem == 0) {
                    bottomSheetDialog?.dismiss()
                }
                if (userCollection?.data!!.isEmpty()) {
                    fragmentPagerAdapter?.removeFragmentAtPosition(0)
                }
            }
            mCompositeDisposable.add(
                HttpFactory.deleteUserCollection(
                    Util.getAndroidId(this),
                    shownMaterial.value!!.id,
                    Consumer { }, Consumer { Log.e("error", it.message.toString()) })
            )
            heartLottie.visibility = View.GONE
            heartBg.visibility = View.VISIBLE
        }
        // The preview picture takes 60% of the real screen height; for example, 2400 px gives 1440
        // px.
        img.layoutParams.height = (metrics.heightPixels * 0.6).toInt()
        // A null value is ignored. Otherwise the sheet is shown first and the picture is loaded
        // afterwards, so the heart row and tip are placed only once the image has arrived.
        shownMaterial.observe(this, Observer {
            if (it != null) {
                if (bottomSheetDialog != null) {
                    bottomSheetDialog!!.show()
                    // Fetches the original image as a Bitmap, with every Glide disk cache enabled,
                    // and then hands that bitmap to a second Glide load into img.
                    Glide.with(this@PostureActivity).asBitmap().load(it.oss_link.original)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(object : SimpleTarget<Bitmap>() {
                            override fun onResourceReady(
                                resource: Bitmap,
                                transition: Transition<in Bitmap>?
                            ) {
                                Glide.with(this@PostureActivity).load(resource).into(img)
                                // The 50 ms delay lets the ImageView lay out and give its drawable
                                // bounds before they are measured; the load above is asynchronous.
                                img.postDelayed(object : Runnable { override fun run() {
                                    // No picture in the view: the sheet closed meanwhile (nothing
                                    // to place), or the picture is not in yet (wait again).
                                    val b = img.drawable?.bounds
                                    if (b == null) { if (bottomSheetDialog?.isShowing == true) img.postDelayed(this, 50); return }
                                    // Half the gap between the view and the drawable's bounds on
                                    // each axis. With img 1440 px high and bounds 900 px high, y
                                    // is 270. The heart row is offset by y from the top and by x
                                    // from the right.
                                    val y = (img.height - b.height()) / 2
                                    val x = (img.width - b.width()) / 2
                                    (relHeart.layoutParams as ConstraintLayout.LayoutParams).topMargin =
                                        y
                                    (relHeart.layoutParams as ConstraintLayout.LayoutParams).rightMargin =
                                        x
                                    relHeart.visibility = View.VISIBLE
                                    // A single 200 ms fade-in is shared by the tip and the heart
                                    // row, so both appear together.
                                    val alphaAnimation = AlphaAnimation(0f, 1f)
                                    alphaAnimation.duration = 200
                                    // The tip is shown only for non-empty content. Its text comes
                                    // from it, the value this observer received, and its bottom
                                    // margin uses the same y offset.
                                    if (shownMaterial.value?.content != null && shownMaterial.value?.content != "") {
                                        sheetView.findViewById<TextView>(R.id.connect).text = it.content
                                        (dialogTip.layoutParams as ConstraintLayout.LayoutParams).bottomMargin =
                                            y
                                        dialogTip.visibility = View.VISIBLE
                                        dialogTip.startAnimation(alphaAnimation)
                                    } else {
                                        dialogTip.visibility = View.GONE
                                    }
                                    relHeart.startAnimation(alphaAnimation)
                                }}, 50)
                            }
                        })
                }
            }
        })
    }

    /**
     * Also run by the reload button on the no-network view.
     */
    override fun initData() {
        loadUserCollection()
    }

    private fun loadUserCollection() {
        // The collection is fetched before the classification, so the "我的" tab can be prepended.
        // If the collection result is null, the categories are never loaded. If this request
        // fails, the no-network view with its reload button is shown.
        mCompositeDisposable.add(HttpFactory.getUserCollection(Util.getAndroidId(this),
            Consumer {
                if (it != null) {
                    userCollection = it
                    mCompositeDisposable.add(
                        HttpFactory.getMaterialClassification(
                            Consumer { classBean ->
                                viewpager.visibility = View.VISIBLE
                                nonet.visibility = View.GONE
                                // Emptied first so that a reload builds the titles and classes
                                // again instead of appending to them.
                                titleArray.clear()
                                classArray.clear()
                                if (userCollection != null) {
                                    if (userCollection!!.data.isNotEmpty()) {
                                        // The "我的" entry and its single "我的收藏" secondary class
                                        // both use -1, and it is placed ahead of the server
                                        // categories.
                                        classArray.add(
                                            0,
                                            ClassInfo(
                                                "我的", -1, arrayListOf(
                                                    ClassInfo("我的收藏", -1, arrayListOf(), 0)
                                                ), 0
                                            )
                                        )
                                    }
                                }
                                classArray.addAll(classBean!!.data)
                                // Drops categories that have no secondary classes and records the
                                // titles of the rest in the same pass, so titleArray and
                                // classArray stay index-aligned. For example, [A(2), B(0), C(1)]
                                // gives titles [A, C]. The "我的" entry has one secondary class, so
                                // it is kept.
                                val iterator = classArray.listIterator()
                                while (iterator.hasNext()) {
                                    val it = iterator.next()
                                    if (it.secondary_class.isNotEmpty()) {
                                        titleArray.add(it.class_name)
                                    } else {
                                        iterator.remove()
                                    }
                                }

                                // With no category left, no adapter is attached and the pager
                                // stays empty.
                                if (classArray.isNotEmpty()) {
                                    fragmentPagerAdapter =
                                        PostureFragmentPageAdapter(supportFragmentManager)
                                    classArray.forEach {
                                        fragments += PostureFragment.newInstance(it)
                                    }
                                    fragmentPagerAdapter?.setData(fragments, titleArray)
                                    // Keeps two pages on each side of the current one alive.
                                    viewpager.offscreenPageLimit = 2
                                    viewpager.adapter = fragmentPagerAdapter
                                    // The tab labels come from the titles given to the adapter.
                                    tab.setupWithViewPager(viewpager)
                                }
                            },
                            Consumer {
                                Log.e("error", it.message.toString())
                                nonet.visibility = View.VISIBLE
                                viewpager.visibility = View.GONE
                            })
                    )
                }
            },
            Consumer {
                Log.e("error", it.message.toString())
                nonet.visibility = View.VISIBLE
                viewpager.visibility = View.GONE
            }))
    }

    /**
     * Builds the share sheet once. Each platform button whose client app is not installed
     * (isClientValid false) is hidden, and every button calls share with that platform's name,
     * while "more" uses the system chooser instead.
     */
    private fun initShareDialog() {
        shareDialog = BottomSheetDialog(this)
        shareDialog!!.setCancelable(false)
        shareDialog!!.setCanceledOnTouchOutside(true)

        val shareSheetView = LayoutInflater.from(this).inflate(R.layout.dialog_share, null)
        shareDialog!!.setContentView(shareSheetView)
        shareDialog!!.window!!.findViewById<View>(R.id.design_bottom_sheet)
            .setBackgroundResource(android.R.color.transparent)
        shareSheetView.findViewById<LinearLayout>(R.id.back).onClick {
            shareDialog!!.dismiss()
        }

        val qZone = ShareSDK.getPlatform(QZone.NAME)
        if (!qZone.isClientValid) {
            shareSheetView.findViewById<LinearLayout>(R.id.qqzone).visibility = View.GONE
        }
        shareSheetView.findViewById<LinearLayout>(R.id.qqzone).setOnClickListener {
            share(QZone.NAME)
        }
        val qq = ShareSDK.getPlatform(QQ.NAME)
        if (!qq.isClientValid) {
            shareSheetView.findViewById<LinearLayout>(R.id.qq).visibility = View.GONE
        }
        shareSheetView.findViewById<LinearLayout>(R.id.qq).setOnClickListener {
            share(QQ.NAME)
        }
        val sina = ShareSDK.getPlatform(SinaWeibo.NAME)
        if (!sina.isClientValid) {
            shareSheetView.findViewById<LinearLayout>(R.id.sina).visibility = View.GONE
        }
        shareSheetView.findViewById<LinearLayout>(R.id.sina).setOnClickListener {
            share(SinaWeibo.NAME)
        }
        val wechat = ShareSDK.getPlatform(Wechat.NAME)
        if (!wechat.isClientValid) {
            shareSheetView.findViewById<LinearLayout>(R.id.wx).visibility = View.GONE
        }
        shareSheetView.findViewById<LinearLayout>(R.id.wx).setOnClickListener {
            share(Wechat.NAME)
        }
        val moments = ShareSDK.getPlatform(WechatMoments.NAME)
        if (!moments.isClientValid) {
            shareSheetView.findViewById<LinearLayout>(R.id.wxpyq).visibility = View.GONE
        }
        shareSheetView.findViewById<LinearLayout>(R.id.wxpyq).setOnClickListener {
            share(WechatMoments.NAME)
        }
        shareSheetView.findViewById<LinearLayout>(R.id.more).setOnClickListener {
            shareMore()
        }
    }

    /**
     * RxPermissions emits one combined boolean, true only when both storage permissions are
     * granted; a refusal shows showNoPemDialog instead of sharing.
     */
    private fun share(type: String) {
        val rxPermissions = RxPermissions(this)
        rxPermissions.request(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).subscribe {
            if (it) {
                shareToPlatform(type)
            } else {
                showNoPemDialog()
            }
        }
    }

    /**
     * Checks the client again because sharing can be reached after the dialog was built. It sends
     * sharePath as an image share, adding a hashtag text only for Weibo. Completion and error each
     * show a toast, and cancel is silent.
     */
    private fun shareToPlatform(type: String) {
        Util.MobEvent("qclick_save_share")
        val platform = ShareSDK.getPlatform(type)
        if (!platform.isClientValid) {
            ToastUtils.showShort("请先安装应用！")
            return
        }
        val shareParams = Platform.ShareParams()
        shareParams.imagePath = sharePath
        if (type == SinaWeibo.NAME) {
            shareParams.text = "#团子相机#"
        }
        shareParams.shareType = Platform.SHARE_IMAGE
        platform.setPlatformActionListener(object : PlatformActionListener {
            override fun onComplete(
                platform: Platform?,
                i: Int,
                hashMap: HashMap<String, Any?>?
            ) {
                ToastUtils.showShort("分享成功！")
            }

            override fun onError(
                platform: Platform?,
                i: Int,
                throwable: Throwable?
            ) {
                ToastUtils.showShort("分享失败！")
            }

            override fun onCancel(
                platform: Platform?,
                i: Int
            ) {
            }
        }) // 设置分享事件回调
        // 执行图文分享
        platform.share(shareParams)
        Log.e("share sdk", "share open")
    }

    /**
     * Copies the temp image into MediaStore through insertImage and passes the returned content
     * URI string as EXTRA_STREAM to the system chooser. When permission is refused, nothing is
     * shown.
     */
    private fun shareMore() {
        val rxPermissions = RxPermissions(this)
        rxPermissions.request(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).subscribe {
            if (it) {
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.type = "image/jpeg"
                shareIntent.putExtra(
                    Intent.EXTRA_STREAM,
                    Uri.parse(
                        MediaStore.Images.Media.insertImage(
                            contentResolver,
                            sharePath,
                            null,
                            null
                        )
                    )
                )
                startActivity(Intent.createChooser(shareIntent, "分享"))
            }
        }
    }

    /**
     * getRealMetrics reports the full physical display size, including system bars. The lazy
     * delegate computes it once, on first use in initView.
     */
    private val metrics: DisplayMetrics by lazy {
        val metrics = DisplayMetrics()
        windowManager.defaultDisplay.getRealMetrics(metrics)
        metrics
    }

    /**
     * Inflates share_layout off screen and puts the original picture in image and a blurred strip
     * in gs. It then renders the layout into a bitmap of screen size, saves it under
     * Constants.DRI_TEMP with the current milliseconds as its name, and opens the share sheet.
     */
    private fun createShareImg() {
        val shareLayout = LayoutInflater.from(this)
            .inflate(R.layout.share_layout, null, false)
        Glide.with(this).asBitmap().load(shownMaterial.value!!.oss_link.original)
            .into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    shareLayout.findViewById<ImageView>(R.id.image).setImageBitmap(resource)
                    // Only logs the layout's measured size; it has no effect on the image.
                    shareLayout.post {
                        Log.e(
                            "view w h",
                            " w ${shareLayout.measuredWidth} h ${shareLayout.measuredHeight}"
                        )
                    }
                    // For tall images only the bottom strip, Util.dp2Px(200) rows high and full
                    // width, is blurred with radius 25. If that value were 600 and the bitmap 1600
                    // px high, rows 1000 to 1599 are taken. Shorter images are blurred whole.
                    var mBlurBitmap = if (resource.height > Util.dp2Px(200)) {
                        resource.let {
                            Bitmap.createBitmap(
                                it, 0, it.height - Util.dp2Px(200), it.width, Util.dp2Px(200)
                            )
                        }.let {
                            Util.rsBlur(this@PostureActivity, it, 25)
                        }
                    } else {
                        Util.rsBlur(this@PostureActivity, resource, 25)
                    }
                    shareLayout.findViewById<ImageView>(R.id.gs).setImageBitmap(mBlurBitmap)
                    val createBitmap =
                        Util.createBitmap(shareLayout, metrics.widthPixels, metrics.heightPixels)
                    // When rendering returns null, nothing is saved and the share sheet is not
                    // shown.
                    if (createBitmap != null) {
                        sharePath =
                            Util.saveBitmap(
                                createBitmap,
                                Constants.DRI_TEMP,
                                System.currentTimeMillis()
                                    .toString()
                            )
                        shareDialog?.show()
                        // Set anew on each share, so it replaces the previous listener and covers
                        // only the latest file and bitmaps. Errors from recycling are ignored.
                        shareDialog!!.setOnDismissListener {
                            val file = File(sharePath)
                            if (file.exists()) {
                                file.delete()
                            }
                            try {
                                mBlurBitmap.recycle()
                                createBitmap.recycle()
                            } catch (e: Exception) {
                            }
                        }
                    }
                }
            })
    }

    /**
     * Clears the lists, disposes pending requests, removes the pages through the adapter and drops
     * the dialog references before the base class is destroyed; a garbage collection is requested
     * last.
     */
    override fun onDestroy() {
        titleArray.clear()
        classArray.clear()
        mCompositeDisposable.clear()
        fragmentPagerAdapter?.removeAll()
        fragments.clear()
        fragmentPagerAdapter = null
        shareDialog = null
        bottomSheetDialog = null
        super.onDestroy()
        System.gc()
    }

    /**
     * Layout that the base class inflates for this screen.
     */
    override fun initVariableId(): Int {
        return R.layout.activity_posture
    }
}
