/*
 * Feeds a ViewPager2 from a list of already-built CutOutItemFragment instances that setData
 * replaces wholesale. Item ids come from object identity, and the pager uses them to decide which
 * fragments to keep or discard.
 */
package com.cymezo.tuanzi.adpater

import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.cymezo.tuanzi.ui.cutout.itemfragment.CutOutItemFragment

class CutOutFragmentPage2Adapter(activity: FragmentActivity) :
    FragmentStateAdapter(activity) {
    private val list = ArrayList<CutOutItemFragment>()
    fun setData(data: List<CutOutItemFragment>) {
        this.list.clear()
        this.list.addAll(data)
        notifyDataSetChanged()
    }
    override fun getItemCount(): Int = list.size
    /**
     * Ids follow the fragment instances, so pages given by setData replace the ones shown.
     */
    override fun getItemId(position: Int): Long = System.identityHashCode(list[position]).toLong()
    /**
     * Matches getItemId, so the pager discards kept fragments whose instance has left the list.
     */
    override fun containsItem(itemId: Long): Boolean = list.any { System.identityHashCode(it).toLong() == itemId }
    override fun createFragment(position: Int): CutOutItemFragment {
        // Hands back the stored instance rather than building a new one.
        return list[position]
    }
}
