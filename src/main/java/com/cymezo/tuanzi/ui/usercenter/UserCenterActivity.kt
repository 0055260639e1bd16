/*
 * Shows the signed-in user's profile (name, phone, WeChat binding and avatar) and handles avatar
 * change, logout, nickname change and WeChat bind or unbind. Changing the avatar goes from the
 * bottom sheet, through a permission request, to either a gallery pick or a camera capture into a
 * file. Either way the image then goes through the system crop into a second file, which is
 * Base64-encoded inside a JSON body and uploaded. Successful uploads and unbinds post a
 * "user_center" event, and the observer registered in initData answers it by calling getUserInfo
 * again, so the screen reloads. The imageFile and imageCropFile fields carry file paths across the
 * gap between starting an intent and onActivityResult.
 */
package com.cymezo.tuanzi.ui.usercenter

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.core.content.FileProvider
import androidx.lifecycle.Observer

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.jakewharton.rxbinding4.view.clicks
import com.jeremyliao.liveeventbus.LiveEventBus
import com.cymezo.tuanzi.Constants
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.http.HttpFactory
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.onClick
import com.cymezo.tuanzi.wxapi.WXEntryActivity
import com.tbruyelle.rxpermissions3.RxPermissions
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_usercenter.*

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Supplies its layout, view wiring and data loading through overrides of the base class hooks
 * below, and reuses the base's showBaseDialog and showNoPemDialog.
 */
class UserCenterActivity : NoModeBeseActivity() {
    /**
     * Path of the raw camera photo, kept between gotoCaptureRaw and the CAPTURE_RAW result, where
     * it is wrapped again in a content URI for cropping.
     */
    private var imageFile: File? = null
    private var api: IWXAPI? = null
    private var dialog: BottomSheetDialog? = null
    /**
     * These three request codes are the only way onActivityResult tells the camera, crop and
     * gallery results apart, so they must stay distinct.
     */
    private val REQUEST_CODE_CAPTURE_RAW = 1011
    private val REQUEST_CODE_CAPTURE_CROP = 1012
    private val REQUEST_CODE_ALBUM = 1013
    /**
     * Destination of the cropped image; after a successful crop it is read fully into memory and
     * uploaded.
     */
    private var imageCropFile: File? = null
    /**
     * Must match the authority of a FileProvider declared in the manifest, otherwise
     * FileProvider.getUriForFile throws IllegalArgumentException.
     */
    val AUTHORITY = "com.cymezo.tuanzi.fileprovider"
    /**
     * Stays true until getUserInfo finds an empty mobile; lin_wechat only offers WeChat unbinding
     * while this is true.
     */
    var isBindPhone = true
    override fun initVariableId(): Int {
        return R.layout.activity_usercenter
    }

    /**
     * Reuses an existing dialog instance but inflates and sets new content on every call; it is
     * called from initView.
     */
    private fun initDialog() {
        Log.e("path", Constants.rootFolderPath)
        if (dialog == null) {
            dialog = BottomSheetDialog(this)
        }
        // The back key cannot dismiss the sheet, but a touch outside it does.
        dialog!!.setCancelable(false)
        dialog!!.setCanceledOnTouchOutside(true)



        val view = LayoutInflater.from(this).inflate(R.layout.bs_layout, null)
        view.findViewById<TextView>(R.id.tv_sg).setOnClickListener {
            // The RxPermissions request emits true only when every requested permission is
            // granted; the sheet is dismissed only in that case, and a denial leaves it open and
            // shows the no-permission dialog.
            RxPermissions(this)
                    .request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe {
                        if (it) {
                            gotoGallery()
                            dialog!!.dismiss()
                        } else {
                            showDialog()
                        }

                    }

        }
        view.findViewById<TextView>(R.id.tv_camera).setOnClickListener {
            RxPermissions(this)
                    .request(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .subscribe {
                        if (it) {
                            gotoCaptureRaw()
                            dialog!!.dismiss()

                        } else {
                            showDialog()
                        }
                    }
        }
        view.findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dialog!!.dismiss()

        }

        dialog!!.setContentView(view)
        // design_bottom_sheet is the Material sheet container; making it transparent lets the
        // inflated layout's own background and shape show.
        dialog!!.window!!.findViewById<View>(R.id.design_bottom_sheet)
                .setBackgroundResource(android.R.color.transparent)
    }

