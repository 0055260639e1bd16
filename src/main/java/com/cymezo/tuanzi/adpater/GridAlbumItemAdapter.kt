/*
 * Renders an album as a grid of date title rows and square photo cells, or as a single empty-state
 * row when there is no data. setItem replaces the shared list mData, and getItemViewType, the span
 * lookup and bind all read each entry's isTitle flag to pick a layout and a width. bind fills each
 * holder, mirrors viewModel.isSelect into checkbox visibility, and sends clicks to the registered
 * OnAlbumAdapterClickListener. Bound photo views are kept in imageViews by photo id so callers can
 * run shared-element transitions. The adapter must be attached to a RecyclerView whose layout
 * manager is a GridLayoutManager.
 */
package com.cymezo.tuanzi.adpater

import android.annotation.SuppressLint
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.roomdDb.AlbumNewData
import com.cymezo.tuanzi.ui.album.AlbumViewModel
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.utils.onClick
import java.io.File
import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Grid adapter for album rows. Title rows span the whole row, image cells take a quarter of width
 * screenWidth, and a single empty-state row appears when there is no data.
 */
class GridAlbumItemAdapter(var viewModel: AlbumViewModel, var screenWidth: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Stays null until the first setItem, then the same list is cleared and refilled; a null or an
     * empty list both produce the single empty-state row.
     */
    private var mData: ArrayList<AlbumNewData>? = null

    /**
     * Maps a photo id to the ImageView last bound for it; it is cleared on every setItem, and
     * binding a title row puts a null entry under key 0.
     */
    var imageViews = mutableMapOf<Long?, ImageView?>()
    private var albumAdapterClickListener: OnAlbumAdapterClickListener? = null

    fun setAlbumAdapterClickListener(listener: OnAlbumAdapterClickListener) {
        albumAdapterClickListener = listener
    }

    /**
     * A single Calendar reused and overwritten by each getToday call.
     */
    private var calendar = Calendar.getInstance()//获取日期对象
    private var STATE_TYPE: Int = 3
    private val weekdays: Array<String> = arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")

    /**
     * These are the view-type codes; onCreateViewHolder inflates the title layout for any code
     * other than EMP_TYPE and DATA_TYPE.
     */
    private val EMP_TYPE = 0
    private val LOADING_TYPE = 3
    private val TITLE_TYPE = 2
    private val DATA_TYPE = 1
    /**
     * Stays true until setItem is first called, and while true the empty-state row is hidden, so
     * no empty message shows before the first load.
     */
    private var isFrist = true
    companion object {
        /**
         * Points at the most recently constructed adapter without keeping it alive.
         */
        var weak: WeakReference<GridAlbumItemAdapter>? = null
    }

    init {
        weak = WeakReference(this)
        // getItemId returns the position, so a stable id names a slot in the list, not a photo.
        setHasStableIds(true)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        Log.e("adapter", "oncreate")
        val item: RecyclerView.ViewHolder
        if (viewType == EMP_TYPE) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.emp_view, parent, false)
            item = EmpViewHolder(view)


        } else if (viewType == DATA_TYPE) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_album_info, parent, false)
            val layoutParams = view.layoutParams
            // This gives four square cells per row after the gap. With screenWidth = 1080 and 7.5dp
            // converting to 22px, each side is (1080 - 22) / 4 = 264 px, using integer division.
            layoutParams.width = (screenWidth - Util.dp2Px(7.5F)) / 4
            layoutParams.height = (screenWidth - Util.dp2Px(7.5F)) / 4
            view.layoutParams = layoutParams
            item = ImgViewHolder(view)


        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_album_title, parent, false)
            item = TitleViewViewHolder(view)

        }
        return item
    }


    fun getItem(): java.util.ArrayList<AlbumNewData>? {

        return mData
    }

    fun getImages(): MutableMap<Long?, ImageView?> {
        return imageViews
    }

    /**
     * Reserves one slot for the empty-state row; an empty list gives a count of 1, and
     * getItemViewType(0) then returns EMP_TYPE.
     */
    override fun getItemCount(): Int {
        return if (mData.isNullOrEmpty()) {
            1
        } else {
            mData!!.size
        }
    }


    fun setState(i: Int) {
        STATE_TYPE = i


    }

    inner class TitleViewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title = itemView.findViewById<TextView>(R.id.title_date)
        var place = itemView.findViewById<TextView>(R.id.title_place)
        var itemSelect = itemView.findViewById<TextView>(R.id.item_select)
        var pimg = itemView.findViewById<ImageView>(R.id.pimg)
    }

    inner class ImgViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imageView = itemView.findViewById<ImageView>(R.id.img)
        var checkBox = itemView.findViewById<CheckBox>(R.id.checkbox)

    }

    inner class EmpViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var btn = itemView.findViewById<Button>(R.id.btn)


    }

    override fun onBindViewHolder(view: RecyclerView.ViewHolder, position: Int) {
        bind(position, view)


    }

    override fun getItemViewType(position: Int): Int {

        // Emptiness is checked before indexing because with no data, position 0 has no element.
        return if (mData.isNullOrEmpty()) {
            EMP_TYPE
        } else {
            if (mData!![position].isTitle) {
                TITLE_TYPE
            } else {
                DATA_TYPE
            }

        }


    }

    @SuppressLint("NotifyDataSetChanged")
    fun setItem(item: List<AlbumNewData>) {
        // Clearing the flag lets the empty-state row show if this list is empty, and imageViews is
        // cleared because positions may now hold other photos.
        isFrist = false
        imageViews.clear()
        if (mData == null) {
            mData = arrayListOf()
            mData!!.addAll(item)
            notifyDataSetChanged()
        } else {
            mData!!.clear()

            mData!!.addAll(item)
            notifyDataSetChanged()


        }
    }


    @SuppressLint("NotifyDataSetChanged", "ClickableViewAccessibility")
    private fun bind(position: Int, view: RecyclerView.ViewHolder) {
        if (view is GridAlbumItemAdapter.TitleViewViewHolder) {
            imageViews[0L] = null
            if (viewModel.isSelect) {
                view.itemSelect.visibility = View.VISIBLE
            } else {
                view.itemSelect.visibility = View.GONE
            }
            // The date text is shown as stored; getToday is not applied here.
            view.title.text = mData!![position].data.date

            // When there is no place, the pin icon is set INVISIBLE rather than GONE, so it keeps
            // its space in the row.
            if (mData!![position].data.place != null && mData!![position].data.place != "") {
                view.place.text = mData!![position].data.place
                view.pimg.visibility = View.VISIBLE
            } else {
                view.pimg.visibility = View.INVISIBLE
            }
            view.itemSelect.onClick {
                // items of this group whose check state still equals the title's
                val sameStateItems = mData!!.filter {
                    !it.isTitle && it.index == mData!![position].index && it.isCheck == mData!![position].isCheck
                }
        // If no item in the group still shares the title's state, the title keeps its state;
        // otherwise it flips. Example: title unchecked, two items checked and one unchecked, so
        // one item matches and the title becomes checked. If all three were checked, nothing
        // matches, the title stays unchecked and the loop unchecks all three.
        if (sameStateItems.isEmpty()) {
            mData!![position].isCheck = mData!![position].isCheck
        } else {
            mData!![position].isCheck = !mData!![position].isCheck
        }

                // The match on index includes the title row itself, and outside select mode each
                // matched item's isSelect follows too.
                mData!!.forEachIndexed { index, data ->
                    if (data.index == mData!![position].index) {
                        data.isCheck = mData!![position].isCheck
                        if (!viewModel.isSelect) {
                            data.isSelect = mData!![position].isCheck
                        }
                    }
                }

                // The full refresh rebinds every checkbox from the updated isCheck values.
                albumAdapterClickListener?.OnCheck(mData!![position].isCheck)
                notifyDataSetChanged()


            }

        } else {
            if (view is GridAlbumItemAdapter.ImgViewHolder) {
                // Naming the transition after the photo id lets a shared-element transition find
                // the same view that imageViews stores under that id.
                ViewCompat.setTransitionName(view.imageView, mData!![position].data.id.toString())
                imageViews[mData!![position].data.id] = view.imageView
                // In select mode a tap toggles the checkbox and stores the result; otherwise the
                // tap opens the photo through the listener.
                view.itemView.onClick {
                    if (view.checkBox.visibility == View.VISIBLE) {
                        view.checkBox.isChecked = !view.checkBox.isChecked
                        if (!mData!![position].isTitle) {
                            mData!![position].isCheck = view.checkBox.isChecked
                        }
                    } else {
                        albumAdapterClickListener?.OnItemClick(mData!![position].data.id, view.imageView)
                    }

                }

                if (viewModel.isSelect) {
                    view.checkBox.visibility = View.VISIBLE
                } else {
                    view.checkBox.visibility = View.GONE
                }
                // The old listener is removed before setting isChecked, so rebinding a recycled
                // holder does not write the previous row's state into this row's data.
                view.checkBox.setOnCheckedChangeListener(null)
                view.checkBox.isChecked = mData!![position].isCheck
                view.checkBox.setOnCheckedChangeListener { _, isChecked ->
                    if (!mData!![position].isTitle) {
                        mData!![position].isCheck = isChecked
                    }
                }
                var img_path = mData!![position].data.img_path
                val file = File(img_path)
                // When img_path is not an existing file, best.jpg inside data.path is loaded
                // instead; both are decoded at 100x100 with a center crop.
                if (!file.isFile) {
                    val file2 = File(mData!![position].data.path + "/best.jpg")
                    Glide.with(Util.getContext()).load(file2).apply(RequestOptions().override(100, 100).transform(CenterCrop())).dontAnimate().into(view.imageView)
                } else {
                    Glide.with(Util.getContext()).load(file).apply(RequestOptions().override(100, 100).transform(CenterCrop())).dontAnimate().into(view.imageView)
                }
                Log.e("FILE", file.absolutePath)

            } else {
                if (view is GridAlbumItemAdapter.EmpViewHolder) {
                    // The empty row appears only after setItem has run, and its button reports
                    // OnFinish.
                    if (!isFrist) {
                        view.itemView.visibility = View.VISIBLE
                        view.btn.onClick {
                            albumAdapterClickListener?.OnFinish()
                        }
                    } else {
                        view.itemView.visibility = View.GONE
                    }


                }
            }
        }

    }


    @Throws(ParseException::class)
    fun getToday(str: String): String {
        val format = SimpleDateFormat("yyyy/MM/dd")//转化为时间date类型
        calendar.time = format.parse(str)//按 yyyy/MM/dd 格式解析日期
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting one indexes weekdays, whose
        // entry 0 is for Sunday; a Saturday gives 7 - 1 = 6.
        var dayW = calendar.get(Calendar.DAY_OF_WEEK) - 1//获取遗传日对应的星期存入dayw
        if (dayW < 0) {
            dayW = 0
        }
        return weekdays[dayW]
    }


    /**
     * Casting fails with ClassCastException unless the layout manager is a GridLayoutManager.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {


        val manager = recyclerView.layoutManager as GridLayoutManager
        val lookup = object : GridLayoutManager.SpanSizeLookup() {
            // The empty row takes a fixed 4 spans and a title row takes manager.spanCount; with a
            // 4-column grid both fill the width, while a photo cell takes 1.
            override fun getSpanSize(position: Int): Int {
                return if (mData.isNullOrEmpty()) {
                    4
                } else {
                    if (mData!![position].isTitle) {
                        manager.spanCount


                    } else {
                        1
                    }

                }


            }
        }


        manager.spanSizeLookup = lookup
    }
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * OnCheck receives the title's new state, OnItemClick receives the photo id with its view, and
     * OnFinish comes from the empty-state button.
     */
    interface OnAlbumAdapterClickListener {
        fun OnCheck(ischeck: Boolean)
        fun OnItemClick(id: Long, img: ImageView)
        fun OnFinish()
    }

}
