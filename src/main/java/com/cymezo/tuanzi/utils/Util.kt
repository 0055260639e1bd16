package com.cymezo.tuanzi.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.media.MediaScannerConnection
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.annotation.LayoutRes
import java.io.File
import java.io.FileOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

object Util {

    private lateinit var appContext: Context

    /** Called once by App.onCreate; getContext() answers the application context from then on. */
    fun init(context: Context) {
        appContext = context.applicationContext
    }

    @JvmStatic
    fun getContext(): Context = appContext

    /** Content of a popup opened by showPW2: the view inflated from the layout, and its window. */
    interface IviewP {
        fun setView(view: View, window: PopupWindow)
    }

    /** Analytics event id; there is no analytics service here, so the event goes to the log. */
    fun MobEvent(event: String) {
        Log.i("MobEvent", event)
    }

    fun dp2Px(dp: Int): Int = dp2Px(dp.toFloat())

    fun dp2Px(dp: Float): Int = (dp * appContext.resources.displayMetrics.density).toInt()

    fun sp2px(sp: Float): Int = (sp * appContext.resources.displayMetrics.scaledDensity).toInt()

    /**
     * The device's Android id. Where the system has none (an emulated device), a random id is made
     * once and kept in the preferences, so the server still sees one device.
     */
    @JvmStatic
    @SuppressLint("HardwareIds")
    fun getAndroidId(context: Context?): String {
        val ctx = context ?: appContext
        val id = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
        if (!id.isNullOrEmpty()) return id
        val sp = SPUtils.getInstance()
        if (!sp.contains("device_id")) sp.put("device_id", UUID.randomUUID().toString().replace("-", "").substring(0, 16))
        return sp.getString("device_id")
    }

