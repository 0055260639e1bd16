package com.cymezo.tuanzi.web

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import android.view.View
import com.cymezo.tuanzi.Constants
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.launch
import com.cymezo.tuanzi.roomdDb.AlbumRoomDatabase
import com.cymezo.tuanzi.server
import com.cymezo.tuanzi.ui.WebActivity
import com.cymezo.tuanzi.ui.posture.PostureActivity
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.waitFor
import kotlinx.coroutines.GlobalScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The web pages screen. Robolectric runs no page script, so the tests call the page's bridge
 * (the activity's AndroidJs methods) as the page would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WebActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun open(url: String): WebActivity {
        server
        return launch(Intent(app, WebActivity::class.java).putExtra("url", url))
    }

    /** The system web view the X5 view runs on when its own core is absent, as here. */
    private fun web(a: WebActivity) =
        a.findViewById<com.tencent.smtt.sdk.WebView>(R.id.forum_context).view as android.webkit.WebView

    private fun query(wm: Boolean = SPUtils.getInstance().getBoolean("wm")) = "?uuid=" + Util.getAndroidId(app) + "&isPhone=true&wartermark=$wm"

    /** The picture files of the album rows shown, newest first, with their types. */
    private fun shownRows(): List<Pair<String, String>> =
        AlbumRoomDatabase.getDatabase(app, GlobalScope).openHelper.readableDatabase
            .query("select type, img_path from album_table where isShow = 1 order by id desc")
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) to c.getString(1) else null }.toList() }

    /** A w x h picture as the page hands it to saveImage: base64 PNG. */
    private fun png(w: Int, h: Int): String = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray().let { Base64.encodeToString(it, Base64.NO_WRAP) }

    /** Makes WeChat an installed app that takes shares. */
    private fun installWechat() {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val share = ComponentName("com.tencent.mm", "com.tencent.mm.ShareUI")
        pm.addActivityIfNotPresent(share)
        pm.addIntentFilterForActivity(share, IntentFilter(Intent.ACTION_SEND).apply {
            addDataType("text/plain")
            addDataType("image/*")
        })
    }

    @Test
    fun loadsThePageWithDeviceAndWatermarkAndServesTheBridge() {
        SPUtils.getInstance().put("wm", false)
        val a = open("cut")
        assertEquals(Constants.HTTP_CUT_URL + query(false), shadowOf(web(a)).lastLoadedUrl)
        assertSame(a, shadowOf(web(a)).getJavascriptInterface("AndroidJs"))

        // A literal link that already carries a uuid is loaded with this device's, and the watermark setting.
        SPUtils.getInstance().put("wm", true)
        val b = open(Constants.HTTP_POSETEACH_URL + "?uuid=someone")
        assertEquals(Constants.HTTP_POSETEACH_URL + query(true), shadowOf(web(b)).lastLoadedUrl)
    }

    @Test
    fun onlyTheAppsOwnPagesGetTheBridge() {
        assertNull(shadowOf(web(open("https://other.example/page.html"))).getJavascriptInterface("AndroidJs"))

        // A link from the app's page to another site loses the bridge; reloading the page or a link back brings it again.
        val a = open("cut")
        val client = shadowOf(web(a)).webViewClient
        @Suppress("DEPRECATION")
        client.shouldOverrideUrlLoading(web(a), "https://other.example/")
        assertNull(shadowOf(web(a)).getJavascriptInterface("AndroidJs"))
        a.findViewById<View>(R.id.btn_reload).performClick()
        assertSame(a, shadowOf(web(a)).getJavascriptInterface("AndroidJs"))
        @Suppress("DEPRECATION")
        client.shouldOverrideUrlLoading(web(a), "https://other.example/")
        @Suppress("DEPRECATION")
        client.shouldOverrideUrlLoading(web(a), Constants.HTTP_POSETEACH_URL)
        assertSame(a, shadowOf(web(a)).getJavascriptInterface("AndroidJs"))
    }

    @Test
    fun savedPageImageBecomesAPhotoAndAShownAlbumRow() {
        val a = open("cut")
        val before = shownRows().size
        a.saveImage(png(20, 30))
        assertTrue(waitFor { shownRows().size == before + 1 })
        val (type, path) = shownRows().first()
        assertEquals("合影", type)
        val saved = File(path).inputStream().use { BitmapFactory.decodeStream(it) }
        assertEquals(20, saved.width)
        assertEquals(30, saved.height)

        // What is no picture is not saved: a toast, no row.
        a.saveImage("no picture")
        ShadowLooper.idleMainLooper()
        assertEquals("保存失败", ShadowToast.getTextOfLatestToast())
        assertEquals(before + 1, shownRows().size)
    }

    /** ("remotshoot" bringing back the camera's pairing sheet is CameraViewActivityTest's.) */
    @Test
    fun poseteachReturnOpensThePoseLibrary() {
        val pose = open("poseteach")
        pose.re_Turn("poseteach")
        assertTrue(pose.isFinishing)
        assertEquals(PostureActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun failedLoadShowsTheNoNetworkViewAndReloadLoadsThePageAgain() {
        val a = open("remotshoot")
        val page = Constants.HTTP_ROMOTSHOOT_URL + query()
        val client = shadowOf(web(a)).webViewClient
        @Suppress("DEPRECATION")
        client.onReceivedError(web(a), -2, "net::ERR_CONNECTION_REFUSED", page)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.nonet).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.forum_context).visibility)

        // Something else loaded since, so the check below sees the reload's own load.
        web(a).loadUrl("about:blank")
        a.findViewById<View>(R.id.btn_reload).performClick()
        assertEquals(page, shadowOf(web(a)).lastLoadedUrl)
        client.onPageStarted(web(a), page, null)
        assertEquals(View.GONE, a.findViewById<View>(R.id.nonet).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.forum_context).visibility)
    }

    @Test
    fun shareSheetSendsThePageLinkAndThePageSharesItsSavedImage() {
        installWechat()
        val a = open("cut")
        a.findViewById<View>(R.id.share).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.qq).visibility)
        sheet.findViewById<View>(R.id.wx).performClick()
        val link = shadowOf(app).nextStartedActivity
        assertEquals("com.tencent.mm", link.`package`)
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(Constants.HTTP_CUT_URL))

        // The page's own share buttons share the image it saved last.
        a.saveImage(png(8, 8))
        a.Share("WECHAT")
        val image = shadowOf(app).nextStartedActivity
        assertNotNull(image.getParcelableExtra(Intent.EXTRA_STREAM))
        ShadowLooper.idleMainLooper()
        assertEquals("分享成功！", ShadowToast.getTextOfLatestToast())
    }
}
