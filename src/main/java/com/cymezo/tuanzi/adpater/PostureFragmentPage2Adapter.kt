/*
 * Feeds a ViewPager2 from PostureFragment instances and a parallel titles list, both replaced
 * together by setData. The pager keeps or drops fragments by matching the identity-based ids from
 * getItemId against containsItem.
 */
package com.cymezo.tuanzi.adpater

import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.cymezo.tuanzi.ui.posture.PostureFragment

class PostureFragmentPage2Adapter(activity: FragmentActivity) :
    FragmentStateAdapter(activity) {
    private val list = ArrayList<PostureFragment>()
    private val titles = ArrayList<String>()
    fun setData(data: List<PostureFragment>?, titles: List<String>?) {
        this.list.clear()
        this.titles.clear()
        // The non-null assertions throw on a null argument after both lists have already been
        // cleared.
        this.list.addAll(data!!)
        this.titles.addAll(titles!!)
        notifyDataSetChanged()
    }
    override fun getItemCount(): Int = list.size
    override fun createFragment(position: Int): PostureFragment {
        // Returns the stored fragment, so each instance must appear only once in the list.
        return list[position]
    }

    /**
     * An identity-based id, so that pages set by setData replace the ones kept for the old ids.
     */
    override fun getItemId(position: Int): Long = System.identityHashCode(list[position]).toLong()
    /**
     * Mirrors getItemId, so ids from replaced fragments report absent and those pages are removed.
     */
    override fun containsItem(itemId: Long): Boolean = list.any { System.identityHashCode(it).toLong() == itemId }
}
