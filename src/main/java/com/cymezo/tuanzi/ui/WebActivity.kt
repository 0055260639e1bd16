/*
 * Hosts a web page in the Tencent SDK WebView. The page is picked by the "url" intent extra, and
 * the load appends the device id, a phone flag and the saved "wm" preference as query parameters.
 * The WebViewClient swaps between the page and the nonet view as pages start or fail, and attaches
 * the "AndroidJs" bridge only for addresses under Constants.HTTP_POST_URL. File-chooser requests
 * from the page open a system image picker, and onActivityResult hands the picked URIs back
 * through whichever callback is pending. The share sheet sends url and title as a web page; the
 * bridge methods save a base64 image, and Share sends the last file that saveImage wrote to
 * savePath.
 */
package com.cymezo.tuanzi.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.sina.weibo.SinaWeibo
import cn.sharesdk.tencent.qq.QQ
import cn.sharesdk.tencent.qzone.QZone
import cn.sharesdk.wechat.friends.Wechat
import cn.sharesdk.wechat.moments.WechatMoments
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cymezo.tuanzi.Constants
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.entity.Point
import com.cymezo.tuanzi.roomdDb.AlbumData
import com.cymezo.tuanzi.ui.camera.CameraViewActivity
import com.cymezo.tuanzi.ui.posture.PostureActivity
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.utils.onClick
import com.tbruyelle.rxpermissions3.RxPermissions
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import io.reactivex.rxjava3.functions.Consumer

class WebActivity : NoModeBeseActivity() {
    private val errorView: View? = null
    /**
     * Used only by saveImage, which inserts one AlbumData record for each saved picture.
     */
    private val model: WebModel by viewModels()
    /**
     * Built by initDialog and dropped in onDestroy; the share button uses a safe call, so a null
     * dialog just does nothing.
     */
    private var shareDialog: BottomSheetDialog? = null
    /**
     * Pending multi-URI chooser callback set by onShowFileChooser; onActivityResult checks it
     * first and clears it after one delivery.
     */
    private var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null
    /**
     * Pending single-URI callback from openFileChooser; it is used only when no multi-URI callback
     * is waiting.
     */
    private var uploadMessage: ValueCallback<Uri>? = null
    /**
     * Base page address without the appended query; shareWebPage, shareMore and the reload button
     * all read it.
     */
    var url: String=""
    /**
     * Written by saveImage and read by Share, so sharing an image only has a file once a save has
     * succeeded.
     */
    private var savePath: String =""
    /**
     * Last page title from onReceivedTitle, used as the share title in shareWebPage.
     */
    private var title: String=""
    override fun initVariableId(): Int {
        return R.layout.activity_webview
    }
    private val client = object : WebViewClient() {
        // Takes over every link navigation. Returning true after loading the address itself keeps
        // the navigation inside this view.
        override  fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
            // The bridge goes only to the app's own pages.
            if (url.orEmpty().startsWith(Constants.HTTP_POST_URL)) view.addJavascriptInterface(this@WebActivity, "AndroidJs") else view.removeJavascriptInterface("AndroidJs")
            view.loadUrl(url)
            return true
        }

        override fun onReceivedError(
            webView: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            super.onReceivedError(
                webView, errorCode, description, failingUrl
            )
            // The nonet layout holds btn_reload; it replaces the page until the next onPageStarted
            // switches the views back.
            findViewById<View>(R.id.nonet).visibility = View.VISIBLE
            findViewById<WebView>(R.id.forum_context).visibility = View.GONE
        }

