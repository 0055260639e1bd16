/*
 * Builds the settings screen, where each row either opens another screen, toggles a stored flag or
 * shows a small bottom-sheet dialog. Stored preferences in SPUtils drive the screen: "wm" holds
 * the toggle state and "token" decides the account row's target. The same token gates the profile
 * request that onResume repeats on every return to the screen. A single share sheet, built in
 * initData, sends to one share method, which routes by platform name to QQ/QZone link sharing,
 * WeChat web-page sharing or a Weibo image share. The Weibo image and the cache-size label both
 * use Constants.DRI_TEMP, the folder that "clear cache" deletes.
 */
package com.cymezo.tuanzi.ui.setting

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.sina.weibo.SinaWeibo
import cn.sharesdk.tencent.qq.QQ
import cn.sharesdk.tencent.qzone.QZone
import cn.sharesdk.wechat.friends.Wechat
import cn.sharesdk.wechat.moments.WechatMoments

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.jakewharton.rxbinding4.view.clicks
import com.cymezo.tuanzi.Constants
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.http.HttpFactory
import com.cymezo.tuanzi.ui.WebActivity
import com.cymezo.tuanzi.ui.usercenter.UserCenterActivity
import com.cymezo.tuanzi.ui.welcome.WelActivity
import com.cymezo.tuanzi.utils.GoToScoreUtils
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.SizeConverter
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.utils.onClick
import com.tbruyelle.rxpermissions3.RxPermissions

import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer

import kotlinx.android.synthetic.main.activity_setting.*

import java.io.File
import java.util.concurrent.TimeUnit

class SettingActivity : NoModeBeseActivity() {

    /**
     * Created lazily by initDialog and reused afterwards, so calling initDialog again refills the
     * same dialog rather than making a second one.
     */
    private var shareDialog: BottomSheetDialog? = null


    /**
     * Only the profile request from getUserInfo is added here, so onDestroy cancels just that
     * request.
     */
    private var mCompositeDisposable =
        CompositeDisposable()

    /**
     * Read once when the activity is created; it defaults to false when "wm" has never been stored,
     * as the capture and the web page read it.
     * Both toggles below flip this field, persist it and update the switch, so all three stay
     * equal.
     */
    var watermarkOn= SPUtils.getInstance().getBoolean("wm")
    /**
     * Wires every row's click handler; the rows that open dialogs or another app use throttled
     * click streams instead of plain listeners.
     */
    override fun initView() {
        wm.isChecked=watermarkOn

        back.onClick {
            ActivityCompat.finishAfterTransition(this)
        }
        // throttleFirst passes the first click and drops the others for one second, so a double
        // tap at 0 ms and 300 ms opens the store only once.
        gl.clicks()
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                GoToScoreUtils.goToMarket(this,"com.cymezo.tuanzi")
            }

