/*
 * Checks WeChat login from the landing WelActivity by passing SendAuth responses directly to
 * WXEntryActivity through weChatAnswers. The success path needs three steps in order:
 * Accounts.weChatInstalled, the landing click that sets WXEntryActivity.state to "login", and an
 * ERR_OK response whose code is built from Accounts.newMobile. The cancel path sets the state by
 * hand and compares the server's login/wechat count from before and after. Accounts.signedOut runs
 * before every test and Accounts.closeAll after it.
 */
package com.cymezo.tuanzi.wxapi

import android.content.Intent
import android.view.View
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.login.Accounts
import com.cymezo.tuanzi.server
import com.cymezo.tuanzi.ui.welcome.WelActivity
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.waitFor
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WXEntryActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signedOut() = Accounts.signedOut()

    @After
    fun close() = Accounts.closeAll()

    /** WeChat hands its answer back to the app's entry activity. */
    private fun weChatAnswers(resp: BaseResp): WXEntryActivity {
        // Each call opens a new entry activity.
        val entry: WXEntryActivity = Accounts.open(Intent(app, WXEntryActivity::class.java))
        (entry as IWXAPIEventHandler).onResp(resp)
        return entry
    }

    @Test
    fun weChatLoginFromTheLandingStoresTheTokenAndClosesIt() {
        Accounts.weChatInstalled()
        val landing: WelActivity = Accounts.open(Intent(app, WelActivity::class.java))
        landing.findViewById<View>(R.id.wechat_login).performClick()
        assertEquals("login", WXEntryActivity.state)
        val entry = weChatAnswers(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "login-" + Accounts.newMobile() })
        assertTrue(waitFor { SPUtils.getInstance().contains("token") })
        // Both the entry activity and the landing must be finishing once the token is stored.
        assertTrue(entry.isFinishing && landing.isFinishing)
        // The stored token carries a "jwt " prefix, which is removed before it is passed to
        // Accounts.info.
        val info = Accounts.info(SPUtils.getInstance().getString("token").removePrefix("jwt "))
        assertTrue(info.get("wechat_bind").asBoolean)
    }

    @Test
    fun withoutWeChatOrWhenTheUserCancelsNobodyIsLoggedIn() {
        val landing: WelActivity = Accounts.open(Intent(app, WelActivity::class.java))
        // Without weChatInstalled, the click must show only the install toast.
        landing.findViewById<View>(R.id.wechat_login).performClick()
        assertEquals("请先安装微信客户端", ShadowToast.getTextOfLatestToast())

        // This count can be null if the endpoint has never been called. The equality below still
        // compares like with like.
        val logins = server.stats()["login/wechat"]
        // Sets the state that the click sets on the success path, so the cancel is handled as a
        // login answer.
        WXEntryActivity.state = "login"
        val entry = weChatAnswers(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_USER_CANCEL })
        assertTrue(entry.isFinishing)
        assertFalse(landing.isFinishing)
        // waitFor(2) must return false: a cancel stores no token.
        assertFalse(waitFor(2) { SPUtils.getInstance().contains("token") })
        assertEquals(logins, server.stats()["login/wechat"])
    }
}
