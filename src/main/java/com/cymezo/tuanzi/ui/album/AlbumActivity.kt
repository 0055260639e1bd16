/*
 * Shows saved album entries in a four-column grid grouped under date headers, with a
 * select-and-delete mode and shared-element transitions to a detail screen. initData observes the
 * view model's photo list. It rebuilds the header and item rows on a background coroutine and
 * hands them to the adapter on the UI thread. initView wires the grid, the item clicks and the
 * edit, cancel and delete buttons, which toggle model.isSelect and swap which toolbar buttons are
 * visible. When the detail screen returns a "back_id", onActivityReenter points the shared element
 * at that item's image and scrolls to it before resuming the postponed transition.
 */
package com.cymezo.tuanzi.ui.album

import android.content.Intent
import android.os.Handler
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.app.ActivityOptionsCompat
import androidx.core.app.SharedElementCallback
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding4.view.clicks
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.adpater.GridAlbumItemAdapter
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.roomdDb.AlbumData
import com.cymezo.tuanzi.roomdDb.AlbumNewData
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.utils.onClick
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class AlbumActivity : NoModeBeseActivity() {
    /**
     * Set true only in onActivityReenter when result data arrives, and reset on each item click;
     * the exit callback remaps shared elements only while it is true.
     */
    private var isBack = false
    private var shareView: ImageView? = null
    var albumList = ArrayList<AlbumData>()
    private var shareName = ""

    companion object {
        /**
         * Static handle to the current instance, set in initView and cleared in onDestroy.
         */
        var weak: WeakReference<AlbumActivity>? = null
    }

    /**
     * Assigned only after rows reach the adapter; because that branch runs only for non-empty
     * lists, it is always set to false there.
     */
    internal var groupPhotosEmpty = false
    internal val model by viewModels<AlbumViewModel>()
    /**
     * Real metrics include system decoration areas; the width is passed to the adapter to size the
     * grid cells.
     */
    private val metrics by lazy {
        val dis = DisplayMetrics()
        this.windowManager.defaultDisplay.getRealMetrics(dis)
        dis
    }
    internal val adapter by lazy {
        GridAlbumItemAdapter(model, metrics.widthPixels)
    }


    override fun initData() {
        model.groupPhotos.observe(this, Observer {
            if (it != null && it.isNotEmpty()) {
                findViewById<ImageButton>(R.id.edit).visibility = View.VISIBLE
                albumList.clear()
                albumList.addAll(it)
                // Rows are built off the main thread. Dates A, A, B give header(A,0), item(A,0),
                // item(A,0), header(B,1), item(B,1). The first header is added up front because
                // lastDate starts at the first date, so the loop never adds a header for the first
                // group.
                GlobalScope.launch {
                    var lastDate = it[0].date
                    val rows = ArrayList<AlbumNewData>().apply {
                        add(AlbumNewData(it[0], true, 0, isSelect = false, isCheck = false))
                    }
                    var i = 0
                    it.forEach { album ->
                        if (lastDate != album.date) {
                            lastDate = album.date
                            rows.add(AlbumNewData(album, true, ++i, isSelect = false, isCheck = false))
                            rows.add(AlbumNewData(album, false, i, isSelect = false, isCheck = false))
                        } else {
                            rows.add(AlbumNewData(album, false, i, isSelect = false, isCheck = false))
                        }
                        // An entry whose image file is missing is removed from the model, but its
                        // row has already been added for this pass.
                        if (!File(album.img_path).isFile) {
                            model.delete(album.id)
                            val file = File(album.path)
                            if (!file.isFile) Util.deleteFile(file)
                        }
                    }
                    // Adapter updates must happen on the main thread.
                    runOnUiThread {
                        adapter.setItem(rows)
                        groupPhotosEmpty = it.isEmpty()
                    }
                }
            } else {
                // A null or empty list hides the edit button and clears the grid.
                findViewById<ImageButton>(R.id.edit).visibility = View.GONE
                if (adapter != null) {
                    adapter.setItem(emptyList())
                    adapter.notifyDataSetChanged()
                }
            }
        })

    }

    override fun initView() {
        window.enterTransition.duration = 100
        window.returnTransition.duration = 100
        weak = WeakReference(this)
        // On return from the detail screen, this replaces the default mapping with the image view
        // of the item last shown there. The return animation then lands on that cell even if it
        // differs from the one first tapped.
        setExitSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(
                names: MutableList<String>?,
                sharedElements: MutableMap<String, View>?
            ) {
                if (isBack) {
                    if (shareView != null) {
                        sharedElements!!.clear()
                        names!!.clear()
                        names.add(shareName)
                        sharedElements[shareName] = shareView!!
                    }
                }
            }
        })
        findViewById<RecyclerView>(R.id.recyclerview).apply {
            layoutManager = GridLayoutManager(this@AlbumActivity, 4, RecyclerView.VERTICAL, false)
            adapter = this@AlbumActivity.adapter
            addItemDecoration(AlbumSpacesItemDecoration())
        }
        adapter.setAlbumAdapterClickListener(object : GridAlbumItemAdapter.OnAlbumAdapterClickListener {
            override fun OnItemClick(id: Long, img: ImageView) {
                // Clearing isBack lets the exit transition use the tapped image, whose transition
                // name is the id string.
                isBack = false
                val optionsCompat =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                        this@AlbumActivity,
                        img,
                        id.toString()
                    )
                startActivity(
                    Intent(this@AlbumActivity, AlbumInfoActivity::class.java)
                        .putExtra("id", id),
                    optionsCompat.toBundle()
                )
            }

            override fun OnFinish() {
                finishAfterTransition()
            }

            override fun OnCheck(ischeck: Boolean) {
            }

        })

        findViewById<ImageButton>(R.id.back).onClick {
            finishAfterTransition()
        }
        findViewById<ImageButton>(R.id.edit).apply {
            // throttleFirst drops any click within 500 ms of the last accepted one.
            clicks().throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe {
                    // With no rows there is nothing to select, so the toggle is ignored.
                    if (adapter.getItem()!!.isEmpty()) return@subscribe
                    model.isSelect = !model.isSelect
                    adapter.notifyDataSetChanged()
                    // Entering select mode swaps edit and back for delete and cancel; the edit
                    // button is then hidden, so leaving select mode goes through cancel.
                    if (model.isSelect) {
                        this@AlbumActivity.findViewById<ImageButton>(R.id.edit).visibility = View.GONE
                        this@AlbumActivity.findViewById<ImageButton>(R.id.back).visibility = View.GONE
                        this@AlbumActivity.findViewById<ImageButton>(R.id.delete).visibility = View.VISIBLE
                        this@AlbumActivity.findViewById<TextView>(R.id.cancel).visibility = View.VISIBLE

                    }
                }
        }

        findViewById<TextView>(R.id.cancel).apply {
            clicks().throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe {
                    // Clears every check mark, leaves select mode and restores the normal toolbar.
                    if (adapter.getItem() != null && adapter.getItem()!!.isNotEmpty()) {
                        adapter.getItem()!!.forEach { album ->
                            album.isCheck = false
                        }
                    }
                    model.isSelect = false
                    adapter.notifyDataSetChanged()

                    this@AlbumActivity.findViewById<ImageButton>(R.id.edit).visibility = View.VISIBLE
                    this@AlbumActivity.findViewById<ImageButton>(R.id.back).visibility = View.VISIBLE
                    this@AlbumActivity.findViewById<ImageButton>(R.id.delete).visibility = View.GONE
                    this@AlbumActivity.findViewById<TextView>(R.id.cancel).visibility = View.GONE

                }
        }


        findViewById<ImageButton>(R.id.delete).apply {
            clicks()
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .subscribe {
                    if (adapter != null && adapter.getItem() != null && adapter.getItem()!!.isNotEmpty()) {
                        val delete = arrayListOf<Long>()
                        // Header rows are skipped. Checked entries have their files deleted at
                        // once, and their ids are collected for a single deleteArray call. Every
                        // row's check is cleared either way.
                        adapter.getItem()!!.forEach { album ->
                            if (!album.isTitle && album.isCheck) {
                                delete.add(album.data.id)
                                Util.deleteFile(File(album.data.img_path))
                                Util.deleteFile(File(album.data.path))
                            }
                            album.isCheck = false
                        }
                        if (delete.isNotEmpty()) model.deleteArray(delete)
                        // Reuses the cancel handler to leave select mode and restore the toolbar.
                        this@AlbumActivity.findViewById<TextView>(R.id.cancel).callOnClick()
                    }
                }
        }
    }

    override fun initVariableId(): Int {
        return R.layout.activity_album
    }

    override fun onActivityReenter(resultCode: Int, data: Intent?) {
        window.sharedElementExitTransition.duration = 100
        window.sharedElementReenterTransition.duration = 100
        // The re-enter transition is postponed until the target view is chosen and scrolled to.
        // The delayed post below resumes it after 80 ms, which gives the list time to lay out.
        supportPostponeEnterTransition()
        if (data != null) {
            isBack = true
            // back_id is the id as a string; it serves as the transition name and, parsed to Long,
            // as the key into the adapter's image view map.
            shareName = data.getStringExtra("back_id")!!
            shareView = adapter.getImages()[shareName.toLong()]
            // Scrolls to the position of the non-header row whose id matches.
            adapter.getItem()?.forEachIndexed { position, album ->
                if (!album.isTitle && album.data.id == shareName.toLong())
                    findViewById<RecyclerView>(R.id.recyclerview).apply {
                        scrollToPosition(position)
                    }
            }

        }
        Handler().postDelayed({ supportStartPostponedEnterTransition() }, 80)
        super.onActivityReenter(resultCode, data)
    }

    override fun reLoad() {
    }

    /**
     * Entries with state 1 come first in ascending id order; when states differ, the higher state
     * goes first; otherwise ids run descending. For example, (1,5), (1,3), (0,2), (0,9) sort to
     * (1,3), (1,5), (0,9), (0,2).
     */
    private fun sort(list: List<AlbumData>): List<AlbumData> {
        return list.sortedWith(Comparator { o1, o2 ->
            when {
                o2.state == 1 && o1.state == 1 -> o1.id.compareTo(o2.id)
                o2.state != o1.state -> {
                    o2.state - o1.state
                }
                o2.id < o1.id -> -1
                o2.id == o1.id -> 0
                else -> 1
            }
        })
    }

    /**
     * Clears the adapter's static image view map through its weak reference and drops this class's
     * static references.
     */
    override fun onDestroy() {
        super.onDestroy()
        albumList.clear()
        if (GridAlbumItemAdapter.weak != null) {
            GridAlbumItemAdapter.weak!!.get()!!.imageViews.clear()
            GridAlbumItemAdapter.weak = null
        }
        shareView = null
        if (weak != null) weak = null
    }
}
