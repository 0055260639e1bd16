/*
 * Builds, for each face found in frame 0, a list of cropped face bitmaps gathered from up to six
 * captured frames, so one face can be shown across photos. It reads the activity's facePointMap
 * (face rectangles per frame index) and the camera activity's frameList and frameBytes, then fills
 * dstLQImage and faceBmpMap. Frame 0 defines the groups, and each face in frames 1 to 5 joins the
 * group whose frame-0 face has the nearest top-left corner. The adapter is set up on the UI thread
 * only after every frame has been processed.
 */
package com.cymezo.tuanzi.ui.facefactory

import android.graphics.PointF
import android.util.Log

import com.cymezo.tuanzi.entity.FaceItem
import com.cymezo.tuanzi.entity.LQImage
import com.cymezo.tuanzi.ui.camera.CameraViewActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * 捏脸初始化脸部图片
 */
suspend fun FaceFactoryActivity.initFaceCoroutine(scope: CoroutineScope) {
    // When frame 0 has no face entry, nothing is built and the adapter is never set up.
    if (facePointMap[0] != null) {
        val frameBean = CameraViewActivity.weak?.get()?.frameList!![0]
        val data = CameraViewActivity.weak?.get()?.frameBytes!![0]
        // The LQImage is built from frame 0's raw bytes, taking 3 and then height before width.
        dstLQImage =
            LQImage(data, 3, frameBean.bytes?.height!!, frameBean.bytes?.width!!)
        Log.e("dstlq", "not null")
        //为第1张照片的每张脸建立截图列表
        for (i in facePointMap[0]!!.indices) {
            // Every group list must exist before the matching step, because the add calls below
            // dereference faceBmpMap[index] with !!.
            faceBmpMap[i] = ArrayList()
        }
        //截出第一张照片的脸
        facePointMap[0]!!.forEachIndexed { index, point ->
            val bmp = createFaceBmp(
                CameraViewActivity.weak?.get()?.frameList!![0].bytes!!,
                point
            )
            faceBmpMap[index]!!.add(
                FaceItem(
                    index,
                    bmp,
                    false,
                    "照片 0 的 $index 号人脸"
                )
            )
        }
        //判断其余照片是否有人脸
        for (i in 0 until 5) {
            // Photos 1 to 5 each run in their own async block, awaited in turn so the lists are
            // filled in photo order before they are handed over; a photo with no entry in
            // facePointMap is skipped.
            scope.async {
                if (facePointMap[i + 1] != null) {
                    CameraViewActivity.weak!!.get()!!.frameList
                    facePointMap[i + 1]!!.forEachIndexed { n, it ->
                        val topLeft = PointF(it.left.toFloat(), it.top.toFloat())
                        val distances = ArrayList<Double>()
                        // Example: a face at (100,50) against frame-0 faces at (90,40) and
                        // (300,60) gives distances of about 14.1 and 200.2, so it joins group 0.
                        facePointMap[0]!!.forEach {
                            val refTopLeft = PointF(it.left.toFloat(), it.top.toFloat())
                            //算距离
                            val distance = sqrt(
                                abs(
                                    (topLeft.x - refTopLeft.x) * (topLeft.x - refTopLeft.x) +
                                            (topLeft.y - refTopLeft.y) * (topLeft.y - refTopLeft.y)
                                ).toDouble()
                            )
                            distances.add(distance)
                        }
                        //最小值所对应的脸
                        val index = distances.indexOf(distances.minOrNull())
                        val bmp = createFaceBmp(
                            CameraViewActivity.weak!!.get()!!.frameList!![i + 1].bytes!!,
                            it
                        )
                        // FaceItem keeps n, the face's index within its own frame, and the frame
                        // number i + 1, while the label shows the group index.
                        faceBmpMap[index]!!.add(
                            FaceItem(
                                n,
                                bmp,
                                false,
                                "照片 ${i + 1} 的 $index 号人脸",
                                i + 1
                            )
                        )
                        Log.e("juli", "--------")
                    }
                }
            }.await()
        }
        runOnUiThread(FaceAdapterSetup(InitFace(this)))
    }
}
