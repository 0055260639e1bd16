package com.cymezo.tuanzi.ui.cutout

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cymezo.tuanzi.utils.Util

/** Gaps of a horizontal list: 10dp before the first item and after every item. */
class CutOutSpacesItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) == 0) outRect.left = Util.dp2Px(10)
        outRect.right = Util.dp2Px(10)
    }
}
