/*
 * Lets the user compose a picture from cut-out figures pasted over a background, then save the
 * result. The figures are views inside a FrameLayout whose first child is the background
 * ImageView. The save button flattens them into one bitmap, writes it to the photo store, records
 * an AlbumData entry and opens CutOutOverActivity. When the view model's cutType is 1, the chosen
 * picture is uploaded at start and HumanBitmapConsumer handles the reply. Replacing a figure goes
 * through the gallery, an optional system crop, and then either another upload or a coroutine
 * load. markObserver shows a blocking overlay and disables saving while it is true.
 */
package com.cymezo.tuanzi.ui.cutout

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.view.children
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.transition.TransitionInflater
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.jakewharton.rxbinding4.view.clicks
import com.cymezo.tuanzi.Constants
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.adpater.CutOutFragmentPage2Adapter
import com.cymezo.tuanzi.base.BaseFragment
import com.cymezo.tuanzi.entity.Figure
import com.cymezo.tuanzi.entity.Point
import com.cymezo.tuanzi.http.HttpFactory
import com.cymezo.tuanzi.roomdDb.AlbumData
import com.cymezo.tuanzi.ui.cutout.itemfragment.CutOutItemFragment
import com.cymezo.tuanzi.ui.view.SingleImageView
import com.cymezo.tuanzi.ui.view.SingleTouchView
import com.cymezo.tuanzi.utils.KotlinUtils
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.utils.getRatio
import com.cymezo.tuanzi.utils.onClick

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody

class CutOutFragment : BaseFragment() {


    /**
     * Request codes for onActivityResult: 1101 is the crop result, 1100 the figure pick from the
     * gallery and 1102 a background pick; 999 is used for the result screen.
     */
    private val REQUEST_CODE_CAPTURE_CROP = 1101
    private val REQUEST_CODE_ALBUM = 1100
    internal val REQUEST_CODE_ALBUM_BG = 1102
    internal lateinit var model: CutViewModel
    internal lateinit var viewpager2: ViewPager2
    internal lateinit var tab: TabLayout
    internal lateinit var frameLayout: FrameLayout
    internal lateinit var bgImageView: ImageView
    internal lateinit var markImageView: ImageView
    private lateinit var relMark: RelativeLayout
    private lateinit var cutNext: ImageButton
    internal var fragmentPagerAdapter: CutOutFragmentPage2Adapter? = null
    /**
     * When true, cutOutReplace uploads the new picture with the figure's colours; when false it
     * loads the picture locally in a coroutine.
     */
    internal var chooseCut: Boolean = false
    /**
     * Key into hasHumanMap for the figure being replaced; the album and upload paths dereference
     * that entry with !!.
     */
    internal var chooseIndex: Int = 0
    private var wmBitmap: Bitmap? = null
    /**
     * File the crop activity writes into; onActivityResult reads it back, and gotoCrop deletes the
     * previous one before making a new one.
     */
    private var imageCropFile: File? = null
    internal val fragments = ArrayList<CutOutItemFragment>()
    /**
     * Holds the upload subscriptions so onDestroy can clear them in one call.
     */
    internal var mCompositeDisposable = CompositeDisposable()
    internal var job: Job? = null
    private var saveClicks: Disposable? = null
    /**
     * True shows relMark and disables the save button; false hides it and enables the button
     * again.
     */
    internal val markObserver = MutableLiveData<Boolean>(false)
    /**
     * URLs of placed pictures, kept newest first and without duplicates by reloadPicInfo.
     */
    internal val hasHumanUrl = ArrayList<String>()
    internal var hasHumanMap = hashMapOf<Int, SingleTouchView>()
    /**
     * Empty until a background is picked and getRatio fills it; save reads four entries: two
     * scales and two offsets.
     */
    internal var picRatiod = floatArrayOf()