    /**
     * Builds a name under rootFolderPath/capture and creates that folder if needed, but not the
     * file itself; it returns null only if an exception is thrown. Names look like
     * IMG_<yyyyMMdd_HHmmss>.jpg, with _CROP before the extension for crops, so a raw photo and its
     * crop never share a name.
     */
    private fun createImageFile(isCrop: Boolean = false): File? {
        var imageFile: File? = null
        try {
            val rootPath= File(Constants.rootFolderPath + File.separator + "capture")
            if (!rootPath.exists()) {
                rootPath.mkdirs()
            }
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val outPath = if (isCrop) "IMG_${timeStamp}_CROP.jpg" else "IMG_$timeStamp.jpg"
            imageFile = File(rootPath.absolutePath + File.separator + outPath)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return imageFile
    }

    /**
     * Runs only when a token is stored; otherwise the user block is hidden. The request is added
     * to mCompositeDisposable so onDestroy can cancel it.
     */
    private fun getUserInfo() {
        if (SPUtils.getInstance().contains("token")) {
            mCompositeDisposable.add(HttpFactory.getInfo({
                if (it.success!!) {
                    // An empty mobile marks the phone as unbound, which changes the phone label
                    // and blocks WeChat unbinding.
                    isBindPhone = it.data.mobile != ""

                    Log.e("json", "${it.data}")
                    SPUtils.getInstance().put("user_name", it.data.user_name)
                    user_name.text = it.data.user_name
                    tv_nickname.text = it.data.user_name
                    tv_phone.text = if (isBindPhone) it.data.mobile else getString(R.string.unbind)
                    tv_wechat.text = if (it.data.wechat_bind) getString(R.string.bind) else getString(R.string.unbind)
                    // Crops the avatar to a circle and turns off the fade-in, while still allowing
                    // the memory cache.
                    val requestOptions: RequestOptions = RequestOptions.bitmapTransform(CircleCrop()).apply(RequestOptions().dontAnimate().skipMemoryCache(false))
                    Glide.with(this).load(it.data.avatar).apply(requestOptions).into(imageView7)
                    // Must run after the texts are set, because setColor decides by comparing the
                    // current text.
                    setColor(tv_phone)
                    setColor(tv_wechat)

                }
            }, {
                ToastUtils.showShort(R.string.linkerror)
            }))
        }else{
            user_lin.visibility = View.GONE
        }

    }

    /**
     * Gives a label one color when it reads as the unbind string and a grey for any other text.
     */
    private fun setColor(tv: TextView) {
        if (tv.text == getString(R.string.unbind)) {
            tv.setTextColor(Color.parseColor("#FFFF6C6E"))
        } else {
            tv.setTextColor(Color.parseColor("#FF999999"))
        }
    }

    fun gotoCaptureRaw() {
        imageFile = createImageFile()
        if (imageFile != null) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                val uri = FileProvider.getUriForFile(this, AUTHORITY, imageFile!!)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
            } else {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile))
            }
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
            if (intent.resolveActivity(packageManager) != null) {
                startActivityForResult(intent, REQUEST_CODE_CAPTURE_RAW)
            }
        }
    }

    /**
     * Asks the system crop activity for a 1:1, 500x500 JPEG written to imageCropFile. With
     * return-data false, no bitmap comes back in the result intent, and the read flag lets the
     * crop app open a FileProvider source URI.
     */
    private fun gotoCrop(sourceUri: Uri) {
        imageCropFile = createImageFile(true)
        if (imageCropFile != null) {
            val intent = Intent("com.android.camera.action.CROP")
            intent.putExtra("crop", "true")
            // aspectX aspectY 是宽高的比例
            intent.putExtra("aspectX", 1)
            intent.putExtra("aspectY", 1)
            // outputX outputY 是裁剪图片宽高
            intent.putExtra("outputX", 500)
            intent.putExtra("outputY", 500)
            intent.putExtra("scale", true)
            intent.putExtra("return-data", false)
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // image/* : 指定从设备里的图片类选取图片
            intent.setDataAndType(sourceUri, "image/*")
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageCropFile))
            Log.d("tag", "输入 $sourceUri")
            Log.d("tag", "输出 ${Uri.fromFile(imageCropFile)}")
            startActivityForResult(intent, REQUEST_CODE_CAPTURE_CROP)
        }
    }

    /**
     * The chosen image comes back as a content URI in data.data under REQUEST_CODE_ALBUM.
     */
    fun gotoGallery() {
        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(intent, REQUEST_CODE_ALBUM)
    }

    /**
     * Camera and gallery results both lead to gotoCrop, and only a crop result triggers an upload.
     * A non-OK result at any step is only logged, so cancelling anywhere abandons the flow.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_CAPTURE_RAW) {
                if (imageFile != null) {
                    // Wrapped through FileProvider on every API level, unlike in gotoCaptureRaw,
                    // so the crop app can be granted read access to it.
                    val uri = FileProvider.getUriForFile(this, AUTHORITY, imageFile!!)
                    gotoCrop(uri)
                }
            } else if (requestCode == REQUEST_CODE_CAPTURE_CROP) {
                if (imageCropFile != null) {
                    // readBytes loads the whole cropped file, which is small because the crop asks
                    // for 500x500.
                    up_avatar(imageCropFile!!.readBytes())
                }
            } else if (requestCode == REQUEST_CODE_ALBUM&&data!=null) {
                    val uri = data.data!!
                    gotoCrop(uri)

            }
        } else {
            Log.d("tag", "错误码 $resultCode")
        }
    }

    /**
     * Sends a JSON body shaped like {"avatar":"<base64>"}; Base64.DEFAULT inserts line breaks into
     * the encoded text. On success the "user_center" event makes the observer reload the profile,
     * which shows the new avatar.
     */
    private fun up_avatar(bytes: ByteArray) {
        val map: MutableMap<String, String> = HashMap()
        val avatarBase64 = Base64.encodeToString(bytes, Base64.DEFAULT)
        map.put("avatar", avatarBase64)
        val paramsJson = Gson().toJson(map)
        val requestParams = paramsJson.toRequestBody(Constants.JSONTYPE.toMediaTypeOrNull())
        HttpFactory.up_avatar(requestParams, {
            if (it.success!!) {
                LiveEventBus.get<Boolean>("user_center").post(true)
                ToastUtils.showShort(getString(R.string.up_avatar_success))
            } else {
                ToastUtils.showShort(it.error_message)
            }
        }, {
            ToastUtils.showShort(getString(R.string.up_avatar_error))
        })
    }

    /**
     * Holds the getUserInfo requests; clearing it in onDestroy disposes any that are pending, so
     * their callbacks no longer touch destroyed views.
     */
    private var mCompositeDisposable = CompositeDisposable()
    override fun onDestroy() {
        super.onDestroy()
        mCompositeDisposable.clear()
        // observeStickyForever is not tied to the lifecycle, so the observer has to be removed by
        // hand here to stop calls into a destroyed activity.
        LiveEventBus.get("user_center", Boolean::class.java).removeObserver(observer)
    }

    /**
     * Only wires listeners; the profile data arrives through initData and getUserInfo.
     */
    override fun initView() {
        initDialog()
        back.setOnClickListener {
            finish()
        }
        log_out.setOnClickListener {
            showBaseDialog(object : Iview {
                override fun setView(view: View?, dialog: BottomSheetDialog?) {
                    view!!.findViewById<TextView>(R.id.dialog_title).visibility = View.GONE
                    view.findViewById<TextView>(R.id.dialog_content).text = "是否退出此账号？"
                    view.findViewById<Button>(R.id.dialog_ok).apply {
                        text = "确定"
                        onClick {
                            // Logging out needs a stored token. The server call ignores both
                            // outcomes, the local token and HttpFactory.token are cleared at once,
                            // "logintag" 1 is posted, and the activity finishes. With no token the
                            // dialog just closes.
                            if (SPUtils.getInstance().contains("token")) {
                                HttpFactory.logout({ }, { })
                                SPUtils.getInstance().remove("token")
                                HttpFactory.token = ""
                                LiveEventBus.get<Int>("logintag").post(1)
                                finish()
                            }
                            dialog?.dismiss()
                        }
                    }
                    view.findViewById<Button>(R.id.dialog_cancel).onClick {
                        dialog!!.dismiss()
                    }
                }

            })
        }
        // dialog!! depends on initDialog having run earlier in initView.
        imageView8.setOnClickListener {
            dialog!!.show()
        }
        // throttleFirst drops any taps within one second after the first, so a quick double tap
        // opens ChangeNameActivity only once.
        lin_nickname.clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe(Consumer {
            startActivity(Intent(this, ChangeNameActivity::class.java))
        })
        lin_wechat.setOnClickListener {
            // If WeChat and a phone are both bound, a confirm dialog offers unbinding. If WeChat
            // is bound but the phone is not, only a toast appears. If WeChat is unbound, a WeChat
            // authorization request starts.
            if (tv_wechat.text == getString(R.string.bind)&&isBindPhone) {
                showBaseDialog(object : Iview {
                    override fun setView(view: View?, dialog: BottomSheetDialog?) {
                        view!!.findViewById<TextView>(R.id.dialog_title).visibility = View.GONE
                        view.findViewById<TextView>(R.id.dialog_content).text = getString(R.string.unbind_wechat)
                        view.findViewById<Button>(R.id.dialog_ok).apply {
                            text = "确定"
                            onClick {
                                // A successful unbind posts "user_center" so the labels reload
                                // from the server.
                                HttpFactory.un_wechat({
                                    if (it.success!!) {
                                        LiveEventBus.get<Boolean>("user_center").post(true)
                                        ToastUtils.showShort(getString(R.string.unwechat_success))
                                    } else {
                                        ToastUtils.showShort(it.error_message)
                                    }

                                }, {
                                    Log.e("error------------>", it.message.toString())
                                    ToastUtils.showShort(R.string.linkerror)
                                })
                                dialog?.dismiss()
                            }
                        }
                        view.findViewById<Button>(R.id.dialog_cancel).onClick {
                            dialog!!.dismiss()
                        }
                    }

                })
            } else {
                if (tv_wechat.text == getString(R.string.bind)) {
                    ToastUtils.showShort(getString(R.string.bind_wechat_1))
                } else {
                    if (!api!!.isWXAppInstalled) {
                        ToastUtils.showShort("请先安装微信客户端")
                        return@setOnClickListener
                    }
                    // Sets the shared WXEntryActivity.state to "bind" before sending, and
                    // req.state carries a fixed tag that WeChat returns with the auth response.
                    // api!! relies on initData having created it.
                    WXEntryActivity.state = "bind"
                    val req = SendAuth.Req()
                    req.scope = "snsapi_userinfo"
                    req.state = "tuanzi_wx_bind"
                    api!!.sendReq(req)
                }
            }


        }
        lin_phone.setOnClickListener {


            if (isBindPhone) {

            }


        }

    }

    /**
     * Ignores the posted value, so any "user_center" post, true or false, triggers a full profile
     * reload.
     */
    val observer= Observer<Boolean> {
      getUserInfo()
    }

    override fun initData() {
        // Being sticky, this delivers an earlier "user_center" post as soon as it registers, so
        // getUserInfo can run twice at startup.
        LiveEventBus.get("user_center", Boolean::class.java).observeStickyForever(observer)
        getUserInfo()
        // Creates and registers the WeChat API with Constants.APP_ID, which the WeChat branch of
        // lin_wechat needs before it can send a request.
        api = WXAPIFactory.createWXAPI(this, Constants.APP_ID, false)
        api!!.registerApp(Constants.APP_ID)
    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * Called when any requested permission is denied; it shows the base class's no-permission
     * dialog.
     */
    fun showDialog() {
        showNoPemDialog()
    }


}
