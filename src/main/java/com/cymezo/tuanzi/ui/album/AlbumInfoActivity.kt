/*
 * Shows the photos of AlbumActivity's album list as a full-screen horizontal pager, opened on the
 * item whose id came in the intent, with a page counter and delete and back controls. The list is
 * reached through AlbumActivity.weak and is shared, so a delete here also shortens it for the
 * caller. The page in view is read as the adapter position of the RecyclerView's first child, and
 * shownPosition carries it to the counter. back() returns the shown id with result code 1001 and
 * remaps the shared element for the closing animation.
 */
package com.cymezo.tuanzi.ui.album

import android.app.SharedElementCallback
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.activity.viewModels
import androidx.core.view.ViewCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.github.chrisbanes.photoview.PhotoView
import com.jakewharton.rxbinding4.view.clicks
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.adpater.GridAlbumItemAdapter
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.roomdDb.AlbumData
import com.cymezo.tuanzi.utils.ToastUtils
import com.cymezo.tuanzi.utils.Util
import java.io.File
import java.util.concurrent.TimeUnit

class AlbumInfoActivity : NoModeBeseActivity() {

    private val model by viewModels<AlbumViewModel>()
    override fun initVariableId(): Int = R.layout.activity_album_info
    override fun reLoad() {
    }

