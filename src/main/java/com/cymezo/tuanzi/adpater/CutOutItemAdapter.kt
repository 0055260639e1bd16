/*
 * Shows a grid or list of images in a RecyclerView, one row per BriefInfo given to setItem. Each
 * bind has Glide fetch the item's oss_link into the row's rounded image, tied to the host
 * fragment's lifecycle. A click listener can be registered through the nested callback interface.
 */
package com.cymezo.tuanzi.adpater

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.entity.BriefInfo
import com.cymezo.tuanzi.roomdDb.AlbumNewData
import com.makeramen.roundedimageview.RoundedImageView

class CutOutItemAdapter(var context: Fragment, var x: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var mData: ArrayList<AlbumNewData>? = null
    private var albumAdapterClickListener: OnAlbumAdapterClickListener? = null

    fun setAlbumAdapterClickListener(listener: OnAlbumAdapterClickListener) {
        albumAdapterClickListener = listener
    }

    /**
     * Callbacks a host implements, stored by setAlbumAdapterClickListener.
     */
    interface OnAlbumAdapterClickListener {
        fun OnItemClick(id: Long, img: ImageView)
        fun OnCheck(ischeck: Boolean)
        fun OnFinish()
    }

    inner class CutChooseViewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var img: RoundedImageView = itemView.findViewById(R.id.img)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        Log.e("adapter", "oncreate")
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_cutchoose, parent, false)
        return CutChooseViewViewHolder(view)
    }

    /**
     * The count follows list, which bind reads: one row per item given to setItem.
     */
    override fun getItemCount(): Int {
        if (!list.isNullOrEmpty()) {
            return list.size
        } else {
            return 0
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        bind(position, holder as CutChooseViewViewHolder)
    }

    /**
     * Filled only through setItem, which replaces every entry.
     */
    private val list = ArrayList<BriefInfo>()

    fun setItem(item: List<BriefInfo>) {
        this.list.clear()
        this.list.addAll(item)
        // Rebinds every visible row, since the whole list may have changed.
        notifyDataSetChanged()
    }

    private fun bind(pos: Int, view: CutChooseViewViewHolder) {
        Glide.with(context)
            .load(list[pos].oss_link)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(view.img)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
}
