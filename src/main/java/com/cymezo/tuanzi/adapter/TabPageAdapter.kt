/*
 * Serves a fixed pair of RecyclerView pages to a ViewPager; each RecyclerView is both the page
 * view and the key object, and its title is read from tabTitles at the same index.
 */
package com.cymezo.tuanzi.adapter

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

class TabPageAdapter(val mList: ArrayList<RecyclerView>, val tabTitles: List<String>) : PagerAdapter() {
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    /**
     * Always two pages, so mList and tabTitles each need at least two entries.
     */
    override fun getCount(): Int {
        return 2
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        container.addView(mList[position])
        return mList[position]
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(mList[position])
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return tabTitles[position];
    }

}
