/*
 * Backs a ViewPager with PostureFragment pages and titles kept index for index. setData, single
 * inserts and removals, and removeAll each update both lists and then call notifyDataSetChanged.
 * getItemPosition then tells the pager where each held page moved, or that it is gone.
 */
package com.cymezo.tuanzi.adpater

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.cymezo.tuanzi.ui.posture.PostureFragment

class PostureFragmentPageAdapter(fragmentManager: FragmentManager) :
    FragmentPagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val fragments = ArrayList<PostureFragment>()
    private val titles = ArrayList<String>()
    var fragmentManager: FragmentManager = fragmentManager
    fun setData(data: List<PostureFragment>?, titles: List<String>?) {
        this.fragments.clear()
        this.titles.clear()
        this.fragments.addAll(data!!)
        this.titles.addAll(titles!!)
        notifyDataSetChanged()
    }

    fun addFragmentAtPosition(position: Int, f: PostureFragment) {
        if (position == fragments.size) {
            fragments.add(f)
        } else {
            fragments.add(position, f)
        }
        // Inserts the title at the same index as the fragment so the two lists stay aligned.
        titles.add(position, "我的")
        notifyDataSetChanged()
    }

    fun removeFragmentAtPosition(position: Int) {
        fragments.removeAt(position)?.let {
            // Also removes the fragment from the manager.
            fragmentManager.beginTransaction().remove(it).commit()
        }
        titles.removeAt(position)
        notifyDataSetChanged()
    }

    fun removeAll() {
        fragments.clear()
        titles.clear()
        // After the clear, getItemPosition reports POSITION_NONE for every page the pager still
        // holds.
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): PostureFragment = fragments[position]
    override fun getCount(): Int = fragments.size
    override fun getPageTitle(position: Int): CharSequence = titles[position]
    override fun getItemPosition(`object`: Any): Int {
        val index: Int = fragments.indexOf(`object`)
        // Example: with pages [A, B], removing index 0 makes A report POSITION_NONE and B report
        // 0.
        return if (index < 0) POSITION_NONE else index
    }

    override fun getItemId(position: Int): Long {
        // Identity ids keep each fragment's tag tied to its instance rather than to an index that
        // shifts.
        return System.identityHashCode(fragments[position]).toLong()
    }

}