    /**
     * Adapter index of the page in view. It is set when the start item is found and on every
     * scroll state change, and observed in initData to redraw the counter.
     */
    private var shownPosition: MutableLiveData<Int> = MutableLiveData()
    override fun initView() {
        // The recycler takes the incoming id as its transition name so the shared-element enter
        // animation lands on it; a missing extra gives "0".
        ViewCompat.setTransitionName(findViewById(R.id.recycler), intent.getLongExtra("id", 0).toString())
        if (AlbumActivity.weak != null) {

            // The pager is built only when no adapter is set yet; otherwise the else branch shows
            // the load-failure toast and closes.
            if (findViewById<RecyclerView>(R.id.recycler).adapter == null) {
                val albumList = AlbumActivity.weak!!.get()!!.albumList
                Log.e("size",albumList.size.toString())
                val linearLayoutManager = CustomLinearLayoutManager(this)
                linearLayoutManager.orientation = RecyclerView.HORIZONTAL
                findViewById<RecyclerView>(R.id.recycler).layoutManager = linearLayoutManager
                // Snapping keeps one photo filling the screen, which is why the first attached
                // child is taken as the page in view.
                PagerSnapHelper().attachToRecyclerView(findViewById(R.id.recycler))
                findViewById<RecyclerView>(R.id.recycler).adapter = QuickAdapter(albumList)
                // Looks for the item whose id matches the extra. For example, a match at index 2
                // of 7 items scrolls there and shows "3/7".
                AlbumActivity.weak!!.get()!!.albumList.forEachIndexed { index, albumData ->
                    if (intent.getLongExtra("id", 0) == albumData.id) {
                        shownPosition.value = index
                        findViewById<TextView>(R.id.num).text = "${index+1}/${albumList.size}"
                        findViewById<RecyclerView>(R.id.recycler)
                            .layoutManager!!.scrollToPosition(index)
                        // The image file is gone: drop the record and its remaining file
                        if(!File(AlbumActivity.weak!!.get()!!.albumList[index].img_path ).isFile){
                            model.delete(AlbumActivity.weak!!.get()!!.albumList[index].id)
                            Util.deleteFile(File(AlbumActivity.weak!!.get()!!.albumList[index].path))
                            ToastUtils.showShort("该照片已被删除")
                            finish()
                        }
                    }
                }
            } else {
                ToastUtils.showLong("数据载入失败，请重新启动团子相机！")
                finish()
            }
        }
        findViewById<View>(R.id.back).clicks()
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                back()
            }
        findViewById<View>(R.id.delete).clicks()
            .throttleFirst(1, TimeUnit.SECONDS)
            .subscribe {
                val position = findViewById<RecyclerView>(R.id.recycler).
                getChildAdapterPosition(findViewById<RecyclerView>(R.id.recycler).getChildAt(0))
                if(GridAlbumItemAdapter.weak!!.get()!!.imageViews.isNotEmpty()){
                    GridAlbumItemAdapter.weak!!.get()!!.imageViews.remove(AlbumActivity.weak!!.get()!!.albumList[position].id)
                }
                model.delete(AlbumActivity.weak!!.get()!!.albumList[position].id)
                Util.deleteFile(File(AlbumActivity.weak!!.get()!!.albumList[position].img_path ))
                Util.deleteFile(File(AlbumActivity.weak!!.get()!!.albumList[position].path))
                // The entry is removed only after the delete calls above have read it, and before
                // notifyItemRemoved, so the adapter sees the new size.
                AlbumActivity.weak!!.get()!!.albumList.removeAt(position)
                findViewById<RecyclerView>(R.id.recycler).adapter!!.notifyItemRemoved(position)
                // After removal, the next item slides into this position. Deleting index 1 of 5
                // shows "2/4". Deleting the last item, index 4, leaves position equal to the new
                // size, so it shows "4/4".
                findViewById<TextView>(R.id.num).text = (if (position != AlbumActivity.weak!!.get()!!.albumList.size) {position + 1}else
                {position}).toString()+"/"+AlbumActivity.weak!!.get()!!.albumList.size
                if (AlbumActivity.weak!!.get()!!.albumList.isEmpty()) {
                    finish()
                }
            }
    }

    override fun initData() {

        // Updates the shown page whenever the scroll state changes (dragging, settling, idle), not
        // on every pixel moved.
        findViewById<RecyclerView>(R.id.recycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                shownPosition.value = findViewById<RecyclerView>(R.id.recycler).
                getChildAdapterPosition(findViewById<RecyclerView>(R.id.recycler).getChildAt(0))

            }
        })
        shownPosition.observe(this, Observer {
            val albumList = AlbumActivity.weak!!.get()!!.albumList
            // Same rule as after a delete: a position equal to the list size is printed as is, and
            // any other as position+1.
            findViewById<TextView>(R.id.num).text = (if (it== albumList.size) {
                it
            }else
            {it+1}).toString()+"/"+albumList.size
        })
    }

    override fun onBackPressed() {
        back()
    }

    inner class QuickAdapter(list: ArrayList<AlbumData>) :
        BaseQuickAdapter<AlbumData, BaseViewHolder>(R.layout.album_info_item, list) {
        override fun convert(helper: BaseViewHolder, item: AlbumData) {
            val photoView = helper.getView<PhotoView>(R.id.img)
            Glide.with(this@AlbumInfoActivity)
                .load(item.img_path)
                .into(photoView)
            // Dragging the photo downwards closes the viewer
            photoView.setOnViewDragListener { _, dy ->
                if (dy > 50) {
                    back()
                }
            }
        }
    }

    /**
     * Does nothing when AlbumActivity.weak is null. The id of the page in view goes back as a
     * string under "back_id".
     */
    internal fun back() {
        if (AlbumActivity.weak != null) {
            val id = AlbumActivity.weak!!.get()!!.albumList[findViewById<RecyclerView>(R.id.recycler).
            getChildAdapterPosition(findViewById<RecyclerView>(R.id.recycler).getChildAt(0))].id.toString()
            val intent = Intent()
            intent.putExtra("back_id", id)
            setResult(1001, intent)
            setEnterShareCallback(id)
            supportFinishAfterTransition()
        }

    }


    /**
     * Replaces the names the framework maps with the single given name, bound to the recycler, so
     * the return animation runs from the pager to the view with that transition name.
     */
    private fun setEnterShareCallback(transitionName: String) {
        setEnterSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(
                names: MutableList<String>?,
                sharedElements: MutableMap<String, View>?
            ) {
                sharedElements!!.clear()
                names!!.clear()
                names.add(transitionName)
                sharedElements[transitionName] = findViewById<RecyclerView>(R.id.recycler)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the RecyclerView's reference to the adapter and the list it wraps.
        findViewById<RecyclerView>(R.id.recycler).adapter = null
    }
}