    fun getVerName(): String = try {
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    fun getStatusBarHeight(): Int {
        val id = appContext.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (id > 0) appContext.resources.getDimensionPixelSize(id) else 0
    }

    /** Deletes a file, or a folder with everything in it. */
    fun deleteFile(file: File) {
        if (file.isDirectory) file.listFiles()?.forEach { deleteFile(it) }
        file.delete()
    }

    /** Bytes of all files under a folder (or of one file); 0 when it does not exist. */
    fun getFolderSize(file: File): Long {
        if (!file.exists()) return 0
        if (file.isFile) return file.length()
        return file.listFiles()?.sumOf { getFolderSize(it) } ?: 0
    }

    /**
     * A blurred copy of the bitmap (same size, ARGB_8888): three box-blur passes, close to a
     * gaussian of the given radius (1..25).
     */
    fun rsBlur(context: Context, source: Bitmap, radius: Int): Bitmap {
        val r = radius.coerceIn(1, 25)
        val w = source.width
        val h = source.height
        val pixels = IntArray(w * h)
        source.copy(Bitmap.Config.ARGB_8888, false).getPixels(pixels, 0, w, 0, 0, w, h)
        val tmp = IntArray(w * h)
        val pass = (r / 3).coerceAtLeast(1)
        repeat(3) {
            boxBlur(pixels, tmp, w, h, pass, true)
            boxBlur(tmp, pixels, w, h, pass, false)
        }
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.setPixels(pixels, 0, w, 0, 0, w, h)
        return out
    }

    /** One box-blur pass along rows (horizontal) or columns, from src into dst. */
    private fun boxBlur(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int, horizontal: Boolean) {
        val lines = if (horizontal) h else w
        val len = if (horizontal) w else h
        for (line in 0 until lines) {
            var a = 0; var red = 0; var g = 0; var b = 0
            fun at(i: Int): Int = src[if (horizontal) line * w + i.coerceIn(0, len - 1) else i.coerceIn(0, len - 1) * w + line]
            for (i in -r..r) {
                val c = at(i)
                a += c ushr 24; red += (c shr 16) and 0xff; g += (c shr 8) and 0xff; b += c and 0xff
            }
            val n = 2 * r + 1
            for (i in 0 until len) {
                dst[if (horizontal) line * w + i else i * w + line] =
                    ((a / n) shl 24) or ((red / n) shl 16) or ((g / n) shl 8) or (b / n)
                val add = at(i + r + 1)
                val sub = at(i - r)
                a += (add ushr 24) - (sub ushr 24)
                red += ((add shr 16) and 0xff) - ((sub shr 16) and 0xff)
                g += ((add shr 8) and 0xff) - ((sub shr 8) and 0xff)
                b += (add and 0xff) - (sub and 0xff)
            }
        }
    }

    /**
     * Draws the watermark onto a copy of src. size is the watermark's width in dp on a picture as
     * wide as a 360dp screen, so it keeps its share of the picture's width. With bottomRight the
     * mark sits dx, dy pixels from the bottom-right corner, otherwise from the top-left one.
     */
    fun addWatermark(watermark: Bitmap?, src: Bitmap, size: Int, dx: Int, dy: Int, bottomRight: Boolean): Bitmap {
        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        if (watermark == null) return out
        val markW = src.width * size / 360
        val markH = markW * watermark.height / watermark.width
        val left = if (bottomRight) src.width - markW - dx else dx
        val top = if (bottomRight) src.height - markH - dy else dy
        Canvas(out).drawBitmap(watermark, null, Rect(left, top, left + markW, top + markH), null)
        return out
    }

    /** The face library's image format: BGR, 3 bytes a pixel, rows top to bottom, w * h * 3 bytes. */
    fun Pixels2BGR(bitmap: Bitmap): ByteArray {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val bgr = ByteArray(w * h * 3)
        for (i in pixels.indices) {
            val c = pixels[i]
            bgr[i * 3] = (c and 0xff).toByte()
            bgr[i * 3 + 1] = ((c shr 8) and 0xff).toByte()
            bgr[i * 3 + 2] = ((c shr 16) and 0xff).toByte()
        }
        return bgr
    }

    /** The reverse of Pixels2BGR: a w x h ARGB_8888 bitmap from BGR bytes. */
    fun createMyBitmap(bgr: ByteArray, width: Int, height: Int): Bitmap {
        val pixels = IntArray(width * height)
        for (i in pixels.indices) {
            pixels[i] = Color.rgb(bgr[i * 3 + 2].toInt() and 0xff, bgr[i * 3 + 1].toInt() and 0xff, bgr[i * 3].toInt() and 0xff)
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    /** Renders a view off screen at width x height; null when it cannot be drawn. */
    fun createBitmap(view: View, width: Int, height: Int): Bitmap? {
        if (width <= 0 || height <= 0) return null
        view.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, width, height)
        return try {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        } catch (e: Exception) {
            null
        }
    }

    fun base64ToBitmap(base64: String): Bitmap {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    /** Saves a photo (JPEG) into the app's photo folder and tells the media store; returns its path. */
    fun save2Photo(context: Context, bitmap: Bitmap?): String =
        savePhoto(context, bitmap, Bitmap.CompressFormat.JPEG, "jpg")

    /** Like save2Photo, as PNG, so transparent corners stay transparent. */
    fun save2Photo2(context: Context, bitmap: Bitmap): String =
        savePhoto(context, bitmap, Bitmap.CompressFormat.PNG, "png")

    private fun savePhoto(context: Context, bitmap: Bitmap?, format: Bitmap.CompressFormat, ext: String): String {
        requireNotNull(bitmap) { "no picture to save" }
        val dir = File(context.getExternalFilesDir(null) ?: context.filesDir, "photo")
        dir.mkdirs()
        val file = File(dir, "IMG_" + System.currentTimeMillis() + "." + ext)
        FileOutputStream(file).use { bitmap.compress(format, 100, it) }
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
        return file.absolutePath
    }

    /**
     * Writes the bitmap as dir/name.ext (JPEG data whatever the extension) and returns the path;
     * "" when there is no bitmap or it cannot be written.
     */
    fun saveBitmap(bitmap: Bitmap?, dir: String, name: String, ext: String = "jpg"): String {
        if (bitmap == null) return ""
        return try {
            val folder = File(dir)
            folder.mkdirs()
            val file = File(folder, "$name.$ext")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            file.absolutePath
        } catch (e: Exception) {
            Log.e("saveBitmap", e.toString())
            ""
        }
    }

    /** The album's day: yyyy/MM/dd. */
    @SuppressLint("SimpleDateFormat")
    fun timeStamp2Date(time: Long): String = SimpleDateFormat("yyyy/MM/dd").format(Date(time))

    /** The file behind a uri: file:// as is, content:// copied into the cache folder. */
    fun uriToFile(uri: Uri, context: Context): File {
        if (uri.scheme == null || uri.scheme == "file") return File(uri.path!!)
        val file = File(context.cacheDir, "uri_" + System.currentTimeMillis() + ".jpg")
        context.contentResolver.openInputStream(uri)!!.use { input ->
            FileOutputStream(file).use { input.copyTo(it) }
        }
        return file
    }

    /** Width and height of the picture behind a uri, without decoding it; null if unreadable. */
    private fun boundsOf(activity: Activity, uri: Uri): IntArray? {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        activity.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        return if (options.outWidth > 0 && options.outHeight > 0) intArrayOf(options.outWidth, options.outHeight) else null
    }

    /** The power-of-two sample size that keeps the picture at least reqWidth x reqHeight. */
    fun getInSampleSize(activity: Activity, uri: Uri, reqWidth: Float, reqHeight: Float): Int {
        val size = boundsOf(activity, uri) ?: return 1
        var inSampleSize = 1
        while (size[0] / (inSampleSize * 2) >= reqWidth && size[1] / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2
        }
        return inSampleSize
    }

    /** The picture decoded at the sample size getInSampleSize gives for reqWidth x reqHeight. */
    fun getBitmapFormUri(activity: Activity, uri: Uri, reqWidth: Float, reqHeight: Float): Bitmap {
        val options = BitmapFactory.Options().apply {
            inSampleSize = getInSampleSize(activity, uri, reqWidth, reqHeight)
        }
        return activity.contentResolver.openInputStream(uri)!!.use {
            BitmapFactory.decodeStream(it, null, options)
        } ?: throw IllegalArgumentException("cannot decode $uri")
    }

    /** Width and height of the picture once sampled down to fit the screen; null if unreadable. */
    fun getInSampleWH(activity: Activity, uri: Uri): IntArray? {
        val size = boundsOf(activity, uri) ?: return null
        val metrics = activity.resources.displayMetrics
        var inSampleSize = 1
        while (size[0] / inSampleSize > metrics.widthPixels || size[1] / inSampleSize > metrics.heightPixels) {
            inSampleSize *= 2
        }
        return intArrayOf(size[0] / inSampleSize, size[1] / inSampleSize)
    }

    /**
     * Opens a popup with the given layout; iv fills it. With center it covers the screen over
     * anchor's window, otherwise it drops down below anchor. A touch outside closes it.
     */
    fun showPW2(activity: Activity, @LayoutRes layout: Int, anchor: View, center: Boolean, iv: IviewP) {
        val view = LayoutInflater.from(activity).inflate(layout, null)
        val window = PopupWindow(
            view, ViewGroup.LayoutParams.MATCH_PARENT,
            if (center) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT, true
        )
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.isOutsideTouchable = true
        iv.setView(view, window)
        if (center) window.showAtLocation(anchor, Gravity.CENTER, 0, 0) else window.showAsDropDown(anchor)
    }

    fun isNetworkAvailable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return cm.activeNetworkInfo?.isConnected == true
    }

    /** The first IPv4 address of an interface that is up and not loopback; "" when there is none. */
    fun getLocalIpAddress(): String = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }?.hostAddress ?: ""
    } catch (e: Exception) {
        ""
    }

    /** The Wi-Fi interface's hardware address as aa:bb:..; "" when it cannot be read. */
    fun getMac(): String = try {
        NetworkInterface.getByName("wlan0")?.hardwareAddress
            ?.joinToString(":") { String.format("%02x", it) } ?: ""
    } catch (e: Exception) {
        ""
    }

    /** Dark status-bar text when dark is true, light otherwise (replaces the whole flag set). */
    fun setAndroidNativeLightStatusBar(activity: Activity, dark: Boolean) {
        val decorView = activity.window.decorView
        decorView.systemUiVisibility = if (dark) {
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        } else {
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        }
    }
}
