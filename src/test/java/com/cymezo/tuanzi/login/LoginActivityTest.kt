/*
 * Robolectric tests of the login screen's SMS, password and reset flows against the server,
 * through the Accounts helpers. Each test starts signed out and closes every screen it opened
 * afterwards. The screen swaps fragments inside frameLayout, so shown, type and tap reach the
 * views of the fragment in front, and tap idles the main looper for one second so the work a click
 * posts gets to run. A flow counts as passed when the token preference is stored, the screen
 * finishes, and the server's info for that token names the mobile number.
 */
package com.cymezo.tuanzi.login

import android.content.Intent
import android.view.View
import android.widget.EditText
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.http.HttpFactory
import com.cymezo.tuanzi.server
import com.cymezo.tuanzi.ui.login.LoginActivity
import com.cymezo.tuanzi.ui.welcome.WelActivity
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.waitFor
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signedOut() = Accounts.signedOut()

    @After
    fun close() = Accounts.closeAll()

    /** A view of the fragment in front (the one going out may still be on screen while it slides away). */
    private fun LoginActivity.shown(id: Int): View =
        supportFragmentManager.findFragmentById(R.id.frameLayout)!!.requireView().findViewById(id)

    private fun LoginActivity.type(id: Int, text: String) = (shown(id) as EditText).setText(text)

    private fun LoginActivity.tap(id: Int) {
        shown(id).performClick()
        // One second of looper time runs any delayed step the click posts, such as a fragment
        // change.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    }

    /**
     * The token is stored with the "jwt " prefix; the bare value is what Accounts.info sends.
     */
    private fun storedToken() = SPUtils.getInstance().getString("token").removePrefix("jwt ")

    @Test
    fun smsLoginStoresTheTokenAndClosesTheLanding() {
        val landing: WelActivity = Accounts.open(Intent(app, WelActivity::class.java))
        landing.findViewById<View>(R.id.phone_login).performClick()
        // The landing's button starts LoginActivity, and openNext opens that recorded intent.
        val login: LoginActivity = Accounts.openNext()
        val mobile = Accounts.newMobile()
        login.type(R.id.un, mobile)
        login.tap(R.id.get_code)
        // The code is known only after the screen's request reaches the server.
        assertTrue(waitFor { server.smsCode(mobile) != null })
        login.type(R.id.nid, server.smsCode(mobile))
        login.tap(R.id.btn_receive)
        assertTrue(waitFor { SPUtils.getInstance().contains("token") })
        assertTrue(login.isFinishing && landing.isFinishing)
        assertEquals(mobile, Accounts.info(storedToken()).get("mobile").asString)
        // HttpFactory then sends the same "jwt"-prefixed token that was stored.
        assertEquals("jwt " + storedToken(), HttpFactory.getdeftToken())
    }

    @Test
    fun passwordLoginStoresTheToken() {
        val mobile = Accounts.newMobile()
        // The password is set on the server before the screen opens, so only the login itself goes
        // through the UI.
        Accounts.setPassword(mobile, "tuanzi2024")
        val login: LoginActivity = Accounts.open(Intent(app, LoginActivity::class.java))
        // mmlogin switches to the password form, which has the phone and ed_pwd fields.
        login.tap(R.id.mmlogin)
        login.type(R.id.phone, mobile)
        login.type(R.id.ed_pwd, "tuanzi2024")
        login.tap(R.id.btn_receive)
        assertTrue(waitFor { SPUtils.getInstance().contains("token") })
        assertTrue(login.isFinishing)
        assertEquals(mobile, Accounts.info(storedToken()).get("mobile").asString)
    }

    @Test
    fun resetSetsTheNewPasswordAndLogsIn() {
        val mobile = Accounts.newMobile()
        val login: LoginActivity = Accounts.open(Intent(app, LoginActivity::class.java))
        login.tap(R.id.mmlogin)
        // btn_fgt opens the reset form from the password form.
        login.tap(R.id.btn_fgt)
        login.type(R.id.phone, mobile)
        login.tap(R.id.get_code)
        assertTrue(waitFor { server.smsCode(mobile) != null })
        login.type(R.id.ed_code, server.smsCode(mobile))
        login.type(R.id.ed_pwd, "newpass88")
        login.tap(R.id.btn_receive)
        assertTrue(waitFor { SPUtils.getInstance().contains("token") })
        assertTrue(login.isFinishing)
        // A direct password login proves that the new password is the one the server now holds.
        val again = Accounts.call("POST", "api/v1/login/password", """{"mobile":"$mobile","password":"newpass88","phone_type":"a"}""")
        assertTrue(again.get("success").asBoolean)
    }

    @Test
    fun smsLoginRefusesAShortPhoneAndAWrongCode() {
        val login: LoginActivity = Accounts.open(Intent(app, LoginActivity::class.java))
        // Seven digits are refused with a toast, and no code is requested for that number.
        login.type(R.id.un, "1380013")
        login.tap(R.id.get_code)
        assertEquals(app.getString(R.string.nophoneNum), ShadowToast.getTextOfLatestToast())
        assertNull(server.smsCode("1380013"))

        val mobile = Accounts.newMobile()
        login.type(R.id.un, mobile)
        login.tap(R.id.get_code)
        assertTrue(waitFor { server.smsCode(mobile) != null })
        // Picks a code that cannot be the real one: if the server sent 000000 the test types
        // 111111, otherwise 000000.
        login.type(R.id.nid, if (server.smsCode(mobile) == "000000") "111111" else "000000")
        login.tap(R.id.btn_receive)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.codeerror2) })
        assertFalse(SPUtils.getInstance().contains("token"))
        assertFalse(login.isFinishing)
    }

    @Test
    fun passwordRulesHoldWhicheverFieldIsEditedLast() {
        val login: LoginActivity = Accounts.open(Intent(app, LoginActivity::class.java))
        login.tap(R.id.mmlogin)
        // Seven characters: not enough for login, also when the phone is typed after the password.
        login.type(R.id.ed_pwd, "abc1234")
        login.type(R.id.phone, Accounts.newMobile())
        assertFalse(login.shown(R.id.btn_receive).isEnabled)

        login.tap(R.id.btn_fgt)
        val mobile = Accounts.newMobile()
        login.type(R.id.phone, mobile)
        login.tap(R.id.get_code)
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "验证码已发送" })
        login.type(R.id.ed_code, server.smsCode(mobile))
        // Digits and an underscore, no letter: refused before any request, so the code stays unused.
        login.type(R.id.ed_pwd, "1234567_")
        login.tap(R.id.btn_receive)
        assertEquals("密码必须为8-16位数字和字母", ShadowToast.getTextOfLatestToast())
        // waitFor is expected to return false: the code stays on the server through the whole
        // wait, so no reset request used it up.
        assertFalse(waitFor(2) { server.smsCode(mobile) == null })
    }
}
