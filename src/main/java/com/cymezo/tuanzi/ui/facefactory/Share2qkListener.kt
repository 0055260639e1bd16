/*
 * Reports the result of a ShareSDK share with short toasts: a success message on completion, a
 * failure message on error, and nothing on cancel.
 */
package com.cymezo.tuanzi.ui.facefactory

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener

import com.cymezo.tuanzi.utils.ToastUtils

import java.util.HashMap

class Share2qkListener : PlatformActionListener {
    override fun onComplete(p0: Platform?, p1: Int, p2: HashMap<String, Any>?) {
        ToastUtils.showShort("分享成功！")
    }

    override fun onError(p0: Platform?, p1: Int, p2: Throwable?) {
        ToastUtils.showShort("分享失败！")
    }

    override fun onCancel(p0: Platform?, p1: Int) {

    }

}
