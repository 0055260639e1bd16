/*
 * Captures up to six preview frames on a background coroutine. Each frame is rotated to the device
 * orientation, optionally watermarked, and appended with its BGR bytes to the activity's frameList
 * and frameBytes. Capture aborts with a dialog if the device turns away from the first frame's
 * rotation, and it sets isTakeError for the caller. After the join, the first frame is uploaded
 * and its face count is computed and reported. The UI then either opens FaceFactoryActivity or,
 * when connected, saves the image and messages the peer.
 */
package com.cymezo.tuanzi.ui.camera

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityOptionsCompat
import com.airbnb.lottie.LottieAnimationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.cymezo.tuanzi.App
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.TuanziLib
import com.cymezo.tuanzi.base.NoModeBeseActivity
import com.cymezo.tuanzi.entity.LQImage
import com.cymezo.tuanzi.entity.frameBean
import com.cymezo.tuanzi.ui.facefactory.FaceFactoryActivity
import com.cymezo.tuanzi.utils.SPUtils
import com.cymezo.tuanzi.utils.Util
import com.cymezo.tuanzi.utils.onClick
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Suspends until capture finishes. isTakeError is an out-flag that is set on an orientation abort,
 * and bestIndex is only forwarded to FaceFactoryActivity.
 */
internal suspend fun CameraViewActivity.takeFastBmp(
    isTakeError: Ref.BooleanRef,
    bestIndex: Ref.IntRef
) {
    val takeFrame = GlobalScope.launch {
        for (i in 0 until 6) {
            // Abort if the device was rotated away from the first frame's orientation
            if (i != 0 && rotation != frameList[0].drg) {
                runOnUiThread {
                    findViewById<ImageButton>(R.id.camera_take).visibility =
                        View.VISIBLE
                    findViewById<LottieAnimationView>(R.id.lottie_take).visibility =
                        View.INVISIBLE
                    // Restores the take button and sets the same state that the success path sets
                    // below.
                    cameraState = 301
                    showBaseDialog(object : NoModeBeseActivity.Iview {
                        override fun setView(view: View?, dialog: BottomSheetDialog?) {
                            view!!.findViewById<TextView>(R.id.dialog_title).visibility = View.GONE
                            view.findViewById<TextView>(R.id.dialog_content).text =
                                "请在拍摄过程中保持平稳，不要过度晃动"
                            view.findViewById<Button>(R.id.dialog_ok).onClick {
                                dialog!!.dismiss()
                            }
                            view.findViewById<Button>(R.id.dialog_cancel).visibility = View.GONE
                        }
                    })
                }
                isTakeError.element = true
                return@launch
            }
            // A null preview bitmap ends capture early: the steps after join use the frames
            // captured so far, and are skipped when there are none. The preview is read on the
            // main thread, the only one PreviewView allows.
            val bmp = withContext(Dispatchers.Main) { findViewById<PreviewView>(R.id.viewFinder).bitmap } ?: return@launch

            //旋转
            val matrix = Matrix()
            // Rotating by 90 or 270 swaps the sides, so a 1080x1920 preview becomes a 1920x1080
            // bitmap.
            matrix.postRotate(rotation.toFloat())
            var bitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)


            if (SPUtils.getInstance().getBoolean("wm")) {
                bitmap = Util.addWatermark(
                    wmBitmap,
                    bitmap,
                    120,
                    Util.dp2Px(4),
                    Util.dp2Px(4),
                    true
                )
            }

            // Both lists are appended together, so index i in frameBytes matches frame i in
            // frameList, which the face count below relies on.
            Util.Pixels2BGR(bitmap).also { b ->
                frameList.add(
                    frameBean(
                        bitmap,
                        bitmap.width,
                        bitmap.height,
                        rotation
                    )
                )
                frameBytes.add(b)
            }
        }
        Log.e("测试", "ceshi")
    }
    takeFrame.join()
    // Reached after all six frames, an abort, or a null preview. Nothing further runs on an error
    // or when no frames were captured.
    if (isTakeError.element || frameList.isEmpty()) return


    // The upload is fire-and-forget: it is not awaited, so the face count and navigation go ahead
    // without it.
    GlobalScope.launch { uploadPhoto(frameList[0].bytes!!) }

    val faceNum = TuanziLib.GetFaceNumber(App.hd, LQImage(frameBytes[0], 3, frameList[0].h, frameList[0].w))

    model.uploadFace(faceNum)

    runOnUiThread {
        Log.e("测试", "ceshi ")
        findViewById<ImageButton>(R.id.camera_take).visibility = View.VISIBLE
        findViewById<LottieAnimationView>(R.id.lottie_take).visibility = View.INVISIBLE
        cameraState = 301
        // Without a connected peer, the result is shown locally with a shared-element transition
        // from the preview. Otherwise the image is saved and sent over the P2P session.
        if (model.connectStatus.value != CameraViewModel.ConnectStatus.CONNECT_SUCCESS) {
            val options = ActivityOptionsCompat.makeSceneTransitionAnimation(
                this,
                findViewById<PreviewView>(R.id.viewFinder),
                "trans_img"
            )
            startActivity(
                Intent(this, FaceFactoryActivity::class.java)
                    .putExtra("radio", model.screenAspectRatio.value!!)
                    .putExtra(
                        "rotation", frameList[0].drg
                    ).putExtra(
                        "bestIndex", bestIndex.element
                    )
                    .putExtra("faceNum",faceNum),
                options.toBundle()
            )
        } else {
            imageSave()
            val sessionType = SessionTypeEnum.P2P
            val textMessage =
                MessageBuilder.createTextMessage(model.connect_id, sessionType, "1,3")
            NIMClient.getService(MsgService::class.java).sendMessage(textMessage, true)
            sendImg("take")
        }
    }
}
