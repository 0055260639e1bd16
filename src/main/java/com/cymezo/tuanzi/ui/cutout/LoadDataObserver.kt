/*
 * Builds the pager once, from the first list that is delivered. For cutType 1 it first prepends a
 * custom tab holding local and delete-background entries. It then creates one CutOutItemFragment
 * per bean and binds the adapter, tabs and starting page on the UI thread.
 */
package com.cymezo.tuanzi.ui.cutout

import com.cymezo.tuanzi.adpater.CutOutFragmentPage2Adapter
import com.cymezo.tuanzi.entity.BriefBean
import com.cymezo.tuanzi.entity.BriefInfo
import com.cymezo.tuanzi.ui.cutout.itemfragment.CutOutItemFragment
import com.google.android.material.tabs.TabLayoutMediator
import androidx.lifecycle.Observer
import java.util.ArrayList

class LoadDataObserver(private val fragment: CutOutFragment) : Observer<ArrayList<BriefBean>> {

    override fun onChanged(t: ArrayList<BriefBean>) {
        // Once the adapter exists, later emissions are ignored, so the pages are never rebuilt.
        if (fragment.fragmentPagerAdapter == null) {
            if(fragment.model.cutType==1){
                // The same prefix goes into the titles and into the delivered list itself, which
                // keeps tab position n matched to page n.
                fragment.model.titleLiveData.value?.add(0, "自定义")
                val list = arrayListOf(BriefInfo("本地","",0),BriefInfo("删除背景","",0))

                t.add(0, BriefBean(list,"自定义",0))
            }
            for (bean in t) {
                fragment.fragments.add(
                    CutOutItemFragment.newInstance(
                        bean
                    )
                )
            }

            fragment.fragmentPagerAdapter = CutOutFragmentPage2Adapter(fragment.requireActivity())
            fragment.fragmentPagerAdapter!!.setData(fragment.fragments)
            fragment.viewpager2.offscreenPageLimit = 2

            fragment.requireActivity().runOnUiThread {
                fragment.viewpager2.adapter = fragment.fragmentPagerAdapter //为ViewPager2设置Adapter
                //tab绑定到ViewPager和title
                TabLayoutMediator(fragment.tab, fragment.viewpager2) { tab, position ->
                    tab.text = fragment.model.titleLiveData.value!![position]
                }.attach()
                // chooseBean[0] selects the starting page, and it is shown without a scroll
                // animation.
                fragment.viewpager2.setCurrentItem(fragment.model.chooseBean[0], false)
                if (fragment.viewpager2.adapter != null) {
                    fragment.viewpager2.adapter?.notifyDataSetChanged() //通知ViewPager刷新数据
                }
            }
        }
    }
}
