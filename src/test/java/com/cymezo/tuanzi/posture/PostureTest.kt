/*
 * Robolectric tests of the pose library screen, whose tabs, pages and collection come from the
 * server, with the collection kept per device by android id. The file-level helpers read the tab
 * titles, find the grid of the one resumed page, and launch the screen after granting storage.
 * PostureTest.open sets the server's collection to exactly the given ids with DELETE and POST
 * calls before launching, and preview taps a pose and waits for its sheet. PostureOfflineTest is
 * its own class so that server is first referenced only after the screen's first load has failed.
 */
package com.cymezo.tuanzi.posture

import android.Manifest
import android.app.Dialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.cymezo.tuanzi.Constants
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.adpater.PostureFragmentPage2Adapter
import com.cymezo.tuanzi.adpater.PostureFragmentPageAdapter
import com.cymezo.tuanzi.entity.ClassInfo
import com.cymezo.tuanzi.launch
import com.cymezo.tuanzi.server
import com.cymezo.tuanzi.ui.posture.PostureActivity
import com.cymezo.tuanzi.ui.posture.PostureFragment
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.waitFor
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * A getter, so each use gets the application of the test now running.
 */
private val app get() = RuntimeEnvironment.getApplication()

/**
 * The titles in tab order, or an empty list when the layout has no tabs.
 */
private fun titles(a: PostureActivity) =
    a.findViewById<TabLayout>(R.id.tab).let { tab -> (0 until tab.tabCount).map { tab.getTabAt(it)!!.text.toString() } }

/** The grid of the page on screen (the only resumed page). */
private fun grid(a: PostureActivity): RecyclerView? = a.supportFragmentManager.fragments
    .filterIsInstance<PostureFragment>().firstOrNull { it.isResumed }?.view?.findViewById(R.id.recyclerView)

/**
 * Storage is granted before launch so the screen can open without a permission request.
 */
private fun launchPostures(): PostureActivity {
    shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    return launch(Intent(app, PostureActivity::class.java))
}

