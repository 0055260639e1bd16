/*
 * Backs a ViewPager with a list of CutChooseFragment pages and a titles list that is kept index
 * for index with it. Callers replace both lists through setData, or insert and delete single
 * pages. Each change calls notifyDataSetChanged, and the pager then asks getItemPosition where
 * each page it holds now sits.
 */
package com.cymezo.tuanzi.adpater

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.cymezo.tuanzi.ui.cutout.itemfragment.CutChooseFragment

class CutChooseFragmentPageAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val fragments = ArrayList<CutChooseFragment>()
    private val titles = ArrayList<String>()
    var fragmentManager: FragmentManager = fragmentManager
    fun setData(data: ArrayList<CutChooseFragment>?, titles: List<String>?)

    {
        this.fragments.clear()
        this.titles.clear()
        // A null data or titles argument throws here, after both lists have already been cleared.
        this.fragments.addAll(data!!)
        this.titles.addAll(titles!!)
        notifyDataSetChanged()
    }

    fun addFragmentAtPosition(position: Int, fragment: CutChooseFragment) {
        if (position == fragments.size) {
            fragments.add(fragment)
        } else {
            fragments.add(position, fragment)
        }
        // Titles shift together with the fragments so getPageTitle stays aligned, and each
        // inserted page gets the same fixed title.
        titles.add(position, "我的")
        notifyDataSetChanged()
    }

    fun removeFragmentAtPosition(position: Int) {
        fragments.removeAt(position)?.let {
            fragmentManager.beginTransaction().remove(it).commit()
        }
        titles.removeAt(position)
        notifyDataSetChanged()
    }

    fun removeAll() {
        fragments.clear()
    }

    override fun getItem(position: Int): CutChooseFragment = fragments[position]
    override fun getCount(): Int = fragments.size
    override fun getPageTitle(position: Int): CharSequence = titles[position]
    override fun getItemPosition(`object`: Any): Int {
        val index: Int = fragments.indexOf(`object`)
        // POSITION_NONE makes the pager drop a page that is no longer listed, and any other index
        // moves the page there. For example, after an insert at 0, the old page 0 reports 1.
        return if (index < 0) POSITION_NONE else index
    }

    /**
     * Ids follow the instance, so a page's fragment tag stays the same when insertions shift its
     * position.
     */
    override fun getItemId(position: Int): Long {
        return System.identityHashCode(fragments[position]).toLong()
    }
}
