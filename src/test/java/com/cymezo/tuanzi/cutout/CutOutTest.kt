/*
 * Drives the cut-out screens under Robolectric with native graphics against `server`. Each test
 * checks what the screens show, which keys the server records in its stats, what gets written to
 * disk and the album database, and which intents get started. Every screen is opened through open,
 * which records its controller so close can tear it down after the test. Asynchronous work is
 * awaited with settle, which polls a condition while the looper clock advances. Pickers are
 * answered with pick, and canvas figures are found through figures, idle and tapHandle. One helper
 * edits the server's JSON by reflection, and that edit stays in place for the tests that run after
 * it.
 */
package com.cymezo.tuanzi.cutout

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Parcel
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.adpater.CutChooseFragmentPageAdapter
import com.cymezo.tuanzi.adpater.CutOutFragmentPage2Adapter
import com.cymezo.tuanzi.adpater.CutOutItemAdapter
import com.cymezo.tuanzi.entity.BriefBean
import com.cymezo.tuanzi.entity.BriefInfo
import com.cymezo.tuanzi.roomdDb.AlbumRoomDatabase
import com.cymezo.tuanzi.server
import com.cymezo.tuanzi.ui.cutout.CutActivity
import com.cymezo.tuanzi.ui.cutout.CutOutFragment
import com.cymezo.tuanzi.ui.cutout.CutOutOverActivity
import com.cymezo.tuanzi.ui.cutout.CutViewModel
import com.cymezo.tuanzi.ui.cutout.itemfragment.CutChooseFragment
import com.cymezo.tuanzi.ui.cutout.itemfragment.CutOutItemFragment
import com.cymezo.tuanzi.ui.view.SingleImageView
import com.cymezo.tuanzi.ui.view.SingleTouchView
import com.cymezo.tuanzi.visibleTexts
import com.cymezo.tuanzi.waitFor
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.GlobalScope
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.abs

