/*
 * Drives the settings screen under Robolectric and checks what it changes outside its views: the
 * "wm" preference in SPUtils, files under Constants.DRI_TEMP, the clipboard, started intents,
 * toasts, and the stored and HTTP tokens. Each test opens its own SettingActivity through
 * settings(). Accounts.signedOut runs before every test and Accounts.closeAll after it. Started
 * intents are read with nextStartedActivity, which removes each intent as it is read, so the
 * clicks and the reads must come in matching order.
 */
package com.cymezo.tuanzi.setting

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.CompoundButton
import android.widget.TextView
import com.cymezo.tuanzi.Constants
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.http.HttpFactory
import com.cymezo.tuanzi.login.Accounts
import com.cymezo.tuanzi.ui.WebActivity
import com.cymezo.tuanzi.ui.setting.SettingActivity
import com.cymezo.tuanzi.ui.usercenter.UserCenterActivity
import com.cymezo.tuanzi.ui.welcome.WelActivity
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.waitFor
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Returns a new screen on every call, so a test can open one screen before changing the
     * sign-in state and another one after it.
     */
    private fun settings(): SettingActivity = Accounts.open(Intent(app, SettingActivity::class.java))

    @Before
    fun signedOut() = Accounts.signedOut()

    @After
    fun close() = Accounts.closeAll()

    @Test
    fun watermarkSwitchPersistsWhatTheCaptureReads() {
        val screen = settings()
        val wm = screen.findViewById<CompoundButton>(R.id.wm)
        // Fresh install: the switch shows what the capture will do (TakeFastBmp reads getBoolean("wm")).
        assertEquals(SPUtils.getInstance().getBoolean("wm"), wm.isChecked)
        screen.findViewById<android.view.View>(R.id.lin_wm).performClick()
        // The row click must turn the switch on, so the fresh default has to be off.
        assertTrue(wm.isChecked)
        assertTrue(SPUtils.getInstance().getBoolean("wm"))
        // Clicking the switch itself turns it off again, so both the row and the switch must write
        // the same key.
        wm.performClick()
        assertFalse(wm.isChecked)
        assertFalse(SPUtils.getInstance().getBoolean("wm"))
    }

    @Test
    fun clearCacheEmptiesTheTempFolder() {
        // The 4096-byte file is written before the screen opens, so the size label shown when the
        // screen is created counts it and must change once the folder is emptied.
        val cached = File(Constants.DRI_TEMP, "share.png").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        val screen = settings()
        val size = screen.findViewById<TextView>(R.id.tv_m)
        val before = size.text.toString()
        screen.findViewById<android.view.View>(R.id.lin_clear).performClick()
        // Accepts the confirmation dialog that the clear row opens. The file, the label and the
        // toast are checked only after this.
        Accounts.clickInDialog(R.id.dialog_ok)
        assertFalse(cached.exists())
        assertNotEquals(before, size.text.toString())
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun copyIdPutsTheUserIdOnTheClipboard() {
        settings().findViewById<android.view.View>(R.id.tv_id).performClick()
        Accounts.clickInDialog(R.id.dialog_ok)
        // primaryClip is null when nothing was copied, and the !! then fails the test with an
        // exception instead of an assertion.
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The test runs signed out, and the copied text must equal Util.getAndroidId for this app.
        assertEquals(Util.getAndroidId(app), clip.getItemAt(0).text.toString())
    }

    @Test
    fun rateOpensTheStorePageAndShareSendsTheDownloadLink() {
        val screen = settings()
        screen.findViewById<android.view.View>(R.id.gl).performClick()
        // Only the end of the data URI is checked, so any scheme or host before the app's details
        // path passes.
        assertTrue(shadowOf(app).nextStartedActivity.data.toString().endsWith("details?id=com.cymezo.tuanzi"))
        screen.findViewById<android.view.View>(R.id.share).performClick()
        // The share row opens a dialog, and its more button leads to the system chooser. The
        // chooser's wrapped EXTRA_INTENT carries the text checked below.
        Accounts.clickInDialog(R.id.more)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("下载链接"))
    }

    @Test
    fun pageRowsOpenTheirWebPages() {
        val screen = settings()
        val pages = listOf(R.id.lin_yszc to "yszc", R.id.lin_sytk to "sytk", R.id.tv_feedback to "feedback")
        // Each click is followed by exactly one nextStartedActivity read, which removes that
        // intent, so each row is matched with its own start and not with an earlier one.
        for ((row, url) in pages) {
            screen.findViewById<android.view.View>(row).performClick()
            val next = shadowOf(app).nextStartedActivity
            assertEquals(WebActivity::class.java.name, next.component!!.className)
            // The url extra holds the short page key, not a full address.
            assertEquals(url, next.getStringExtra("url"))
        }
    }

    @Test
    fun accountRowOpensTheLandingWithoutTokenAndTheUserCenterWithOne() {
        // While signed out, the account row must lead to the landing WelActivity.
        settings().findViewById<android.view.View>(R.id.user).performClick()
        assertEquals(WelActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // After signing in, a second screen is opened, so the signed-in path is checked on a
        // screen created after the token was stored.
        Accounts.signIn()
        val screen = settings()
        // The user info arrives asynchronously, so the name is waited for before the row is
        // clicked.
        assertTrue(waitFor { screen.findViewById<TextView>(R.id.user_name).text.startsWith("团子用户") })
        screen.findViewById<android.view.View>(R.id.user).performClick()
        assertEquals(UserCenterActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun leavingBeforeTheUserInfoAnswersShowsNoError() {
        Accounts.signIn()
        val shown = settings()
        assertTrue(waitFor { shown.findViewById<TextView>(R.id.user_name).text.startsWith("团子用户") })
        // Another settings screen is left before its request answers (the looper runs only after).
        Robolectric.buildActivity(SettingActivity::class.java, Intent(app, SettingActivity::class.java)).create().start().resume().pause().stop().destroy()
        // waitFor(3) must return false: no link-error toast may appear for the request of the
        // destroyed screen.
        assertFalse(waitFor(3) { ShadowToast.showedToast(app.getString(R.string.linkerror)) })
    }

    @Test
    fun aTokenTheServerRejectsIsDroppedAndNotSentAgain() {
        // Stores a token string the server rejects, and HttpFactory.setToken is then called so the
        // HTTP layer takes that token before the screen sends its request.
        SPUtils.getInstance().put("token", "jwt expired")
        HttpFactory.setToken()
        val screen = settings()
        // A rejected token must end in three states: the stored token is removed, the name shows
        // the signed-out text, and HttpFactory's default token is empty, so later requests go
        // without it.
        assertTrue(waitFor { !SPUtils.getInstance().contains("token") })
        assertEquals("请登录", screen.findViewById<TextView>(R.id.user_name).text.toString())
        assertEquals("", HttpFactory.getdeftToken())
    }
}
