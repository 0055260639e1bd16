package com.cymezo.tuanzi.ui.facefactory

import android.content.DialogInterface
import android.os.Handler

/**
 * 加载弹窗（在 initShareDialog 中创建）监听：监听弹窗消失事件
 */
internal class ShareDialogDismissListener(private val activity: FaceFactoryActivity) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface?) {
        // Only face state FACE_SUCCESS replays the face list animation, 300 ms after the dialog closes.
        if (activity.faceState == FaceFactoryActivity.FACE_SUCCESS) {
            //延迟300毫秒执行人脸列表动画
            Handler().postDelayed({ activity.faceRvaAnimator() }, 300)
        }
    }
}
