/*
 * Scans camera frames for a QR code with ZXing and reports the outcome to a QRCodeFoundListener.
 * For YUV frames it builds a luminance source from the first plane, binarizes it and decodes it; a
 * hit calls onQRCodeFound and stops scanning until startScan is called, while a miss calls
 * qrCodeNotFound. Frames in other formats get no callback.
 */
package com.cymezo.tuanzi.ui.connect

import android.graphics.ImageFormat

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.FormatException
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader

class QRCodeImageAnalyzer(private val listener: QRCodeFoundListener) : ImageAnalysis.Analyzer {
    /**
     * Cleared after the first decoded code; while it is false, frames are closed at once without
     * decoding.
     */
    private var isScanning: Boolean = true
    override fun analyze(image: ImageProxy) {
        if(!isScanning){
            // Every frame has to be closed, here and at the end, or CameraX stops delivering new
            // ones.
            image.close()
            return
        }
        if (image.format == ImageFormat.YUV_420_888 || image.format == ImageFormat.YUV_422_888 || image.format== ImageFormat.YUV_444_888){
            // Only plane 0 (luminance) is read; its rows are rowStride bytes apart (the width or
            // more, with padding), and the crop covers the frame's width and height.
            val buffer = image.planes[0].buffer
            val data = ByteArray(buffer.capacity())
            buffer.get(data)
            val source = PlanarYUVLuminanceSource(
                data,
                image.planes[0].rowStride,
                image.height,
                0,
                0,
                image.width,
                image.height,
                false
            )
            val binaryBitmap =
                BinaryBitmap(HybridBinarizer(source))
            try {
                // decode returns one result and throws NotFoundException when the frame holds no
                // code.
                val result = QRCodeMultiReader().decode(binaryBitmap)
                listener.onQRCodeFound(result!!.text)
                // Stopping after the first hit makes onQRCodeFound fire once per startScan.
                stopScan()
            } catch (e: FormatException) {
                listener.qrCodeNotFound()
            } catch (e: ChecksumException) {
                listener.qrCodeNotFound()
            } catch (e: NotFoundException) {
                listener.qrCodeNotFound()
            }
        }
        image.close()
    }

    /**
     * Decoding resumes with the next frame delivered.
     */
    fun startScan(){
        isScanning = true
    }

    fun stopScan(){
        isScanning = false
    }
}
