/*
 * Shows one class's materials as a two-column grid of square thumbnails, with a row of radio
 * buttons built from the class's secondary classes to switch between them. Picking a button or
 * pulling to refresh calls loadMaterials with the checked button's id. Id -1 fetches the user's
 * collection by Android id, and any other id fetches that class's materials. Both paths build the
 * adapter on the first result and swap its list afterwards. Tapping an item publishes it to the
 * hosting PostureActivity, and all requests share one CompositeDisposable that onDestroy clears.
 */
package com.cymezo.tuanzi.ui.posture

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.base.BaseFragment
import com.cymezo.tuanzi.entity.ClassInfo
import com.cymezo.tuanzi.entity.MaterialInfo
import com.cymezo.tuanzi.http.HttpFactory
import com.cymezo.tuanzi.utils.Util
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer

class PostureFragment(data: ClassInfo? = null) : BaseFragment() {
    private val mCompositeDisposable = CompositeDisposable()
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout

    /**
     * Real metrics give the full display size, including system bars. It is read lazily when the
     * adapter creates holders, so the fragment must be attached to its activity by then.
     */
    private val metrics by lazy {
        DisplayMetrics().also {
            requireActivity().windowManager.defaultDisplay.getRealMetrics(it)
        }
    }

    private lateinit var recyclerView: RecyclerView

    var data: ClassInfo? = null

    override fun getLayoutId(): Int = R.layout.fragment_posture

    /** A fragment the framework recreated (no-argument constructor) takes its class data from the bundle. */
    override fun create() {
        // Data handed to the constructor wins, and the bundle is read only while data is still
        // null.
        if (data == null) data = arguments?.getSerializable("data") as ClassInfo?
    }

    private var adapter: PostureQuickAdapter? = null

    override fun initView(view: View) {
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 2)
        recyclerView.addItemDecoration(PostureSpacesItemDecoration())
        data?.let {
            it.secondary_class.forEachIndexed { index, item ->
                val colorStateList = requireContext().resources.getColorStateList(R.drawable.posture_color_selector)
                val radioButton = RadioButton(requireContext()).apply {
                    setPadding(Util.dp2Px(20), 0, Util.dp2Px(20), 0)
                    // Buttons get their checked state before the listener below is attached, so
                    // the first button's check does not trigger loadMaterials; loadData does the
                    // first load.
                    isChecked = index == 0
                    gravity = Gravity.CENTER
                    // The button's view id is the class id, and loadMaterials receives that id as
                    // a string.
                    id = item.id
                    setButtonDrawable(null)
                    background = requireContext().getDrawable(R.drawable.posture_radio_selector)
                    text = item.class_name
                    this.setTextColor(
                        colorStateList
                    )

                }
                val layoutParams = RadioGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

                // Buttons after the first get a 10dp gap on their left, so the row starts flush.
                if (index != 0) {
                    layoutParams.leftMargin = Util.dp2Px(10)
                }
                view.findViewById<RadioGroup>(R.id.radioGroup).addView(radioButton, layoutParams)
            }
        }
        // The checked id is the id set on the button, which is the secondary class id.
        view.findViewById<RadioGroup>(R.id.radioGroup).setOnCheckedChangeListener { _, checkedId -> //选中
            loadMaterials(checkedId.toString())
        }


