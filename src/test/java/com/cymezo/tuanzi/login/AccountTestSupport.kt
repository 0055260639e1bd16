package com.cymezo.tuanzi.login

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.view.View
import com.cymezo.tuanzi.http.HttpFactory
import com.cymezo.tuanzi.server
import com.cymezo.tuanzi.utils.SPUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random

/** Account helpers for the settings, login, user-center and WeChat tests: the server side and the screens opened. */
object Accounts {
    private val opened = mutableListOf<ActivityController<out Activity>>()

    /** A mobile number no other test has used. */
    fun newMobile(): String = "139" + Random.nextInt(10_000_000, 99_999_999)

    /** Calls the server stand-in directly, as a second client would. */
    fun call(method: String, path: String, body: String? = null, token: String? = null): JsonObject {
        val c = URL(System.getProperty("tuanzi.server") + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        if (token != null) c.setRequestProperty("Authorization", "jwt $token")
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return c.inputStream.use { JsonParser.parseString(it.readBytes().decodeToString()).asJsonObject }
    }

    /** An SMS-code login on the server; the access token. */
    fun serverLogin(mobile: String): String {
        call("POST", "api/v1/message/$mobile", """{"key":"login"}""")
        val code = server.smsCode(mobile)
        return call("POST", "api/v1/login/message", """{"mobile":"$mobile","code":"$code","phone_type":"a"}""")
            .getAsJsonObject("data").get("access_token").asString
    }

    /** Gives the account a password through the server's reset. */
    fun setPassword(mobile: String, password: String) {
        call("POST", "api/v1/message/$mobile", """{"key":"pwd"}""")
        call("POST", "api/v1/password/reset", """{"mobile":"$mobile","code":"${server.smsCode(mobile)}","password":"$password"}""")
    }

    /** Logs in on the server and stores the token as the app's login does; the access token. */
    fun signIn(mobile: String = newMobile()): String {
        val token = serverLogin(mobile)
        SPUtils.getInstance().put("token", "jwt $token")
        HttpFactory.setToken()
        return token
    }

    /** The account's info as the server holds it. */
    fun info(token: String): JsonObject = call("GET", "api/v1/info", token = token).getAsJsonObject("data")

    /** Makes the package manager list WeChat, as a phone with WeChat installed would. */
    fun weChatInstalled() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" }
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature("00"))
        })
    }

    /** Starts an activity as Android would; closeAll ends it. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: Intent): T {
        val cls = Class.forName(intent.component!!.className) as Class<T>
        val c = Robolectric.buildActivity(cls, intent).setup()
        opened += c
        ShadowLooper.idleMainLooper()
        return c.get()
    }

    /** The next activity the app started, started in turn. */
    fun <T : Activity> openNext(): T = open(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity!!)

    /** Clicks a view of the bottom sheet shown last. */
    fun clickInDialog(id: Int) {
        val dialog: Dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(id).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * The server stand-in up, no account signed in and the settings as on a fresh install: SPUtils
     * keeps its preferences object for the whole run, so what one test stored would otherwise reach
     * the next.
     */
    fun signedOut() {
        server
        listOf("token", "mobile", "user_name", "wm").forEach { SPUtils.getInstance().remove(it) }
        HttpFactory.token = ""
    }

    /** Runs every opened activity to its end, so the screens' static state is let go as on a phone. */
    fun closeAll() {
        opened.asReversed().forEach { c -> runCatching { c.pause().stop().destroy() } }
        opened.clear()
        ShadowLooper.idleMainLooper()
    }
}
