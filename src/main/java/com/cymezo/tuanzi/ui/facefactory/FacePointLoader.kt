/*
 * Reloads face points from the camera activity's captured frames, then on the UI thread either
 * builds the face view or shows an error. The inner job, stored on the activity, calls libGetPoint
 * for each frame index. Joining that job first means facePointMap is filtered only after every
 * libGetPoint call has returned.
 */
package com.cymezo.tuanzi.ui.facefactory

import android.util.Log
import com.cymezo.tuanzi.ui.camera.CameraViewActivity
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class FacePointLoader(private val activity: FaceFactoryActivity) {
    fun load(){
        //重新加载人脸还原点数据
        GlobalScope.launch {
            Log.e("size",activity.imgResultHandles.size.toString())
            activity.job = GlobalScope.launch {
                if (CameraViewActivity.weak!!.get()!!.frameList.size != 0) {
                    val frameList = CameraViewActivity.weak!!.get()!!.frameList
                    for (i in 0 until frameList.size) {
                        activity.libGetPoint(frameList, i)
                    }
                }
            }
            activity.job!!.join()
            activity.runOnUiThread {
                //剔除没有还原点的数据，剩余不足6帧则报错
                val filteredMap = activity.facePointMap.filter {
                    // A null or empty point list counts as missing, so with 5 usable frames out of
                    // 8 the error path runs.
                    it.value?.isNotEmpty() ?: false
                }
                if (filteredMap.size < 6) {
                    activity.faceState = FaceFactoryActivity.FACE_ERROR
                    if (activity.loadDialog != null) {
                        activity.loadDialog!!.dismiss()
                    }
                    activity.showError()
                } else {
                    activity.initFace()
                }
            }
            Log.e("isnext", activity.isNext.toString())
        }
    }
}
