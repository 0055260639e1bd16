/*
 * Shows the finished cutout image from the "url" extra and offers going home, recutting and
 * sharing it. initView stores that path and wires navigation. initData wires the share row, hiding
 * each platform entry whose client ShareSDK reports as not valid. A platform tap first requests
 * storage permissions, then shareToPlatform logs a share statistic and hands the image file to
 * ShareSDK. The "more" entry instead inserts the image into MediaStore and opens the system
 * chooser. Every share path reads the path field, which stays empty when no "url" extra arrived.
 */
package com.cymezo.tuanzi.ui.cutout

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import cn.sharesdk.framework.ShareSDK
import cn.sharesdk.sina.weibo.SinaWeibo
import cn.sharesdk.tencent.qq.QQ
import cn.sharesdk.tencent.qzone.QZone
import cn.sharesdk.wechat.friends.Wechat
import cn.sharesdk.wechat.moments.WechatMoments
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.jakewharton.rxbinding4.view.clicks
import com.cymezo.tuanzi.Constants
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.entity.BaseBean
import com.cymezo.tuanzi.http.HttpFactory
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.utils.onClick
import com.tbruyelle.rxpermissions3.RxPermissions
import io.reactivex.rxjava3.functions.Consumer
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

class CutOutOverActivity : NoModeBeseActivity() {
    /**
     * Local image path of the result; empty until initView copies the "url" extra, and
     * shareToPlatform refuses to share while it is empty.
     */
    private var path: String = ""
    override fun initView() {
        Util.MobEvent("koutubaocun")
        val back = findViewById<ImageButton>(R.id.back)
        back.onClick {
            finish()
        }
        // Without a "url" extra, neither the image nor the home button's handler is set up.
        if (intent.getStringExtra("url") != null) {
            val url = intent.getStringExtra("url")
            if (url != null) {
                path = url
            }
            Glide.with(this).load(path).into(findViewById<ImageView>(R.id.bg))
            // The home button closes both this screen and CutActivity.
            findViewById<ImageButton>(R.id.re_home).onClick {
                val activity = CutActivity.weakReference?.get()
                // The CutActivity reference is gone when that screen has already closed.
                activity?.finish()
                finish()
            }
        }


    }

    override fun initData() {
        shareInit()


    }

