/*
 * Declares Java bindings to the native TuanziSDK library for converting and rotating raw image
 * bytes, counting faces, extracting points, previewing, and combining or replacing faces. Native
 * handles are created and released in explicit pairs and passed into the face calls.
 */
package com.cymezo.tuanzi;

import com.cymezo.tuanzi.entity.LQBack;
import com.cymezo.tuanzi.entity.LQImage;
import com.cymezo.tuanzi.entity.Point;

import java.util.ArrayList;
import java.util.List;

public class TuanziLib {

    private int ret;

    static {
        // Runs once when the class is initialized, so the library is loaded before any native
        // method here is called.
        System.loadLibrary("TuanziSDK");
    }

    // start CreateHandle, end DeleteHandle
    public static native long CreateHandle();
    public static native void DeleteHandle(long LQHandle);
    public static native byte[] YUV2BGR(byte[] bytes, int width, int height);
    public static native byte[] YUV2RGB(byte[] bytes, int width, int height);
    public static native byte[] rotateNV21(byte[] bytes, int width, int height, int direction);
    public static native int GetFaceNumber(long LQHandle, LQImage image);
    public static native ArrayList<Point> GetFacePoint(long LQHandle, long imgResultHandle, LQImage image);
    public static native byte[] Preview(long LQHandle, LQImage image);
    /**
     * Release the returned handle with DeleteImgResult. GetFacePoint and ReplaceFace take it as
     * input.
     */
    public static native long CreateImgResult();
    public static native void DeleteImgResult(long imgResultHandle);
    public static native LQBack CombineFaces(long LQHandle, List<LQImage> images, int Side, boolean is_auto);
    public static native byte[] ReplaceFace(long src_LQHandle, long src_imgResultHandle, LQImage src_img, int src_facenumber, long Template_handle, LQImage Template_image, int Template_facenumber, boolean caijian);


    public interface OnSubProgressListener {
        void onProgressChange(int progress);
    }

}
