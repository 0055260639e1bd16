/*
 * Runs one face replacement for a tapped item off the UI thread. It takes the item's source frame
 * from CameraViewActivity and passes it, with the current result image, to TuanziLib.ReplaceFace.
 * On success it publishes the new picture, caches a copy for later taps, and keeps the result as
 * the base for the next replacement. It ends by clearing isFaceChanging and hiding the item's
 * loading animation, which FaceItemClick needs before it accepts another tap.
 */
package com.cymezo.tuanzi.ui.facefactory

import android.graphics.Bitmap
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.cymezo.tuanzi.App
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.TuanziLib
import com.cymezo.tuanzi.entity.FaceItem
import com.cymezo.tuanzi.entity.LQImage
import com.cymezo.tuanzi.entity.ReplaceBitmap
import com.cymezo.tuanzi.ui.camera.CameraViewActivity
import com.cymezo.tuanzi.utils.Util

fun changeFace(itemClick: FaceItemClick, position: Int, data: ArrayList<FaceItem>, view: View) {
    val activity = itemClick.setup.initFace.activity
    // The weak reference and its target are both dereferenced with !!, so the camera activity has
    // to still be reachable while this runs.
    val weakCameraView = CameraViewActivity.weak!!
    val frameList = weakCameraView.get()!!.frameList
    val frame = data[position].frame
    val src = CameraViewActivity.weak!!.get()!!.frameBytes[frame]
    val srcImg = LQImage(src, 3, frameList[frame].bytes!!.height, frameList[frame].bytes!!.width)

    // The item's frame is paired with imgResultHandles[frame], while imgResultHandles[0] and dstLQImage
    // describe the current result picture.
    val ret = TuanziLib.ReplaceFace(App.hd,
            activity.imgResultHandles[frame], srcImg, data[position].num, activity.imgResultHandles[0], activity.dstLQImage, activity.facePointView!!.selectIndex, false
    )
    // A null result leaves the shown picture, the cache and dstLQImage unchanged; only the flag
    // and the loader below are reset.
    if (ret != null) {
        activity.checkNum++
        if (activity.dstBitmap != null) {
            // The shown picture is recycled only after the new one has replaced it on the UI thread.
            val shown = activity.dstBitmap?.value
            val dst = Util.createMyBitmap(ret, frameList[position].bytes!!.width, frameList[position].bytes!!.height)
            activity.dstBitmap!!.postValue(dst.copy(Bitmap.Config.RGB_565, true))
            activity.runOnUiThread { shown?.recycle() }
            // The cached copy is keyed by the item's st value, which FaceItemClick matches to skip
            // ReplaceFace when the same item is tapped again.
            activity.replaceBitmap.add(ReplaceBitmap(data[position].st, dst.copy(Bitmap.Config.RGB_565, true)))
            // Storing the result here makes the next ReplaceFace call start from this picture
            // rather than the earlier one.
            activity.dstLQImage = LQImage(ret, 3, dst.height, dst.width)

            // Only the two copies are kept, so the intermediate bitmap is freed here.
            dst.recycle()
        }
    }








    // Cleared whether or not ReplaceFace succeeded, so a failed replacement does not block later
    // taps.
    activity.isFaceChanging = false

    activity.runOnUiThread { view.findViewById<LottieAnimationView>(R.id.img_load).visibility = View.GONE }
}
