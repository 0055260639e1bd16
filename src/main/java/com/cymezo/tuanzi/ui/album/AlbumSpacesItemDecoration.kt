package com.cymezo.tuanzi.ui.album

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cymezo.tuanzi.utils.Util

/**
 * Gaps of the album grid: 2.5dp between photo cells across and below (cells are (width - 7.5dp) / 4
 * wide, so 4 cells and 3 gaps fill a row); rows that span the whole width (date titles) get none.
 */
class AlbumSpacesItemDecoration : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val params = view.layoutParams as? GridLayoutManager.LayoutParams ?: return
        val spanCount = (parent.layoutManager as GridLayoutManager).spanCount
        if (params.spanSize >= spanCount) return
        val space = Util.dp2Px(2.5f)
        val column = params.spanIndex
        outRect.left = column * space / spanCount
        outRect.right = space - (column + 1) * space / spanCount
        outRect.bottom = space
    }
}
