/*
 * Shows one category of background items, taken from a BriefBean in the fragment arguments, as a
 * horizontal thumbnail list. The tapped item's name is recorded in a CutViewModel scoped to the
 * activity, so every fragment in that activity shares the same selection. initView must run before
 * loadData, because loadData uses model and recyclerView. The adapter's convert marks the item
 * whose name matches model.chooseNname.value and stores that marker in model.selectView. The click
 * handler hides that stored marker when the choice changes.
 */
package com.cymezo.tuanzi.ui.cutout.itemfragment

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.TextView

import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.base.BaseFragment
import com.cymezo.tuanzi.entity.BriefBean
import com.cymezo.tuanzi.entity.BriefInfo
import com.cymezo.tuanzi.ui.cutout.CutOutSpacesItemDecoration
import com.cymezo.tuanzi.ui.cutout.CutViewModel
import com.cymezo.tuanzi.utils.Util

import io.reactivex.rxjava3.disposables.CompositeDisposable

class CutOutItemFragment : BaseFragment() {
    // From the arguments, so the fragment the system recreates has its class too.
    val data: BriefBean by lazy { requireArguments().getSerializable("data") as BriefBean }
    /**
     * Set in initView; touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var model: CutViewModel
    private var mCompositeDisposable = CompositeDisposable()
    private lateinit var recyclerView: RecyclerView
    private var swipeRefreshLayout: SwipeRefreshLayout? = null//刷新
    override fun getLayoutId() = R.layout.fragment_cutitem
    private var adapter: FragQuickAdapter? = null
    /**
     * Time in milliseconds of the last accepted click. Starting at 0 means the first click always
     * passes the 800 ms check.
     */
    private var lastClick: Long = 0
    private var lastNum = 0
    private val metrics by lazy {
        DisplayMetrics().apply {
            requireActivity().windowManager.defaultDisplay.getRealMetrics(this)
        }
    }


    override fun initView(view: View) {
        model = ViewModelProvider(requireActivity()).get(CutViewModel::class.java)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        recyclerView.addItemDecoration(CutOutSpacesItemDecoration())//padding
    }

    override fun loadData() {
        // One animation object is shared by every click. It shrinks the tapped view to 95% around
        // its centre for 50 ms, then the view returns to full size.
        val scaleAnimation = ScaleAnimation(
            1.0f, 0.95f,
            1.0f, 0.95f,
            Animation.RELATIVE_TO_SELF,
            0.5f,
            Animation.RELATIVE_TO_SELF,
            0.5f
        ).apply {
            duration = 50
        }
        // This guard makes the adapter, the listener and the initial scroll happen once per
        // fragment instance, even if loadData runs again.
        if (adapter == null) {
            adapter = FragQuickAdapter(data.brief_info)
            adapter?.setAnimationFirstOnly(true)
            adapter?.setAnimationWithDefault(BaseQuickAdapter.AnimationType.AlphaIn)
            adapter?.setOnItemClickListener { adapter, view, position ->
                val select = view.findViewById<View>(R.id.selected)
                // The animation starts before the debounce check, so ignored taps still animate.
                view.startAnimation(scaleAnimation)
                // For example, a tap at 1000 ms is accepted. A tap at 1500 ms is ignored (500 <
                // 800) and does not move lastClick, so a tap at 1900 ms passes (900).
                if (System.currentTimeMillis() - lastClick < 800) {//防抖动
                    return@setOnItemClickListener
                }
                lastClick = System.currentTimeMillis()

                // In this category no bitmap is computed. The previous marker is hidden and the
                // whole list is rebound, so convert re-marks the matching item and resets
                // model.selectView.
                if (data.class_name == "自定义") {
                    model.run {
                        selectView?.apply { visibility = View.GONE }
                        chooseNname.value = data.brief_info[position].name
                        adapter.notifyDataSetChanged()
                    }
                } else {
                    // Re-tapping the current choice returns early, skipping the Util.rsBlur call
                    // and the marker changes.
                    if (model.chooseNname.value == data.brief_info[position].name) {
                        return@setOnItemClickListener
                    }
                    view.findViewById<ImageView>(R.id.img).run {
                        // If the image has no drawable yet, the tap changes nothing except
                        // lastClick.
                        drawable?.run {

                            // Passes the tapped thumbnail's bitmap and 25 to Util.rsBlur and keeps
                            // the result on the shared model.
                            model.gsBitmap =
                                Util.rsBlur(requireContext(), drawable.toBitmap(), 25)
                            model.run {
                                chooseNname.value = data.brief_info[position].name
                                // The old marker is hidden before the new one is shown. If both
                                // are the same view, it ends visible.
                                selectView?.apply {
                                    visibility = View.GONE
                                }
                                select.apply { visibility = View.VISIBLE }
                                selectView = select
                            }
                        }
                    }

                }


            }
            recyclerView.adapter = adapter
            recyclerView.scrollToPosition(model.chooseBean[1])
        }
    }

    override fun onResume() {
        super.onResume()


    }

    override fun onPause() {
        super.onPause()

    }

    /**
     * Inner, so it can read model and bind Glide loads to this fragment.
     */
    inner class FragQuickAdapter(list: ArrayList<BriefInfo>) :
        BaseQuickAdapter<BriefInfo, BaseViewHolder>(R.layout.item_cutitem, list) {

        override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
            super.onItemViewHolderCreated(viewHolder, viewType)
        }

        override fun convert(holder: BaseViewHolder, item: BriefInfo) {
            // "本地" and "删除背景" show bundled images with no selection marker and return.
            holder.getView<View>(R.id.selected).visibility = View.GONE
            when (item.name) {
                "本地" -> {
                    Glide.with(this@CutOutItemFragment).load(R.mipmap.item_bg)
                        .into(holder.getView(R.id.img))
                    holder.getView<TextView>(R.id.name).text = item.name
                    return
                }
                "删除背景" -> {
                    Glide.with(this@CutOutItemFragment).load(R.mipmap.cut_delete)
                        .into(holder.getView(R.id.img))
                    holder.getView<TextView>(R.id.name).text = item.name
                    return
                }
            }


            // Matching is by name, so items sharing a name would all be marked, and
            // model.selectView would end as the last one bound.
            if (item.name == model.chooseNname.value) {
                model.selectView = holder.getView<View>(R.id.selected)
                holder.getView<View>(R.id.selected).visibility = View.VISIBLE
            } else {
                holder.getView<View>(R.id.selected).visibility = View.GONE
            }
            // DiskCacheStrategy.ALL keeps both the original and the transformed image on disk.
            Glide.with(this@CutOutItemFragment).load(item.oss_link)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.getView(R.id.img))
            holder.getView<TextView>(R.id.name).text = item.name
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mCompositeDisposable.clear()
        // The isNotEmpty check stops index 0 from throwing on an empty list. Only the first entry
        // is checked and removed.
        if (data.brief_info.isNotEmpty() && data.brief_info[0].name == "本地")
            data.brief_info.removeAt(0)
    }

    companion object {
        @JvmStatic
        fun newInstance(data: BriefBean) =
            CutOutItemFragment().apply {
                // Stored under "data", the key the lazy data property reads back.
                arguments = Bundle().apply { putSerializable("data", data) }
            }
    }


}
