/*
 * Robolectric tests that drive the camera screen's shutter and the face editor through their
 * views, with native graphics so every bitmap carries real pixels to compare. Each editor test
 * launches the camera activity first, fills its frameList and frameBytes with the wanted burst,
 * and only then opens the editor with the extras the shutter sends, since the editor's frames are
 * the camera's burst. Tests wait with until, which moves the main looper's clock in 100 ms steps
 * while work on other threads goes on. Assertions read the shown bitmap, dialogs, toasts, the
 * server's stats and the album database. tearDown clears the FrameSource property that one test
 * sets, so later tests in the same run get the default frames.
 */
package com.cymezo.tuanzi.facefactory

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.camera.core.FrameSource
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.entity.EventCameraEntity
import com.cymezo.tuanzi.entity.FaceItem
import com.cymezo.tuanzi.entity.Point
import com.cymezo.tuanzi.entity.frameBean
import com.cymezo.tuanzi.launch
import com.cymezo.tuanzi.roomdDb.AlbumData
import com.cymezo.tuanzi.roomdDb.AlbumRoomDatabase
import com.cymezo.tuanzi.server
import com.cymezo.tuanzi.ui.camera.CameraViewActivity
import com.cymezo.tuanzi.ui.facefactory.FaceFactoryActivity
import com.cymezo.tuanzi.ui.facefactory.TestFaceFactoryActivity
import com.cymezo.tuanzi.ui.view.FacePointView
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.waitFor
import kotlinx.coroutines.GlobalScope
import org.junit.After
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * Taking a photo on the camera screen and the face editor. The editor's frames are the camera's
 * burst; where a test needs frames that differ it puts the sample pictures of assets/test/ there
 * (two faces, left and right; "a-b.png" has expression a on the left face and b on the right one).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceFactoryTest {
    /**
     * A getter, so every use asks RuntimeEnvironment for the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Referencing server brings it up before any screen sends a request; the preference and
        // the permissions are also in place before any activity starts.
        server
        SPUtils.getInstance().put("isReadTips", true)
        // With camera and storage granted, the camera screen opens without a permission request.
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    @After
    fun tearDown() {
        // tooFewFacesGiveNoExpressionsAndTheRetakeMessage points this property at a face-free
        // picture; left set, later shutter tests would get that picture as their frames.
        System.clearProperty(FrameSource.PROPERTY)
    }

    /** Runs the main looper, its clock moving on, until check holds; the work runs on other threads too. */
    private fun until(check: () -> Boolean) = waitFor(60, clockStepMillis = 100, check = check)

    /**
     * use closes the asset stream once the bitmap is decoded.
     */
    private fun asset(name: String): Bitmap = app.assets.open("test/$name").use { BitmapFactory.decodeStream(it) }

    /**
     * 600 by 800 pixels of one flat colour with no face in it; its red channel is 100.
     */
    private fun plain(): Bitmap = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(100, 150, 200)) }

    /** Two faces taller than wide, in the sample pictures' skin colour. */
    private fun tallFaces(): Bitmap = plain().also {
        // The colour is read from pixel (170, 280) of 1-1.png, so the painted faces match the
        // sample pictures' colour.
        val skin = Paint().apply { color = asset("1-1.png").getPixel(170, 280) }
        // Each oval is 120 wide (110 to 230, 370 to 490) and 200 tall (220 to 420), centred on x
        // 170 and 430, the same columns mouthIsOpen reads.
        Canvas(it).apply { drawOval(RectF(110f, 220f, 230f, 420f), skin); drawOval(RectF(370f, 220f, 490f, 420f), skin) }
    }

    private fun camera(): CameraViewActivity = launch(Intent(app, CameraViewActivity::class.java))

    /** The shutter on the camera screen, then the screen it opened. */
    private fun shutter(camera: CameraViewActivity): Intent {
        // The click only asks for the next screen; the start is recorded later, once the shutter's
        // work finishes.
        camera.findViewById<View>(R.id.camera_take).performClick()
        // peekNextStartedActivity leaves the intent in place, so nextStartedActivity on the next
        // line can still take it.
        assertTrue(until { shadowOf(app).peekNextStartedActivity() != null })
        return shadowOf(app).nextStartedActivity
    }

    /** The editor on the given burst, opened as the camera screen opens it. */
    private fun editor(frames: List<Bitmap>, faceNum: Int = 2): FaceFactoryActivity {
        // The camera activity has to exist before the editor opens, because the editor takes its
        // frames from it.
        val camera = camera()
        // Both lists are cleared so the burst holds exactly these frames, with frameList and
        // frameBytes the same length and in the same order.
        camera.frameList.clear()
        camera.frameBytes.clear()
        for (b in frames) {
            // The 0 passed to frameBean sits alongside the rotation extra, which is also 0.
            camera.frameList.add(frameBean(b, b.width, b.height, 0))
            camera.frameBytes.add(Util.Pixels2BGR(b))
        }
        // These extras match the ones shutterCountsTheFacesAndOpensTheEditor checks the shutter
        // sends, so the editor starts as it would after a real shot.
        return launch(
            Intent(app, FaceFactoryActivity::class.java).putExtra("radio", 0).putExtra("rotation", 0)
                .putExtra("bestIndex", 0).putExtra("faceNum", faceNum)
        )
    }

    /**
     * The cast throws ClassCastException if main_img holds any drawable other than a
     * BitmapDrawable.
     */
    private fun shown(activity: android.app.Activity): Bitmap =
        (activity.findViewById<ImageView>(R.id.main_img).drawable as BitmapDrawable).bitmap

    /**
     * Null until the editor adds its FacePointView to frame_layout, which is why tests poll this
     * helper with until.
     */
    private fun facePointView(activity: android.app.Activity): FacePointView? =
        activity.findViewById<FrameLayout>(R.id.frame_layout).let { f ->
            (0 until f.childCount).map { f.getChildAt(it) }.filterIsInstance<FacePointView>().firstOrNull()
        }

    /** Taps face i of the boxes drawn over the photo. */
    private fun tapFace(view: FacePointView, i: Int) {
        // points are boxes in the photo's own pixels, while the touch goes in view coordinates.
        val p = view.points[i]
        val r = view.ratio
        // ratio[0] and ratio[1] scale x and y, and ratio[2] and ratio[3] shift them; for example,
        // a box from 110 to 230 has its centre at 170, and with ratio [0.5, 0.5, 20, 0] the tap
        // lands at x = 170 × 0.5 + 20 = 105.
        val x = (p.left + p.right) / 2f * r[0] + r[2]
        val y = (p.top + p.bottom) / 2f * r[1] + r[3]
        // Only an ACTION_UP is sent; the selectIndex check after tapFace shows that this event
        // alone selects the face.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
    }

    private fun tapItem(activity: android.app.Activity, position: Int) {
        val list = activity.findViewById<RecyclerView>(R.id.face_recycler)
        // RecyclerView binds its holders only after a layout pass, so the item may not exist yet
        // when the list first shows.
        assertTrue(until { list.findViewHolderForAdapterPosition(position) != null })
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * Null when no dialog is showing or the dialog has no dialog_content view, so tests can poll
     * it with until.
     */
    private fun dialogText(): String? =
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(R.id.dialog_content)?.text?.toString()

    /** The mouth of a face in the sample pictures: skin for expression 1, dark for 2 and 3. */
    private fun mouthIsOpen(b: Bitmap, face: Int): Boolean = Color.red(b.getPixel(if (face == 0) 170 else 430, 370)) < 150

    @Test
    fun shutterCountsTheFacesAndOpensTheEditor() {
        // A snapshot taken before the shot, because other tests in the same run raise the same
        // counters.
        val before = server.stats()
        val intent = shutter(camera())
        assertEquals(FaceFactoryActivity::class.java.name, intent.component!!.className)
        assertEquals(2, intent.getIntExtra("faceNum", -1))
        assertEquals(0, intent.getIntExtra("radio", -1))
        assertEquals(0, intent.getIntExtra("rotation", -1))
        assertEquals(0, intent.getIntExtra("bestIndex", -1))
        // The shutter leaves a six-frame burst on the camera activity.
        assertEquals(6, CameraViewActivity.weak!!.get()!!.frameList.size)
        // Each key only has to go up from its snapshot; the key is passed as the assertion message
        // so a failure names the counter.
        for (key in listOf("users/daily/count", "upload_photo"))
            assertTrue(key, until { (server.stats()[key] ?: 0) > (before[key] ?: 0) })
        val editor = launch<FaceFactoryActivity>(intent)
        // With bestIndex 0 the editor first shows frame 0 unchanged.
        assertTrue(shown(editor).sameAs(CameraViewActivity.weak!!.get()!!.frameList[0].bytes))
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.lin_select).visibility)
    }

    @Test
    fun pickedExpressionIsSwappedInAndBackAsksFirst() {
        // Frame 0 has both mouths closed, and frames 1 to 5 show expressions 2 and 3, which have
        // open mouths.
        val editor = editor(listOf("1-1", "2-2", "3-3", "2-2", "3-3", "2-2").map { asset("$it.png") })
        editor.findViewById<View>(R.id.factory_face).performClick()
        // The list comes when every frame is read; the panel opens with the boxes over the faces.
        assertTrue(until { facePointView(editor) != null })
        val boxes = facePointView(editor)!!
        assertEquals(2, boxes.points.size)
        // Face 1 is the right-hand face of the pair.
        tapFace(boxes, 1)
        assertEquals(1, boxes.selectIndex)
        val list = editor.findViewById<RecyclerView>(R.id.face_recycler)
        // One list item for each of the six frames.
        assertEquals(6, list.adapter!!.itemCount)
        // Item 1 is frame 1 (2-2), so the right face takes an open mouth while the left stays
        // closed.
        tapItem(editor, 1)
        // Frame 1's open mouth now on the right face of the photo; the left face keeps its own.
        assertTrue(until { mouthIsOpen(shown(editor), 1) })
        assertFalse(mouthIsOpen(shown(editor), 0))
        // Holding the compare button shows the original.
        val compare = editor.findViewById<View>(R.id.factory_compare)
        // While the button is held down the photo without edits is shown, and releasing it brings
        // the edit back.
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertFalse(mouthIsOpen(shown(editor), 1))
        compare.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1f, 1f, 0))
        assertTrue(mouthIsOpen(shown(editor), 1))

        // Leaving with an unsaved swap asks for confirmation first; confirming restores the closed
        // mouth on the right face.
        editor.findViewById<View>(R.id.face_back).performClick()
        assertTrue(until { dialogText() == "确定不保存就退出吗？" })
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.dialog_ok).performClick()
        assertTrue(until { !mouthIsOpen(shown(editor), 1) })
        // The panel slides away (its springs run to their end).
        assertTrue(until { listOf(R.id.lin_face, R.id.anim_top).all { editor.findViewById<View>(it).visibility == View.INVISIBLE } })
    }

    @Test
    fun beautyTogglesBetweenPreviewAndTheOriginal() {
        // Six identical frames, so the photo shown before and after beauty can be compared against
        // frames[0].
        val frames = List(6) { asset("1-1.png") }
        val editor = editor(frames)
        val label = editor.findViewById<TextView>(R.id.text_my)
        editor.findViewById<View>(R.id.lin_my).performClick()
        // The label changes from the prompt to turn on to the prompt to turn off once the beauty
        // preview is on.
        assertTrue(until { label.text == "点击关闭默认美颜" })
        assertTrue(until { Color.red(shown(editor).getPixel(10, 10)) > 100 })
        // The expression button stays hidden while the beauty preview is on and comes back when it
        // is turned off.
        assertEquals(View.GONE, editor.findViewById<View>(R.id.lin_select).visibility)
        Thread.sleep(300)
        editor.findViewById<View>(R.id.lin_my).performClick()
        assertTrue(until { label.text == "点击开启默认美颜" })
        // Turning beauty off shows frame 0's exact pixels again, not a processed copy.
        assertTrue(shown(editor).sameAs(frames[0]))
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.lin_select).visibility)
    }

    @Test
    fun saveWritesThePhotoAndFramesAndTheAlbumShowsTheRow() {
        val editor = editor(List(6) { asset("1-1.png") })
        // The DAO is queried on its own single thread, because Room rejects queries on the main
        // thread unless it is told to allow them.
        val dao = AlbumRoomDatabase.getDatabase(app, GlobalScope).albumDao()
        val pool = Executors.newSingleThreadExecutor()
        val newest = { pool.submit(Callable<AlbumData?> { dao.getAlbumLast() }).get() }
        // The id of the newest row before saving, or null if the table is empty; any different
        // non-null id afterwards means the save added a row.
        val before = newest()?.id
        editor.findViewById<View>(R.id.factory_save).performClick()
        assertTrue(until { newest()?.id.let { it != null && it != before } })
        val row = newest()!!
        assertEquals("合影", row.type)
        assertEquals(1, row.isShow)
        assertTrue(File(row.img_path).isFile)
        // The frames are written one file per frame, 0.tz through 5.tz, under the row's path; this
        // may finish after the row is written, hence the wait.
        assertTrue(until { (0 until 6).all { File(row.path, "$it.tz").isFile } })
        assertTrue(until { editor.isFinishing })
    }

    @Test
    fun shareSendsThePictureToTheInstalledClient() {
        val pm = shadowOf(app.packageManager)
        pm.installPackage(PackageInfo().apply { packageName = "com.tencent.mm"; applicationInfo = ApplicationInfo().apply { packageName = "com.tencent.mm" } })
        val wx = ComponentName("com.tencent.mm", "com.tencent.mm.ShareImgUI")
        pm.addActivityIfNotPresent(wx)
        pm.addIntentFilterForActivity(wx, IntentFilter(Intent.ACTION_SEND).apply { addDataType("image/*") })
        val editor = editor(List(6) { asset("1-1.png") })
        editor.findViewById<View>(R.id.factory_share).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // Only installed clients are offered.
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.qq).visibility)
        sheet.findViewById<View>(R.id.wx).performClick()
        // Pops started activities until one is ACTION_SEND; if none is left, nextStartedActivity
        // returns null, the sequence ends and first throws NoSuchElementException.
        val shared = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_SEND }
        assertEquals("com.tencent.mm", shared.`package`)
        assertNotNull(shared.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM))
        assertTrue(until { ShadowToast.getTextOfLatestToast() == "分享成功" })
    }

    @Test
    fun demoSwapsInThePreparedPictures() {
        // With faceNum 2 the demo starts with its prepared pictures, three items in all, and no
        // burst is needed.
        val demo = launch<TestFaceFactoryActivity>(Intent(app, TestFaceFactoryActivity::class.java).putExtra("faceNum", 2))
        assertTrue(until { facePointView(demo) != null })
        assertEquals(3, demo.findViewById<RecyclerView>(R.id.face_recycler).adapter!!.itemCount)
        // Before any face is tapped, the swap goes to the left face: item 1 gives 2-1.png, which
        // has expression 2 on the left and 1 on the right.
        tapItem(demo, 1)
        assertTrue(until { shown(demo).sameAs(asset("2-1.png")) })
        // After face 1 is selected, item 2 changes only the right face, so the left keeps 2 and
        // the picture becomes 2-3.png.
        tapFace(facePointView(demo)!!, 1)
        tapItem(demo, 2)
        assertTrue(until { shown(demo).sameAs(asset("2-3.png")) })
    }

    @Test
    fun tooFewFacesGiveNoExpressionsAndTheRetakeMessage() {
        // No face at all: the editor opens without its expression button.
        val file = File(app.cacheDir, "noface.png")
        // The flat picture is written at full PNG quality, and the property makes the camera read
        // this file as its frames.
        file.outputStream().use { plain().compress(Bitmap.CompressFormat.PNG, 100, it) }
        System.setProperty(FrameSource.PROPERTY, file.path)
        val intent = shutter(camera())
        // With no face found, the shutter sends faceNum 0 and the editor hides lin_select.
        assertEquals(0, intent.getIntExtra("faceNum", -1))
        assertEquals(View.INVISIBLE, launch<FaceFactoryActivity>(intent).findViewById<View>(R.id.lin_select).visibility)

        // Faces in the first frame only: fewer than six frames to take expressions from.
        val editor = editor(listOf(asset("1-1.png")) + List(5) { plain() })
        editor.findViewById<View>(R.id.factory_face).performClick()
        assertTrue(until { dialogText()?.startsWith("当前照片由于拍摄时晃动幅度过大") == true })
        // The face panel is in the layout but stays invisible, with the retake message shown
        // instead.
        assertNotNull(editor.findViewById<View>(R.id.lin_face))
        assertEquals(View.INVISIBLE, editor.findViewById<View>(R.id.lin_face).visibility)
    }

    @Test
    fun faceCropsAreAsHighAsTheirBoxes() {
        // Every frame has two faces 120 wide and 200 tall, so a crop that took its height from the
        // width would come out shorter than its box.
        val editor = editor(List(6) { tallFaces() })
        editor.findViewById<View>(R.id.factory_face).performClick()
        assertTrue(until { facePointView(editor) != null })
        val box = facePointView(editor)!!.points[0]
        // Read through BaseQuickAdapter's data to get the crop bitmaps themselves, not the views
        // that show them.
        val crops = editor.findViewById<RecyclerView>(R.id.face_recycler).adapter as BaseQuickAdapter<*, *>
        // Box rows are in photo pixels, so the crop of face 0 must have exactly bottom minus top
        // rows.
        assertEquals(box.bottom - box.top, (crops.data[0] as FaceItem).bitmap!!.height)
    }

    @Test
    fun aDemoItemTappedBeforeTheBoxesShowIsSwappedIn() {
        // Frames run only as the test moves the clock, so the panels are still to spring in.
        ShadowChoreographer.setPaused(true)
        try {
            val demo = Robolectric.buildActivity(TestFaceFactoryActivity::class.java, Intent(app, TestFaceFactoryActivity::class.java).putExtra("faceNum", 2)).setup().get()
            val list = demo.findViewById<RecyclerView>(R.id.face_recycler)
            // A clock step of 16 ms is about one frame at 60 Hz, so the list gets laid out without
            // the panels finishing their animation.
            assertTrue(waitFor(60, clockStepMillis = 16) { list.findViewHolderForAdapterPosition(1) != null })
            // The boxes view is not there yet, so the tap below comes before any face has been
            // picked.
            assertEquals(null, facePointView(demo))
            list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            assertTrue(until { shown(demo).sameAs(asset("2-1.png")) })
        } finally {
            // The choreographer's pause is shared by every test in the run, so it is undone even
            // if an assertion fails.
            ShadowChoreographer.setPaused(false)
        }
    }

    @Test
    fun anEditorOpenedWithoutFramesCloses() {
        // The burst is emptied, and the editor gets only faceNum 0 and none of the other extras.
        val camera = camera()
        camera.frameList.clear()
        camera.frameBytes.clear()
        // There is no assertion: the test passes as long as creating and destroying the editor
        // throws nothing.
        Robolectric.buildActivity(FaceFactoryActivity::class.java, Intent(app, FaceFactoryActivity::class.java).putExtra("faceNum", 0)).setup().destroy()
    }

    @Test
    fun aCameraEventKeepsItsPicturesThroughSerialization() {
        val b = asset("1-1.png")
        // The entity is written through Java serialization; Bitmap is not java.io.Serializable, so
        // its pictures have to survive in some other form for the check below to hold.
        val out = ByteArrayOutputStream().also { ObjectOutputStream(it).use { o -> o.writeObject(EventCameraEntity("0", "", b, arrayListOf(b), arrayListOf(Point(1, 2, 3, 4)))) } }
        val back = ObjectInputStream(ByteArrayInputStream(out.toByteArray())).readObject() as EventCameraEntity
        assertTrue(back.bestBitmap.sameAs(b) && back.bitList.single().sameAs(b))
        // The fourth value given to Point comes back as bottom.
        assertEquals(4, back.points.single().bottom)
    }
}