        override fun onPageStarted(
            webView: WebView?,
            pageUrl: String?,
            favicon: Bitmap?
        ) {
            super.onPageStarted(
                webView,
                pageUrl,
                favicon
            )
            findViewById<View>(R.id.nonet).visibility = View.GONE
            findViewById<WebView>(R.id.forum_context).visibility = View.VISIBLE
        }

    }
    /**
     * Builds the share dialog before the share button can show it, then applies settings and
     * clients to the WebView.
     */
    override fun initView() {
        initDialog()
        findViewById<ImageButton>(R.id.back).onClick {
            finish()
        }

        findViewById<ImageButton>(R.id.share).onClick {
            shareDialog?.show()
        }

        // Settings are applied before either client is attached and before any page is loaded by
        // initData.
        initWebViewSettings()
        findViewById<View>(R.id.nonet).visibility = View.GONE
        findViewById<WebView>(R.id.forum_context).webViewClient = client
        findViewById<WebView>(R.id.forum_context).webChromeClient =
            object : WebChromeClient() {

                override fun openFileChooser(
                    uploadFile: ValueCallback<Uri>?,
                    acceptType: String?,
                    captureType: String?
                ) {

                    Log.e("WebActivity", "open file")
                    // Legacy single-file chooser path; the picked URI comes back in
                    // onActivityResult through uploadMessage.
                    uploadMessage = uploadFile!!
                    selectImage()
                }
                override fun onShowFileChooser(webView: WebView?, callback: ValueCallback<Array<Uri>>?, params: FileChooserParams?): Boolean {
                    // Returning true tells the view the result will be delivered later through the
                    // stored callback.
                    uploadMessageAboveL = callback
                    selectImage()
                    return true
                }
                override fun onReceivedTitle(
                    webView: WebView?,
                    receivedTitle: String?
                ) {
                    super.onReceivedTitle(webView, receivedTitle)
                    // Kept so that shares made from the dialog carry the title the page reported.
                    title = receivedTitle!!
                    findViewById<TextView>(R.id.bar_title).text = receivedTitle
                }
            }

        findViewById<WebView>(R.id.forum_context).reload()
    }
    @SuppressLint("JavascriptInterface")
    override fun initData() {
        // Fixed keywords map to known pages. Any other value is used as the address itself; a
        // missing extra reaches toString on null, which yields the text "null".
        when(intent.getStringExtra("url")){
            "cut" ->{
                findViewById<TextView>(R.id.bar_title).text = "漫画合影"
                url = Constants.HTTP_CUT_URL
            }
            "sytk"->{
                findViewById<TextView>(R.id.bar_title).text = "使用条款"
                url = "https://www.app.example/ercode/agreement.html"
                findViewById<ImageButton>(R.id.share).visibility=View.GONE
            }
            "yszc"->{
                findViewById<TextView>(R.id.bar_title).text = "隐私政策"
                url = "https://www.app.example/ercode/Privacy.html"
                findViewById<ImageButton>(R.id.share).visibility=View.GONE
            }
            "feedback"->{
                findViewById<TextView>(R.id.bar_title).text = "问题反馈"
                url = "https://support.qq.com/product/YOUR_PRODUCT_ID"
                findViewById<ImageButton>(R.id.share).visibility=View.GONE
            }
            "checkface"->{
                findViewById<TextView>(R.id.bar_title).text = ""
                url = Constants.HTTP_CHEAKFACE_URL
            }
            "remotshoot"->{
                findViewById<TextView>(R.id.bar_title).text = ""
                url = Constants.HTTP_ROMOTSHOOT_URL
            }
            "poseteach"->{
                findViewById<TextView>(R.id.bar_title).text = ""
                url = Constants.HTTP_POSETEACH_URL
            }
            else -> {
                findViewById<TextView>(R.id.bar_title).text = ""
                url = intent.getStringExtra("url").toString()
            }
        }
        Log.e("url",url)
        try {
            // Removes an earlier "?uuid" query so the parameters are not appended twice. For
            // example, "page?uuid=abc&isPhone=true" becomes "page". If "uuid" appears without a
            // preceding "?", the split returns the whole string and url is unchanged.
            if (url.contains("uuid")) {
                val slicedUrl = url.split("?uuid")
                url = slicedUrl[0]
            }
        }catch (e:Exception){}

        // The query is rebuilt on every load, so a change to the "wm" preference takes effect on
        // the next load or reload.
        findViewById<WebView>(R.id.forum_context).loadUrl("$url?uuid=" + Util.getAndroidId(Util.getContext()) + "&isPhone=true&wartermark=${SPUtils.getInstance().getBoolean("wm")}")
        Log.e("url","$url?uuid=" + Util.getAndroidId(Util.getContext()) + "&isPhone=true&wartermark=${SPUtils.getInstance().getBoolean("wm")}")
        // A load started from app code does not pass through the client's URL interception, so the
        // first page needs its own bridge check.
        if (url.startsWith(Constants.HTTP_POST_URL)) findViewById<WebView>(R.id.forum_context).addJavascriptInterface(this,"AndroidJs")
        //刷新
        findViewById<Button>(R.id.btn_reload).onClick {
            // A previous navigation may have removed the bridge, so the reload repeats the prefix
            // check before loading the same query again.
            if (url.startsWith(Constants.HTTP_POST_URL)) findViewById<WebView>(R.id.forum_context).addJavascriptInterface(this,"AndroidJs")
            findViewById<WebView>(R.id.forum_context).loadUrl("$url?uuid=" + Util.getAndroidId(Util.getContext()) + "&isPhone=true&wartermark=${SPUtils.getInstance().getBoolean("wm")}")
        }
    }
    /**
     * Inflates dialog_share into the bottom sheet. Each platform row is hidden when its client app
     * is not installed, and each row calls shareWebPage with that platform's name. The "more" row
     * goes to the system share chooser instead.
     */
    private fun initDialog() {
        if (shareDialog == null) {
            shareDialog=  BottomSheetDialog(this)
        }
        shareDialog!!.setCancelable(false)
        shareDialog!!.setCanceledOnTouchOutside(true)
        val view: View =
            LayoutInflater.from(this).inflate(R.layout.dialog_share, null)

        view.findViewById<View>(R.id.back).onClick {
            shareDialog!!.dismiss()
        }

        val ll_qzone = view.findViewById<LinearLayout>(R.id.qqzone)
        val qzone: Platform = ShareSDK.getPlatform(QZone.NAME)
        // A hidden row still gets its listener; shareWebPage repeats the install check in any
        // case.
        if (!qzone.isClientValid()) {
            ll_qzone.visibility = View.GONE
        }
        ll_qzone.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                shareWebPage(QZone.NAME)
            }
        })

        val ll_qq = view.findViewById<LinearLayout>(R.id.qq)
        val qq: Platform = ShareSDK.getPlatform(QQ.NAME)
        if (!qq.isClientValid()) {
            ll_qq.visibility = View.GONE
        }
        ll_qq.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                shareWebPage(QQ.NAME)
            }
        })
        val ll_wb = view.findViewById<LinearLayout>(R.id.sina)
        val wb: Platform = ShareSDK.getPlatform(SinaWeibo.NAME)
        if (!wb.isClientValid()) {
            ll_wb.visibility = View.GONE
        }
        ll_wb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                shareWebPage(SinaWeibo.NAME)
            }
        })
        val ll_wechat = view.findViewById<LinearLayout>(R.id.wx)
        val wechat: Platform = ShareSDK.getPlatform(Wechat.NAME)
        if (!wechat.isClientValid()) {
            ll_wechat.visibility = View.GONE
        }
        ll_wechat.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                shareWebPage(Wechat.NAME)
            }
        })

        val ll_pyq = view.findViewById<LinearLayout>(R.id.wxpyq)
        val pyq: Platform = ShareSDK.getPlatform(WechatMoments.NAME)
        if (!pyq.isClientValid()) {
            ll_pyq.visibility = View.GONE
        }
        ll_pyq.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                shareWebPage(WechatMoments.NAME)
            }
        })

        view.findViewById<LinearLayout>(R.id.more).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    shareMore()
                }
            })

        shareDialog!!.setContentView(view)
        // Clears the sheet container's background so only dialog_share's own background is drawn.
        shareDialog!!.window!!.findViewById<View>(R.id.design_bottom_sheet).setBackgroundResource(
            android.R.color.transparent
        )
    }

    /**
     * Shares url as a web page with a fixed logo image. Weibo gets a hashtag and the address in
     * its text, and other platforms get a fixed line. The listener shows a toast on success or
     * error and ignores a cancel.
     */
    private fun shareWebPage(type: String) {
        val plat: Platform = ShareSDK.getPlatform(type)
        if (!plat.isClientValid()) {
            ToastUtils.showShort("请先安装应用！")
            return
        }

        val sp = Platform.ShareParams()
        sp.setUrl(url)
        sp.setImageUrl(Constants.SHARE_LOGO_URL)
        sp.setTitleUrl(url)
        sp.setTitle(title)
        if (type == SinaWeibo.NAME) {
            sp.setText("#" + "团子相机" + "# " + url)
        } else {
            sp.setText("来自超级好玩的团子相机")
        }
        sp.shareType = Platform.SHARE_WEBPAGE
        // The listener is set on the platform object fetched again here, and that same object runs
        // the share.
        val platform: Platform = ShareSDK.getPlatform(type)
        platform.setPlatformActionListener(object : PlatformActionListener {
            override fun onComplete(platform: Platform?, i: Int, hashMap: HashMap<String, Any>?) {
                ToastUtils.showShort("分享成功！")
            }

            override fun onError(platform: Platform?, i: Int, throwable: Throwable?) {
                ToastUtils.showShort("分享失败！")
            }

            override fun onCancel(platform: Platform?, i: Int) {
            }

        })
        platform.share(sp)
        Log.e("share sdk", "share open")
    }

    /**
     * Shares url as plain text through the system chooser, but only when the storage permissions
     * request emits true. Refusal does nothing.
     */
    private fun shareMore() {

        RxPermissions(this).request(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).subscribe(Consumer { pms: Boolean ->
            if (pms) {

                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.setType("text/plain")
                shareIntent.putExtra(Intent.EXTRA_TEXT, url)

                // 设置弹出框标题
                startActivity(Intent.createChooser(shareIntent, "分享"))
            }
        })

    }
     /**
      * Request code 15 is the only code onActivityResult accepts, so both values must change
      * together.
      */
     private fun selectImage() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        startActivityForResult(Intent.createChooser(i, "Image Chooser"), 15)
    }
    /**
     * JavaScript, DOM storage and file access are on. The cache mode is LOAD_NO_CACHE, so pages
     * are fetched from the network on each load even though app cache is enabled.
     */
    private fun initWebViewSettings() {
        val webSetting = findViewById<WebView>(R.id.forum_context).settings
        webSetting.allowFileAccess = true
        webSetting.layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
        webSetting.setSupportZoom(true)
        webSetting.builtInZoomControls = true
        webSetting.useWideViewPort = true
        webSetting.loadWithOverviewMode = true
        webSetting.setSupportMultipleWindows(false)
        webSetting.setAppCacheEnabled(true)
        webSetting.domStorageEnabled = true
        webSetting.javaScriptEnabled = true
        webSetting.setGeolocationEnabled(true)
        webSetting.setAppCacheMaxSize(Long.MAX_VALUE)
        webSetting.javaScriptCanOpenWindowsAutomatically = true
        webSetting.cacheMode = WebSettings.LOAD_NO_CACHE
    }

    /**
     * Ignores other request codes and returns when no chooser callback is pending. A cancelled
     * pick or missing data delivers null, which still completes the page's request.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(
            requestCode,
            resultCode,
            data
        )
        if (requestCode != 15) {
            return
        }
        if (uploadMessage == null && uploadMessageAboveL == null) return
        var result: Uri? = null
        if (data != null && resultCode == Activity.RESULT_OK) result = data.data
        // When both callbacks are set, only the multi-URI one is answered, and the single one
        // stays pending.
        if (uploadMessageAboveL != null) {
            onActivityResultAboveL(requestCode, resultCode, data)
        } else if (uploadMessage != null) {
            uploadMessage!!.onReceiveValue(result)
            // Cleared after delivery so that a later result cannot reach a callback that has
            // already been answered.
            uploadMessage = null
        }
    }
    /**
     * Builds the URI array for the multi-file callback. clipData gives one entry per picked item,
     * but a non-null dataString then replaces the array with a single URI. For example, three clip
     * items plus a dataString give an array of one. A non-OK result delivers null.
     */
    private fun onActivityResultAboveL(
        requestCode: Int,
        resultCode: Int,
        intent: Intent?
    ) {
        if (requestCode != 15 || uploadMessageAboveL == null) return
        var results: Array<Uri>? = null
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                val dataString = intent.dataString
                val clipData = intent.clipData
                if (clipData != null) {
                    results = Array(clipData.itemCount) { i ->
                        clipData.getItemAt(i).uri
                    }
                }
                if (dataString != null) results = arrayOf(Uri.parse(dataString))
            }
        }
        uploadMessageAboveL!!.onReceiveValue(results)
        uploadMessageAboveL = null
    }
    /**
     * The WebView is destroyed before super.onDestroy, and the dialog reference is released with
     * it.
     */
    override fun onDestroy() {
        findViewById<WebView>(R.id.forum_context).destroy()
        shareDialog = null
        super.onDestroy()
    }

    /**
     * Called from page script through "AndroidJs". "remotshoot" sets return code 1 on
     * CameraViewActivity before finishing, "poseteach" opens PostureActivity and then finishes,
     * and "checkface" only finishes. Any other value is ignored.
     */
    @JavascriptInterface
    fun re_Turn(string: String) {
        when (string) {
            "checkface" ->  finish()
            "remotshoot" ->  {
                CameraViewActivity.setReturnCode(1)
                finish()
            }
            "poseteach" ->{
                startActivity(Intent(this, PostureActivity::class.java))
                finish()
            }
        }
    }
    /**
     * Strips the PNG data-URI prefix, decodes the rest to a bitmap, saves it to the photo store
     * and records the path in savePath. A single millisecond timestamp fills several AlbumData
     * fields. Any exception shows a failure toast, and savePath keeps its earlier value if saving
     * throws.
     */
    @JavascriptInterface
    fun saveImage(string:String){
        Util.MobEvent("mh_save")
        try {
            val timeStr = System.currentTimeMillis().toString()
            savePath = Util.save2Photo(this, Util.base64ToBitmap(string.replace("data:image/png;base64,",  "")))
            val data = AlbumData(timeStr.toLong(),"合影",1,Util.timeStamp2Date(timeStr.toLong()),"","",ArrayList<Point>(),timeStr,1, savePath)
            model.insert(data)
        }catch (e:Exception){
            ToastUtils.showShort("保存失败")
        }

    }
    @JavascriptInterface
    fun Share(str:String){
        Util.MobEvent("mh_share")
        // Maps the page's short codes to platform names; any other code gives an empty name.
        val type = when(str){
            "WECHAT" ->Wechat.NAME
            "KJ" -> QZone.NAME
            "PYQ" -> WechatMoments.NAME
            "QQ" -> QQ.NAME
            "WB" -> SinaWeibo.NAME
            else -> ""
        }
        val plat: Platform = ShareSDK.getPlatform(type)
        if (!plat.isClientValid()) {
            ToastUtils.showShort("请先安装应用！")
            return
        }

        // Shares the file most recently saved by saveImage as an image. Only Weibo gets
        // accompanying text, which is the hashtag alone.
        val sp = Platform.ShareParams()
        sp.setImagePath(savePath)
        if (type == SinaWeibo.NAME) {
            sp.setText("#" + "团子相机" + "#")
        }
        sp.shareType = Platform.SHARE_IMAGE
        val platform: Platform = ShareSDK.getPlatform(type)
        platform.setPlatformActionListener(object : PlatformActionListener {
            override fun onComplete(platform: Platform?, i: Int, hashMap: HashMap<String, Any>?) {
                ToastUtils.showShort("分享成功！")
            }

            override fun onError(platform: Platform?, i: Int, throwable: Throwable?) {
                ToastUtils.showShort("分享失败！")
            }

            override fun onCancel(platform: Platform?, i: Int) {
            }

        })
        platform.share(sp)
        Log.e("share sdk", "share open")
    }
}