        swipeRefreshLayout = view.findViewById(R.id.swipe)
        swipeRefreshLayout.setOnRefreshListener {
            val radioGroup = view.findViewById<RadioGroup>(R.id.radioGroup)
            // If no button is checked, checkedRadioButtonId is -1, which loadMaterials treats as
            // the collection case.
            loadMaterials(radioGroup.checkedRadioButtonId.toString())
        }
    }

    /**
     * Class id -1 selects the user's collection, and anything else is sent as a class id. Both
     * callbacks reuse the single adapter field, so the grid shows whichever response arrived last.
     */
    private fun loadMaterials(classId: String) {
        if (classId == "-1") { //个人收藏
            mCompositeDisposable.add(HttpFactory.getUserCollection(Util.getAndroidId(requireContext()), Consumer {
                it?.let {
                    (requireActivity() as PostureActivity).userCollection = it
                    // The first result creates the adapter and its click listener. With
                    // isAnimationFirstOnly false, items fade in each time they bind, not only the
                    // first time. Later results scroll to the top and replace the list in place.
                    if (adapter == null) {
                        adapter = PostureQuickAdapter(it.data)
                        adapter?.apply {
                            isAnimationFirstOnly = false
                            setAnimationWithDefault(BaseQuickAdapter.AnimationType.AlphaIn)
                        }?.setOnItemClickListener { adapter, _, position ->
                            (adapter.data[position] as MaterialInfo).let { i ->
                                (requireActivity() as PostureActivity).shownMaterial.value = i
                                (requireActivity() as PostureActivity).materialId.value = i.id
                            }
                        }
                        recyclerView?.adapter = adapter
                    } else {
                        recyclerView?.scrollToPosition(0)
                        adapter?.setNewInstance(it.data)
                    }
                    // The spinner stops here only when a non-null result arrived. The error
                    // consumer below stops it on failure.
                    if (swipeRefreshLayout.isRefreshing) {
                        swipeRefreshLayout.isRefreshing = false
                    }
                }
            }, Consumer {
                if (swipeRefreshLayout.isRefreshing) {
                    swipeRefreshLayout.isRefreshing = false
                }
            }))
        } else {
            mCompositeDisposable.add(
                HttpFactory.getMaterial(classId, Consumer {
                    it?.let {
                        if (adapter == null) {
                            adapter = PostureQuickAdapter(it.data)
                            adapter?.apply {
                                isAnimationFirstOnly = false
                                setAnimationWithDefault(BaseQuickAdapter.AnimationType.AlphaIn)
                            }?.setOnItemClickListener { adapter, _, position ->
                                (adapter.data[position] as MaterialInfo).let { i ->
                                    (requireActivity() as PostureActivity).shownMaterial.value = i
                                    (requireActivity() as PostureActivity).materialId.value = i.id
                                }
                            }
                            recyclerView?.adapter = adapter
                        } else {
                            recyclerView?.scrollToPosition(0)
                            adapter?.setNewInstance(it.data)
                        }
                    }

                    // Unlike the collection branch, the spinner stops even when the result is
                    // null.
                    if (swipeRefreshLayout.isRefreshing) {
                        swipeRefreshLayout.isRefreshing = false
                    }
                }, Consumer {
                    if (swipeRefreshLayout.isRefreshing) {
                        swipeRefreshLayout.isRefreshing = false
                    }
                })
            )
        }
    }

    /**
     * The first load targets the first secondary class, which matches the button checked in
     * initView. That button was checked before the listener existed.
     */
    override fun loadData() {
        data?.apply {
            if (secondary_class.isNotEmpty()) {
                loadMaterials(secondary_class[0].id.toString())
            }
        }
        data?.run {
            // In the collection tab, each position posted by the activity is removed from the grid
            // as a one-item range. Only the notification happens here; the adapter's list must
            // already have lost that item.
            if (id == -1) {
                (requireActivity() as PostureActivity).removedCollectionIndex.observe(this@PostureFragment, { pos ->
                    adapter?.notifyItemRangeRemoved(pos, 1)
                })
            }
        }
    }

    /**
     * Item count at the last pause. onResume compares it against the current count.
     */
    private var lastNum = 0

    override fun onResume() {
        super.onResume()
        adapter?.run {
            // The whole grid is redrawn only if the list size changed while the fragment was
            // paused.
            if (lastNum != this.data.size) {
                adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        adapter?.run { lastNum = this.data.size }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing disposes pending requests, so their callbacks no longer reach the views or the
        // adapter.
        mCompositeDisposable.clear()
        adapter?.let {
            it.data?.apply {
                clear()
            }
        }
        adapter = null
    }

    /**
     * Binds each MaterialInfo to an item_poimg cell that shows its thumbnail.
     */
    inner class PostureQuickAdapter(list: ArrayList<MaterialInfo>) : BaseQuickAdapter<MaterialInfo, BaseViewHolder>(R.layout.item_poimg, list) {
        override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
            viewHolder.apply {
                // Each image is made square at half the screen width minus 40dp. For example, on a
                // 1080px-wide screen where 40dp is 120px, each side is (1080 - 120) / 2 = 480px.
                val mParams = getView<ImageView>(R.id.img).layoutParams
                val screenWidth: Int = metrics.widthPixels
                val imageWidth: Int = (screenWidth - Util.dp2Px(40)) / 2
                mParams.width = imageWidth
                mParams.height = imageWidth
            }
            super.onItemViewHolderCreated(viewHolder, viewType)
        }

        override fun convert(helper: BaseViewHolder, item: MaterialInfo) {
            // Loading with the fragment ties each request to the fragment's lifecycle.
            // DiskCacheStrategy.ALL keeps both the source and the resized image on disk.
            Glide.with(this@PostureFragment).load(item.oss_link.thumbnail).diskCacheStrategy(DiskCacheStrategy.ALL).into(helper.getView<ImageView>(R.id.img))
        }
    }

    companion object {
        fun newInstance(data: ClassInfo?): PostureFragment {
            // The class data goes through the constructor and also into the bundle, which the
            // framework keeps when it recreates the fragment.
            val args = Bundle()
            args.putSerializable("data", data)
            val fragment = PostureFragment(data)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * The init block runs after the data property's null initializer, so the constructor argument
     * overwrites it. Without it, data would stay null until create reads the bundle.
     */
    init {
        this.data = data
    }
}
