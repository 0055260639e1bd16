/*
 * When the more-features popup closes, shows the top camera tip unless SPUtils already holds the
 * isClickCameraTip key, so the tip keeps appearing until that key is saved.
 */
package com.cymezo.tuanzi.ui.camera

import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.cymezo.tuanzi.R
import com.cymezo.tuanzi.utils.SPUtils

/*
* 更多玩法弹窗关闭后，未点击过拍摄提示时显示顶部提示
* */
class TabMoreDismissListener(val activity: CameraViewActivity) : PopupWindow.OnDismissListener {
    override fun onDismiss() {
        if (!SPUtils.getInstance().contains("isClickCameraTip")) {
            val mItem: LinearLayout = activity.findViewById(R.id.camera_top_tip)
            mItem.visibility = View.VISIBLE
        }
    }
}
