package com.cymezo.tuanzi.connect

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.camera.core.FrameSource
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.config.CutOutDataHolder
import com.cymezo.tuanzi.launch
import com.cymezo.tuanzi.roomdDb.AlbumRoomDatabase
import com.cymezo.tuanzi.server
import com.cymezo.tuanzi.ui.camera.CameraViewActivity
import com.cymezo.tuanzi.ui.camera.CameraViewModel.ConnectStatus
import com.cymezo.tuanzi.ui.connect.ConnectActivity
import com.cymezo.tuanzi.ui.connect.QRActivity
import com.cymezo.tuanzi.ui.connect.QRCodeFoundListener
import com.cymezo.tuanzi.ui.connect.QRCodeImageAnalyzer
import com.cymezo.tuanzi.ui.connect.ScanActivity
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.waitFor
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.StatusCode
import kotlinx.coroutines.GlobalScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Pairing and remote control over the IM relay of the server stand-in. The app plays one phone; a
 * short client of the relay (Peer) plays the other.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PairingTest {
    /**
     * A getter, so each use reads the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The other phone: an account made by yunxin, logged in, sending and polling through the relay. */
    class Peer {
        // The relay account this peer sends from and polls for; the app's replies come to it.
        val account: String
        // Messages already polled but not yet returned, kept for later awaits.
        private val inbox = ArrayList<JsonObject>()

        init {
            // The random suffix gives each Peer its own account; the answer's data holds accid and
            // token.
            val data = call("api/v1/yunxin/peer-" + UUID.randomUUID(), "{}".toByteArray()).asJsonObject.getAsJsonObject("data")
            account = data["accid"].asString
            val login = JsonObject().apply { addProperty("account", account); addProperty("token", data["token"].asString) }
            // The peer logs in before sending; any code but 200 fails the test.
            assertEquals(200, call("im/login", login.toString().toByteArray()).asJsonObject["code"].asInt)
        }

        fun send(to: String, content: String) = post(to, "text", content)

        /** Uploads the picture, then sends it as an image message named displayName. */
        fun sendImage(to: String, displayName: String, png: ByteArray) =
            post(to, "image", "", displayName, call("im/upload", png, "image/png").asJsonObject["url"].asString)

        private fun post(to: String, type: String, content: String, displayName: String = "", url: String = "") {
            val m = JsonObject()
            // All six fields are sent every time, empty strings where unused.
            for ((k, v) in listOf("from" to account, "to" to to, "type" to type, "content" to content,
                "displayName" to displayName, "url" to url)) m.addProperty(k, v)
            assertEquals(200, call("im/send", m.toString().toByteArray()).asJsonObject["code"].asInt)
        }

        /** The first message the app sent here that matches, waiting for it while the app runs. */
        fun await(seconds: Long = 20, match: (JsonObject) -> Boolean): JsonObject? {
            // Each round asks the relay for up to 100 ms of messages and keeps all of them,
            // matching or not; waitFor idles the app's main looper between rounds.
            waitFor(seconds) {
                call("im/poll?account=$account&wait=100", null).asJsonArray.forEach { inbox.add(it.asJsonObject) }
                inbox.any(match)
            }
            // Returns the first match and removes it, so a second await for the same text needs a
            // new message; null if none came in time.
            return inbox.firstOrNull(match)?.also { inbox.remove(it) }
        }

        fun awaitText(content: String) = await { it["type"].asString == "text" && it["content"].asString == content }
        fun awaitImage(name: String) = await { it["type"].asString == "image" && it["displayName"].asString == name }
    }

    @Before
    fun setUp() {
        server
        SPUtils.getInstance().put("isReadTips", true)
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    @After
    fun tearDown() {
        System.clearProperty(FrameSource.PROPERTY)
    }

    /** The camera screen, logged in to IM (the account it got from yunxin stored as im_account). */
    private fun camera(): Pair<CameraViewActivity, String> {
        val cam = launch<CameraViewActivity>(Intent(app, CameraViewActivity::class.java))
        // Waits for the IM login and the stored im_account, the account peers send to.
        assertTrue(waitFor { NIMClient.getStatus() == StatusCode.LOGINED && SPUtils.getInstance().getString("im_account") != "" })
        return cam to SPUtils.getInstance().getString("im_account")
    }

    /** The camera screen's pairing sheet: rb1 for this phone as the camera (QR code), rb2 for the remote. */
    private fun pairingSheet(cam: CameraViewActivity, asCamera: Boolean) {
        cam.findViewById<View>(R.id.camera_connect).performClick()
        val sheet = cam.connectBsDialog!!
        assertTrue(sheet.isShowing)
        // rb1 makes this phone the camera and leads to QRActivity; rb2 makes it the remote and
        // leads to ScanActivity.
        sheet.findViewById<RadioButton>(if (asCamera) R.id.rb1 else R.id.rb2)!!.performClick()
        sheet.findViewById<View>(R.id.btn_connect)!!.performClick()
    }

    /**
     * Null when the latest dialog has been closed.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    private fun dialogText(): String? = dialog()?.findViewById<TextView>(R.id.dialog_content)?.text?.toString()

    companion object {
        /** A request to the server stand-in; body null for GET. */
        fun call(path: String, body: ByteArray?, type: String = "application/json"): JsonElement =
            (URL(System.getProperty("tuanzi.server") + path).openConnection() as HttpURLConnection).run {
                if (body != null) {
                    requestMethod = "POST"
                    doOutput = true
                    setRequestProperty("Content-Type", type)
                    outputStream.use { it.write(body) }
                }
                inputStream.use { JsonParser.parseString(it.readBytes().toString(Charsets.UTF_8)) }
            }
    }

    private fun png(text: String): ByteArray =
        java.io.ByteArrayOutputStream().also { QRCodeEncoder.syncEncodeQRCode(text, 400).compress(Bitmap.CompressFormat.PNG, 100, it) }
            .toByteArray()

    private fun decodeQr(bitmap: Bitmap): String {
        val px = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(px, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Pixels go to ZXing as ARGB ints; decode throws when no code is found.
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, px)))).text
    }

    /**
     * Null when the bytes are not an image BitmapFactory can read.
     */
    private fun download(url: String): Bitmap? = URL(url).openStream().use { BitmapFactory.decodeStream(it) }

    // ---- camera side

    @Test
    fun qrCodeShowsTheImAccountAndAnAllowedRequestPairs() {
        val (cam, account) = camera()
        pairingSheet(cam, asCamera = true)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(QRActivity::class.java.name, intent.component!!.className)
        val qr = launch<QRActivity>(intent)
        val img = qr.findViewById<ImageView>(R.id.img_qr_code)
        assertTrue(waitFor { img.drawable != null })
        // The QR code holds the share page with the app's IM account as id, which the scanning
        // phone reads.
        assertEquals("https://qrshare.example/share/index.html?id=$account", decodeQr((img.drawable as BitmapDrawable).bitmap))

        val remote = Peer()
        // A pairing request from a phone named Pixel.
        remote.send(account, "0,Pixel")
        assertTrue(waitFor { dialogText() == "是否允许设备“Pixel”进行遥控配对?" })
        dialog()!!.findViewById<View>(R.id.dialog_ok).performClick()
        // Allowing answers 0,0 and records the peer's account and name as the connected device.
        assertNotNull(remote.awaitText("0,0"))
        assertEquals(ConnectStatus.CONNECT_SUCCESS, cam.model.connectStatus.value)
        assertEquals(remote.account, cam.model.connect_id)
        assertEquals("Pixel", cam.model.connect_name)
        // The QR screen closes once paired.
        assertTrue(qr.isFinishing)
    }

    @Test
    fun refusedBusyAndDismissedRequests() {
        val (cam, account) = camera()
        // The QR screen, started directly, lets the camera take requests.
        launch<QRActivity>(Intent(app, QRActivity::class.java))
        val remote = Peer()
        remote.send(account, "0,Pixel")
        assertTrue(waitFor { dialogText()?.contains("Pixel") == true })
        dialog()!!.findViewById<View>(R.id.dialog_cancel).performClick()
        // Refusing answers 0,-1 and returns to ready.
        assertNotNull(remote.awaitText("0,-1"))
        assertEquals(ConnectStatus.CONNECT_READY, cam.model.connectStatus.value)

        // While one request is being asked about, another phone hears "busy".
        remote.send(account, "0,Pixel")
        assertTrue(waitFor { dialog() != null })
        val other = Peer()
        other.send(account, "0,Other")
        // A second phone asking while the first dialog is open gets 0,1 and no dialog of its own.
        assertNotNull(other.awaitText("0,1"))

        // The sheet closed without an answer (outside tap or back): the camera takes requests again.
        dialog()!!.cancel()
        assertTrue(waitFor { cam.model.connectStatus.value == ConnectStatus.CONNECT_READY })
        other.send(account, "0,Other")
        // Ready again, the camera asks about the next request.
        assertTrue(waitFor { dialogText()?.contains("Other") == true })
    }

    @Test
    fun pairedCameraTakesSendsPreviewAndDisconnects() {
        val (cam, account) = camera()
        val remote = Peer()
        // Sets the paired state directly, skipping the handshake.
        cam.model.connect_id = remote.account
        cam.model.connectStatus.value = ConnectStatus.CONNECT_SUCCESS

        remote.send(account, "1,2")
        // A take request is acknowledged with 1,3 and followed by the photo as an image message
        // named take.
        assertNotNull(remote.awaitText("1,3"))
        val take = remote.awaitImage("take")!!
        assertNotNull(download(take["url"].asString))

        // A take request while the shutter is busy is answered "too fast".
        cam.cameraState = 300
        remote.send(account, "1,2")
        assertNotNull(remote.awaitText("1,-1"))
        // Set back before the next command.
        cam.cameraState = 301

        remote.send(account, "1,0")
        // 1,0 makes the camera send a preview image.
        assertNotNull(download(remote.awaitImage("preview")!!["url"].asString))

        remote.send(account, "1,1")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "连接已断开" })
        // 1,1 disconnects with a toast and the ready state.
        assertEquals(ConnectStatus.CONNECT_READY, cam.model.connectStatus.value)
    }

    @Test
    fun aRequestWithoutADeviceNameIsIgnored() {
        val (_, account) = camera()
        launch<QRActivity>(Intent(app, QRActivity::class.java))
        val remote = Peer()
        // A request with no name is dropped; the valid one after it still gets its dialog, so the
        // first left the camera free.
        remote.send(account, "0")
        remote.send(account, "0,Pixel")
        assertTrue(waitFor { dialogText()?.contains("Pixel") == true })
    }

    // ---- remote side

    @Test
    fun scanDecodesFramesWhoseRowsArePadded() {
        val qr = png("padded").let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        // Rows are stride bytes wide, 64 more than the image width, as padded camera buffers are.
        val (w, h, stride) = Triple(qr.width, qr.height, qr.width + 64)
        val px = IntArray(w * h).also { qr.getPixels(it, 0, w, 0, 0, w, h) }
        // Byte i is column i % stride of row i / stride and keeps the low 8 bits of the ARGB
        // pixel, its blue value, 0 or 255 for a black and white code; padding bytes are 0.
        val luma = ByteArray(stride * h) { i -> if (i % stride < w) px[i / stride * w + i % stride].toByte() else 0 }
        val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luma)
        }
        var found: String? = null
        QRCodeImageAnalyzer(object : QRCodeFoundListener {
            override fun onQRCodeFound(qrCode: String) { found = qrCode }
            override fun qrCodeNotFound() {}
        }).analyze(object : ImageProxy {
            override fun close() {}
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = w
            override fun getHeight() = h
            // The same plane serves as all three; decoding only works if the analyzer steps rows
            // by the row stride and skips the padding.
            override fun getPlanes() = arrayOf<ImageProxy.PlaneProxy>(plane, plane, plane)
            override fun getImageInfo(): ImageInfo? = null
        })
        // The listener got the text encoded above.
        assertEquals("padded", found)
    }

    /** Points the stand-in camera at a QR code of the given phone's account, as QRActivity shows it. */
    private fun showQrOf(account: String) {
        val file = File.createTempFile("qrcode", ".png")
        file.writeBytes(png("https://qrshare.example/share/index.html?id=$account"))
        System.setProperty(FrameSource.PROPERTY, file.absolutePath)
    }

    @Test
    fun scanAddsTheFriendAsksAndOpensTheRemoteOnYes() {
        val (cam, account) = camera()
        val camera = Peer()
        // The peer plays the camera phone; its QR code is what the scan sees.
        showQrOf(camera.account)
        pairingSheet(cam, asCamera = false)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(ScanActivity::class.java.name, intent.component!!.className)
        val scan = launch<ScanActivity>(intent)
        // The scan sends a pairing request named with this phone's manufacturer and records the
        // peer as connect_id before any answer.
        assertNotNull(camera.await { it["content"].asString == "0," + android.os.Build.MANUFACTURER })
        assertEquals(camera.account, cam.model.connect_id)

        camera.send(account, "0,0")
        // Peeks, so the intent stays for the next line to take.
        assertTrue(waitFor { shadowOf(app).peekNextStartedActivity() != null })
        assertEquals(ConnectActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(scan.isFinishing)
        assertEquals(ConnectStatus.CONNECT_SUCCESS, cam.model.connectStatus.value)
    }

    @Test
    fun scanRepliesBusyAndRefusedAreToldApart() {
        val (cam, account) = camera()
        val camera = Peer()
        showQrOf(camera.account)
        // Scanning alone, without the pairing sheet.
        launch<ScanActivity>(Intent(app, ScanActivity::class.java))
        assertNotNull(camera.await { it["content"].asString.startsWith("0,") })
        camera.send(account, "0,1")
        // Busy gets its own message.
        assertTrue(waitFor { dialogText() == "配对失败，对方相机正忙，请稍后重试" })
        // Confirming scans again: a new request, this time refused.
        dialog()!!.findViewById<View>(R.id.dialog_ok).performClick()
        // Confirming scans again and sends a new request.
        assertNotNull(camera.await { it["content"].asString.startsWith("0,") })
        camera.send(account, "0,-1")
        assertTrue(waitFor { dialogText() == "配对失败，对方拒绝与您配对！" })
        // After a refusal the camera side is back to ready.
        assertEquals(ConnectStatus.CONNECT_READY, cam.model.connectStatus.value)
    }

    @Test
    fun remoteButtonsSendCommandsAndTheTakenPhotoIsSavedWithAnAlbumRow() {
        val (cam, account) = camera()
        val camera = Peer()
        // The remote screen sends its commands to this account.
        cam.model.connect_id = camera.account
        val remote = launch<ConnectActivity>(Intent(app, ConnectActivity::class.java))

        remote.findViewById<View>(R.id.btn_take_photo).performClick()
        assertNotNull(camera.awaitText("1,2"))
        // A waiting dialog stays up until the camera answers.
        assertTrue(remote.dialog.isShowing)
        camera.send(account, "1,3")
        // 1,3 closes the waiting dialog with a success toast.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "拍摄成功" })
        assertFalse(remote.dialog.isShowing)

        camera.sendImage(account, "take", png("photo"))
        // The received take shows the album button and is saved locally.
        assertTrue(waitFor { remote.findViewById<View>(R.id.album).visibility == View.VISIBLE })
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "已保存到本地" })
        val dao = AlbumRoomDatabase.getDatabase(app, GlobalScope).albumDao()
        // Read off the main thread for Room; the last album row's image must decode to the QR code
        // sent.
        val row = Executors.newSingleThreadExecutor().submit<com.cymezo.tuanzi.roomdDb.AlbumData?> { dao.getAlbumLast() }.get()
        assertNotNull("the saved photo is a shown album row", row)
        assertEquals("photo", decodeQr(File(row!!.img_path).readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }))

        remote.findViewById<View>(R.id.connect_img).performClick()
        // Tapping the preview asks for one with 1,0; the image named preview then fills it.
        assertNotNull(camera.awaitText("1,0"))
        camera.sendImage(account, "preview", png("preview"))
        val preview = remote.findViewById<ImageView>(R.id.connect_img)
        assertTrue(waitFor { preview.drawable != null })

        remote.findViewById<View>(R.id.btn_disconnect).performClick()
        // Disconnect asks to confirm; confirming closes the remote screen.
        dialog()!!.findViewById<View>(R.id.dialog_ok).performClick()
        assertTrue(remote.isFinishing)
    }

    @Test
    fun takeWithoutAnswerTimesOutAndLeavingDisconnects() {
        val (cam, _) = camera()
        val camera = Peer()
        cam.model.connect_id = camera.account
        cam.model.connectStatus.value = ConnectStatus.CONNECT_SUCCESS
        // A controller, so the test can destroy the screen at the end.
        val controller = org.robolectric.Robolectric.buildActivity(ConnectActivity::class.java).setup()
        val remote = controller.get()
        remote.findViewById<View>(R.id.btn_take_photo).performClick()
        assertNotNull(camera.awaitText("1,2"))
        // 1,2 goes unanswered: after the timeout the waiting dialog closes and the timeout prompt
        // shows; 25 s leaves room for the app's timer.
        assertTrue(waitFor(25) { dialogText() == "连接超时，请检查双方网络连接是否正常或更新双方应用至最新版本！" })
        assertFalse(remote.dialog.isShowing)
        // Captures stay blocked until the prompt is confirmed (taps 500 ms apart count).
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        remote.findViewById<View>(R.id.btn_take_photo).performClick()
        // Until the prompt is confirmed a take only shows the busy toast and sends nothing.
        assertEquals("正在拍摄中，请稍后再试！", ShadowToast.getTextOfLatestToast())
        dialog()!!.findViewById<View>(R.id.dialog_ok).performClick()
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        remote.findViewById<View>(R.id.btn_take_photo).performClick()
        // After confirming, a take is sent again.
        assertNotNull(camera.awaitText("1,2"))

        // Leaving the remote screen sends 1,1, and the camera side returns to ready.
        controller.pause().stop().destroy()
        assertNotNull(camera.awaitText("1,1"))
        assertTrue(waitFor { cam.model.connectStatus.value == ConnectStatus.CONNECT_READY })
    }

    // ---- IM log report

    @Test
    fun recordedImErrorsLeaveNoErrorListOpen() {
        // The call is made three times with 415 before the check.
        repeat(3) { com.netease.nimlib.d.f.a.a().a(415.toShort(), 0.toByte(), 0.toByte()) }
        // Counts this process's open file descriptors pointing at IMLogMsg.log, through Linux
        // /proc; entries that cannot be read count as no.
        val open = File("/proc/self/fd").listFiles()!!.count {
            runCatching { Files.readSymbolicLink(it.toPath()).toString().endsWith("IMLogMsg.log") }.getOrDefault(false)
        }
        // None may stay open once the calls return.
        assertEquals(0, open)
    }

    @Test
    fun imLogReportReachesTheServerAndCarriesALaterNetworkFailure() {
        camera()
        assertTrue(waitFor { (server.stats()["im_log_report"] ?: 0) >= 1 })
        Thread.sleep(500) // the device-info report's answer sets its state
        // The count before the failure, so the last check needs a new report.
        val before = server.stats()["im_log_report"]!!
        // A login while the relay cannot be reached is recorded (415); the next good login uploads it.
        val address = System.getProperty("tuanzi.server")
        // Port 1 on localhost is expected to take no connections, so this login fails.
        System.setProperty("tuanzi.server", "http://127.0.0.1:1/")
        try {
            CutOutDataHolder.get().im_login()
            assertTrue(waitFor { NIMClient.getStatus() == StatusCode.NET_BROKEN })
        } finally {
            System.setProperty("tuanzi.server", address)
        }
        CutOutDataHolder.get().im_login()
        // The good login uploads the recorded failure as a new report.
        assertTrue(waitFor { server.stats()["im_log_report"]!! > before })
    }
}
