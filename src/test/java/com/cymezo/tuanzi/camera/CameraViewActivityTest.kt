package com.cymezo.tuanzi.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.core.StandInCamera
import androidx.camera.view.PreviewView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.config.CutOutDataHolder
import com.cymezo.tuanzi.followNext
import com.cymezo.tuanzi.launch
import com.cymezo.tuanzi.server
import com.cymezo.tuanzi.ui.WebActivity
import com.cymezo.tuanzi.ui.camera.CameraViewActivity
import com.cymezo.tuanzi.ui.cutout.CutActivity
import com.cymezo.tuanzi.ui.posture.PostureActivity
import com.cymezo.tuanzi.ui.setting.SettingActivity
import com.cymezo.tuanzi.ui.splash.SplashScreenActivity
import com.cymezo.tuanzi.ui.splash.WelComeActivity
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import java.security.Permission
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CameraViewActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // SPUtils keeps one preferences object for the whole class: each test says whether consent was given.
        SPUtils.getInstance().put("isReadTips", true)
    }

    /**
     * Launches the screen and idles the main looper for launch's default time; the camera may
     * still be starting afterwards.
     */
    private fun camera(): CameraViewActivity = launch(Intent(app, CameraViewActivity::class.java))

    /** The camera screen with the stand-in camera running behind its preview. */
    private fun previewing(): CameraViewActivity = camera().also {
        assertTrue(waitFor { (it.camera as StandInCamera?)?.isActive == true })
    }

    /** Runs the main looper, its clock moving, until check holds. */
    private fun settle(check: () -> Boolean) =
        assertTrue(waitFor(20, clockStepMillis = 100, check = check))

    /**
     * Takes and removes the next started intent; when none was started it is null and the caller's
     * !! fails.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    /**
     * The content view of the most recent popup window the app showed.
     */
    private fun popup(): View = shadowOf(app).latestPopupWindow.contentView

    // ---- start and consent

    @Test
    fun laterRunsGoFromTheSplashStraightToTheCamera() {
        // With firstActivity set, the splash skips the intro and starts the camera screen.
        SPUtils.getInstance().put("firstActivity", true)
        launch<Activity>(Intent(app, SplashScreenActivity::class.java))
        assertEquals(CameraViewActivity::class.java, followNext<Activity>()!!.javaClass)
    }

    @Test
    fun theIntroStartButtonOpensTheCamera() {
        val intro = launch<WelComeActivity>(Intent(app, WelComeActivity::class.java))
        intro.findViewById<View>(R.id.btn_start).performClick()
        assertEquals(CameraViewActivity::class.java.name, started().component!!.className)
        assertTrue(intro.isFinishing)
    }

    @Test
    fun agreeingToTheConsentSheetStartsThePreview() {
        // Without the flag the camera screen opens the consent sheet on start.
        SPUtils.getInstance().remove("isReadTips")
        val camera = camera()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<Button>(R.id.dialog_ok).performClick()
        assertTrue(SPUtils.getInstance().getBoolean("isReadTips"))
        // Agreeing stores the flag and then starts the camera, whose preview yields a bitmap.
        assertTrue(waitFor { (camera.camera as StandInCamera?)?.isActive == true && camera.findViewById<PreviewView>(R.id.viewFinder).bitmap != null })
    }

    @Test
    fun refusingTheConsentSheetExitsTheApp() {
        SPUtils.getInstance().remove("isReadTips")
        val camera = camera()
        val exits = ArrayList<Int>()
        // System.exit would end the test run: the exit is recorded and stopped here.
        System.setSecurityManager(object : SecurityManager() {
            // An empty checkPermission lets every other check pass, including the later
            // setSecurityManager(null).
            override fun checkPermission(perm: Permission) {}
            // Records the status and throws, so System.exit comes back to the click as a
            // SecurityException caught below.
            override fun checkExit(status: Int) {
                exits.add(status)
                throw SecurityException("exit $status")
            }
        })
        try {
            ShadowDialog.getLatestDialog().findViewById<Button>(R.id.dialog_cancel).performClick()
        } catch (e: SecurityException) {
        } finally {
            // Removed in finally so later tests run without this manager.
            System.setSecurityManager(null)
        }
        // The app asked to exit once, with status 0; the flag stays unset and no camera was
        // started.
        assertEquals(listOf(0), exits)
        assertTrue(camera.isFinishing)
        assertFalse(SPUtils.getInstance().getBoolean("isReadTips"))
        assertEquals(null, camera.camera)
    }

    // ---- the preview: tap to focus, pinch to zoom

    private fun touch(view: View, action: Int, vararg xy: Float) {
        // Coordinates come as x,y pairs, so the pointer count is half their number; pointer ids
        // run 0 to n-1, making the second pair pointer 1.
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
        val t = SystemClock.uptimeMillis()
        // Down time and event time are the same instant; no meta state, precision 1, touchscreen
        // source.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
    }

    @Test
    fun aTapFocusesWhereTappedAndAPinchZoomsWithoutFocusing() {
        val camera = previewing()
        val preview = camera.findViewById<PreviewView>(R.id.viewFinder)
        val stand = camera.camera as StandInCamera
        // A one-finger down and up at the same spot is a tap: one focus action with one autofocus
        // point.
        touch(preview, MotionEvent.ACTION_DOWN, 100f, 120f)
        touch(preview, MotionEvent.ACTION_UP, 100f, 120f)
        ShadowLooper.idleMainLooper()
        assertEquals(1, stand.focusCount)
        assertEquals(1, stand.lastFocusMeteringAction.meteringPointsAf.size)

        // The pointer-down action for pointer index 1, the index packed above the action bits.
        val second = MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
        touch(preview, MotionEvent.ACTION_DOWN, 100f, 50f)
        touch(preview, second, 100f, 50f, 100f, 350f)
        touch(preview, MotionEvent.ACTION_MOVE, 100f, 50f, 100f, 350f)
        // The fingers start 300 px apart (50 to 350) and end 600 px apart (50 to 650), a factor of
        // 2, hence the zoom ratio of 2.
        touch(preview, MotionEvent.ACTION_MOVE, 100f, 50f, 100f, 650f)
        touch(preview, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100f, 50f, 100f, 650f)
        touch(preview, MotionEvent.ACTION_UP, 100f, 50f)
        ShadowLooper.idleMainLooper()
        assertEquals(2f, stand.zoomRatio, 0.01f)
        // The pinch added no focus action.
        assertEquals(1, stand.focusCount)
    }

    @Test
    fun theScreenKeepsOneOrientationListenerAndStopsItWhenClosed() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // Adds an accelerometer so the screen has a sensor to register a listener on.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val screen = Robolectric.buildActivity(CameraViewActivity::class.java, Intent(app, CameraViewActivity::class.java)).setup()
        assertTrue(waitFor { screen.get().camera != null })
        screen.get().startCamera() // started again, as a tap on the shutter does before the camera is up
        ShadowLooper.idleMainLooper()
        // Starting a second time still leaves a single registered listener.
        assertEquals(1, sensors.listeners.size)
        screen.destroy()
        // Destroying the screen unregisters it.
        assertEquals(0, sensors.listeners.size)
    }

    // ---- the "more" popup

    @Test
    fun theMorePopupTurnsTheTorchOnCyclesTheCountdownAndOpensSettings() {
        val camera = previewing()
        camera.findViewById<View>(R.id.camera_more).performClick()
        val more = popup()
        more.findViewById<View>(R.id.lin_flash).performClick()
        assertTrue((camera.camera as StandInCamera).isTorchOn)
        val counts = (1..4).map {
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS) // taps closer than 500 ms are dropped
            more.findViewById<View>(R.id.click_time).performClick()
            camera.model.countDownTimer.value
        }
        // Four taps cycle the countdown 3, 7, 10 and back to 0.
        assertEquals(listOf(3, 7, 10, 0), counts)
        more.findViewById<View>(R.id.lin_setting).performClick()
        assertEquals(SettingActivity::class.java.name, started().component!!.className)
        // Opening settings also closes the popup.
        assertFalse(shadowOf(app).latestPopupWindow.isShowing)
    }

    // ---- how to play

    @Test
    fun howToPlayPagesOpenTheFaceDemoAndTheirWebPages() {
        val camera = camera()
        // Page titles in page order; each button is found by its title, since the pager's children
        // are not kept in page order and include neighbouring pages.
        val titles = listOf("任意换表情", "海量合影姿势", "遥控拍摄", "漫画合影")
        val opened = titles.mapIndexed { page, title ->
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
            camera.findViewById<View>(R.id.camera_tip).performClick()
            val pager = popup().findViewById<ViewPager>(R.id.viewPager)
            pager.setCurrentItem(page, false)
            var button: View? = null
            settle {
                button = pager.children.firstOrNull { it.findViewById<TextView>(R.id.title).text == title }?.findViewById(R.id.btn)
                button != null
            }
            button!!.performClick()
            assertFalse(shadowOf(app).latestPopupWindow.isShowing)
            // Each start is summed up as the target's simple class name plus its url extra, or its
            // faceNum extra (0 when absent) when it has no url.
            started().let { it.component!!.className.substringAfterLast('.') + " " + (it.getStringExtra("url") ?: it.getIntExtra("faceNum", 0)) }
        }
        assertEquals(listOf("TestFaceFactoryActivity 2", "WebActivity poseteach", "WebActivity remotshoot", "WebActivity cut"), opened)
        // Having used the tips, the top hint is hidden and the isClickCameraTip key is stored.
        assertEquals(View.GONE, camera.findViewById<View>(R.id.camera_top_tip).visibility)
        assertTrue(SPUtils.getInstance().contains("isClickCameraTip"))
    }

    // ---- the update prompt

    @Test
    fun anOlderVersionGetsTheUpdatePromptWhoseButtonOpensTheStorePage() {
        // This phone has 0.9 installed; the server's latest is 1.0.0. The start's version check runs again.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.9"
        // Runs the version check again now that the installed version reads 0.9.
        CutOutDataHolder.get().getVersion_2()
        // The camera screen is launched only after isNewVersion's value reads false.
        assertTrue(waitFor { CutOutDataHolder.get().isNewVersion().value == false })
        camera()
        val sheet = ShadowDialog.getLatestDialog()
        assertTrue(sheet.isShowing)
        assertEquals("团子相机新版本上线啦！", sheet.findViewById<TextView>(R.id.dialog_title).text.toString())
        sheet.findViewById<Button>(R.id.dialog_ok).performClick()
        ShadowLooper.idleMainLooper()
        val store = started()
        assertEquals(Intent.ACTION_VIEW, store.action)
        // The store link is a view intent whose data ends with the package's details query; the
        // data string is the failure message.
        assertTrue(store.dataString!!, store.dataString!!.endsWith("details?id=com.cymezo.tuanzi"))
        assertFalse(sheet.isShowing)
        // Confirming stores the offered version, 1.0.0.
        assertEquals("1.0.0", SPUtils.getInstance().getString("update_version"))
    }

    // ---- the home banner link, the cut-out button

    @Test
    fun theHomeBannerOpensItsLinkAfterThePermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val camera = camera()
        val link = camera.findViewById<View>(R.id.cut_out)
        // The banner turns visible once its data has loaded; the click then relies on the storage
        // permissions granted above.
        assertTrue(waitFor { link.visibility == View.VISIBLE })
        link.performClick()
        ShadowLooper.idleMainLooper()
        val web = started()
        assertEquals(WebActivity::class.java.name, web.component!!.className)
        // The banner's link opens WebActivity with the url extra cut.
        assertEquals("cut", web.getStringExtra("url"))
    }

    @Test
    fun theCutOutButtonOpensTheCutOutAfterTheStoragePermissionAndDropsItsDot() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Without first_cut_tip the dot shows on the cut-out button.
        SPUtils.getInstance().remove("first_cut_tip")
        val camera = camera()
        assertEquals(View.VISIBLE, camera.findViewById<View>(R.id.cut_tips).visibility)
        camera.findViewById<View>(R.id.camera_cut).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(CutActivity::class.java.name, started().component!!.className)
        assertEquals(View.GONE, camera.findViewById<View>(R.id.cut_tips).visibility)
        // A fresh camera screen hides the dot too, so the tap was stored, not only applied to this
        // view.
        assertEquals(View.GONE, camera().findViewById<View>(R.id.cut_tips).visibility)
    }

    // ---- the pairing sheet (its two roles are tested in connect/PairingTest)

    @Test
    fun theRemoteShootingPageBringsBackThePairingSheet() {
        // Built through a controller so the test can pause and resume it while the web page is in
        // front.
        val screen = Robolectric.buildActivity(CameraViewActivity::class.java, Intent(app, CameraViewActivity::class.java)).setup()
        val web = launch<WebActivity>(Intent(app, WebActivity::class.java).putExtra("url", "remotshoot"))
        screen.pause()
        web.re_Turn("remotshoot") // the page's "use it" button, through its AndroidJs bridge
        assertTrue(web.isFinishing)
        screen.resume()
        // On resume the camera screen opens its pairing sheet.
        assertTrue(screen.get().connectBsDialog!!.isShowing)
    }

    // ---- the pose overlay

    @Test
    fun aPoseSetFromTheLibraryShowsOverThePreviewUntilClosed() {
        val camera = camera()
        // Waits for the banner, which the pose overlay then hides.
        assertTrue(waitFor { camera.findViewById<View>(R.id.cut_out).visibility == View.VISIBLE })
        val poses = launch<PostureActivity>(Intent(app, PostureActivity::class.java))
        var list: RecyclerView? = null
        settle {
            list = poses.findViewById(R.id.recyclerView)
            list?.findViewHolderForAdapterPosition(0) != null
        }
        // The library's first pose; its dialog's btn_set applies it to the camera screen.
        list!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_set).performClick()

        val overlay = camera.findViewById<View>(R.id.floating_view)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(View.GONE, camera.findViewById<View>(R.id.cut_out).visibility)
        settle { camera.findViewById<ImageView>(R.id.posture_img).drawable != null }

        camera.findViewById<View>(R.id.posture_close).performClick()
        settle { overlay.visibility == View.GONE }
        // Closing hides the overlay but keeps the chosen pose in the model, and the banner comes
        // back.
        assertNotNull(camera.model.selectHomeData)
        assertEquals(View.VISIBLE, camera.findViewById<View>(R.id.cut_out).visibility)
    }
}
