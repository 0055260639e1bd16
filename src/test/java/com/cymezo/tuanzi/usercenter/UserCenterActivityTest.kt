/*
 * Exercises the user center screen against the test server: a nickname change through
 * ChangeNameActivity, an avatar picked and cropped, WeChat bind and unbind, and logout. Each test
 * signs in with Accounts.signIn and keeps the returned token. It then checks the result both on
 * screen and through Accounts.info(token) as the server reports it. Results from the gallery and
 * crop apps are fed in with Robolectric's receiveResult, and the WeChat answer is fed in with a
 * direct onResp call. Accounts.signedOut runs before every test and Accounts.closeAll after it.
 */
package com.cymezo.tuanzi.usercenter

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.http.HttpFactory
import com.cymezo.tuanzi.login.Accounts
import com.cymezo.tuanzi.ui.usercenter.ChangeNameActivity
import com.cymezo.tuanzi.ui.usercenter.UserCenterActivity
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.waitFor
import com.cymezo.tuanzi.wxapi.WXEntryActivity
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
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class UserCenterActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun signedOut() = Accounts.signedOut()

    @After
    fun close() = Accounts.closeAll()

    private fun userCenter(): UserCenterActivity = Accounts.open(Intent(app, UserCenterActivity::class.java))

    @Test
    fun nicknameChangeKeepsToTheLengthRuleAndReachesTheServer() {
        val token = Accounts.signIn()
        val center = userCenter()
        val shown = center.findViewById<TextView>(R.id.tv_nickname)
        // Waits until the nickname has loaded before the change screen is opened.
        assertTrue(waitFor { shown.text.isNotEmpty() })
        center.findViewById<View>(R.id.lin_nickname).performClick()
        // Accounts.openNext returns the activity that the click started.
        val change: ChangeNameActivity = Accounts.openNext()
        val name = change.findViewById<EditText>(R.id.ed_name)
        val save = change.findViewById<TextView>(R.id.btn_upname)
        // A two-character name leaves the save button disabled.
        name.setText("ab")
        assertFalse(save.isEnabled)
        // Thirteen characters are typed and the field keeps the first twelve, so the field must
        // cap input at twelve characters.
        name.setText("一二三四五六七八九十甲乙丙")
        assertEquals("一二三四五六七八九十甲乙", name.text.toString())
        name.setText("团子小明")
        assertTrue(save.isEnabled)
        save.performClick()
        // A save must do three things: finish the change screen, store the new name on the server,
        // and update the label in the user center.
        assertTrue(waitFor { change.isFinishing })
        assertEquals("团子小明", Accounts.info(token).get("user_name").asString)
        assertTrue(waitFor { shown.text.toString() == "团子小明" })
    }

    @Test
    fun avatarFromTheGalleryIsCroppedAndUploaded() {
        val token = Accounts.signIn()
        // Keeps the server's avatar value from before the upload, so a change can be detected
        // below.
        val before = Accounts.info(token).get("avatar").asString
        // Storage permissions are granted before the screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val center = userCenter()
        center.findViewById<View>(R.id.imageView8).performClick()
        // Chooses the gallery option in the dialog. The pick intent is then read with
        // nextStartedActivityForResult.
        Accounts.clickInDialog(R.id.tv_sg)
        val pick = shadowOf(center).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // A content URI is returned as the gallery result, and the screen must then start the crop
        // app.
        shadowOf(center).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/images/media/7")))
        // The crop app writes its square where the screen asked it to.
        val crop = shadowOf(center).nextStartedActivityForResult
        assertEquals("com.android.camera.action.CROP", crop.intent.action)
        // The test writes a 500 by 500 JPEG to the file path that the crop intent named in
        // EXTRA_OUTPUT.
        val out = File(crop.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!)
        ImageIO.write(BufferedImage(500, 500, BufferedImage.TYPE_INT_RGB), "jpg", out)
        // The crop result carries no data intent, so the upload can only use the file written
        // above.
        shadowOf(center).receiveResult(crop.intent, Activity.RESULT_OK, null)
        assertTrue(waitFor { Accounts.info(token).get("avatar").asString != before })
    }

    @Test
    fun weChatBindThenUnbind() {
        // Accounts.weChatInstalled is called before anything else, so the bind click finds WeChat
        // present.
        Accounts.weChatInstalled()
        val token = Accounts.signIn()
        val center = userCenter()
        val wechat = center.findViewById<TextView>(R.id.tv_wechat)
        // While not bound, the label shows R.string.unbind. After binding it must show
        // R.string.bind.
        assertTrue(waitFor { wechat.text == app.getString(R.string.unbind) })
        center.findViewById<View>(R.id.lin_wechat).performClick()
        // The click must leave WXEntryActivity.state set to "bind" before the response arrives.
        assertEquals("bind", WXEntryActivity.state)
        // WeChat hands the code back to the app's entry activity.
        val entry: WXEntryActivity = Accounts.open(Intent(app, WXEntryActivity::class.java))
        (entry as IWXAPIEventHandler).onResp(SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "bind-$token" })
        assertTrue(waitFor { wechat.text == app.getString(R.string.bind) })
        assertTrue(entry.isFinishing)
        assertTrue(Accounts.info(token).get("wechat_bind").asBoolean)

        // Clicking again while bound opens a confirmation dialog, and accepting it must unbind the
        // account on the server.
        center.findViewById<View>(R.id.lin_wechat).performClick()
        Accounts.clickInDialog(R.id.dialog_ok)
        assertTrue(waitFor { wechat.text == app.getString(R.string.unbind) })
        assertFalse(Accounts.info(token).get("wechat_bind").asBoolean)
    }

    @Test
    fun logoutDropsTheTokenSoLaterRequestsGoWithoutIt() {
        val token = Accounts.signIn()
        val center = userCenter()
        center.findViewById<View>(R.id.log_out).performClick()
        Accounts.clickInDialog(R.id.dialog_ok)
        // Accepting the logout dialog finishes the screen right away and removes the stored token.
        assertTrue(center.isFinishing)
        assertFalse(SPUtils.getInstance().contains("token"))
        // The old token must stop working on the server. waitFor retries until the info call made
        // with it reports success as false.
        assertTrue(waitFor { !Accounts.call("GET", "api/v1/info", token = token).get("success").asBoolean })
        assertEquals("", HttpFactory.getdeftToken())
    }
}
