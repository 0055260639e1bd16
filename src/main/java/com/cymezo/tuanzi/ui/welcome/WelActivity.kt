/*
 * Shows the login landing with back, phone login and WeChat login buttons. For WeChat login,
 * initData creates and registers the SDK's API object. The button then checks that the WeChat app
 * is installed, marks WXEntryActivity's state and sends an auth request. A static weak reference
 * to the live instance lets other screens close it through finishActivity without keeping it
 * alive.
 */
package com.cymezo.tuanzi.ui.welcome

import android.content.Intent

import androidx.core.app.ActivityCompat

import com.cymezo.tuanzi.Constants
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.ui.login.LoginActivity
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.onClick
import com.cymezo.tuanzi.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.android.synthetic.main.activity_wel.*

import java.lang.ref.WeakReference

/**
 * The login landing: WeChat login or phone login (LoginActivity). A successful login, from the
 * login fragments or WXEntryActivity, closes it through finishActivity.
 */
class WelActivity : NoModeBeseActivity() {

    /**
     * Created in initData; the WeChat button uses it with !!, so initData must have run before the
     * button is tapped.
     */
    private var api: IWXAPI? = null

    companion object {
        /**
         * Weak, so the static holder never keeps a finished activity in memory; finishActivity
         * does nothing when it is empty.
         */
        private var weak: WeakReference<WelActivity>? = null

        fun finishActivity() {
            weak?.get()?.finish()
        }
    }

    override fun initVariableId(): Int = R.layout.activity_wel

    override fun initView() {
        weak = WeakReference(this)
        back.onClick {
            ActivityCompat.finishAfterTransition(this)
        }
        phone_login.onClick {
            startActivity(Intent(this, LoginActivity::class.java))
        }
        wechat_login.onClick {
            // Without the WeChat app no request is sent; the user only gets the message.
            if (!api!!.isWXAppInstalled) {
                ToastUtils.showShort("请先安装微信客户端")
                return@onClick
            }
            // WXEntryActivity reads this when WeChat hands back the code: login, not bind.
            WXEntryActivity.state = "login"
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            req.state = "tuanzi_wx_login"
            api!!.sendReq(req)
        }
    }

    override fun initData() {
        api = WXAPIFactory.createWXAPI(this, Constants.APP_ID, false)
        api!!.registerApp(Constants.APP_ID)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the holder only if it still points at this instance, so a newer WelActivity that
        // registered itself is kept.
        if (weak?.get() == this) weak = null
    }
}
