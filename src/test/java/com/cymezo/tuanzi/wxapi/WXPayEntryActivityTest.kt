/*
 * Checks that a WeChat pay response with ERR_OK does not count an unpaid order as paid. The test
 * creates an order through Accounts.call and records the server's wechatpay_notice count. It then
 * observes the "cut" LiveEventBus channel and passes a PayResp, carrying the order id as extData,
 * to WXPayEntryActivity. It expects four results: the activity finishes, the server gets exactly
 * one more notice call, the order-check failure toast appears, and nothing is posted on "cut".
 */
package com.cymezo.tuanzi.wxapi

import android.content.Intent
import androidx.lifecycle.Observer
import com.cymezo.tuanzi.login.Accounts
import com.cymezo.tuanzi.server
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.waitFor
import com.jeremyliao.liveeventbus.LiveEventBus
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WXPayEntryActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signedOut() = Accounts.signedOut()

    @After
    fun close() = Accounts.closeAll()

    @Test
    fun anUnpaidOrderIsNotTakenAsPaid() {
        // The order is created for this device's Android ID, and only its order_id is kept.
        val order = Accounts.call("POST", "api/v1/create_order", """{"uuid":"${Util.getAndroidId(app)}"}""")
            .getAsJsonObject("data").get("order_id").asString
        // Defaults to 0 when the server has not yet seen the notice endpoint, so notices + 1
        // always has a value.
        val notices = server.stats()["wechatpay_notice"] ?: 0
        val cut = mutableListOf<String>()
        val observer = Observer<String> { cut += it }
        // The observer is registered before the pay response, so anything posted on "cut" as a
        // result is collected.
        LiveEventBus.get("cut", String::class.java).observeForever(observer)

        val pay: WXPayEntryActivity = Accounts.open(Intent(app, WXPayEntryActivity::class.java))
        (pay as IWXAPIEventHandler).onResp(PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK; extData = order })
        assertTrue(pay.isFinishing)
        assertTrue(waitFor { server.stats()["wechatpay_notice"] == notices + 1 })
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "订单验证失败！" })
        // No remaining-count reload and no "paid" news for the cut-out screens.
        assertEquals(emptyList<String>(), cut)
        // observeForever has no lifecycle owner, so the observer is removed by hand.
        LiveEventBus.get("cut", String::class.java).removeObserver(observer)
    }
}