        // Only the presence of "token" is checked, not whether it is still accepted; getUserInfo
        // removes a rejected token on the next resume.
        findViewById<View>(R.id.user).clicks()
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                if (SPUtils.getInstance().contains("token")) {
                    startActivity(Intent(this, UserCenterActivity::class.java))
                } else {
                    startActivity(Intent(this, WelActivity::class.java))
                }
            }

        wm.onClick {
            watermarkOn =!watermarkOn
            SPUtils.getInstance().put("wm",watermarkOn)
            wm.isChecked=watermarkOn
        }
        lin_wm.onClick {
            watermarkOn =!watermarkOn
            SPUtils.getInstance().put("wm",watermarkOn)
            wm.isChecked=watermarkOn
        }
        // Each dialog reuses the base bottom-sheet layout: it hides or sets the title, fills the
        // content, renames the OK button and makes both buttons dismiss the sheet.
        tv_qq.clicks()
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                showBaseDialog(object : NoModeBeseActivity.Iview {
                    override fun setView(view: View?, dialog: BottomSheetDialog?) {
                        view!!.findViewById<TextView>(R.id.dialog_title).visibility=View.GONE
                        view.findViewById<TextView>(R.id.dialog_content).text="QQ交流群：123456789"
                        view.findViewById<Button>(R.id.dialog_ok).apply {
                            text="复制"
                            onClick {
                                val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                cmb.setPrimaryClip(ClipData.newPlainText("qq","123456789"))
                                ToastUtils.showShort(R.string.copysuccess)
                                dialog!!.dismiss()
                            }
                        }
                        view.findViewById<Button>(R.id.dialog_cancel).onClick {
                            dialog!!.dismiss()
                        }
                    }
                })
            }

        tv_id.clicks()
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                showBaseDialog(object : NoModeBeseActivity.Iview {
                    override fun setView(view: View?, dialog: BottomSheetDialog?) {
                        view!!.findViewById<TextView>(R.id.dialog_title).visibility=View.GONE
                        // The ID shown and the ID copied come from two separate getAndroidId
                        // calls, so both read the same device value.
                        view.findViewById<TextView>(R.id.dialog_content).text="您的用户ID：\n${Util.getAndroidId(Util.getContext())}"
                        view.findViewById<Button>(R.id.dialog_ok).apply {
                            text="复制"
                            onClick {
                                val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                cmb.setPrimaryClip(ClipData.newPlainText("qq","${Util.getAndroidId(Util.getContext())}"))
                                ToastUtils.showShort(R.string.copysuccess)
                                dialog!!.dismiss()
                            }
                        }
                        view.findViewById<Button>(R.id.dialog_cancel).onClick {
                            dialog!!.dismiss()
                        }
                    }


                })
            }

        // The window here is 500 ms rather than one second, so two taps 600 ms apart open two
        // confirmation sheets.
        lin_clear.clicks()
            .throttleFirst(500, TimeUnit.MILLISECONDS)
            .subscribe {
                showBaseDialog(object : NoModeBeseActivity.Iview {
                    override fun setView(view: View?, dialog: BottomSheetDialog?) {
                        view!!.findViewById<TextView>(R.id.dialog_title).text="是否清除缓存？"
                        view.findViewById<TextView>(R.id.dialog_content).text="缓存清除之后将不可恢复"
                        view.findViewById<Button>(R.id.dialog_ok).apply {
                            text="确定"
                            onClick {
                                // The size is measured again after the delete, so the label shows
                                // what is left (zero bytes if everything was removed) rather than
                                // being set to a fixed value.
                                Util.deleteFile(File(Constants.DRI_TEMP))
                                tv_m.text= SizeConverter.convertBytes(
                                    Util.getFolderSize(File(Constants.DRI_TEMP)),
                                    true
                                )
                                ToastUtils.showShort("清除成功")
                                dialog!!.dismiss()
                            }
                        }
                        view.findViewById<Button>(R.id.dialog_cancel).onClick {
                            dialog!!.dismiss()
                        }
                    }
                })
            }

        share.onClick {
            // shareDialog stays null until initDialog runs from initData, so that must happen before
            // this click can work.
            shareDialog!!.show()
        }
        lin_yszc.onClick {
            startActivity(Intent(this, WebActivity::class.java).putExtra("url", "yszc"))
        }

        lin_sytk.onClick {
            startActivity(Intent(this, WebActivity::class.java).putExtra("url", "sytk"))
        }
        tv_feedback.onClick {
            startActivity(Intent(this, WebActivity::class.java).putExtra("url", "feedback"))
        }
    }

    /**
     * Fills the version and cache-size labels, then builds the share sheet that the share row's
     * click depends on.
     */
    override fun initData() {
        tv_bb.text= Util.getVerName()
        tv_m.text= SizeConverter.convertBytes(
            Util.getFolderSize(File(Constants.DRI_TEMP)),
            true
        )
        user_name.paint.isFakeBoldText = true
        initDialog()
    }

    /**
     * Runs on each resume, so signing in or out on another screen is reflected when the user comes
     * back. Without a token it shows the signed-out name and default avatar and makes no request.
     */
    private fun getUserInfo() {
        if (SPUtils.getInstance().contains("token")) {
            mCompositeDisposable.add(
                HttpFactory.getInfo(Consumer {
                    // A reply with success false is treated as an expired session: the stored
                    // token and the in-memory HttpFactory token are both cleared, so the next tap
                    // on the account row opens WelActivity.
                    if (it.success!!) {
                        SPUtils.getInstance().put("user_name", it.data.user_name)
                        user_name.text = it.data.user_name
                        Glide.with(this).load(it.data.avatar)
                            .apply(RequestOptions.bitmapTransform(CircleCrop()))
                            .into(user_img)
                    } else {
                        user_name.text = "请登录"
                        Glide.with(this).load(R.mipmap.icon_default)
                            .apply(RequestOptions.bitmapTransform(CircleCrop()))
                            .into(user_img)
                        SPUtils.getInstance().remove("token")
                        HttpFactory.token = ""
                    }


                }, Consumer {
                    // A network failure only shows a toast. The token is kept, and the name and
                    // avatar keep whatever they showed before.
                    ToastUtils.showShort(R.string.linkerror)

                })
            )
        } else {
            user_name.text = "请登录"
            Glide.with(this).load(R.mipmap.icon_default).apply(RequestOptions.bitmapTransform(CircleCrop()))
                .into(user_img)
        }
    }


    /**
     * Inflates a new share layout on each call and fills it with one row per platform plus a
     * "more" row for the system chooser.
     */
    private fun initDialog() {
        if (shareDialog == null) {
            shareDialog = BottomSheetDialog(this)
        }
        shareDialog!!.setCancelable(false)
        shareDialog!!.setCanceledOnTouchOutside(true)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_share, null)
        view.findViewById<LinearLayout>(R.id.back).onClick {
            shareDialog!!.dismiss()
        }

        // A row is hidden when ShareSDK reports that platform's client is not installed. The click
        // listener is still attached, and share checks the client again.
        view.findViewById<LinearLayout>(R.id.qqzone).apply {
            var plat = ShareSDK.getPlatform(QZone.NAME)
            if (!plat.isClientValid) {
                visibility = View.GONE
            }
            setOnClickListener {
                share(QZone.NAME)
            }
        }
        view.findViewById<LinearLayout>(R.id.qq).apply {
            var plat = ShareSDK.getPlatform(QQ.NAME)
            if (!plat.isClientValid) {
                visibility = View.GONE
            }
            setOnClickListener {
                share(QQ.NAME)
            }
        }
        view.findViewById<LinearLayout>(R.id.sina).apply {
            var plat = ShareSDK.getPlatform(SinaWeibo.NAME)
            if (!plat.isClientValid) {
                visibility = View.GONE
            }
            setOnClickListener {
                share(SinaWeibo.NAME)
            }
        }
        view.findViewById<LinearLayout>(R.id.wx).apply {
            var plat = ShareSDK.getPlatform(Wechat.NAME)
            if (!plat.isClientValid) {
                visibility = View.GONE
            }
            setOnClickListener {
                share(Wechat.NAME)
            }
        }
        view.findViewById<LinearLayout>(R.id.wxpyq).apply {
            var plat = ShareSDK.getPlatform(WechatMoments.NAME)
            if (!plat.isClientValid) {
                visibility = View.GONE
            }
            setOnClickListener {
                share(WechatMoments.NAME)
            }
        }

        // The "more" row does not depend on any installed client, because it hands plain text to
        // Android's chooser.
        view.findViewById<LinearLayout>(R.id.more).setOnClickListener {
            shareMore()
        }
        shareDialog!!.setContentView(view)
        // The sheet container's default background is replaced with transparent so that only the
        // inflated layout's own background shows. This lookup only works after setContentView has
        // placed the layout into the dialog's window.
        shareDialog!!.window!!.findViewById<View>(R.id.design_bottom_sheet)
            .setBackgroundResource(android.R.color.transparent)
    }

    /**
     * Sends plain text through ACTION_SEND wrapped in a chooser, so the user picks any app that
     * accepts text.
     */
    private fun shareMore() {
        val textIntent = Intent(Intent.ACTION_SEND)
        textIntent.setType("text/plain")
        textIntent.putExtra(Intent.EXTRA_TEXT, "我发现一个拍合影超好看的相机APP，快来看看吧~ ，下载链接戳 https://app.example/ercode/store1.html")
        startActivity(Intent.createChooser(textIntent, "分享"))
    }

    /**
     * Picks how to share based on the platform name. QQ and QZone get a link card, WeChat and
     * Moments get a web page, and Weibo gets a local image plus text. Any other name does nothing
     * after the install check.
     */
    private fun share(type: String) {
        val platform: Platform = ShareSDK.getPlatform(type)
        // Stops with a toast when the client is missing, before any share parameters are built.
        if (!platform.isClientValid) {
            ToastUtils.showShort("请先安装应用！")
            return
        }
        if (type == QZone.NAME || type == QQ.NAME) {
            shareLink(type)
        } else if (type == WechatMoments.NAME || type == Wechat.NAME) {
            shareWebPage(type)
        } else if (type == SinaWeibo.NAME) {
            // Weibo needs the image written to storage first, so storage permission is requested.
            // If it is refused, showNoPemDialog runs and nothing is shared.
            RxPermissions(this)
                .request(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .subscribe { granted ->
                    if (granted) {
                        val oks = Platform.ShareParams()
                        val bitmap = BitmapFactory.decodeResource(
                            this.resources,
                            R.mipmap.logo
                        )
                        // The logo is written into DRI_TEMP under a timestamp file name, so each
                        // Weibo share adds a file that counts toward the cache size until the
                        // cache is cleared.
                        val imagePath = Util.saveBitmap(
                            bitmap!!,
                            Constants.DRI_TEMP, System.currentTimeMillis().toString()
                        )
                        oks.imagePath = imagePath
                        // Only the saved file path is passed to ShareSDK, so the decoded bitmap
                        // can be freed right after saving.
                        bitmap.recycle()
                        oks.text = "#示例应用# 我发现一个拍合影超好看的相机APP，快来看看吧~ (分享自@示例应用)，下载链接戳 https://app.example/ercode/store1.html"
                        // No platformActionListener is set in this branch, so no success or
                        // failure toast is shown here for Weibo.
                        ShareSDK.getPlatform(type).share(oks)
                    } else {
                        showNoPemDialog()
                    }
                }
        }

    }

    /**
     * QQ and QZone take a link card made of title, titleUrl, site, remote image and text; a
     * listener toasts on completion or error and ignores cancel.
     */
    private fun shareLink(type: String) {
        val oks = Platform.ShareParams()
        oks.text = "这个APP，居然这么棒！"
        oks.titleUrl = "https://app.example/ercode/store1.html"
        oks.title = "全球首款多人合影相机APP"
        oks.imageUrl = Constants.SHARE_LOGO_URL
        oks.site = "https://app.example/ercode/store1.html"
        val platform = ShareSDK.getPlatform(type)
        platform.platformActionListener = object : PlatformActionListener {
            override fun onComplete(platform: Platform?, i: Int, hashMap: HashMap<String, Any>?) {
                ToastUtils.showShort("分享成功！")
            }

            override fun onError(platform: Platform?, i: Int, throwable: Throwable?) {
                ToastUtils.showShort("分享失败！")
            }

            override fun onCancel(platform: Platform?, i: Int) {}
        }
        // 执行分享
        platform.share(oks)
    }

    /**
     * WeChat and Moments get the same text, title and thumbnail, but as SHARE_WEBPAGE with url
     * instead of titleUrl. Without that share type the WeChat platforms would not treat the
     * parameters as a web page.
     */
    private fun shareWebPage(type: String) {
        val oks = Platform.ShareParams()
        oks.text = "这个APP，居然这么棒！"
        oks.title = "全球首款多人合影相机APP"
        oks.imageUrl = Constants.SHARE_LOGO_URL//缩略图
        oks.url = "https://app.example/ercode/store1.html"
        oks.shareType = Platform.SHARE_WEBPAGE
        val platform = ShareSDK.getPlatform(type)
        platform.platformActionListener = object : PlatformActionListener {
            override fun onComplete(platform: Platform?, i: Int, hashMap: HashMap<String, Any>?) {
                ToastUtils.showShort("分享成功！")
            }

            override fun onError(platform: Platform?, i: Int, throwable: Throwable?) {
                ToastUtils.showShort("分享失败！")
            }

            override fun onCancel(platform: Platform?, i: Int) {}
        }
        // 执行分享
        platform.share(oks)
    }

    /**
     * Refreshing here rather than in initData means the profile is reloaded after returning from
     * UserCenterActivity or WelActivity.
     */
    override fun onResume() {
        super.onResume()
        getUserInfo()
    }

    /**
     * Clearing the composite cancels a profile request that is still pending, so its callbacks do
     * not update this screen's views after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        mCompositeDisposable.clear()
    }

    /**
     * Returns the layout that the synthetic view properties imported from activity_setting, such
     * as wm and tv_m, refer to.
     */
    override fun initVariableId(): Int = R.layout.activity_setting
}
