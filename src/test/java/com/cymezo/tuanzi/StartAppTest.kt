package com.cymezo.tuanzi

import android.app.Activity
import com.cymezo.tuanzi.ui.splash.SplashScreenActivity
import com.cymezo.tuanzi.ui.splash.WelComeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start as Android does it: the Application, then the launcher activity from the manifest, following
 * each screen it opens. Writes what the screen shows to the folder named by start.out (README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartAppTest {
    @Test
    fun firstRunReachesTheIntroAndReportsTheStart() {
        server
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var screen: Activity = launch<Activity>(intent)
        assertEquals(SplashScreenActivity::class.java, screen.javaClass)
        assertTrue(waitFor { server.stats().keys.any { it.startsWith("dis/startup/") } })
        while (true) screen = followNext<Activity>() ?: break
        writeScreen(screen, File(System.getProperty("start.out")))
        assertEquals(WelComeActivity::class.java, screen.javaClass)
        assertTrue(visibleTexts(screen.window.decorView).isNotEmpty())
    }
}
