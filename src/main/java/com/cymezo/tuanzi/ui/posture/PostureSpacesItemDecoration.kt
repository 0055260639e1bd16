package com.cymezo.tuanzi.ui.posture

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cymezo.tuanzi.utils.Util

/**
 * Gaps of the 2-column grids whose cells are (screen width - 40dp) / 2 wide: 10dp on each side of
 * a cell (10dp at the edges, 20dp between columns) and 10dp below it.
 */
class PostureSpacesItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = Util.dp2Px(10)
        outRect.right = Util.dp2Px(10)
        outRect.bottom = Util.dp2Px(10)
    }
}
