package com.cymezo.tuanzi.ui.cutout

import android.graphics.Bitmap
import android.net.Uri
import com.cymezo.tuanzi.utils.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

suspend fun CoroutineScope.loadCutOutReplace(fragment: CutOutFragment, uri: Uri?) {
    val touchView = fragment.hasHumanMap[fragment.chooseIndex]!!
    // size is stored as "width*height"
    val size = touchView.mFigure?.size!!.split("*")
    // The decode is bounded by the figure's stored size, so "300*400" passes 300f and 400f. A null
    // uri throws before decoding.
    val bitmap: Bitmap = Util.getBitmapFormUri(
        fragment.requireActivity(),
        uri!!,
        size[0].toFloat(),
        size[1].toFloat()
    )
    // The stored path comes from copying the uri to a file, done here off the main thread. View
    // updates go to Main.
    val path = Util.uriToFile(uri, fragment.requireContext()).absolutePath
    launch(Dispatchers.Main) {
        fragment.reloadPicInfo(
            bitmap,
            fragment.hasHumanMap[fragment.chooseIndex]!!,
            path
        )
    }
}