    /**
     * Result arrives in onActivityResult under REQUEST_CODE_ALBUM.
     */
    internal fun gotoGallery() {
        val intent: Intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, REQUEST_CODE_ALBUM)
    }

    companion object {
        fun newInstance(): CutOutFragment {
            val args = Bundle()
            val fragment = CutOutFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The same instance is compared by identity in the save handler to tell whether the background
     * was ever replaced.
     */
    internal val placeholderBitmap: Bitmap by lazy {
        BitmapFactory.decodeResource(this.resources, R.mipmap.msk)
    }

    /**
     * getRealMetrics reports the full display size, system bars included.
     */
    private val metrics: DisplayMetrics by lazy {
        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        displayMetrics
    }


    override fun getLayoutId(): Int = R.layout.activity_cutout

    override fun create() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sharedElementEnterTransition =
                    TransitionInflater.from(requireContext()).inflateTransition(android.R.transition.move)
                            .also {
                                it.duration = 200
                            }
        }

        // Scoped to the activity, so the same CutViewModel instance is shared with CutActivity and
        // anything else using that activity.
        model = ViewModelProvider(requireActivity()).get(CutViewModel::class.java)

    }


    override fun initView(view: View) {
        Util.MobEvent("qpageview_koutu_operate")
        tab = view.findViewById(R.id.tab)
        viewpager2 = view.findViewById(R.id.viewPager2)

        // On displays at most 2200 pixels tall, the pager is shrunk to 105 dp to leave room for
        // the canvas.
        if (metrics.heightPixels <= 2200) {
            viewpager2.layoutParams.height = Util.dp2Px(105)
        }
        frameLayout = view.findViewById(R.id.frame_layout)
        bgImageView = view.findViewById(R.id.bg)
        markImageView = view.findViewById(R.id.mark)
        relMark = view.findViewById(R.id.rel_mark)
        cutNext = view.findViewById(R.id.cut_next)
        val bitmapDrawable = BitmapDrawable(requireContext().resources, placeholderBitmap)
        if (model.cutType == 1) {
            Util.MobEvent("qpageview_koutu_operate2")

            // Without a URI the activity is finished and the non-local return leaves initView,
            // skipping all remaining setup.
            getHumanBitmap(model.cutUri ?: run {
                requireActivity().finish()
                return
            })
            // An immutable ARGB_8888 copy of the placeholder, blurred with radius 25, sits behind
            // the overlay. It is stored in the model so onDestroy can recycle it.
            model.gsBitmap = Util.rsBlur(this.requireContext(), placeholderBitmap.copy(Bitmap.Config.ARGB_8888, false), 25)
            markImageView.setImageBitmap(model.gsBitmap)
            // Keeps the overlay up, with saving disabled, until the upload answers; the error
            // handler in getHumanBitmap posts false.
            markObserver.postValue(true)
            bgImageView.setImageDrawable(bitmapDrawable)
            bgImageView.visibility = View.VISIBLE
        }

        wmBitmap = BitmapFactory.decodeResource(this.resources, R.drawable.wm)

        val cutActivity = requireActivity() as CutActivity
        cutActivity.findViewById<TextView>(R.id.tool_title).visibility = View.GONE

        cutActivity.findViewById<ImageButton>(R.id.icon_choose).visibility = View.GONE
        cutActivity.findViewById<Button>(R.id.img_save).isEnabled = true
        cutActivity.findViewById<Button>(R.id.img_save).visibility = View.VISIBLE
        // throttleFirst passes only the first click in each one-second window, so a double tap
        // saves once. The subscription is disposed in onDestroy.
        saveClicks = cutActivity.findViewById<Button>(R.id.img_save).clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe(object : Consumer<Unit> {
            override fun accept(t: Unit?) {
                if (model.cutType == 1) {
                    // the placeholder background is still shown
                    if (bgImageView?.drawable != null && bgImageView?.drawable is BitmapDrawable && (bgImageView?.drawable as BitmapDrawable).bitmap == placeholderBitmap) {
                        ToastUtils.showShort("请检查画布中是否有背景")
                        return
                    }
                }
                // save returns null when the canvas holds only the background, and then nothing
                // happens. Otherwise the bitmap is written to the photo store, watermarked first
                // when the "wm" preference is set. The intermediate watermarked copy is recycled
                // after writing.
                save()?.let { picture ->
                    val file: String = picture?.let {
                        // chooseNname must hold a value here; !! throws if it is null.
                        model.cutoutStatistics(model.chooseNname.value!!, "save")
                        if (SPUtils.getInstance().getBoolean("wm")) {
                            val bitmap = Util.addWatermark(wmBitmap, picture, 90, Util.dp2Px(4), Util.dp2Px(4), true)
                            return@let Util.save2Photo(requireContext(), bitmap).apply {
                                bitmap.recycle()
                            }
                        }
                        return@let Util.save2Photo(requireContext(), picture)
                    } ?: run {
                        ToastUtils.showShort("请检查画布中是否有图片")
                        return
                    }

                    // One millisecond value supplies both the numeric and the string fields of the
                    // album record, and the date text is derived from it.
                    val currentTimeMillis = System.currentTimeMillis()
                    val date = Util.timeStamp2Date(currentTimeMillis)


                    val albumData = AlbumData(
                            currentTimeMillis, "合影", 1, date, "", file,
                            arrayListOf<Point>(), currentTimeMillis.toString(), 1, file
                    )
                    model.insert(albumData)


                    // Result code 999 makes onActivityResult pop this fragment once the result
                    // screen returns.
                    startActivityForResult(Intent(requireActivity(), CutOutOverActivity::class.java)
                            .putExtra("url", file)
                            .putExtra("name", model.chooseNname.value), 999)
                    // Only the saved file path is kept from here on, so the flattened bitmap can
                    // be released.
                    picture.recycle()
                }


            }

        })


        cutActivity.findViewById<ImageButton>(R.id.back).onClick {
            parentFragmentManager.popBackStack()
        }

        // Records the selected pager page in chooseBean[0] for the view model.
        viewpager2.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                model.chooseBean[0] = position
            }
        })


        // A touch on the canvas itself turns off edit mode for every SingleTouchView. Returning
        // true consumes the whole gesture.
        frameLayout.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {


                frameLayout.children.forEach {
                    if (it is SingleTouchView) {
                        it.setEditable(false)
                    }
                }
                return true
            }

        })


        // Bound to the fragment's own lifecycle, so it stops when the fragment is destroyed.
        markObserver.observe(this, object : Observer<Boolean> {
            override fun onChanged(t: Boolean) {
                if (t!!) {
                    relMark.visibility = View.VISIBLE
                    cutActivity.findViewById<Button>(R.id.img_save).isEnabled = false
                } else {
                    relMark.visibility = View.GONE
                    cutActivity.findViewById<Button>(R.id.img_save).isEnabled = true
                }
            }

        })

    }

    /**
     * Both observers are created with this fragment so they can reach its internal state.
     */
    override fun loadData() {
        model.classLiveData.observe(this, LoadDataObserver(this))

        model.chooseNname.observe(this, CutOutFragmentLoadDataObserver(this))

    }

    /**
     * Builds a multipart form with the file, the device id, the timestamp and a sign encoded from
     * timestamp + id + the fixed suffix. The style is empty here. On failure the error is logged
     * and the overlay is hidden.
     */
    private fun getHumanBitmap(data: Uri) {
        val file = Util.uriToFile(data, requireContext())
        val currentTimeMillis = Date().time.toString()

        val sign = KotlinUtils.encode(currentTimeMillis + Util.getAndroidId(requireActivity()) + "SIGN_SALT_PLACEHOLDER")
        val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
                .addFormDataPart("uuid", Util.getAndroidId(activity))
                .addFormDataPart("timestamp", currentTimeMillis)
                .addFormDataPart("sign", sign)
                .addFormDataPart("style", "")
                .build()
        mCompositeDisposable.add(HttpFactory.uploadImg(requestBody, HumanBitmapConsumer(this), object : Consumer<Throwable> {
            override fun accept(t: Throwable?) {
                Log.e("error", t?.message.toString())
                markObserver.postValue(false)
            }

        }))

    }

    /**
     * Moves the figure's URL to the front of hasHumanUrl. Example: list [a, b], view URL b, new
     * URL c gives [a] after removal, then [c, a]. It also swaps the bitmap, re-enables controls
     * and hides the overlay.
     */
    fun reloadPicInfo(bitmap: Bitmap, singleTouchView: SingleTouchView, url: String) {
        if (hasHumanUrl.contains(singleTouchView.humanUrl)) {
            hasHumanUrl.remove(singleTouchView.humanUrl)
        }
        singleTouchView.isControlEnable = true
        singleTouchView.replaceImage(bitmap)
        singleTouchView.humanUrl = url
        if (!hasHumanUrl.contains(url)) {
            hasHumanUrl.add(0, url)
        }
        markObserver.postValue(false)
    }


    /**
     * Flattens the canvas at the background bitmap's own size: the background is drawn into a new
     * mutable bitmap, then each pasted SingleImageView is scaled and placed on it. The overlay is
     * raised while this runs and lowered on both return paths.
     */
    private fun save(): Bitmap? {
        var drawable = bgImageView.drawable as BitmapDrawable
        var bitmap = drawable.bitmap ?: return null
        markObserver.postValue(true)
        bitmap.setHasAlpha(true)
        var mutableBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
        var canvas = Canvas(mutableBitmap)
        canvas.drawBitmap(bitmap, Matrix(), null)
        if (frameLayout.childCount > 1) {
            var index = 0
            // the first child is the background, the others are pasted onto it
            frameLayout.children.forEach {
                if (index != 0) {
                    if (it is SingleImageView) {
                        // Applies the view's own matrix, so the pasted bitmap carries its
                        // on-screen rotation and scale.
                        var imageBitmap = Bitmap.createBitmap(it.bitmap, 0, 0, it.bitmap.width, it.bitmap.height, it.viewMatrix, true)
                        imageBitmap.setHasAlpha(true)

                        // `picRatiod` comes from `getRatio` on the background. Indexes 0 and 1
                        // scale x and y, and 2 and 3 are offsets, all in view coordinates. With
                        // `picRatiod[0]` = 0.5 the x scale is 2, so view pixels double into bitmap
                        // pixels.
                        var scaleX = bitmap.width / (bitmap.width * picRatiod[0])
                        // bitmap.width cancels out, so scaleX is simply 1 / picRatiod[0]; likewise
                        // scaleY is 1 / picRatiod[1].
                        var scaleY = bitmap.height / (bitmap.height * picRatiod[1])

                        var matrix = Matrix()
                        matrix.postScale(scaleX, scaleY)
                        var scaleBitmap = Bitmap.createBitmap(imageBitmap, 0, 0, imageBitmap.width, imageBitmap.height, matrix, true).apply {
                            setHasAlpha(true)
                        }

                        // bitmapLoction is the figure's centre in view coordinates. Removing the
                        // offset and half the transformed size gives its top-left, and scaling
                        // maps that into bitmap pixels. Example: x 300, offset 20, width 100,
                        // scale 2 gives (300 − 20 − 50) × 2 = 460. The half width uses integer
                        // division.
                        canvas.drawBitmap(scaleBitmap, (it.bitmapLoction.x - picRatiod[2] - imageBitmap.width / 2) * scaleX, (it.bitmapLoction.y - picRatiod[3] - imageBitmap.height / 2) * scaleY, null)
                        imageBitmap.recycle()
                        scaleBitmap.recycle()
                    }
                }
                index++

            }
            markObserver.postValue(false)
            return mutableBitmap
        }
        markObserver.postValue(false)
        return null
    }


    /**
     * Undoes what this fragment added to shared state. It cancels the coroutine, and drops the
     * first entry of both title and class lists when the title list contains "自定义". It clears the
     * selection, disposes subscriptions and recycles bitmaps. It restores the host toolbar, and
     * hands the back button to CutOutFragmentOnDestroyAction.
     */
    override fun onDestroy() {
        super.onDestroy()
        job?.cancel()
        job = null
        if (model.titleLiveData.value!!.contains("自定义")) {
            model.titleLiveData.value!!.removeAt(0)
            model.classLiveData.value!!.removeAt(0)
        }
        model.chooseNname.postValue("")
        model.cutUri = null
        fragmentPagerAdapter = null
        fragments.clear()
        mCompositeDisposable.clear()
        saveClicks?.dispose()
        hasHumanMap.clear()
        wmBitmap?.recycle()
        wmBitmap = null
        // Checked before recycling because the model outlives this fragment and the bitmap may
        // already be released.
        if (model.gsBitmap != null &&model.gsBitmap?.isRecycled != true) {
            model.gsBitmap?.recycle()
        }
        markImageView.setImageBitmap(null)
        val cutActivity = requireActivity() as CutActivity
        cutActivity.findViewById<TextView>(R.id.tool_title).visibility = View.VISIBLE

        cutActivity.findViewById<ImageButton>(R.id.icon_choose).visibility = View.VISIBLE
        cutActivity.findViewById<Button>(R.id.img_save).visibility = View.GONE
        cutActivity.findViewById<ImageButton>(R.id.back).onClick(CutOutFragmentOnDestroyAction(cutActivity))
    }

    /**
     * Both branches need hasHumanMap[chooseIndex]. In the upload branch, it and its mFigure are
     * dereferenced with !!, and the figure's colours go into the style field.
     */
    private fun cutOutReplace(data: Uri) {
        if (chooseCut) {
            val file = Util.uriToFile(data, requireContext())

            val currentTimeMillis = Date().time.toString()

            val sign = KotlinUtils.encode(currentTimeMillis + Util.getAndroidId(requireActivity()) + "SIGN_SALT_PLACEHOLDER")
            val requestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
                    .addFormDataPart("uuid", Util.getAndroidId(activity))
                    .addFormDataPart("timestamp", currentTimeMillis)
                    .addFormDataPart("sign", sign)
                    .addFormDataPart("style", jsonColor(hasHumanMap[chooseIndex]!!.mFigure!!))
                    .build()
            // Only failure is handled here: it lowers the overlay; the reply goes to
            // CutOutReplaceConsumer.
            mCompositeDisposable.add(HttpFactory.uploadImg(requestBody, CutOutReplaceConsumer(this), object : Consumer<Throwable> {
                override fun accept(t: Throwable?) {
                    markObserver.postValue(false)
                }

            }))

        } else {

            // Kept in job so onDestroy cancels it; a picture that cannot be read is reported.
            job = GlobalScope.launch(CoroutineExceptionHandler { _, _ ->
                ToastUtils.showShort("素材加载失败！")
                markObserver.postValue(false)
            }) {
                loadCutOutReplace(this@CutOutFragment, data)
            }
        }


    }

    /**
     * Produces JSON such as {"inner_clr":…,"outer_clr":…}; Gson leaves out entries whose value is
     * null by default.
     */
    private fun jsonColor(mFigure: Figure): String {
        val jsonObject = hashMapOf<String, Any?>()
        jsonObject["inner_clr"] = mFigure.color_in
        jsonObject["outer_clr"] = mFigure.color_out
        return Gson().toJson(jsonObject)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A null intent means the picker or crop was cancelled, and the overlay is hidden so saving
        // works again; a crop that went through may also come back with none, as its result is in
        // the output file.
        if (data != null) {
            if (requestCode == REQUEST_CODE_ALBUM) {

                // The figure's size is stored as "W*H", e.g. "600*800" splits into ["600", "800"].
                // If the sample size for the picked image at that size is above 2, the image is
                // cropped to the figure first; otherwise it goes straight to cutOutReplace.
                markObserver.postValue(true)
                Log.e("aasdasd",hasHumanMap[chooseIndex]!!.mFigure.toString())
                val mSize = hasHumanMap[chooseIndex]!!.mFigure!!.size.split("*")
                val inSampleSize = Util.getInSampleSize(requireActivity(), data.data!!, mSize[0].toFloat(), mSize[1].toFloat())
                if (inSampleSize > 2 && mSize.isNotEmpty()) {
                    gotoCrop(data.data!!, mSize[0].toInt(), mSize[1].toInt())

                } else {
                    cutOutReplace(data.data!!)
                }
            } else if (requestCode == REQUEST_CODE_CAPTURE_CROP) {

                // Some crop activities return an intent; the picture is still read from the output
                // file.
                imageCropFile?.let {
                    val uri = Uri.fromFile(it)
                    cutOutReplace(uri)

                }
            } else if (requestCode == 999){

                parentFragmentManager.popBackStack()
            }  else if (requestCode == REQUEST_CODE_ALBUM_BG){
                // A pick with no URI leaves everything as it was.
                if (data.data == null ) return

                // drop every pasted picture that is not a person
                frameLayout.children.toList().forEach {
                    if (it is SingleImageView){
                        if (!it.mFigure!!.is_human) {
                            // removeViewInLayout skips the layout request that removeView would
                            // make.
                            frameLayout.removeViewInLayout(it)
                            it.onDestroy()
                        }
                    }
                }

                val bmp = requireContext().contentResolver.openInputStream(data.data!!)?.use { BitmapFactory.decodeStream(it) }
                val bitmapDrawable = BitmapDrawable(requireContext().resources, bmp)
                bgImageView.setImageDrawable(bitmapDrawable)
                // The new ratios let save map view coordinates onto this bitmap's pixels.
                picRatiod = bgImageView.getRatio(bmp)

            } else {
                // Any other request code that returns data only lowers the overlay.
                markObserver.postValue(false)
            }
        } else if (requestCode == REQUEST_CODE_CAPTURE_CROP && resultCode == Activity.RESULT_OK && imageCropFile != null) {
            cutOutReplace(Uri.fromFile(imageCropFile!!))
        } else markObserver.postValue(false)
    }


    /**
     * The aspect ratio and output size come from getInSampleWH for the source. When that returns
     * null, no crop is launched and the overlay stays up. With return-data false, the crop is
     * written only to EXTRA_OUTPUT.
     */
    private fun gotoCrop(sourceUri: Uri, w: Int, h: Int) {
        val mSize = Util.getInSampleWH(requireActivity(), sourceUri)
        mSize?.let { mSize ->
            if (imageCropFile != null && imageCropFile!!.exists()) {
                imageCropFile?.delete()
            }
            // The local shadows the field; the field is set on the next line so onActivityResult
            // can find the file.
            val imageCropFile = createImageFile(true)
            this.imageCropFile = imageCropFile
            imageCropFile?.let {
                val intent = Intent("com.android.camera.action.CROP")
                intent.putExtra("crop", "true")
                intent.putExtra("aspectX", mSize[0]) // 裁剪框比例
                intent.putExtra("aspectY", mSize[1])
                intent.putExtra("outputX", mSize[0]) // 输出图片大小
                intent.putExtra("outputY", mSize[1])
                intent.putExtra("scale", true)
                intent.putExtra("return-data", false)
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.setDataAndType(sourceUri, "image/*")

                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(it))
                startActivityForResult(intent, REQUEST_CODE_CAPTURE_CROP)
            }
        }
    }


    /**
     * Only the directory is created; the file itself is left for the crop activity to write. Names
     * follow IMG_yyyyMMdd_HHmmss(_CROP).jpg, so two calls in the same second give the same path.
     * Null is returned if an exception happens before the path is built.
     */
    private fun createImageFile(isCrop: Boolean = false): File? {
        var image: File? = null
        try {
            val storageDirectory = File(Constants.DRI_TEMP + File.separator + "capture")
            if (!storageDirectory.exists()) {
                storageDirectory.mkdirs()
            }
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val imageName = if (isCrop) {
                "IMG_${timeStamp}_CROP.jpg"
            } else {
                "IMG_${timeStamp}.jpg"
            }
            image = File(storageDirectory.absolutePath + File.separator + imageName)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return image
    }

}
