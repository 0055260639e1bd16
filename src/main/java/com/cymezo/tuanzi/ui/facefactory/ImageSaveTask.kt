/*
 * Saves the current result picture to the photo library, starts a save for every captured frame,
 * and records the album in the database with the saved picture's path.
 */
package com.cymezo.tuanzi.ui.facefactory

import com.cymezo.tuanzi.entity.Point
import com.cymezo.tuanzi.roomdDb.AlbumData
import com.cymezo.tuanzi.ui.camera.CameraViewActivity
import com.cymezo.tuanzi.utils.Util
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

fun CoroutineScope.saveImage(activity: FaceFactoryActivity, path: String, albumId: String) {
    val context = Util.getContext()
    val dst = activity.dstBitmap!!.value
    var dstPath = Util.save2Photo(context, dst)
    val weakCameraView = CameraViewActivity.weak!!
    weakCameraView.get()!!.frameList.forEachIndexed { i, bean ->
        async {
            FrameSaveTask(bean, i, path, this@saveImage).save()
        }
    }
    // albumId serves as both the record's id and its time stamp, so it must be a numeric string or
    // toLong throws.
    val data = AlbumData(albumId.toLong(), "合影", 1, Util.timeStamp2Date(albumId.toLong()), "", path, ArrayList<Point>(), albumId, 0, dstPath)
    activity.model.insert(data)
}
