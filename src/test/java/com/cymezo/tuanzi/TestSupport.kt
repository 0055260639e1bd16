package com.cymezo.tuanzi

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubserver.AppServer
import java.io.File
import java.net.URI
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The server stand-in at the address the tests give the app (tuanzi.server), started once. */
val server: AppServer by lazy { AppServer.start(URI(System.getProperty("tuanzi.server")).port) }

/**
 * Runs the main looper until check holds, for at most the given time; the app's calls run on other threads.
 * With clockStepMillis, the looper's clock moves on by that much each round, so delayed work runs too.
 */
fun waitFor(seconds: Long = 10, clockStepMillis: Long = 0, check: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!check()) {
        if (System.currentTimeMillis() > end) return false
        if (clockStepMillis > 0) ShadowLooper.idleMainLooper(clockStepMillis, TimeUnit.MILLISECONDS) else ShadowLooper.idleMainLooper()
        Thread.sleep(50)
    }
    ShadowLooper.idleMainLooper()
    return true
}

/** Starts an activity as Android would and runs the main looper for the given time. */
fun <T : Activity> launch(intent: Intent, idle: Duration = Duration.ofSeconds(2)): T {
    @Suppress("UNCHECKED_CAST")
    val cls = Class.forName(intent.component!!.className) as Class<T>
    val activity = Robolectric.buildActivity(cls, intent).setup().get()
    ShadowLooper.idleMainLooper(idle.toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS)
    return activity
}

/** The next activity the app started, started in turn; null when it started none. */
fun <T : Activity> followNext(idle: Duration = Duration.ofSeconds(2)): T? =
    shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { launch(it, idle) }

/** What the screen shows: the visible texts, top to bottom of the view tree. */
fun visibleTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Writes the activity reached, its visible texts and a PNG screenshot to dir. */
fun writeScreen(activity: Activity, dir: File) {
    dir.mkdirs()
    val root = activity.window.decorView
    File(dir, "activity.txt").writeText(activity.javaClass.name + "\n")
    File(dir, "texts.txt").writeText(visibleTexts(root).joinToString("\n") + "\n")
    val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    File(dir, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
