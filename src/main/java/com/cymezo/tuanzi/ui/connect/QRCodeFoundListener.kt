package com.cymezo.tuanzi.ui.connect

/**
 * 二维码扫描结果回调
 */
interface QRCodeFoundListener {
    /**
     * 找到二维码后回调
     * @param qrCode 二维码内容
     */
    fun onQRCodeFound(qrCode: String)

    /**
     * 没有找到二维码回调
     */
    fun qrCodeNotFound()
}
