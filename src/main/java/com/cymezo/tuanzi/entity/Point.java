package com.cymezo.tuanzi.entity;

import java.io.Serializable;

/**
 * One face box in image pixels, as TuanziLib.GetFacePoint returns it: left/top is the top-left
 * corner, right/bottom the bottom-right one (exclusive). The native code builds it through the
 * (int, int, int, int) constructor; Room stores lists of it as JSON (roomdDb.Converters).
 */
public class Point implements Serializable {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public Point(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