    @SuppressLint("CheckResult")
    private fun shareInit() {
        // throttleFirst lets only the first click in each one-second window through, so a double
        // tap cannot set the result and finish twice. Result code 999 with an empty intent is what
        // the caller receives for a recut.
        findViewById<LinearLayout>(R.id.lin_recut).clicks().throttleFirst(1, TimeUnit.SECONDS).subscribe(object :
            Consumer<Unit> {
            override fun accept(t: Unit?) {
                val intent = Intent()
                setResult(999, intent)
                finish()
            }
        })

        val lin_kj = findViewById<LinearLayout>(R.id.lin_kj)
        val qzonePlatform = ShareSDK.getPlatform(QZone.NAME)
        // A hidden entry keeps its listener but cannot be tapped; the same check repeats for each
        // platform below.
        if (!qzonePlatform.isClientValid) {
            lin_kj.visibility = View.GONE
        }
        lin_kj.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                share(QZone.NAME)
            }
        })

        val lin_qq = findViewById<LinearLayout>(R.id.lin_qq)
        val qqPlatform = ShareSDK.getPlatform(QQ.NAME)
        if (!qqPlatform.isClientValid) {
            lin_qq.visibility = View.GONE
        }
        lin_qq.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                share(QQ.NAME)
            }
        })

        val lin_wb = findViewById<LinearLayout>(R.id.lin_wb)
        val weiboPlatform = ShareSDK.getPlatform(SinaWeibo.NAME)
        if (!weiboPlatform.isClientValid) {
            lin_wb.visibility = View.GONE
        }
        lin_wb.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                share(SinaWeibo.NAME)
            }
        })

        val lin_wx = findViewById<LinearLayout>(R.id.lin_wx)
        val wechatPlatform = ShareSDK.getPlatform(Wechat.NAME)
        if (!wechatPlatform.isClientValid) {
            lin_wx.visibility = View.GONE
        }
        lin_wx.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                share(Wechat.NAME)
            }
        })


        val lin_pyq = findViewById<LinearLayout>(R.id.lin_pyq)
        val momentsPlatform = ShareSDK.getPlatform(WechatMoments.NAME)
        if (!momentsPlatform.isClientValid) {
            lin_pyq.visibility = View.GONE
        }
        lin_pyq.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                share(WechatMoments.NAME)
            }
        })

        // The more entry is never hidden, since it uses the system chooser rather than a ShareSDK
        // client.
        val lin_more = findViewById<LinearLayout>(R.id.lin_more)
        lin_more.onClick {
            shareMore()
        }

    }

    /**
     * Gates a platform share behind the two storage permissions; RxPermissions.request emits one
     * Boolean that is true only when every requested permission is granted.
     */
    private fun share(name: String) {

        RxPermissions(this)
            .request(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) // 只有调用了request才会进行权限申请
            .subscribe(object : Consumer<Boolean> {
                override fun accept(granted: Boolean?) {
                    // 设置为true，说明给用户通过了申请
                    if (granted!!) {
                        shareToPlatform(name)
                    } else {
                        showNoPemDialog()
                    }
                }
            })

    }

    private fun shareToPlatform(type: String) {
        // A missing "name" extra is sent as an empty brief_info_name.
        val name = intent.getStringExtra("name") ?: ""
        val map = HashMap<String, String>()
        map.put("uuid", Util.getAndroidId(Util.getContext()))
        map.put("brief_info_name", name)
        map.put("method", "share")

        val json = Gson().toJson(map)
        val body = json.toRequestBody(Constants.JSONTYPE.toMediaTypeOrNull())
        // The statistic is posted before the checks below, so it is sent even when the share then
        // stops; its result and errors are ignored.
        HttpFactory.cutOutStatistics(
            body,
            object : Consumer<BaseBean> {
                override fun accept(t: BaseBean?) {

                }
            },
            object : Consumer<Throwable> {
                override fun accept(t: Throwable?) {
                }
            }
        )

        val sharePlatform = ShareSDK.getPlatform(type)
        if (!sharePlatform.isClientValid) {
            ToastUtils.showShort("请先安装应用！")
            return
        }
        // path is empty when the "url" extra was absent; sharing stops with a toast.
        if(path.isEmpty())
        {
            ToastUtils.showShort("照片路径获取失败，请重新制作！")
            return
        }

        val sp: Platform.ShareParams = Platform.ShareParams()
        sp.imagePath = path
        // Only Weibo gets a hashtag text; every platform shares the image at path as SHARE_IMAGE.
        if (type == SinaWeibo.NAME) {
            sp.text = "#团子相机#"
        }
        sp.shareType = Platform.SHARE_IMAGE
        // The listener is set before share() so callbacks reach it; only completion shows a toast,
        // while errors and cancels stay silent.
        val platform = ShareSDK.getPlatform(type)
        // 设置分享事件回调
        platform.platformActionListener = object : PlatformActionListener {
            override fun onComplete(platform: Platform, i: Int, hashMap: HashMap<String, Any>) {
                ToastUtils.showShort("分享成功！")
            }

            override fun onError(platform: Platform, i: Int, throwable: Throwable) {}
            override fun onCancel(platform: Platform, i: Int) {}
        }
        // 执行分享
        platform.share(sp)
    }

    /**
     * Shares through the system chooser instead of ShareSDK; when the permissions are denied,
     * nothing happens.
     */
    private fun shareMore() {

        RxPermissions(this)
            .request(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) // 只有调用了request才会进行权限申请
            .subscribe(object : Consumer<Boolean> {
                override fun accept(granted: Boolean?) {
                    // 设置为true，说明给用户通过了申请
                    if (granted!!) {
                        val shareIntent = Intent()
                        shareIntent.action = Intent.ACTION_SEND
                        shareIntent.type = "image/jpeg"
                        // insertImage copies the file at path into the media store and returns its
                        // content URI as a string, which Uri.parse turns into the EXTRA_STREAM
                        // value.
                        shareIntent.putExtra(
                            Intent.EXTRA_STREAM,
                            Uri.parse(
                                MediaStore.Images.Media.insertImage(
                                    contentResolver, path, null, null
                                )
                            )
                        )
                        startActivity(Intent.createChooser(shareIntent, "分享"))

                    }
                }
            }, object : Consumer<Throwable> {
                // An empty path or a failed gallery insert ends the share here.
                override fun accept(t: Throwable?) {
                    ToastUtils.showShort("分享失败！")
                }
            })


    }

    /**
     * Layout resource for this screen.
     */
    override fun initVariableId(): Int {
        return R.layout.activity_cut_over

    }

}
