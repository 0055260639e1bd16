/*
 * Drives the album screens against a Room database and files under the app's files folder. Each
 * test starts from empty tables, writes photo rows and their files with photo(), launches
 * AlbumActivity and reads the grid through shown(), where date titles and photo cells come as one
 * flat list. Taps go through tap(), which idles the main looper so the adapter's changes are laid
 * out before the next check. Database reads run on a spare thread through io(), and gone() checks
 * row, image and frame folder together.
 */
package com.cymezo.tuanzi.album

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.launch
import com.cymezo.tuanzi.server
import com.cymezo.tuanzi.roomdDb.AlbumData
import com.cymezo.tuanzi.roomdDb.AlbumRoomDatabase
import com.cymezo.tuanzi.ui.album.AlbumActivity
import com.cymezo.tuanzi.ui.album.AlbumInfoActivity
import com.cymezo.tuanzi.ui.camera.CameraViewActivity
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.visibleTexts
import com.cymezo.tuanzi.waitFor
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.concurrent.thread

/** The album: the grid of saved photos grouped by date, select and delete, and the photo viewer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AlbumTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each use calls getDatabase afresh with the
     * application and GlobalScope.
     */
    private val db get() = AlbumRoomDatabase.getDatabase(app, GlobalScope)
    /**
     * One day in milliseconds, 24 × 3600 × 1000 = 86,400,000, used to put photos on different
     * dates.
     */
    private val day = 24 * 3600 * 1000L
    private val t = 1_714_651_200_000L // 2024-05-02 12:00 UTC

    /**
     * Runs block on a new thread, joins it and rethrows any failure here; Room refuses queries on
     * the main thread by default, and the test thread is Robolectric's main thread. The join also
     * makes r visible after it.
     */
    private fun <T> io(block: () -> T): T {
        var r: Result<T>? = null
        thread { r = runCatching(block) }.join()
        return r!!.getOrThrow()
    }

    /**
     * Every test starts with an empty album, so shown() counts only the rows that test writes.
     */
    @Before
    fun clearAlbum() = io { db.clearAllTables() }

    /** A saved photo as the face editor writes it: the photo file, its frame folder and a shown (isShow 1) row. */
    private fun photo(ms: Long, withFile: Boolean = true): AlbumData {
        // The frame folder gets one file so gone() can see the folder removed along with the row.
        val dir = File(app.filesDir, "heying/$ms").apply { mkdirs(); File(this, "0").writeText("frame") }
        val img = File(app.filesDir, "$ms.jpg")
        // With withFile false the row still names an image path but no file is written there.
        if (withFile) img.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The id and the frame folder name are both ms, and the date text comes from
        // Util.timeStamp2Date, so tests compare date titles with row.date.
        val row = AlbumData(ms, "合影", 1, Util.timeStamp2Date(ms), "", dir.path, ArrayList(), "$ms", 1, img.path)
        runBlocking { db.albumDao().insert(row) }
        return row
    }

    /**
     * True only when exactly one row carries the id.
     */
    private fun stored(row: AlbumData) = io { db.albumDao().getCountWithId(row.id) } == 1
    /**
     * A photo counts as deleted only when its row, its image file and its frame folder are all
     * gone.
     */
    private fun gone(row: AlbumData) = !stored(row) && !File(row.img_path).exists() && !File(row.path).exists()
    private fun album(): AlbumActivity = launch(Intent(app, AlbumActivity::class.java))
    private fun Activity.grid() = findViewById<RecyclerView>(R.id.recyclerview)

    /** What the grid shows, top to bottom: a date title's text, or a photo cell's id (its transition name). */
    private fun Activity.shown(): List<String> = grid().children.mapNotNull { v ->
        v.findViewById<TextView>(R.id.title_date)?.text?.toString() ?: v.findViewById<View>(R.id.img)?.transitionName
    }.toList()

    /**
     * The laid-out cell whose image transition name is the row id; throws NoSuchElementException
     * when that cell is not on screen.
     */
    private fun Activity.cell(row: AlbumData) = grid().children.first { it.findViewById<View>(R.id.img)?.transitionName == "${row.id}" }
    /** A tap, then the main looper runs (layout and what the tap posted). */
    private fun View.tap() { assertTrue(performClick()); shadowOf(Looper.getMainLooper()).idle() }
    private fun Activity.click(id: Int) = findViewById<View>(id).tap()

    /**
     * Taps the cell, checks the started intent is AlbumInfoActivity with the row id as the id
     * extra (0 is only the missing-extra default), then launches it.
     */
    private fun openViewer(album: AlbumActivity, row: AlbumData): AlbumInfoActivity {
        album.cell(row).tap()
        val next = shadowOf(album).nextStartedActivity
        assertEquals(AlbumInfoActivity::class.java.name, next.component!!.className)
        assertEquals(row.id, next.getLongExtra("id", 0))
        return launch(next)
    }

    @Test
    fun theCameraAlbumButtonShowsThePhotosGroupedByDateNewestFirst() {
        // Two photos a minute apart and one a day earlier: the grid should read a's date title, b
        // (newer), a, c's date title, c, five entries.
        val a = photo(t); val b = photo(t + 60_000); val c = photo(t - day)
        server
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // Marks consent given, so the camera screen shows no consent sheet.
        SPUtils.getInstance().put("isReadTips", true)
        val camera = launch<CameraViewActivity>(Intent(app, CameraViewActivity::class.java))
        camera.click(R.id.camera_album)
        // Skips any other activity the camera screen started and takes the first AlbumActivity
        // intent; if none came, the sequence ends at null and first throws.
        val album = generateSequence { shadowOf(app).nextStartedActivity }
            .first { it.component?.className == AlbumActivity::class.java.name }.let { launch<AlbumActivity>(it) }
        assertTrue(waitFor { album.shown().size == 5 })
        assertEquals(listOf(a.date, "${b.id}", "${a.id}", c.date, "${c.id}"), album.shown())
        assertEquals(View.VISIBLE, album.findViewById<View>(R.id.edit).visibility)
    }

    @Test
    fun noPhotosShowTheEmptyViewWhoseButtonLeaves() {
        val album = album()
        // With no rows the grid shows the empty view and the edit button is hidden.
        assertTrue(waitFor { "还没有照片" in visibleTexts(album.grid()) })
        assertEquals(View.GONE, album.findViewById<View>(R.id.edit).visibility)
        album.grid().findViewById<View>(R.id.btn).tap()
        assertTrue(album.isFinishing)
    }

    @Test
    fun selectingADateGroupAndDeletingRemovesItsRowsAndFiles() {
        // Photos a and b fall on one date; c is a day earlier.
        val a = photo(t); val b = photo(t + 60_000); val c = photo(t - day)
        val album = album()
        assertTrue(waitFor { album.shown().size == 5 })
        // A photo checked and then cancelled stays.
        album.click(R.id.edit)
        album.cell(c).tap()
        assertTrue(album.cell(c).findViewById<CheckBox>(R.id.checkbox).isChecked)
        album.click(R.id.cancel)
        Thread.sleep(600) // the edit button takes one tap per 500 ms
        album.click(R.id.edit)
        // Child 0 is the first date title, so its select control checks both photos of that date,
        // a and b.
        album.grid().getChildAt(0).findViewById<View>(R.id.item_select).tap()
        album.click(R.id.delete)
        // Deleting removes the rows and files of a and b, and their date title goes with them,
        // leaving c's title and cell.
        assertTrue(waitFor { gone(a) && gone(b) && album.shown() == listOf(c.date, "${c.id}") })
        assertTrue(stored(c) && File(c.img_path).isFile)
        assertEquals(View.VISIBLE, album.findViewById<View>(R.id.edit).visibility)
        assertEquals(View.GONE, album.findViewById<View>(R.id.delete).visibility)
    }

    @Test
    fun tappingAPhotoOpensTheViewerThereAndBackReturnsTheGridToThePhotoShown() {
        // Thirty photos one day apart: each has its own title, so the grid holds 60 entries, and
        // rows[1] is the second newest photo.
        val rows = (0 until 30).map { photo(t - it * day) }
        val albumRun = Robolectric.buildActivity(AlbumActivity::class.java, Intent(app, AlbumActivity::class.java)).setup()
        val album = albumRun.get()
        assertTrue(waitFor { album.shown().size > 2 })
        val viewer = openViewer(album, rows[1])
        // The album is paused and stopped as Android does once the viewer covers it.
        albumRun.pause().stop()
        val pager = viewer.findViewById<RecyclerView>(R.id.recycler)
        // Page two of thirty, since rows[1] sits at index 1 of the newest-first list.
        assertEquals("2/30", viewer.findViewById<TextView>(R.id.num).text.toString())
        assertEquals(1, pager.getChildAdapterPosition(pager.getChildAt(0)))
        // Page to the last photo, then back: the grid scrolls to that photo's cell.
        pager.scrollToPosition(29)
        assertTrue(waitFor { pager.getChildAdapterPosition(pager.getChildAt(0)) == 29 })
        viewer.click(R.id.back)
        // 1001 is the result code the viewer sets on back; the same value is handed to
        // onActivityReenter below.
        assertEquals(1001, shadowOf(viewer).resultCode)
        val result = shadowOf(viewer).resultIntent
        assertEquals("${rows[29].id}", result.getStringExtra("back_id"))
        // As Android returns to the grid: the result to onActivityReenter, then the restart (which
        // lets the grid lay out again after the exit transition).
        album.onActivityReenter(1001, result)
        albumRun.restart().start().resume()
        assertTrue(waitFor { "${rows[29].id}" in album.shown() })
    }

    @Test
    fun deletingInTheViewerRemovesThatPhotoAndShowsTheNext() {
        val a = photo(t); val b = photo(t - day); val c = photo(t - 2 * day)
        val album = album()
        // Three photos on three dates: three titles and three cells.
        assertTrue(waitFor { album.shown().size == 6 })
        val viewer = openViewer(album, b)
        val pager = viewer.findViewById<RecyclerView>(R.id.recycler)
        viewer.click(R.id.delete)
        assertTrue(waitFor { gone(b) })
        // b was index 1 of 3; after its removal the viewer stays at index 1, which now holds c,
        // out of 2.
        assertEquals("2/2", viewer.findViewById<TextView>(R.id.num).text.toString())
        assertEquals(2, pager.adapter!!.itemCount)
        assertTrue(stored(a) && stored(c))
    }

    @Test
    fun photosWhoseFileIsGoneAreDropped() {
        // lost has a row and a frame folder but no image file.
        val a = photo(t); val lost = photo(t - day, withFile = false); val b = photo(t - 2 * day)
        val album = album()
        // Opening the grid drops lost's row and frame folder, while a and b show under their own
        // titles.
        assertTrue(waitFor { !stored(lost) && album.shown() == listOf(a.date, "${a.id}", b.date, "${b.id}") })
        assertFalse(File(lost.path).exists())
        // A file removed while the grid is open: the viewer says so, drops the row and closes.
        File(b.img_path).delete()
        val viewer = openViewer(album, b)
        assertEquals("该照片已被删除", ShadowToast.getTextOfLatestToast())
        assertTrue(viewer.isFinishing)
        assertTrue(waitFor { !stored(b) })
    }

    @Test
    fun checksSurviveScrollingTheGrid() {
        // Sixty photos one second apart, newest first: rows[59] is the first cell and rows[0] the
        // last.
        val rows = (0 until 60).map { photo(t + it * 1000L) }
        val album = album()
        assertTrue(waitFor { album.shown().size > 8 })
        album.click(R.id.edit)
        album.cell(rows[59]).tap()
        // Position 60 is the last one, one title plus 60 cells; scrolling there recycles the top
        // cells, so rows[59]'s check must come back from the data, not from the view.
        album.grid().scrollToPosition(60)
        assertTrue(waitFor { "${rows[0].id}" in album.shown() })
        album.grid().scrollToPosition(0)
        assertTrue(waitFor { "${rows[59].id}" in album.shown() })
        album.click(R.id.delete)
        assertTrue(waitFor { gone(rows[59]) })
        // Only the checked photo goes; the other 59 rows stay.
        assertTrue(rows.take(59).all { stored(it) })
    }
}