/** The pose library against the server stand-in (poses.json: 单人 with 站姿 101,102 and 坐姿 103; 多人 with 双人 104). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PostureTest {
    /**
     * The uuid is this device's android id, so the collection read and changed here is the one the
     * screen shows.
     */
    private fun collectionUrl() = URL(System.getProperty("tuanzi.server") + "api/v1/user_collection?uuid=" + Util.getAndroidId(app))

    /** The material ids the server holds as this device's collection. */
    private fun collected(): List<Int> = JsonParser.parseString(collectionUrl().readText()).asJsonObject
        .getAsJsonArray("data").map { it.asJsonObject.get("id").asInt }

    /** Like waitFor, with the main looper's clock running too (the preview places its heart 50 ms after the picture). */
    private fun until(check: () -> Boolean) = waitFor(clockStepMillis = 10, check = check)

    /** Glide is one for the whole run: its loads of one test must not call back into the next. */
    @After
    fun stopGlide() = Glide.tearDown()

    /** Opens the library with the server's collection for this device made exactly these ids. */
    private fun open(vararg collection: Int): PostureActivity {
        // Referencing server brings it up before the collection calls below.
        server
        fun send(method: String, id: Int) {
            val c = URL("${collectionUrl()}&material_id=$id").openConnection() as HttpURLConnection
            c.requestMethod = method
            // Every change must get 200, or the collection would not match what the test expects.
            assertEquals(200, c.responseCode)
        }
        // Every id now collected is removed before the given ones are added, so open() with no ids
        // leaves the collection empty.
        collected().forEach { send("DELETE", it) }
        collection.forEach { send("POST", it) }
        val a = launchPostures()
        // The screen counts as ready once the resumed page's grid has at least one pose.
        assertTrue(until { (grid(a)?.adapter?.itemCount ?: 0) > 0 })
        return a
    }

    /** Taps a pose of the page on screen and returns its preview sheet once the picture is in. */
    private fun preview(a: PostureActivity, position: Int): Dialog {
        grid(a)!!.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // The sheet is taken right after the click, while its picture may still be loading.
        val sheet = ShadowDialog.getLatestDialog()
        // rel_heart becomes visible only once the picture is in, so the sheet is complete past
        // this wait.
        assertTrue(until { sheet.findViewById<View>(R.id.rel_heart).visibility == View.VISIBLE })
        return sheet
    }

    @Test
    fun collectionAndCategoriesFromTheServerFillTheTabsAndPages() {
        // Collecting 103 adds the 我的 tab in front, and its page shows that single pose.
        val a = open(103)
        assertEquals(listOf("我的", "单人", "多人"), titles(a))
        assertEquals(1, grid(a)!!.adapter!!.itemCount)
        // A collected pose previews with the filled heart.
        assertEquals(View.VISIBLE, preview(a, 0).findViewById<View>(R.id.heart_lottie).visibility)
        ShadowDialog.getLatestDialog().dismiss()

        // Page 1 is 单人, which holds 101 and 102.
        a.findViewById<ViewPager>(R.id.viewpager).currentItem = 1
        assertTrue(until { grid(a)?.adapter?.itemCount == 2 })
        val radios = (grid(a)!!.parent.parent as View).findViewById<RadioGroup>(R.id.radioGroup)
        assertEquals(listOf("站姿", "坐姿"), (0 until radios.childCount).map { (radios.getChildAt(it) as RadioButton).text })
        (radios.getChildAt(1) as RadioButton).performClick()
        assertTrue(until { grid(a)!!.adapter!!.itemCount == 1 })
    }

    @Test
    fun heartCollectsAndUncollectsOnTheServerWithTheMyTab() {
        // With nothing collected, the first page is 单人 and pose 0 is 101.
        val a = open()
        val sheet = preview(a, 0)
        // heart_bg collects the pose and heart_lottie uncollects it; the 我的 tab comes and goes
        // with the collection.
        sheet.findViewById<View>(R.id.heart_bg).performClick()
        assertTrue(waitFor { collected() == listOf(101) })
        assertEquals(listOf("我的", "单人", "多人"), titles(a))

        sheet.findViewById<View>(R.id.heart_lottie).performClick()
        assertTrue(waitFor { collected().isEmpty() })
        assertEquals(listOf("单人", "多人"), titles(a))
    }

    /** (The pose over the camera preview is CameraViewActivityTest's.) */
    @Test
    fun setMarksThePoseUsedOnTheServerAndCloses() {
        val a = open()
        // The counter is read before tapping, since other tests may have used pose 101 already.
        val used = server.stats()["used_material/101"] ?: 0
        preview(a, 0).findViewById<View>(R.id.btn_set).performClick()
        // The screen finishes on the tap itself, while the server's count may only change later.
        assertTrue(a.isFinishing)
        assertTrue(waitFor { (server.stats()["used_material/101"] ?: 0) == used + 1 })
    }

    @Test
    fun shareRendersTheShareImageAndOpensTheShareSheet() {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val ui = ComponentName("com.tencent.mm", "com.tencent.mm.ShareUI")
        pm.addActivityIfNotPresent(ui)
        pm.addIntentFilterForActivity(ui, IntentFilter(Intent.ACTION_SEND).apply { addDataType("image/*") })
        val a = open()
        // Files already in the temp folder are recorded so the shared image can be told apart from
        // them.
        val before = File(Constants.DRI_TEMP).listFiles()?.toSet() ?: emptySet()
        preview(a, 0).findViewById<View>(R.id.share).performClick()
        assertTrue(until { ShadowDialog.getLatestDialog().findViewById<View>(R.id.wx) != null })
        val shareSheet = ShadowDialog.getLatestDialog()
        assertTrue(shareSheet.isShowing)
        // single fails unless sharing created exactly one new file, and that file must not be
        // empty.
        assertTrue(File(Constants.DRI_TEMP).listFiles()!!.single { it !in before }.length() > 0)

        shareSheet.findViewById<View>(R.id.wx).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("com.tencent.mm", shadowOf(app).nextStartedActivity.`package`)
    }

    @Test
    fun pagesAddedOrRemovedPastTheFirstKeepTheirTitles() {
        val a = open(103)
        val pages = a.findViewById<ViewPager>(R.id.viewpager).adapter as PostureFragmentPageAdapter
        // Position 3 comes right after the three pages already there.
        pages.addFragmentAtPosition(3, PostureFragment.newInstance(ClassInfo("我的", -1, arrayListOf(), 0)))
        assertEquals(listOf("我的", "单人", "多人", "我的"), titles(a))
        // Removing position 1 drops 单人, and the other titles stay in order.
        pages.removeFragmentAtPosition(1)
        assertEquals(listOf("我的", "多人", "我的"), titles(a))
        pages.removeAll()
        assertEquals(emptyList<String>(), titles(a))
    }

    @Test
    fun recreatingTheScreenKeepsItsPosePages() {
        server
        val run = Robolectric.buildActivity(PostureActivity::class.java, Intent(app, PostureActivity::class.java)).setup()
        assertTrue(until { (grid(run.get())?.adapter?.itemCount ?: 0) > 0 })
        // recreate destroys the activity and builds a new one, which must fill its grid again.
        run.recreate()
        assertTrue(until { (grid(run.get())?.adapter?.itemCount ?: 0) > 0 })
    }

    @Test
    fun leavingBeforeThePreviewPictureIsInDoesNotCrash() {
        server
        val run = Robolectric.buildActivity(PostureActivity::class.java, Intent(app, PostureActivity::class.java)).setup()
        assertTrue(until { (grid(run.get())?.adapter?.itemCount ?: 0) > 0 })
        grid(run.get())!!.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The sheet is dismissed and the screen destroyed while the preview picture is still
        // loading.
        ShadowDialog.getLatestDialog().dismiss()
        run.pause().stop().destroy()
        // The result is ignored; this only lets time pass so a late callback would run, and the
        // test passes if nothing throws.
        waitFor(3) { false } // the picture's load would have called back by now
    }

    @Test
    fun aNewSetDataOfThePage2AdapterShowsItsPages() {
        val a = launchPostures()
        // The pager gets a generated id before the adapter is attached.
        val pager = ViewPager2(a).apply { id = View.generateViewId() }
        a.addContentView(pager, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val pages = PostureFragmentPage2Adapter(a).also { pager.adapter = it }
        fun page(name: String) = PostureFragment.newInstance(ClassInfo(name, 0, arrayListOf(), 0))
        val first = page("一")
        // Each setData replaces all pages, and the new page must reach resumed.
        pages.setData(listOf(first), listOf("一"))
        assertTrue(until { first.isResumed })
        val second = page("二")
        pages.setData(listOf(second), listOf("二"))
        assertTrue(until { second.isResumed })
    }
}

/** The library with the server down: its own class, so its JVM has no server stand-in until the test starts it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PostureOfflineTest {
    @Test
    fun failedLoadShowsTheReloadViewAndReloadLoadsThePoses() {
        val a = launchPostures()
        // With no server yet the first load fails, so the reload view shows and the pager is
        // hidden.
        assertTrue(waitFor { a.findViewById<View>(R.id.nonet).visibility == View.VISIBLE })
        assertEquals(View.GONE, a.findViewById<View>(R.id.viewpager).visibility)

        // The server is referenced only now, so the reload that follows is the first request able
        // to succeed.
        server
        a.findViewById<View>(R.id.btn_reload).performClick()
        assertTrue(waitFor { a.findViewById<View>(R.id.viewpager).visibility == View.VISIBLE && titles(a).isNotEmpty() })
        assertEquals(View.GONE, a.findViewById<View>(R.id.nonet).visibility)
    }
}
