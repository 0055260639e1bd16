/*
 * Shows a tabbed pager of cutout choice pages backed by an activity-scoped CutViewModel.
 * onCreateView inflates the layout, binds the views and subscribes to the model's class list. The
 * first non-empty list builds the pager adapter from the model's fragments and titles and links
 * the tabs, while an empty list hides the pager and shows the nonet view. The chosen page index is
 * written into the model on each page change and restored in onResume. A companion object hands
 * out a shared instance, created on first request and cleared in onDestroy.
 */
package com.cymezo.tuanzi.ui.cutout

import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.adpater.CutChooseFragmentPageAdapter
import com.cymezo.tuanzi.entity.BriefBean
import com.cymezo.tuanzi.ui.cutout.itemfragment.CutChooseFragment
import com.cymezo.tuanzi.utils.Util
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.launch

class CutFragment : Fragment() {
    private val fragments: ArrayList<CutChooseFragment> = ArrayList()
    private var mCompositeDisposable = CompositeDisposable()
    private val metrics: DisplayMetrics by lazy { DisplayMetrics().apply {
        requireActivity().windowManager.defaultDisplay.getRealMetrics(this) } }
    var fragmentPagerAdapter: CutChooseFragmentPageAdapter? = null
    private var rootView: View? = null
    private lateinit var viewpager: ViewPager
    private lateinit var nonet: ConstraintLayout
    lateinit var tab: TabLayout
    lateinit var constraintLayout : ConstraintLayout
    private lateinit var model : CutViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated only once, so a later onCreateView on the same fragment reuses the
        // kept view and binds it again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.activity_cutchoose, container, false)
        }

        initViewObservable(rootView!!)
        initData()
        return rootView
    }


    private fun initViewObservable(view: View) {
        Util.MobEvent("qpageview_koutu")
        // Scoped to the activity, so the list, the page fragments and the saved index outlive this
        // fragment's view, and any fragment of that activity asking for CutViewModel gets this
        // same instance.
        model = ViewModelProvider(requireActivity()).get(CutViewModel::class.java)
        viewpager = view.findViewById(R.id.viewpager)
        nonet = view.findViewById(R.id.nonet)
        tab = view.findViewById(R.id.tab)
        constraintLayout = view.findViewById(R.id.constraintLayout)

        viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // Remember the selected page so it can be restored in onResume
                model.chooseBean[0] = position
            }

        })

    }

    fun initData(){
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, and
        // LiveData delivers its current value on start, so a list that is already loaded is
        // handled at once.
        model.classLiveData.observe(viewLifecycleOwner, object : Observer<ArrayList<BriefBean>> {
            override fun onChanged(list: ArrayList<BriefBean>) {
                if (list?.isNotEmpty()!!) {
                    // On the main thread, and only while this view lives.
                    viewLifecycleOwner.lifecycleScope.launch {
                        // Only the first non-empty list builds the adapter, and later lists leave
                        // the pages as they are until onDestroy nulls it.
                        if (fragmentPagerAdapter==null){
                            fragmentPagerAdapter = CutChooseFragmentPageAdapter(parentFragmentManager)
                            fragmentPagerAdapter?.setData(model.chooseFragments, model.titleLiveData.value)
                            // Keeps two pages on each side of the current one alive, so with three
                            // tabs no page is rebuilt while swiping between them.
                            viewpager.offscreenPageLimit = 2;
                            requireActivity().runOnUiThread{
                                viewpager.adapter = fragmentPagerAdapter
                                tab.setupWithViewPager(viewpager)
                            }
                        }
                    }
                } else {
                    viewpager.visibility = View.GONE
                    nonet.visibility = View.VISIBLE
                }
            }
        })
    }



    override fun onResume() {
        super.onResume()
        if (fragmentPagerAdapter != null){
            // This runs only once the adapter exists, and it reselects the index saved by
            // onPageSelected, so leaving on tab 2 and coming back shows tab 2.
            viewpager.currentItem = model.chooseBean[0]
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // With the adapter nulled, the next view built for this fragment makes a fresh adapter in
        // initData.
        fragmentPagerAdapter = null
        rootView = null
        fragments.clear()
        instance = null
    }

    companion object{
        private var instance: CutFragment? = null

        private fun setInstance(fragment: CutFragment){
            instance = fragment
        }

        private fun getInstance() : CutFragment?{
            if (instance == null){
                instance=CutFragment()
            }
            return instance
        }

        /**
         * Because get is synchronized on the companion, the check-then-create in getInstance
         * cannot run twice at once, so callers racing here get the same fragment.
         */
        @Synchronized
        fun get():CutFragment{
            return getInstance()!!
        }

    }

}
