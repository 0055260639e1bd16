/*
 * Shows a launch screen that sends a startup report and then, after a delay, opens either the
 * camera screen or the welcome pages. onCreate first adjusts the window and status-bar flags for
 * the device maker through initParam, then calls start(1000). start sends a "startup" event with
 * an identifier built from ANDROID_ID and Constants.CODE, then posts a delayed navigation step.
 * That step checks the "firstActivity" preference, which is written on the first launch. onResume
 * logs a START_APP action through GDTAction.
 */
package com.cymezo.tuanzi.ui.splash

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

import com.google.gson.Gson
import com.cymezo.tuanzi.Constants
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.config.CutOutDataHolder
import com.cymezo.tuanzi.entity.BaseBean
import com.cymezo.tuanzi.http.HttpFactory
import com.cymezo.tuanzi.ui.camera.CameraViewActivity
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.Util
import com.qq.gdt.action.GDTAction

import io.reactivex.rxjava3.functions.Consumer

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SplashScreenActivity : AppCompatActivity() {

    inner class MyReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {}
    }

    /**
     * Reads the default user agent by creating a throwaway WebView. If anything throws, for
     * example when no WebView can be created, it returns an empty string instead of failing.
     */
    private fun getUa(): String {
        var ua: String = ""
        try {
            val webView = WebView(this)
            webView.layout(0, 0, 0, 0)
            val settings = webView.settings
            ua = settings.userAgentString
        } catch (e: Exception) {
            ua = ""
        }
        return ua
    }



    /**
     * time is the delay in milliseconds before navigation. The report is sent first without
     * waiting for a reply, so navigation happens whether the report succeeds or fails.
     */
    fun start(time: Long) {
        val map = HashMap<String, String>()
        // The value is Base64 of "<androidId>.<Base64 of CODE>". Base64.DEFAULT ends its output
        // with a newline, so the inner encoded part carries one before the outer encoding is
        // applied.
        map["uuid"] =
            Base64.encodeToString(
                (Settings.System.getString(
                    Util.getContext().contentResolver,
                    Settings.Secure.ANDROID_ID
                ) + "." + Base64.encodeToString(Constants.CODE.toByteArray(), Base64.DEFAULT)).toByteArray(),
                Base64.DEFAULT
            )
        // The success callback does nothing, and failures are only logged, so the report never
        // changes where the app goes next.
        HttpFactory.reportChannelEvent("startup", Constants.CODE, Gson().toJson(map).toRequestBody(Constants.JSONTYPE.toMediaTypeOrNull()),Consumer<BaseBean> {

        },Consumer<Throwable> {
            Log.e("SplashScreen",it.message)
        })
        // Handler() with no arguments uses the current thread's looper, which is the main thread
        // here because start is called from onCreate.
        Handler().postDelayed({
            // If the key is present, the app has launched before and the welcome pages are
            // skipped.
            if (SPUtils.getInstance().contains("firstActivity")){
                startActivity(Intent(this, CameraViewActivity::class.java))
                // finish() removes the splash from the back stack. overridePendingTransition is
                // called after startActivity and finish so the fade replaces the default
                // transition.
                finish()
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out)
            } else {
                // The flag is saved before the welcome pages appear, so the next launch goes
                // straight to the camera even if the user leaves the welcome pages early.
                SPUtils.getInstance().put("firstActivity",true)
                startActivity(Intent(this, WelComeActivity::class.java))
                finish()
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out)
            }
        }, time)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initParam()
        CutOutDataHolder.get()
        start(1000)
    }


    /**
     * On OPPO devices the layout is made fullscreen and stable, and the custom light-icon helper
     * is used. On other makers the translucent status flag is cleared and Util's helper is used.
     * Below Lollipop, only OPPO devices get any change.
     */
    private  fun initParam() {
        Log.e("Build.MANUFACTURER",Build.MANUFACTURER)
        when (Build.MANUFACTURER) {
            "OPPO" -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val decorView: View = window.decorView
                    decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    window.statusBarColor = Color.BLACK
                    setLightStatusBarIcon(true)
                } else {
                    // statusBarColor needs Lollipop, so older OPPO devices fall back to a
                    // translucent status bar.
                    val attributes: android.view.WindowManager.LayoutParams = window.attributes
                    attributes.flags = attributes.flags or WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    window.attributes = attributes
                    setLightStatusBarIcon(true)
                }
            }


            else -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                    var decorView: View = window.decorView
                    decorView.systemUiVisibility =
                      View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                    window.statusBarColor = Color.BLACK
                    Util.setAndroidNativeLightStatusBar(this, true)
                }
            }
        }

    }

    /**
     * This bit is ORed into systemUiVisibility on API 21–22 in place of
     * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which exists only from API 23.
     */
    private val SYSTEM_UI_FLAG_OP_STATUS_BAR_TINT = 0x00000010
    /**
     * Sets or clears a single bit and keeps all other visibility flags. On API 23 with lightMode
     * true, the existing flags gain SYSTEM_UI_FLAG_LIGHT_STATUS_BAR. Below Lollipop the value is
     * written back unchanged.
     */
    private fun setLightStatusBarIcon(lightMode: Boolean) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        var systemUiVisibility = window.decorView.systemUiVisibility
        systemUiVisibility =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (lightMode) {
                    systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (lightMode) {
                    systemUiVisibility or SYSTEM_UI_FLAG_OP_STATUS_BAR_TINT
                } else {
                    systemUiVisibility and SYSTEM_UI_FLAG_OP_STATUS_BAR_TINT.inv()
                }
            } else {
                systemUiVisibility
            }
        window.decorView.systemUiVisibility = systemUiVisibility
    }

    private fun active() {
        if (!Util.isNetworkAvailable(Util.getContext())){
            Log.e("log", "无网络")
            return
        }
        val ua = getUa()
        if (!SPUtils.getInstance().contains("isActive")) {
            SPUtils.getInstance().put("isActive",false)
            Thread {
                val url =
                    ("https://api.example/dis/toutiao/active?imei=''&ip=" + Util.getLocalIpAddress()
                            + "&ua=" + ua + "&mac=" + Util.getMac() + "&androidid=" + Util.getAndroidId(
                        Util.getContext()
                    ) + "&os=0")
                val client = OkHttpClient()
                val request = Request.Builder().url(url).build()
                val call = client.newCall(request)
                call.execute()
            }.start()

        }

    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, not only when the activity is first created.
        GDTAction.logAction("START_APP")
    }



}
