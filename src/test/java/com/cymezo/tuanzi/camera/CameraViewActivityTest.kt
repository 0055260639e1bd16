package com.cymezo.tuanzi.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.widget.Button
import androidx.camera.core.StandInCamera
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.followNext
import com.cymezo.tuanzi.launch
import com.cymezo.tuanzi.server
import com.cymezo.tuanzi.ui.camera.CameraViewActivity
import com.cymezo.tuanzi.ui.splash.SplashScreenActivity
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CameraViewActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @Test
    fun laterRunsGoFromTheSplashStraightToTheCamera() {
        SPUtils.getInstance().put("firstActivity", true)
        launch<Activity>(Intent(app, SplashScreenActivity::class.java))
        assertEquals(CameraViewActivity::class.java, followNext<Activity>()!!.javaClass)
    }

    @Test
    fun agreeingToTheConsentSheetStartsThePreview() {
        val camera = launch<CameraViewActivity>(Intent(app, CameraViewActivity::class.java))
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<Button>(R.id.dialog_ok).performClick()
        assertTrue(SPUtils.getInstance().getBoolean("isReadTips"))
        assertTrue(waitFor { StandInCamera.current()?.isActive == true && camera.findViewById<androidx.camera.view.PreviewView>(R.id.viewFinder).bitmap != null })
    }
}