/** The cut-out jobs against the server stand-in: templates, figures, import, backgrounds, save and share. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CutOutTest {
    /**
     * A getter, so each use reads the application Robolectric has set up for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Holds the controller of every activity opened by open, in opening order; close walks it
     * reversed so later screens are destroyed before the ones that started them, and runCatching
     * stops one failing teardown from skipping the rest.
     */
    private val opened = ArrayList<ActivityController<out Activity>>()

    @After
    fun close() = opened.reversed().forEach { runCatching { it.pause().stop().destroy() } }

    /**
     * The class is loaded from the intent's component name, so the intent must be explicit or the
     * !! throws; setup runs create, start and resume, and the one-second idle lets posted work run
     * before the activity is returned.
     */
    private fun <T : Activity> open(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val c = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup()
        opened += c
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        return c.get()
    }

    /** Runs the main looper, its clock moving, until check holds. */
    private fun settle(check: () -> Boolean) =
        assertTrue(waitFor(20, clockStepMillis = 100, check = check))

    /**
     * Reading server first forces that top-level value to be initialised before the screen sends
     * its first request.
     */
    private fun openCut(): CutActivity { server; return open(Intent(app, CutActivity::class.java)) }
    private fun canvas(a: Activity) = a.findViewById<FrameLayout>(R.id.frame_layout)
    /**
     * Only direct children of the canvas are matched, so figures of each type are counted apart;
     * when the frame layout is not found the list is empty rather than null.
     */
    private inline fun <reified T> figures(a: Activity) = canvas(a)?.children?.filterIsInstance<T>()?.toList().orEmpty()
    /**
     * Tests treat the screen as free once the rel_mark overlay is GONE, and they wait for that
     * before checking results.
     */
    private fun idle(a: Activity) = a.findViewById<View>(R.id.rel_mark).visibility == View.GONE

    private fun clickItem(list: RecyclerView, position: Int) {
        // Waits until the row at position is bound and its image has loaded, so the click never
        // lands on a row that is not laid out yet; if it never appears, settle fails the test
        // first.
        settle { list.findViewHolderForAdapterPosition(position)?.itemView?.findViewById<ImageView>(R.id.img)?.drawable != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * Coordinates are relative to group; down and up at the same point 50 ms apart make a tap, and
     * idling afterwards runs the click handling that the touch posted.
     */
    private fun tap(group: ViewGroup, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        group.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        group.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        ShadowLooper.idleMainLooper()
    }

    /** Taps the figure, then the handle at its top left (dx -1) or top right (dx 1). */
    private fun tapHandle(a: Activity, view: SingleTouchView, dx: Int) {
        // The first tap selects the figure so its handles respond; the second tap goes to the
        // corner, e.g. centre (100,150), width 60, height 120 and dx 1 give (130,90).
        val c = view.centerPoint
        tap(canvas(a), c.x, c.y)
        tap(canvas(a), c.x + dx * view.mViewWidth / 2f, c.y - view.mViewHeight / 2f)
    }

    /**
     * Writes a single-colour JPEG at quality 95 into the cache dir and returns the file; the same
     * name overwrites an earlier photo.
     */
    private fun photo(name: String, w: Int, h: Int, color: Int) = File(app.cacheDir, name).apply {
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    }

    /** A file that starts like a JPEG but holds no picture. */
    private fun brokenPhoto() = File(app.cacheDir, "broken.jpg").apply { writeBytes(byteArrayOf(-1, -40) + "not a picture".toByteArray()) }

    /**
     * BitmapFactory returns null when the bytes cannot be decoded, so callers fail at their first
     * pixel read.
     */
    private fun decode(file: File) = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    /** Answers the picker the screen opened last with this file. */
    private fun pick(a: Activity, file: File) {
        // nextStartedActivityForResult consumes the entry, so each call answers the next pending
        // request; replying with the same intent lets the activity match its request code.
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, asked.intent.action)
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** The template list from the server, then the first template of the first class ("海边"). */
    private fun openBeach(): CutActivity {
        val cut = openTemplate("风景", 0)
        // The template is ready only when the canvas holds two fixed images, one movable figure
        // and no overlay.
        settle { figures<SingleImageView>(cut).size == 2 && figures<SingleTouchView>(cut).size == 1 && idle(cut) }
        return cut
    }

    private fun openTemplate(className: String, position: Int): CutActivity {
        val cut = openCut()
        // The class titles only appear after the class list has arrived from the server, so the
        // page fragments exist only from this point on.
        settle { visibleTexts(cut.window.decorView).containsAll(listOf("风景", "节日")) }
        // first throws when no page carries className, which fails the test with no further
        // lookup.
        val page = cut.supportFragmentManager.fragments.filterIsInstance<CutChooseFragment>().first { it.data.class_name == className }
        val pager = cut.findViewById<ViewPager>(R.id.viewpager)
        // Switching the pager to the matching title makes that page's list lay out, so clickItem
        // can find its rows.
        pager.currentItem = (0 until pager.adapter!!.count).first { pager.adapter!!.getPageTitle(it) == className }
        clickItem(page.requireView().findViewById(R.id.recyclerView), position)
        return cut
    }

    @Test
    fun templatePlacesBackgroundAndFiguresWhereTheServerSays() {
        val cut = openBeach()
        assertTrue(server.stats().containsKey("cutout_statistics/visit/海边"))
        val bg = cut.findViewById<ImageView>(R.id.bg)
        assertEquals(200, (bg.drawable as BitmapDrawable).bitmap.width)
        // the sun: 40*40 at 140,20 of the background, not draggable
        val sun = figures<SingleImageView>(cut).single { it.mFigure!!.oss_link.endsWith("figure_sun.png") }
        // The sun's centre in background pixels is (140+20, 20+20) = (160,40); the image matrix
        // maps it to view coordinates, and a 2-pixel tolerance absorbs rounding.
        val centre = floatArrayOf(160f, 40f).also { bg.imageMatrix.mapPoints(it) }
        assertTrue(abs(sun.centerPoint.x - centre[0]) < 2 && abs(sun.centerPoint.y - centre[1]) < 2)
        assertTrue(figures<SingleTouchView>(cut).single().imageView.mFigure!!.is_human)
        assertTrue(cut.findViewById<Button>(R.id.img_save).isEnabled)
    }

    @Test
    fun aFigureIsReplacedByACutOutPhotoAndRemoved() {
        val cut = openBeach()
        val person = figures<SingleTouchView>(cut).single()
        // Defaults to 0 when no upload has been counted yet, so the +1 check below also holds on a
        // fresh server.
        val uploads = server.stats()["cutout3"] ?: 0
        // The top-right handle (dx 1) opens the photo picker for this figure.
        tapHandle(cut, person, 1)
        pick(cut, photo("me.jpg", 300, 400, Color.rgb(200, 60, 60)))
        settle { person.humanUrl.contains("/files/cut/") && idle(cut) }
        assertEquals(uploads + 1, server.stats()["cutout3"])
        val shown = person.imageView.bitmap.let { it.getPixel(it.width / 2, it.height / 2) }
        assertTrue(Color.red(shown) > 150 && Color.green(shown) < 120) // the red photo, as the stand-in cuts it

        // The top-left handle (dx -1) removes the figure from the canvas.
        tapHandle(cut, person, -1)
        assertTrue(figures<SingleTouchView>(cut).isEmpty())
        assertEquals(listOf("figure_sun.png"), figures<SingleImageView>(cut).map { it.mFigure!!.oss_link.substringAfterLast('/') })
    }

    @Test
    fun importedSamplePhotoIsPlacedThenOwnBackgroundSetAndRemoved() {
        val cut = openCut()
        // The button opens a bottom-sheet dialog, and its list's first row is a sample photo that
        // gets imported and cut out.
        cut.findViewById<View>(R.id.icon_choose).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        clickItem(sheet.findViewById(R.id.recyclerView), 0)
        settle { figures<SingleTouchView>(cut).size == 1 && idle(cut) }
        val person = figures<SingleTouchView>(cut).single()
        assertTrue(person.humanUrl.contains("/files/cut/"))
        assertTrue("自定义" in visibleTexts(cut.window.decorView))

        // The "自定义" class only exists after an import, so its item fragment is looked up by class
        // name after the figure appears.
        val own = cut.supportFragmentManager.fragments.filterIsInstance<CutOutItemFragment>().first { it.data.class_name == "自定义" }
        val items = own.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        clickItem(items, 0) // 本地
        pick(cut, photo("bg.jpg", 240, 160, Color.rgb(40, 120, 200)))
        val bg = cut.findViewById<ImageView>(R.id.bg)
        settle { (bg.drawable as BitmapDrawable).bitmap.width == 240 }

        Thread.sleep(900) // the list takes one tap in 800 ms
        clickItem(items, 1) // 删除背景
        ShadowLooper.idleMainLooper()
        // After the background is deleted the canvas shows some other bitmap, while the imported
        // figure stays attached.
        assertTrue((bg.drawable as BitmapDrawable).bitmap.width != 240)
        assertTrue(person.imageView.parent != null)
        cut.findViewById<Button>(R.id.img_save).performClick()
        ShadowLooper.idleMainLooper()
        // Saving with no background is refused with this toast rather than opening the result
        // screen.
        assertEquals("请检查画布中是否有背景", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveWritesThePictureAndOpensTheResultScreen() {
        val cut = openBeach()
        cut.findViewById<Button>(R.id.img_save).performClick()
        // The save statistic is awaited first, so the result screen intent has been started by the
        // time it is read.
        settle { server.stats().containsKey("cutout_statistics/save/海边") }
        val next = shadowOf(cut).nextStartedActivityForResult
        assertEquals(CutOutOverActivity::class.java.name, next.intent.component!!.className)
        val path = next.intent.getStringExtra("url")!!
        val saved = decode(File(path))
        // The saved picture takes the size of the 200×300 background, not the size of the view.
        assertEquals(200 to 300, saved.width to saved.height)
        // the sun is drawn where the template puts it (its centre at 160,40 of the background)
        val sun = decode(File("stubs/server-data/img/figure_sun.png")).getPixel(20, 20)
        val got = saved.getPixel(160, 40)
        assertTrue(abs(Color.red(sun) - Color.red(got)) < 16 && abs(Color.green(sun) - Color.green(got)) < 16 && abs(Color.blue(sun) - Color.blue(got)) < 16)
        val db = AlbumRoomDatabase.getDatabase(app, GlobalScope).openHelper.readableDatabase
        // The album row is written asynchronously, so the query is repeated until it finds the
        // saved path marked shown with type "合影".
        settle { db.query("select type from album_table where path = ? and isShow = 1", arrayOf(path)).use { it.moveToFirst() && it.getString(0) == "合影" } }

        // share to WeChat (installed here) after the storage permission
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.tencent.mm"; applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" } })
        val wx = ComponentName("com.tencent.mm", "com.tencent.mm.ShareImgUI")
        pm.addActivityIfNotPresent(wx)
        pm.addIntentFilterForActivity(wx, IntentFilter(Intent.ACTION_SEND).apply { addDataType("image/*") })
        // Permissions are granted before the screen opens, so sharing goes ahead without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val over = open<CutOutOverActivity>(next.intent)
        over.findViewById<View>(R.id.lin_wx).performClick()
        settle { server.stats().containsKey("cutout_statistics/share/海边") }
        // Drains started activities until a SEND intent; generateSequence ends at null, so first
        // throws when none was started.
        val shared = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_SEND }
        assertEquals("com.tencent.mm", shared.`package`)

        // cut again: back to the templates
        over.findViewById<View>(R.id.lin_recut).performClick()
        // The result is delivered to cut by hand, with the same intent it used to start the result
        // screen.
        assertEquals(999, shadowOf(over).resultCode)
        shadowOf(cut).receiveResult(next.intent, 999, shadowOf(over).resultIntent)
        // Result code 999 makes the cut screen drop its CutOutFragment and show the template title
        // again.
        settle { cut.supportFragmentManager.fragments.none { it is CutOutFragment } }
        assertTrue(cut.findViewById<View>(R.id.tool_title).isShown)

        // home: closes both screens
        val again = open<CutOutOverActivity>(next.intent)
        // The home button finishes both the result screen and the cut screen that started it.
        again.findViewById<View>(R.id.re_home).performClick()
        assertTrue(cut.isFinishing && again.isFinishing)
    }

    @Test
    fun aPhotoTheServerCannotCutShowsTheFailureAndFreesTheScreen() {
        val cut = openCut()
        cut.findViewById<View>(R.id.icon_choose).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.lin_album).performClick()
        // A text file stands in for a photo, so the server's cut fails and the failure dialog
        // should appear.
        pick(cut, File(app.cacheDir, "notes.txt").apply { writeText("not a picture") })
        settle { "抠图失败" in visibleTexts(ShadowDialog.getLatestDialog().window!!.decorView) }
        settle { idle(cut) }
        // Nothing may be placed on the canvas after a failed cut.
        assertTrue(figures<SingleImageView>(cut).isEmpty())
    }

    /** Gives the server stand-in a 节日 template, 烟花, whose figure location is mistyped ("70 140"). */
    private fun serveMistypedTemplate() {
        // Reads private fields by reflection, so this depends on server holding a field api that
        // holds a field cutout.
        fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
        val cutout = field(field(server, "api"), "cutout") as JsonObject
        // The server outlives each test, so this guard keeps a second call from adding the
        // template twice.
        if (cutout.getAsJsonObject("specifications").has("烟花")) return
        // Appends the template to the second class in the list, which this test opens as 节日.
        cutout.getAsJsonArray("classes")[1].asJsonObject.getAsJsonArray("brief_info")
            .add(JsonParser.parseString("""{"name": "烟花", "oss_link": "img/cut_party.png", "weight": 2}"""))
        cutout.getAsJsonObject("specifications").add("烟花", JsonParser.parseString("""{"background": {"original": "img/cut_party.png", "thumbnail": "img/cut_party.png"},
            "figure": [{"location": "70 140", "size": "60*120", "angle": 0, "is_cutout": true, "color_in": [255, 255, 255], "color_out": [200, 80, 120],
            "thickness_in": "2", "thickness_out": "2", "weight": 1, "oss_link": "img/figure_person.png", "is_change": true, "is_drag": true, "is_human": true}]}"""))
    }

    @Test
    fun aTemplateFigureWithAMistypedLocationIsReportedAndLeft() {
        serveMistypedTemplate()
        val cut = openTemplate("节日", 1)
        settle { ShadowToast.getTextOfLatestToast() == "素材加载失败！" }
        // After the failure the cut-out fragment is removed again, so the screen returns to the
        // template list.
        settle { cut.supportFragmentManager.fragments.none { it is CutOutFragment } }
    }

    @Test
    fun anImportedPhotoWhoseCutOutCannotBeShownIsReportedAndFreesTheScreen() {
        val cut = openCut()
        cut.findViewById<View>(R.id.icon_choose).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.lin_album).performClick()
        pick(cut, brokenPhoto())
        settle { ShadowToast.getTextOfLatestToast() == "素材加载失败！" }
        settle { idle(cut) }
    }

    @Test
    fun aReplacementWhoseCutOutCannotBeShownIsReportedAndFreesTheScreen() {
        val cut = openBeach()
        tapHandle(cut, figures<SingleTouchView>(cut).single(), 1)
        pick(cut, brokenPhoto())
        settle { ShadowToast.getTextOfLatestToast() == "素材加载失败！" }
        settle { idle(cut) }
    }

    @Test
    fun aCropWrittenOnlyToTheOutputFileIsUploaded() {
        val cut = openBeach()
        val person = figures<SingleTouchView>(cut).single()
        tapHandle(cut, person, 1)
        // The photo is large enough that a crop activity is started before any upload.
        pick(cut, photo("big.jpg", 600, 1200, Color.rgb(200, 60, 60))) // large enough to be cropped first
        val crop = shadowOf(cut).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION") val out = crop.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The crop result carries no data, only the file at EXTRA_OUTPUT, so the cropped photo is
        // written there and a null intent is returned.
        photo("cropped.jpg", 300, 600, Color.rgb(200, 60, 60)).copyTo(File(out.path!!), true)
        shadowOf(cut).receiveResult(crop, Activity.RESULT_OK, null)
        settle { person.humanUrl.contains("/files/cut/") && idle(cut) }
    }

    @Test
    fun moreShareWithoutAPictureSaysSharingFailed() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Opened without a "url" extra, so the screen has no picture to share.
        val over = open<CutOutOverActivity>(Intent(app, CutOutOverActivity::class.java))
        over.findViewById<View>(R.id.lin_more).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals("分享失败！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun pagesTheSystemRecreatesFromTheirSavedArgumentsKeepTheirClass() {
        val cut = openBeach()
        val fm = cut.supportFragmentManager
        // Mirrors recreation: the factory builds the fragment by class name, and its arguments go
        // through a Parcel and are read back with the app's class loader so custom parcelables
        // resolve.
        fun rebuilt(f: Fragment) = fm.fragmentFactory.instantiate(app.classLoader, f.javaClass.name).apply {
            arguments = Parcel.obtain().run { writeBundle(f.arguments); setDataPosition(0); readBundle(app.classLoader) }
        }
        val choose = fm.fragments.filterIsInstance<CutChooseFragment>().first()
        assertEquals(choose.data, (rebuilt(choose) as CutChooseFragment).data)
        val item = fm.fragments.filterIsInstance<CutOutItemFragment>().first()
        assertEquals(item.data, (rebuilt(item) as CutOutItemFragment).data)
    }

    @Test
    fun anEmptyClassListShowsTheNoNetworkView() {
        val cut = openCut()
        // Sets an empty class list straight on the view model, as if the server had returned no
        // classes.
        ViewModelProvider(cut).get(CutViewModel::class.java).classLiveData.value = arrayListOf()
        assertTrue(cut.findViewById<View>(R.id.nonet).isShown && !cut.findViewById<View>(R.id.viewpager).isShown)
    }

    @Test
    fun cutOutAdaptersKeepTitlesItemsAndPagesInStep() {
        val cut = openCut()
        // Each bean has one BriefInfo, so joining two beans gives two rows.
        fun bean(name: String) = BriefBean(arrayListOf(BriefInfo(name, "", 0)), name, 0)
        val titled = CutChooseFragmentPageAdapter(cut.supportFragmentManager)
        // A,B then insert 我的 at 1 gives A,我的,B; removing index 2 leaves A,我的.
        titled.setData(arrayListOf(CutChooseFragment.newInstance(bean("A")), CutChooseFragment.newInstance(bean("B"))), listOf("A", "B"))
        titled.addFragmentAtPosition(1, CutChooseFragment.newInstance(bean("我的")))
        titled.removeFragmentAtPosition(2)
        val items = CutOutItemAdapter(Fragment(), 0).apply { setItem(bean("A").brief_info + bean("B").brief_info) }

        val pages = CutOutFragmentPage2Adapter(cut)
        // The ViewPager2 must be attached to the window, or its adapter never adds the fragments.
        cut.findViewById<ViewGroup>(android.R.id.content).addView(ViewPager2(cut).apply { adapter = pages })
        val first = CutOutItemFragment.newInstance(bean("A"))
        val second = CutOutItemFragment.newInstance(bean("B"))
        pages.setData(listOf(first))
        settle { first.isAdded }
        pages.setData(listOf(second))
        // The result is kept, not asserted, so it is checked together with the titles and the row
        // count in one comparison.
        val shown = waitFor(20, clockStepMillis = 100) { second.isAdded }
        // the titles after an insert at 1 and a removal at 2, one row per item, the new page shown
        assertEquals(listOf("A", "我的", 2, true), (0 until titled.count).map { titled.getPageTitle(it).toString() } + items.itemCount + shown)
    }
}
