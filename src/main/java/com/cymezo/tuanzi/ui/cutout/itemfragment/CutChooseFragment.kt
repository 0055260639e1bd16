/*
 * Shows one cutout class's items in a two-column grid and hands a chosen item on to the cutout
 * step. The class comes from the fragment arguments that newInstance sets. The adapter is built
 * once, on the first loadData, and each cell is sized from the screen's real width before Glide
 * loads its picture. Clicking a cell whose picture has loaded blurs that picture into the
 * activity-scoped CutViewModel and stores the position and name there. It then asks CutActivity to
 * show the fragment tagged CutOut, creating a new one if none exists.
 */
package com.cymezo.tuanzi.ui.cutout.itemfragment

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageView

import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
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
import com.cymezo.tuanzi.ui.cutout.CutActivity
import com.cymezo.tuanzi.ui.cutout.CutOutFragment
import com.cymezo.tuanzi.ui.cutout.CutViewModel
import com.cymezo.tuanzi.ui.posture.PostureSpacesItemDecoration
import com.cymezo.tuanzi.utils.Util
import com.makeramen.roundedimageview.RoundedImageView

import io.reactivex.rxjava3.disposables.CompositeDisposable

class CutChooseFragment : BaseFragment() {
    // From the arguments, so the fragment the system recreates has its class too.
    val data: BriefBean by lazy { requireArguments().getSerializable("data") as BriefBean }
    private lateinit var model:CutViewModel
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private var adapter:FragQuickAdapter? = null
    private var mCompositeDisposable = CompositeDisposable()
    /**
     * Real metrics include the system bar areas, so widthPixels is the full display width. The
     * value is read lazily, once the fragment is attached to an activity.
     */
    private val metrics: DisplayMetrics by lazy {
        val metric = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getRealMetrics(metric)
        metric
    }
    private var lastNum = 0
    override fun getLayoutId(): Int = R.layout.fragment_posture

    override fun initView(view: View) {
        // Scoped to the activity, so the CutChooseFragment pages and the other fragments of that
        // activity share one CutViewModel.
        model =
            ViewModelProvider(requireActivity()).get(CutViewModel::class.java)
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 2)
        recyclerView.addItemDecoration(PostureSpacesItemDecoration())
        swipeRefreshLayout = view.findViewById(R.id.swipe)
        // Pull-to-refresh is turned off, because the list arrives whole in the arguments.
        swipeRefreshLayout.isEnabled = false
    }

    override fun loadData() {
        // The adapter is built and attached only on the first call, and later calls leave the
        // existing list as it is.
        if (adapter == null) {
            adapter = FragQuickAdapter(data.brief_info)
            // Setting animationFirstOnly to false replays the alpha-in animation every time a cell
            // is bound, not only the first time.
            adapter!!.animationFirstOnly = false
            adapter!!.setAnimationWithDefault(BaseQuickAdapter.AnimationType.AlphaIn)
            adapter!!.setOnItemClickListener { adapter, _, position ->
                val imageView = adapter.getViewByPosition(position,R.id.img) as ImageView
                // Only proceed once the picture has been loaded into the cell
                if (imageView.drawable != null) {
                    // The cell's drawable is blurred with radius 25. The result replaces the
                    // model's previous bitmap, which the model's setter recycles.
                    model.gsBitmap = Util.rsBlur(requireContext(),imageView.drawable.toBitmap(),25)
                    // The position is an index within this class's brief_info, matching the name
                    // read on the next line.
                    model.chooseBean[1] = position
                    model.chooseNname.value = data.brief_info[position].name
                    // An existing fragment tagged CutOut is reused, so coming back to this step
                    // does not create a second one.
                    val toFragment = parentFragmentManager.findFragmentByTag("CutOut") ?: CutOutFragment.newInstance()
                    (requireActivity() as CutActivity).toFragment(toFragment,0)
                }
            }
            recyclerView.adapter = adapter
        }
    }

    companion object{
        fun newInstance(data: BriefBean): CutChooseFragment {
            val args = Bundle()
            args.putSerializable("data", data)
            val fragment = CutChooseFragment()
            fragment.arguments = args
            return fragment
        }
    }

    inner class FragQuickAdapter(data: ArrayList<BriefInfo>?) :
        BaseQuickAdapter<BriefInfo, BaseViewHolder>(R.layout.item_cutchoose, data) {
        override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
            // Two columns share the width left after 40 dp of spacing. For example, on a 1080 px
            // screen where 40 dp is 120 px, each cell is 480 px wide and 480 / 0.75 = 640 px tall,
            // a 3:4 ratio.
            val width = (metrics.widthPixels - Util.dp2Px(40)) / 2
            val params = viewHolder.getView<RoundedImageView>(R.id.img).layoutParams
            params.width = width
            params.height = (width / 0.75).toInt()
            super.onItemViewHolderCreated(viewHolder, viewType)
        }
        override fun convert(helper: BaseViewHolder, item: BriefInfo) {
            // Glide is bound to this fragment, so loads follow its lifecycle. Caching all versions
            // on disk lets a revisited picture load from disk instead of the network.
            Glide.with(this@CutChooseFragment).load(item.oss_link)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(helper.getView<ImageView>(R.id.img))
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any subscriptions held by this fragment's own CompositeDisposable.
        mCompositeDisposable.clear()
    }
}
